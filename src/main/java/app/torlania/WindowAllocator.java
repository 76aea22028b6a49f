/*
 * Lays out a visible width of capacity as edge positions for two halves, indexed 0 and 1, and
 * projects values between 0 and step onto positions between those edges. Ratios and offsets are
 * set first. setCapacityAndStep then stores the sizes and runs the recompute of the strategy fixed
 * at construction, which fills every edge array and sets lowBound to 0 and highBound to step. The
 * estimate methods interpolate along those edges. configure, computeSlot and the lookups count or
 * select table rows through the gestiontablepk module, obtained from ServiceLocator and cast to
 * PkConverter.
 */
package app.torlania;

import services.ServiceLocator;
import app.layer.SizeSource;
import app.mission.PkConverter;

/**
 * Allocateur de fenêtres réversible.
 * Calcule les bornes, zones et projections linéaires entre positions et indices de table.
 */
public abstract class WindowAllocator implements SizeSource {

    /* ------------------------------------------------------------------
     * 1. Stratégie de calcul (interne)
     * ------------------------------------------------------------------ */
    private abstract class Strategy {
        /**
         * Each strategy maps a value in 0..step to a position on one pair of per-half limits, then
         * subtracts or adds margin. Edge arrays stay all zero until recompute has run.
         */
        protected abstract int computeForward(int id, int offset, int total, int margin);
        protected abstract int computeBackward(int id, int offset, int total, int margin);
        protected abstract void recompute();
    }

    /* ------------------------------------------------------------------
     * 2. Champs d'instance
     * ------------------------------------------------------------------ */
    private int step;          // pas
    /**
     * With step, written only by setCapacityAndStep; getWidth returns it.
     */
    private int capacity;      // capacité visible
    /**
     * Reset to 0 and step by every recompute; these bound computeTarget and computeSlot.
     */
    private int lowBound;      // borne basse
    private int highBound;     // borne haute
    /**
     * Row count between the quaternary and tertiary ranges, set in configure. computeSlot divides
     * by it, so a zero count makes that integer division throw ArithmeticException.
     */
    int tableSize;             // taille table active
    byte kind;                 // type de table
    int tableKey;              // id logique table

    // plages primaires / secondaires / tertiaires / quaternaires
    private Integer[] primaryRange = null;
    private Integer[] secondaryRange = null;
    Integer[] tertiaryRange = null;
    Integer[] quaternaryRange = null;

    /**
     * Weights for computeTarget: with the defaults 0.2 and 1, the target lies one sixth of the
     * span down from highBound.
     */
    double alpha = 0.2;
    double beta = 1;

    // ratios & allocations
    protected double centerRatio = 0.30;
    /**
     * Percentages of capacity reserved at each end; the forward strategy gives frontPercent to
     * frontAllotment, and the backward strategy swaps the two. centerRatio is the share of the
     * middle span removed before half 1 is split, and splitRatio is the share of each split given
     * to partA.
     */
    protected double rearPercent = 10.0;
    protected double frontPercent = 20.0;
    protected double splitRatio = 1.0/3.0;

    /**
     * Rounded counts derived from those percentages and rewritten by each recompute.
     */
    private int frontAllotment;
    private int rearAllotment;

    // zones internes (2 moitiés)
    private int[] partA = new int[2];
    /**
     * Index 0 splits the whole middle span, and index 1 splits what is left after centerRatio.
     * partB is computed as the remainder, so each pair sums exactly to its span.
     */
    private int[] partB = new int[2];

    /**
     * partA and partB scaled by densityRatio and rounded. The limit helpers step past the edges by
     * these for id -1, and the backward strategy also pulls its edges inward by them.
     */
    private int[] scaledA = new int[2];
    private int[] scaledB = new int[2];

    // offsets internes
    protected int offsetA = 15;
    /**
     * Gaps around midEdge: offsetA sets upperEdge and maxEdge of half 0, and offsetB those of half
     * 1.
     */
    protected int offsetB = 8;

    /**
     * upperLimit interpolates from lowerEdge to upperEdge, and lowerLimit from minEdge to maxEdge,
     * separately for each half.
     */
    private int[] lowerEdge = new int[2];   // limite basse
    private int[] minEdge = new int[2];     // limite basse secondaire
    private int[] midEdge = new int[2];     // ancre centrale par moitié
    private int[] upperEdge = new int[2];   // limite haute
    private int[] maxEdge = new int[2];     // limite haute secondaire

    /**
     * Fixes the strategy once; it cannot change after construction.
     */
    private final boolean isForward;
    /**
     * Scale for scaledA and scaledB; hasFraction reports whether it is above zero.
     */
    private double densityRatio;
    private final Strategy currentStrategy;

    /* ------------------------------------------------------------------
     * 3. Constructeur
     * ------------------------------------------------------------------ */
    public WindowAllocator(boolean isForward, double densityRatio) {
        this.isForward = isForward;
        this.densityRatio = densityRatio;
        // The strategy is an inner instance, so its recompute writes this object's fields
        // directly.
        this.currentStrategy = isForward ? new ForwardStrategy() : new BackwardStrategy();
    }

    /* ------------------------------------------------------------------
     * 4. Helpers internes
     * ------------------------------------------------------------------ */
    private double lowerLimit(int half, int id, int segment) {
        // Returns point id of segment equal steps from minEdge to maxEdge. An id of 0, or any id
        // at or past segment, clamps to an end; -1 adds scaledB to minEdge. The step width uses
        // int division, so minEdge 900, maxEdge 682 and segment 4 give a step of -54, not -54.5,
        // and id 1 gives 846.
        if (id == -1) return minEdge[half] + scaledB[half];
        if (id == 0) return minEdge[half];
        if (id >= segment) return maxEdge[half];
        return minEdge[half] + id * ((maxEdge[half] - minEdge[half]) / segment);
    }

    private double upperLimit(int half, int id, int segment) {
        // Same scheme between lowerEdge and upperEdge, with -1 subtracting scaledA. In the forward
        // trace below, lowerEdge 200, upperEdge 652, segment 4 and id 1 give 200 + 113 = 313.
        if (id == -1) return lowerEdge[half] - scaledA[half];
        if (id == 0) return lowerEdge[half];
        if (id >= segment) return upperEdge[half];
        return lowerEdge[half] + id * ((upperEdge[half] - lowerEdge[half]) / segment);
    }

    private int toRoundedOffset(int i, double scale, double offset) {
        // Solves i = scale × x + offset for x and rounds to the nearest int.
        return (int) Math.round((i - offset) / scale);
    }

    private Integer[] copyPair(Integer[] src) {
        return new Integer[]{ src[0], src[1] };
    }

    /* ------------------------------------------------------------------
     * 5. API publique
     * ------------------------------------------------------------------ */
    /**
     * Position entre les bornes, pondérée par alpha / (beta + alpha).
     * @return valeur cible
     */
    public int computeTarget() {
        // With step 120 after recompute, alpha 0.2 and beta 1, this gives 120 - 120 × 0.2 / 1.2 =
        // 100.
        return (int) Math.round(highBound - (highBound - lowBound) * (alpha / (beta + alpha)));
    }

    public int pickEdge(int half, boolean useFirst) {
        // True when useFirst differs from isForward, which returns the half's upperEdge; when they
        // agree, maxEdge is returned.
        if (useFirst && !isForward || !useFirst && isForward) {
            return upperEdge[half];
        }
        return maxEdge[half];
    }

    public int getMidEdge(int half) {
        return midEdge[half];
    }

    // Projections
    public int estimateLow(int routeId, int offset, int leg) {
        // Margin 0, so this is the strategy's raw forward projection.
        return currentStrategy.computeForward(routeId, offset, leg, 0);
    }

    public int estimateWithOffset(int routeId, int offset, int leg, int offset2) {
        return currentStrategy.computeForward(routeId, offset, leg, offset2);
    }

    /**
     * Raw backward projection, with margin 0.
     */
    public int estimateHigh(int routeId, int offset, int leg) {
        return currentStrategy.computeBackward(routeId, offset, leg, 0);
    }

    public int getTableSize() {
        return tableSize;
    }

    public double getAlpha() {
        return alpha;
    }

    public double getBeta() {
        return beta;
    }

    // Accès plages
    public Integer[] getPrimaryRange() {
        // Each range getter returns a fresh two-element copy, so callers cannot alter the stored
        // range; each is null until configure runs.
        return (primaryRange != null) ? copyPair(primaryRange) : null;
    }

    public Integer[] getSecondaryRange() {
        return (secondaryRange != null) ? copyPair(secondaryRange) : null;
    }

    public Integer[] getTertiaryRange() {
        return (tertiaryRange != null) ? copyPair(tertiaryRange) : null;
    }

    public Integer[] getQuaternaryRange() {
        return (quaternaryRange != null) ? copyPair(quaternaryRange) : null;
    }

    public byte getKind() {
        return this.kind;
    }

    public int getHighBound() {
        return highBound;
    }

    public int getLowBound() {
        return lowBound;
    }

    public boolean isReversed() {
        return isForward;
    }

    public int computeSlot(Integer[] parnums, byte type) {
        // Counts this table's rows from quaternaryRange to parnums.
        int count = ((PkConverter) ServiceLocator.getInstance()
                .getModule("gestiontablepk"))
                .countMatching(tableKey, quaternaryRange, parnums);
        // The multiplication comes before the int division, so truncation happens once: step 100,
        // count 3 and tableSize 8 give 300 / 8 = 37.
        return lowBound + (highBound - lowBound) * count / tableSize;
    }

    /**
     * Configure l'allocateur.
     * @param key identifiant logique table
     */
    public void configure(int key, Integer[] primary, Integer[] secondary, Integer[] tertiary, Integer[] quaternary, byte kind) {
        // copyPair reads indexes 0 and 1, so every argument must be non-null with at least two
        // elements. The copies keep later changes to the caller's arrays out of this object.
        this.tableKey = key;
        this.primaryRange = copyPair(primary);
        this.secondaryRange = copyPair(secondary);
        this.tertiaryRange = copyPair(tertiary);
        this.quaternaryRange = copyPair(quaternary);
        this.kind = kind;
        // Must come out non-zero before computeSlot is used.
        this.tableSize = ((PkConverter) ServiceLocator.getInstance()
                .getModule("gestiontablepk"))
                .countMatching(key, quaternaryRange, tertiaryRange);
    }

    /**
     * Définit α et β utilisés par computeTarget.
     */
    public void setAlphaBeta(double alpha, double beta) {
        this.alpha = alpha;
        this.beta = beta;
    }

    /**
     * The only place where step and capacity change. Recompute runs right after, so the edges
     * match the latest sizes; ratios set later only take effect at the next call.
     */
    public void setCapacityAndStep(int capacity, int step) {
        this.capacity = capacity;
        this.step = step;
        currentStrategy.recompute();
    }

    public boolean hasFraction() {
        return densityRatio > 0;
    }

    @Override
    public int getHeight() {
        // Height and width are step and capacity as last passed to setCapacityAndStep.
        return step;
    }

    @Override
    public int getWidth() {
        return capacity;
    }

    public Integer[] lookupRangeAt(Integer[] parent, int depth, int index) {
        // Uses tableKey, which stays 0 until configure sets it.
        return ((PkConverter) ServiceLocator.getInstance()
                .getModule("gestiontablepk"))
                .selectValues(tableKey, depth, parent, index);
    }

    public int lookupIndex(Integer[] start, Integer[] end) {
        // The same counting query that configure and computeSlot use.
        return ((PkConverter) ServiceLocator.getInstance()
                .getModule("gestiontablepk"))
                .countMatching(tableKey, start, end);
    }

    /* ------------------------------------------------------------------
     * 6. Stratégies
     * ------------------------------------------------------------------ */
    public class ForwardStrategy extends Strategy {
        @Override
        protected void recompute() {
            lowBound = 0;
            highBound = step;

            // Traced with the default values, capacity 1000 and densityRatio 0.5: front 200, rear
            // 100, middle span 700, partA 233 and partB 467, scaled to 117 and 234.
            frontAllotment = (int) Math.round(frontPercent * capacity / 100.0);
            rearAllotment = (int) Math.round(rearPercent * capacity / 100.0);

            int midSpan = capacity - frontAllotment - rearAllotment;

            partA[0] = (int) Math.round(splitRatio * midSpan);
            partB[0] = midSpan - partA[0];

            scaledA[0] = (int) Math.round(partA[0] * densityRatio);
            scaledB[0] = (int) Math.round(partB[0] * densityRatio);

            // midEdge[0] is 667, after the front allotment and partB. upperEdge[0] 652 and
            // maxEdge[0] 682 lie offsetA on either side, and minEdge[0] is 900, where the rear
            // allotment starts.
            midEdge[0] = frontAllotment + partB[0];

            lowerEdge[0] = frontAllotment;
            upperEdge[0] = midEdge[0] - offsetA;

            minEdge[0] = capacity - rearAllotment;
            maxEdge[0] = midEdge[0] + offsetA;

            // In the trace, leftover is 700 - 210 = 490, split 163/327 and scaled to 82 and 164.
            int leftover = midSpan - (int) Math.round(midSpan * centerRatio);

            // Half 1 shares the same anchor; its edges come out as lowerEdge 340, upperEdge 659,
            // minEdge 830 and maxEdge 675.
            midEdge[1] = midEdge[0];
            partA[1] = (int) Math.round(splitRatio * leftover);
            partB[1] = leftover - partA[1];

            scaledA[1] = (int) Math.round(partA[1] * densityRatio);
            scaledB[1] = (int) Math.round(partB[1] * densityRatio);

            lowerEdge[1] = midEdge[1] - partB[1];
            upperEdge[1] = midEdge[1] - offsetB;

            minEdge[1] = midEdge[1] + partA[1];
            maxEdge[1] = midEdge[1] + offsetB;
        }

        @Override
        public int computeForward(int id, int offset, int total, int margin) {
            // Expanded, the result is U1 + id × (U0 - U1) / step, where U0 and U1 are upperLimit
            // of halves 0 and 1, so id 0 lands on half 1 and id step on half 0. With offset 0
            // those limits are 200 and 340, so step 100 and id 50 give 270 before margin is
            // subtracted.
            double slope = step / (upperLimit(0, offset, total) - upperLimit(1, offset, total));
            double offVal = -step * upperLimit(1, offset, total) / (upperLimit(0, offset, total) - upperLimit(1, offset, total));
            return toRoundedOffset(id, slope, offVal) - margin;
        }

        @Override
        protected int computeBackward(int id, int offset, int total, int margin) {
            // The same line through lowerLimit, with margin added. With offset 0 the limits are
            // 900 and 830, so step 100 and id 50 give 865.
            double slope = step / (lowerLimit(0, offset, total) - lowerLimit(1, offset, total));
            double offVal = -step * lowerLimit(1, offset, total) / (lowerLimit(0, offset, total) - lowerLimit(1, offset, total));
            return toRoundedOffset(id, slope, offVal) + margin;
        }
    }

    public class BackwardStrategy extends Strategy {
        @Override
        protected void recompute() {
            lowBound = 0;
            highBound = step;

            // The percentages are swapped: with the same inputs, front is 100 and rear 200, and
            // the 233/467 split scales to 117/234.
            frontAllotment = (int) Math.round(rearPercent * capacity / 100.0);
            rearAllotment = (int) Math.round(frontPercent * capacity / 100.0);

            int midSpan = capacity - frontAllotment - rearAllotment;

            partA[0] = (int) Math.round(splitRatio * midSpan);
            partB[0] = midSpan - partA[0];

            scaledA[0] = (int) Math.round(partA[0] * densityRatio);
            scaledB[0] = (int) Math.round(partB[0] * densityRatio);

            // Here midEdge[0] follows partA, giving 333. lowerEdge and minEdge are pulled inward
            // by the scaled parts: lowerEdge 217, upperEdge 318, minEdge 566, maxEdge 348.
            midEdge[0] = frontAllotment + partA[0];

            lowerEdge[0] = frontAllotment + scaledA[0];
            upperEdge[0] = midEdge[0] - offsetA;

            minEdge[0] = capacity - rearAllotment - scaledB[0];
            maxEdge[0] = midEdge[0] + offsetA;

            int leftover = midSpan - (int) Math.round(midSpan * centerRatio);

            midEdge[1] = midEdge[0];
            partA[1] = (int) Math.round(splitRatio * leftover);
            partB[1] = leftover - partA[1];

            scaledA[1] = (int) Math.round(partA[1] * densityRatio);
            scaledB[1] = (int) Math.round(partB[1] * densityRatio);

            // Half 1 is pulled inward as well: lowerEdge 333 - 163 + 82 = 252 and minEdge 333 +
            // 327 - 164 = 496, with upperEdge 325 and maxEdge 341.
            lowerEdge[1] = midEdge[1] - partA[1] + scaledA[1];
            upperEdge[1] = midEdge[1] - offsetB;

            minEdge[1] = midEdge[1] + partB[1] - scaledB[1];
            maxEdge[1] = midEdge[1] + offsetB;
        }

        @Override
        public int computeForward(int id, int offset, int total, int margin) {
            // The roles are swapped relative to ForwardStrategy: here computeForward follows
            // lowerLimit and adds margin, while computeBackward follows upperLimit and subtracts
            // it.
            double slope = step / (lowerLimit(0, offset, total) - lowerLimit(1, offset, total));
            double offVal = -step * lowerLimit(1, offset, total) / (lowerLimit(0, offset, total) - lowerLimit(1, offset, total));
            return toRoundedOffset(id, slope, offVal) + margin;
        }

        @Override
        protected int computeBackward(int id, int offset, int total, int margin) {
            // With offset 0 the limits are 217 and 252, so step 100 and id 40 give 252 + 40 × (217
            // - 252) / 100 = 238 before margin is subtracted.
            double slope = step / (upperLimit(0, offset, total) - upperLimit(1, offset, total));
            double offVal = -step * upperLimit(1, offset, total) / (upperLimit(0, offset, total) - upperLimit(1, offset, total));
            return toRoundedOffset(id, slope, offVal) - margin;
        }
    }
}
