/*
 * Draws FLU zones for the current position as coloured lane bands on a bitmap layer. loadFluTable
 * reads rows from a local database table into zones, keyed by sens (1 or 2), lane index (0 to 2)
 * and num_auto, with each list sorted by start; rows with sens 0 instead widen an overall extent
 * per num_auto in rangesByNumAuto. Each ACTION_NEW_POSITION event builds a FluPosition, whose
 * setters pull the visible window bounds from the WindowAllocator. fillZones then copies the zones
 * overlapping that window into the FluPosition, sorted by render order and start. draw walks that
 * snapshot per sens and lane, filling default bands, then each range through buildLabelPath, with
 * optional borders and borne labels from formatLabel. Settings come from ConfigStore and the theme
 * from ThemeManager; loading and filling both lock on the zones array.
 */
package app.torlania;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Typeface;

import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;
import app.calc.GpsTableAccess;
import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.layer.BitmapLayer;
import app.layer.Layer;
import app.log.LogListener.LogLevel;
import app.mission.PkConverter;
import services.ServiceLocator;
import app.text.CommonUtils;
import app.text.NumberComparator;
import framework.affichage.desktop.ThemeManager;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Needed because zones is a generic Map array built from a raw LinkedHashMap[2][3], which Java
 * cannot create with type arguments.
 */
@SuppressWarnings("unchecked")
public class TorlaniaFluView extends Layer {

    /**
     * One database row restricted to one position code. Its natural order is ascending start PK,
     * which loadFluTable applies to every per-num_auto list and which fillZones relies on to stop
     * early.
     */
    private class FluZone implements Comparable<FluZone> {

        public int numAuto;
        public byte sens;
        /**
         * Each range is a {km, m} pair. For sens 1 and 2, loadFluTable swaps the two so that start
         * is never after end.
         */
        public Integer[] startRange = null, endRange = null;
        /**
         * 0, 1 or 2 from parsePositionCode; it selects the second dimension of zones and of
         * FluPosition.ranges.
         */
        public byte positionIndex;
        public int[] colors;
        public byte renderOrder;
        /**
         * Copied into FluRange.visible, which decides whether draw may print borne labels for the
         * range; the band itself is drawn either way.
         */
        public boolean matchesSide = true;

        @Override
        public int compareTo(FluZone other) {
            // Delegates to PkConverter.comparePk, so km is presumably compared before m;
            // Collections.sort in loadFluTable uses this ordering.
            return PkConverter.comparePk(startRange, other.startRange);
        }

        @Override
        public String toString() {
            return "TableFLU{" + "num_auto=" + numAuto + ", sens=" + sens + ", prDebut=" + Arrays.toString(startRange) + ", prFin=" + Arrays.toString(endRange) + ", position=" + positionIndex + ", couleur=" + Arrays.toString(colors) + '}';
        }
    }

    /**
     * A span as drawn for one lane. Index 0 of its colour pair is used outside the span (or for
     * the other sens or scroll mode), and index 1 when the current borne lies inside it.
     */
    public class FluRange {

        Integer[] startPosition, endPosition;
        int[] colors;
        byte renderOrder;
        boolean visible;

        public FluRange(Integer[] startPosition, Integer[] endPosition, int[] colors, byte renderOrder, boolean visible) {
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            // A null argument leaves colors null, so getColors supplies the theme pair at draw
            // time instead of a pair fixed at construction.
            if (colors != null) {
                this.colors = colors;
            }
            this.renderOrder = renderOrder;
            this.visible = visible;
        }

        private int[] getColors() {
            // The fallback reads colorFlu and colorFluInFlu, which stay null until rebuild runs.
            // Unboxing them needs rebuild to have happened before a range without its own colours
            // is drawn.
            return this.colors == null ? new int[]{colorFlu, colorFluInFlu} : this.colors;
        }
    }

    /**
     * Snapshot of one position event. ranges[sens-1][lane][slot] holds up to maxRanges spans per
     * sens and lane. fillZones fills it, sortRanges packs it, and draw reads it through getRanges
     * until the first null slot.
     */
    public class FluPosition {

        private int numAuto;
        private byte sens;
        private boolean active;
        private byte renderOrder;
        private Integer[] startPosition, endPosition;
        /**
         * Caps each sens and lane at 30 spans; addRange drops any further ones without notice.
         */
        private final int maxRanges = 30;
        private Integer[] borne = null;
        private float opacityMin = -1, opacityMax = -1;
        FluRange[][][] ranges = new FluRange[2][3][maxRanges];
        boolean[] sideFlags = {false, false};

        public FluPosition() {
        }

        /**
         * Puts the span into the first free slot of its sens and lane. sens must be 1 or 2, since
         * the index is sens - 1. For sens 2, start and end are swapped, so a zone 10+000..12+000
         * is stored as start 12+000, end 10+000, matching the direction of travel.
         */
        private void addRange(int sens, byte index, Integer[] startRange, Integer[] endRange, int[] colors, byte renderOrder, boolean showRange) {
            int i = 0;
            // The linear scan assumes slots are filled contiguously from 0, which holds because
            // only addRange and sortRanges write them.
            while (i < maxRanges && ranges[sens - 1][index][i] != null) {
                i++;
            }

            if (i < maxRanges) {
                ranges[sens - 1][index][i] = (sens == 1) ? new FluRange(startRange, endRange, colors, renderOrder, showRange) : new FluRange(endRange, startRange, colors, renderOrder, showRange);
            }
        }

        /**
         * Copies the allocator's current window range into start and end, which fillZones uses to
         * choose overlapping zones. sizeSource must be a WindowAllocator or the cast throws.
         */
        private void refreshPositions() {
            WindowAllocator allocator = (WindowAllocator) sizeSource;
            startPosition = allocator.getTertiaryRange();
            endPosition = allocator.getQuaternaryRange();
        }

        private void setRenderOrder(byte renderOrder) {
            this.renderOrder = renderOrder;
        }

        /**
         * For each sens and lane, collects the non-null spans and sorts them by render order, then
         * by start PK. It writes them back from slot 0 with nulls after, so draw paints lower
         * orders first and can stop at the first null.
         */
        private void sortRanges() {
            // on trie les zones FLU par ordre de rendu, puis par début de zone
            for (byte i = 0; i < ranges.length; i++) {
                for (byte j = 0; j < ranges[i].length; j++) {
                    List<FluRange> arrayList = new ArrayList<FluRange>(ranges[i][j].length);
                    for (byte k = 0; k < ranges[i][j].length; k++) {
                        if (ranges[i][j][k] != null) {
                            arrayList.add(ranges[i][j][k]);
                        }
                    }

                    Collections.sort(arrayList, new Comparator<TorlaniaFluView.FluRange>() {
                        @Override
                        public int compare(FluRange first, FluRange second) {
                            if (first.renderOrder == second.renderOrder) {
                                return PkConverter.comparePk(first.startPosition, second.startPosition);
                            } else {
                                // Ascending render order: a span with order 1 is painted before,
                                // and so under, one with order 2.
                                return NumberComparator.compare(first.renderOrder, second.renderOrder);
                            }
                        }
                    });

                    for (byte k = 0; k < ranges[i][j].length; k++) {
                        if (arrayList.size() > k) {
                            ranges[i][j][k] = arrayList.get(k);
                        } else {
                            ranges[i][j][k] = null;
                        }
                    }
                }
            }
        }

        /**
         * Returns null for sens 0 or below. A sens above 2 would go outside the first dimension of
         * ranges.
         */
        public FluRange[] getRanges(int sens, byte index) {
            return sens > 0 ? ranges[sens - 1][index] : null;
        }

        public int getNumAuto() {
            return numAuto;
        }

        public Integer[] getBorne() {
            return borne;
        }

        public Integer[] getStartPosition() {
            return startPosition;
        }

        public Integer[] getEndPosition() {
            return endPosition;
        }

        public byte getSens() {
            return sens;
        }

        public void setOpacityMin(float opacityMin) {
            // Each of these three setters refreshes the window, so handleEvent calls them before
            // fillZones reads the start and end positions.
            this.opacityMin = opacityMin;
            refreshPositions();
        }

        public void setOpacityMax(float opacityMax) {
            this.opacityMax = opacityMax;
            refreshPositions();
        }

        public void setNumAuto(int numAuto) {
            this.numAuto = numAuto;
        }

        public void setBorne(Integer[] borne) {
            this.borne = borne;
            refreshPositions();
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setSens(byte sens) {
            this.sens = sens;
        }
    }

    /**
     * Result of buildLabelPath. topLabelX and bottomLabelX are the two x values at the start y,
     * while otherLabelX and endLabelX are the two at the end y. All stay null when lane 2 has no
     * fraction.
     */
    public class PathLabels {

        Path path;
        Integer topLabelX = null;
        Integer bottomLabelX = null;
        Integer endLabelX = null;
        Integer otherLabelX = null;
    }

    private Typeface typeface;
    /**
     * Passed to every FluPosition through setOpacityMin and setOpacityMax; they also trigger the
     * window refresh.
     */
    private final float maxOpacity = 1, minOpacity = .2f;
    /**
     * zones[sens-1][lane] maps num_auto to its zones sorted by start. loadFluTable replaces every
     * map wholesale. Both it and fillZones synchronize on this array.
     */
    private final Map<Integer, List<FluZone>>[][] zones = new LinkedHashMap[2][3];
    /**
     * For each num_auto, the union of all sens-0 rows as one span (smallest start, largest end).
     * draw checks it only when checkLimit is set.
     */
    private final Map<Integer, FluRange> rangesByNumAuto = new HashMap<Integer, FluRange>();
    private String fontFamily;
    private GpsTableAccess tablePk;
    private TorlaniaPosition position;
    private FluPosition currentPosition;
    /**
     * Counts zones stored for sens 1 and 2 only; sens-0 rows are not counted. It is logged after
     * each load.
     */
    private int zoneCount = 0;
    /**
     * Starting values only; rebuild replaces both from the theme.
     */
    private int fontSize = 10, outOfZoneFontSize = 24;
    private Integer colorLegendShadow;
    private Integer legendFontSize = 30;
    private int borderSize;
    private Integer colorFlu;
    private Integer colorFluInFlu;
    /**
     * 0 shows no labels, 1 shows index labels on both sides, 2 shows meter labels on both sides, 3
     * shows them on the left only, and 4 on the right only. See showLeftLabels, showRightLabels
     * and formatLabel.
     */
    private int borneFluType = 0;
    private boolean showInverseBorne;
    /**
     * Indexed by lane, like parsePositionCode. Integer.MIN_VALUE means no colour was configured,
     * and draw then skips the background band for that lane.
     */
    private int[] defaultColors = new int[3];
    private int[] defaultInverseColors = new int[3];
    /**
     * Comma-separated list of type values used to build the SQL filter.
     */
    private String flrDisplayType = "";
    private Bitmap outOfZoneTexture = null;
    /**
     * scrollMode suppresses the in-FLU colour. twoWaySens also draws the sens opposite to the
     * current one.
     */
    private boolean scrollMode = false, twoWaySens = false;
    /**
     * When set, draw shows a hatched warning instead of bands while the borne lies outside the
     * num_auto's sens-0 extent.
     */
    private boolean checkLimit = false;

    /**
     * Builds a four-point polyline for one lane between the y values startPosition and
     * endPosition. It goes from top to bottom at the start y, then to other and end at the end y.
     * The current sens uses estimateLow and the opposite sens estimateHigh; every caller passes
     * positionCount 2. gap keeps the band a few pixels off lane boundaries, textGap offsets from
     * the outer edge, and borderGap pads the opposite-sens inner edge.
     */
    private PathLabels buildLabelPath(int lane, int sens, WindowAllocator allocator, int positionCount, int startPosition, int endPosition) {
        PathLabels pathLabels = new PathLabels();
        Integer topLabelX = null, bottomLabelX = null, endLabelX = null, otherLabelX = null;
        Path path = new Path();
        int gap = 4;
        int textGap = 3;
        int borderGap = 2;

        if (sens == currentPosition.getSens()) {
            if (lane == 0) {
                // The outer edge of lane 0 comes from pickEdge rather than an estimate, so the
                // band reaches the window side instead of a lane boundary.
                topLabelX = allocator.pickEdge(0, false) + textGap;
                path.moveTo(topLabelX, startPosition);

                bottomLabelX = allocator.estimateLow(startPosition, positionCount - 1, positionCount) - gap;
                path.lineTo(bottomLabelX, startPosition);

                otherLabelX = allocator.estimateLow(endPosition, positionCount - 1, positionCount) - gap;
                path.lineTo(otherLabelX, endPosition);

                endLabelX = allocator.pickEdge(1, false) + gap + textGap;
                path.lineTo(endLabelX, endPosition);
            } else if (lane == 1) {
                topLabelX = allocator.estimateLow(startPosition, 1, positionCount) + gap;
                path.moveTo(topLabelX, startPosition);

                bottomLabelX = allocator.estimateLow(startPosition, 0, positionCount) - gap;
                path.lineTo(bottomLabelX, startPosition);

                otherLabelX = allocator.estimateLow(endPosition, 0, positionCount) - gap;
                path.lineTo(otherLabelX, endPosition);

                endLabelX = allocator.estimateLow(endPosition, 1, positionCount) + gap;
                path.lineTo(endLabelX, endPosition);
            } else if (lane == 2) {
                // Without a fraction, lane 2 gets an empty path and null x values, so draw fills
                // nothing and skips its borders and labels.
                if (allocator.hasFraction()) {

                    topLabelX = allocator.estimateLow(startPosition, 0, positionCount) + gap;
                    path.moveTo(topLabelX, startPosition);

                    bottomLabelX = allocator.estimateLow(startPosition, -1, positionCount);
                    path.lineTo(bottomLabelX, startPosition);

                    otherLabelX = allocator.estimateLow(endPosition, -1, positionCount);
                    path.lineTo(otherLabelX, endPosition);

                    endLabelX = allocator.estimateLow(endPosition, 0, positionCount) + gap;
                    path.lineTo(endLabelX, endPosition);
                }
            }
        } else {
            if (lane == 0) {
                // Mirror of the current-sens case: the same lanes are laid out with estimateHigh
                // on the other side, and lane 0 is bounded by pickEdge(…, true).
                topLabelX = allocator.estimateHigh(startPosition, positionCount - 1, positionCount);
                path.moveTo(topLabelX, startPosition);

                bottomLabelX = allocator.pickEdge(0, true);
                path.lineTo(bottomLabelX, startPosition);

                otherLabelX = allocator.pickEdge(1, true) - gap - 1;
                path.lineTo(otherLabelX, endPosition);

                endLabelX = allocator.estimateHigh(endPosition, positionCount - 1, positionCount);
                path.lineTo(endLabelX, endPosition);
            } else if (lane == 1) {
                topLabelX = allocator.estimateHigh(startPosition, 0, positionCount) + gap + borderGap;
                path.moveTo(topLabelX, startPosition);

                bottomLabelX = allocator.estimateHigh(startPosition, 1, positionCount);
                path.lineTo(bottomLabelX, startPosition);

                otherLabelX = allocator.estimateHigh(endPosition, 1, positionCount);
                path.lineTo(otherLabelX, endPosition);

                endLabelX = allocator.estimateHigh(endPosition, 0, positionCount) + gap + borderGap;
                path.lineTo(endLabelX, endPosition);
            } else if (lane == 2) {
                if (allocator.hasFraction()) {

                    topLabelX = allocator.estimateHigh(startPosition, -1, positionCount) + borderGap;
                    path.moveTo(topLabelX, startPosition);

                    bottomLabelX = allocator.estimateHigh(startPosition, 0, positionCount);
                    path.lineTo(bottomLabelX, startPosition);

                    otherLabelX = allocator.estimateHigh(endPosition, 0, positionCount);
                    path.lineTo(otherLabelX, endPosition);

                    endLabelX = allocator.estimateHigh(endPosition, -1, positionCount) + borderGap;
                    path.lineTo(endLabelX, endPosition);
                }
            }
        }

        pathLabels.topLabelX = topLabelX;
        pathLabels.bottomLabelX = bottomLabelX;
        pathLabels.endLabelX = endLabelX;
        pathLabels.otherLabelX = otherLabelX;
        pathLabels.path = path;
        return pathLabels;
    }

    /**
     * Reads label, two-sens, border, inverse-borne and default-colour settings. The config
     * listener calls it only for three of these keys, so checkLimit, showInverseBorne and the
     * default colours are picked up again only when one of those three keys changes.
     */
    private void loadSettings() {
        borneFluType = ConfigStore.getInt("TORLANIA_BORNE_FLU_TYPE", 0);
        twoWaySens = ConfigStore.getBoolean("TORLANIA_FLU_2_SENS", true);
        checkLimit = ConfigStore.getBoolean("torlania_flu_check_limite", false);

        // The stored size is in dp and is converted to pixels; zero or a negative value turns
        // borders off in draw.
        int size = ConfigStore.getStoredInt("torlania_zone_bord_taille", 0);
        if(size > 0) {
            borderSize = Math.round(CommonUtils.dpToPx(context, size));
        } else {
            borderSize = 0;
        }

        showInverseBorne = ConfigStore.getBoolean("torlania_affichage_borne_inverse", false);

        // déclaration des couleurs par défaut
        defaultColors[2] = AppConfig.parseColorOrInt(ConfigStore.getString("flu_color_defaut_bau", null), Integer.MIN_VALUE);
        // Slots follow parsePositionCode: 0 for VG, 1 for VD, 2 for BAU. A missing or unparsable
        // colour leaves the Integer.MIN_VALUE sentinel.
        defaultColors[1] = AppConfig.parseColorOrInt(ConfigStore.getString("flu_color_defaut_vd", null), Integer.MIN_VALUE);
        defaultColors[0] = AppConfig.parseColorOrInt(ConfigStore.getString("flu_color_defaut_vg", null), Integer.MIN_VALUE);

        defaultInverseColors[2] = AppConfig.parseColorOrInt(ConfigStore.getString("flu_color_defaut_bau_inv", null), Integer.MIN_VALUE);
        defaultInverseColors[1] = AppConfig.parseColorOrInt(ConfigStore.getString("flu_color_defaut_vd_inv", null), Integer.MIN_VALUE);
        defaultInverseColors[0] = AppConfig.parseColorOrInt(ConfigStore.getString("flu_color_defaut_vg_inv", null), Integer.MIN_VALUE);
    }

    /**
     * Turns a row's position codes into a bit mask (BAU 1, VD 2, VG 4) naming which codes keep
     * visible labels. VG+VD (6), VD+BAU (3) and all three (7) all collapse to VD alone. VG+BAU
     * stays 5, and a single code keeps its own bit. With no recognised code the mask is 7, but no
     * code then equals VG, VD or BAU, so every zone of that row ends up not matching.
     */
    private int computeSideMask(String[] positions) {
        boolean vgSelected = false;
        boolean vdSelected = false;
        boolean bauSelected = false;
        for (String pos : positions) {
            switch (pos) {
                case "VG":
                    vgSelected = true;
                    break;
                case "VD":
                    vdSelected = true;
                    break;
                case "BAU":
                    bauSelected = true;
                    break;
            }
        }

        // masque : BAU = 0x01, VD = 0x02, VG = 0x04
        int flu1 = bauSelected ? 0x01 : 0;
        if (vdSelected) {
            flu1 |= 0x02;
        }
        if (vgSelected) {
            flu1 |= 0x04;
        }
        if (flu1 == 0x06) {
            flu1 = 0x02;
        }
        if (flu1 == 0x03) {
            flu1 = 0x02;
        }

        if (flu1 == 0x07) {
            return 0x02;
        }

        return (flu1 != 0) ? flu1 : (0x01 | 0x02 | 0x04);
    }

    /**
     * Left labels are shown for types 1, 2 and 3.
     */
    private boolean showLeftLabels() {
        return borneFluType == 2 || borneFluType == 1 || borneFluType == 3;
    }

    /**
     * Right labels are shown for types 1, 2 and 4.
     */
    private boolean showRightLabels() {
        return borneFluType == 2 || borneFluType == 1 || borneFluType == 4;
    }

    /**
     * Uses substring tests in the order VG, VD, BAU, so a code containing both VG and VD maps to
     * 0. Any unrecognised code also falls into lane 0.
     */
    private byte parsePositionCode(String position) {
        if (position.contains("VG")) {
            return 0;
        }
        if (position.contains("VD")) {
            return 1;
        }
        if (position.contains("BAU")) {
            return 2;
        }
        return 0;
    }

    /**
     * Copies into fluPosition every zone of its num_auto that overlaps the window, across both
     * sens and all lanes, so draw can show the opposite sens too. Positions with sens 0 get no
     * ranges.
     */
    private void fillZones(FluPosition fluPosition) {
        if (fluPosition.getSens() != 0) {
            Integer[] fromPos;
            Integer[] toPos;
            // The window bounds may arrive in either order, so they are ordered first for the
            // overlap test.
            if (PkConverter.comparePk(fluPosition.getStartPosition(), fluPosition.getEndPosition()) < 0) {
                fromPos = fluPosition.getStartPosition();
                toPos = fluPosition.getEndPosition();
            } else {
                fromPos = fluPosition.getEndPosition();
                toPos = fluPosition.getStartPosition();
            }

            synchronized (zones) {
                for (int i = 0; i < zones.length; i++) {
                    for (int j = 0; j < zones[i].length; j++) {
                        if (zones[i][j].containsKey(fluPosition.getNumAuto())) {
                            for (FluZone zone : zones[i][j].get(fluPosition.getNumAuto())) {
                                // in range
                                if (PkConverter.comparePk(zone.startRange, toPos) < 0) {
                                    // Strict overlap: with window 10+000..11+000, a zone
                                    // 9+500..10+200 is kept, while one ending exactly at 10+000 is
                                    // not.
                                    if (PkConverter.comparePk(zone.endRange, fromPos) > 0) {
                                        fluPosition.addRange(i + 1, (byte) j, zone.startRange, zone.endRange, zone.colors, zone.renderOrder, zone.matchesSide);
                                    }
                                } else {
                                    // on quitte la boucle
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            fluPosition.sortRanges();
        }
    }

    /**
     * Rebuilds zones and rangesByNumAuto from the database while holding the zones lock, so
     * fillZones never sees a half-cleared table. It filters by type and test num_auto, splits each
     * row per position code, and routes sens-0 rows to the extent map and sens 1 and 2 rows to
     * zones. Finally it sorts every list by start.
     */
    private void loadFluTable() {
        synchronized (zones) {
            try {

                // vidage
                zoneCount = 0;
                // Fresh maps replace the old ones instead of being cleared.
                for (int i = 0; i < zones.length; i++) {
                    for (int j = 0; j < zones[i].length; j++) {
                        zones[i][j] = new LinkedHashMap<>();
                    }
                }

                rangesByNumAuto.clear();

                flrDisplayType = ConfigStore.getString("TORLANIA_FLR_TYPE_AFFICHAGE", null);

                // filtrage dde type de branches
                StringBuilder filter = new StringBuilder();
                // The list "A,B" gives the filter " where type=… or type=…", with each value
                // passed through Database.toSqlString with a limit of 20. Empty items are skipped.
                if (flrDisplayType != null) {
                    String[] sqlFilter = flrDisplayType.split(",");
                    for (int i = 0; i < sqlFilter.length; i++) {
                        if (!sqlFilter[i].equals("")) {
                            filter.append((i == 0) ? " where type=" : " or type=");
                            filter.append(Database.toSqlString(sqlFilter[i], 20));
                        }
                    }
                }

                int testNumAuto = ConfigStore.getStoredInt("sl12_test_nom_auto", 0);
                // Unless the stored value is -1, a num_auto clause is OR-ed in. With the default
                // of 0, the filter therefore always contains num_auto=0 and the query runs even
                // without types.
                if(testNumAuto != -1) {
                    filter.append(filter.length() > 0 ? " or " : " where ");
                    filter.append("num_auto=" + Database.toSqlInt(testNumAuto));
                }

                String filterString = filter.toString();

                // An empty filter means no query, so the tables stay empty and zoneCount stays 0.
                if(!filterString.isEmpty()) {

                    ResultSet resultSet = Database.query("select * from evvolia$locale_table_flu" + filterString + " order by sens");

                    if (resultSet != null) {

                        while (resultSet.next()) {
                            int num_auto = resultSet.getInt("num_auto");
                            byte sens = (byte) resultSet.getInt("sens");
                            Integer[] prDebut = new Integer[]{resultSet.getInt("pr_debut_km"), resultSet.getInt("pr_debut_m")};
                            Integer[] prFin = new Integer[]{resultSet.getInt("pr_fin_km"), resultSet.getInt("pr_fin_m")};
                            // May be null, in which case the range later uses the theme colour
                            // pair.
                            int[] color = parseColors(resultSet.getString("couleur"));
                            byte renderOrder = (byte) resultSet.getInt("renderer_order");
                            // A row such as "VG+VD" yields one FluZone per code. All of them share
                            // the same PR arrays and colour array.
                            String[] positionCodes = resultSet.getString("position").split("\\+");

                            for (String pos : positionCodes) {
                                FluZone fluZone = new FluZone();

                                fluZone.numAuto = num_auto;
                                fluZone.sens = sens;

                                fluZone.startRange = prDebut;
                                fluZone.endRange = prFin;
                                fluZone.positionIndex = parsePositionCode(pos);
                                fluZone.colors = color;
                                fluZone.renderOrder = renderOrder;

                                // The mask covers all codes of the row, so whether one code's zone
                                // matches depends on its sibling codes.
                                int sideMask = computeSideMask(positionCodes);
                                boolean matchesSide =
                                        (pos.equals("VG") && (sideMask & 0x04) == 0x04)
                                                || (pos.equals("VD") && (sideMask & 0x02) == 0x02)
                                                || (pos.equals("BAU") && (sideMask & 0x01) == 0x01);
                                fluZone.matchesSide = matchesSide;

                                // Sens-0 rows only widen the num_auto extent: the smaller start
                                // and the larger end win, compared with AppConfig.compareIntPairs.
                                if (sens == 0) {
                                    if (!rangesByNumAuto.containsKey(fluZone.numAuto)) {
                                        // Stored with no colours and visible false; draw uses only
                                        // its start and end positions.
                                        rangesByNumAuto.put(fluZone.numAuto, new FluRange(fluZone.startRange, fluZone.endRange, null, (byte) 0, false));
                                    } else {
                                        FluRange range = rangesByNumAuto.get(fluZone.numAuto);
                                        if (AppConfig.compareIntPairs(fluZone.startRange, range.startPosition) < 0) {
                                            range.startPosition = fluZone.startRange;
                                        }

                                        if (AppConfig.compareIntPairs(range.endPosition, fluZone.endRange) < 0) {
                                            range.endPosition = fluZone.endRange;
                                        }
                                    }

                                } else {

                                    // dispatchage de la pos et des rôles selon les sens
                                    if (fluZone.sens > 0 && fluZone.sens < 3 && fluZone.positionIndex >= 0) {

                                        // reset de la prFin et prDebut selon le sens
                                        if (PkConverter.comparePk(fluZone.startRange, fluZone.endRange) > 0) {
                                            Integer[] e = fluZone.startRange;
                                            fluZone.startRange = fluZone.endRange;
                                            fluZone.endRange = e;
                                        }

                                        List<FluZone> zoneList;
                                        if (!zones[fluZone.sens - 1][fluZone.positionIndex].containsKey(fluZone.numAuto)) {

                                            //nouveau num_auto.
                                            zoneList = new ArrayList<FluZone>();
                                            zones[fluZone.sens - 1][fluZone.positionIndex].put(fluZone.numAuto, zoneList);
                                        } else {
                                            zoneList = zones[fluZone.sens - 1][fluZone.positionIndex].get(fluZone.numAuto);
                                        }

                                        zoneList.add(fluZone);
                                        zoneCount++;
                                    }
                                }
                            }
                        }

                        // Reached only when iteration finishes; an exception goes straight to the
                        // catch.
                        resultSet.close();

                        // tri
                        for (int i = 0; i < zones.length; i++) {
                            for (int j = 0; j < zones[i].length; j++) {
                                 for(List<FluZone> flu : zones[i][j].values()) {
                                     Collections.sort(flu);
                                 }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logExceptionInfo(LogLevel.erreur, getClass().getName(), e, "Pb à la lecture de la table FLU");
            }
        }

        // Logged after the lock is released, whether or not the load succeeded.
        GlobalLogger.logWithCode(LogLevel.info, "Table Flu chargée (" + zoneCount + " zones)", 0);
    }

    /**
     * Parses "first;second" colours. "#FF0000;#00FF00" gives two colours, while "#FF0000" or an
     * unparsable second part repeats the first. An unparsable first part gives null. A null text
     * throws on split.
     */
    private int[] parseColors(String colorsText) {
        String[] colors = colorsText.split(";");

        int color1 = Integer.MIN_VALUE, color2 = Integer.MIN_VALUE;
        if (colors.length > 0) {
            try {
                color1 = Color.parseColor(colors[0]);
            } catch (Exception e) {
                color1 = Integer.MIN_VALUE;
            }
        }

        if (colors.length > 1) {
            try {
                color2 = Color.parseColor(colors[1]);
            } catch (Exception e) {
                color2 = Integer.MIN_VALUE;
            }
        }

        if (color1 == Integer.MIN_VALUE) {
            return null;
        } else if (color2 == Integer.MIN_VALUE) {
            return new int[]{color1, color1};
        } else {
            return new int[]{color1, color2};
        }
    }

    /**
     * Type 1 prints the signed index from lookupIndex between the position's bornes and the range,
     * negated unless sens is 1 (3 becomes "-3" in sens 2). Types 2 to 4 print the metre part
     * padded to three digits, so {12, 45} becomes "+045". Any other type gives an empty string.
     */
    private String formatLabel(Integer[] range) {
        String s;
        switch (borneFluType) {
            case 1:
                // Uses position, the last event's position; it is non-null whenever draw has a
                // currentPosition.
                s = String.format("%1$01d", (position.getSens() == 1 ? 1 : -1) * ((WindowAllocator) sizeSource).lookupIndex(position.getBornes(), range));
                break;
            case 2:
            case 3:
            case 4:
                s = String.format("+%1$03d", range[1].intValue());
                break;
            default:
                s = "";
                break;
        }

        return s;
    }

    @Override
    protected void configure(Map<String, Object> params) {
        // The PK table module is needed only by draw to count PKs inside a range before choosing
        // labels.
        tablePk = (GpsTableAccess) ServiceLocator.getInstance().getModule("gestiontablepk");
        outOfZoneTexture = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture_hors_zone_flu);

        // The listener reloads settings or the table but does not call redraw, so changes show on
        // the next redraw.
        ConfigStore.registerListener(context, new ConfigListener() {

            @Override
            public void onChanged(String configKey) {
                if (configKey.equals("TORLANIA_BORNE_FLU_TYPE")
                        || configKey.equals("TORLANIA_FLU_2_SENS")
                        || configKey.equals("torlania_zone_bord_taille")) {
                    loadSettings();
                } else if (configKey.equals("TORLANIA_FLR_TYPE_AFFICHAGE")) {
                    loadFluTable();
                }
            }
        });

        // Settings load before the table; the table load itself does not depend on them.
        loadSettings();
        loadFluTable();
    }

    @Override
    public void rebuild() {

        fontSize = ThemeManager.getInt("font_size_flu_text");
        outOfZoneFontSize = ThemeManager.getInt("font_size_flu_hors_zone_text");
        fontFamily = ThemeManager.getString("font_familly_default");
        colorFlu = ThemeManager.getColor("color_flu");
        colorFluInFlu = ThemeManager.getColor("color_flu_in_flu");
        typeface = Typeface.createFromAsset(context.getAssets(), fontFamily);

        colorLegendShadow = ThemeManager.getColor("color_texte_legende_zone_ombre");
        legendFontSize = ThemeManager.getInt("font_size_legend_text");
    }

    @Override
    public void handleEvent(String eventCode, Map<String, Object> params) {
        if (eventCode.equals("ACTION_NEW_POSITION")) {

            position = (TorlaniaPosition) params.get("ACTION_PARAM_POSITION");

            byte sens = position != null ? (byte) position.getSens() : 0;

            Integer[] borne = position != null ? position.getBornes() : null;

            FluPosition fluPosition = null;

            // An invalid or missing position leaves currentPosition null, and draw then paints
            // nothing but releasing its paint.
            if (position != null && position.isValid()) {
                fluPosition = new FluPosition();
                fluPosition.setNumAuto(position.getNumber());
                fluPosition.setSens((byte) position.getSens());
                fluPosition.setActive(false);

                byte renderOrder = 0;
                if(sens == 0) {
                    // For sens 0, the order compares with the previous borne: previous 10+000 and
                    // new 10+200 gives 1. A non-increasing borne, or no previous position, gives
                    // 2.
                    renderOrder = ((currentPosition != null) && (PkConverter.comparePk(currentPosition.getBorne(), borne) < 0)) ? (byte) 1 : (byte) 2;
                } else {
                    renderOrder = sens;
                }

                fluPosition.setRenderOrder(renderOrder);
                // setBorne and the opacity setters each refresh the window bounds, which fillZones
                // then needs.
                fluPosition.setBorne(borne);
                fluPosition.setOpacityMin(minOpacity);
                fluPosition.setOpacityMax(maxOpacity);

                // on charge les zones déjà détectées à cette position
                fillZones(fluPosition);
            }

            currentPosition = fluPosition;

        } else if (eventCode.equals("ACTION_SCROLL_MODE")) {
            // The flag is unboxed, so the event must carry this parameter.
            scrollMode = (Boolean) params.get("ACTION_SCROLL_MODE_PARAM_ACTIVATED");
        } else {
            if(eventCode.equals("ACTION_RELOAD_FLU")) {
                loadFluTable();
            }
            return;
        }

        redraw();

    }

    /**
     * Adds nothing to the inherited buffer setup.
     */
    @Override
    protected void onBufferCreated(BitmapLayer bitmapLayer) {
        super.onBufferCreated(bitmapLayer);
    }

    @Override
    protected void draw(BitmapLayer bitmapLayer) {

        WindowAllocator allocator = (WindowAllocator) sizeSource;

        // The paint is an integer handle owned by bitmapLayer and must be released, which the
        // finally block does.
        Integer paint = bitmapLayer.createPaint();

        try {

            bitmapLayer.setHighQuality(true, paint);

            if (currentPosition != null) {

                FluRange fluRange = rangesByNumAuto.get(currentPosition.getNumAuto());
                // The warning branch is taken for a sens-0 position, or when checkLimit is set and
                // the borne has no extent or lies outside it. Without checkLimit, a sens-0
                // position therefore draws nothing.
                if (checkLimit && (fluRange == null || PkConverter.comparePk(currentPosition.borne, fluRange.startPosition) < 0 || PkConverter.comparePk(currentPosition.borne, fluRange.endPosition) > 0) || currentPosition.getSens() == 0) {

                    if(checkLimit) {
                        bitmapLayer.setSolidColor(Color.YELLOW, paint);

                        Path outOfRangePath = new Path();

                        // A quad spans from window edge 1 at the low bound to edge 0 at the high
                        // bound. It is bounded on the other side by the lane-2 estimate pulled in
                        // by 4 px. It is drawn half transparent with the out-of-zone texture when
                        // that loaded.
                        outOfRangePath.moveTo(allocator.pickEdge(1, false), allocator.getLowBound());
                        outOfRangePath.lineTo(allocator.estimateWithOffset(allocator.getLowBound(), 0, 2, -4), allocator.getLowBound());

                        outOfRangePath.lineTo(allocator.estimateWithOffset(allocator.getHighBound(), 0, 2, -4), allocator.getHighBound());
                        outOfRangePath.lineTo(allocator.pickEdge(0, false), allocator.getHighBound());

                        bitmapLayer.setAlpha(128, paint);

                        if(outOfZoneTexture != null) {
                            bitmapLayer.setBitmapShader(outOfZoneTexture, paint);
                        }

                        bitmapLayer.drawPath(outOfRangePath, paint);
                        bitmapLayer.setAlpha(255, paint);
                    }

                } else {

                    PathLabels pathLabels;

                    // parcours des sens
                    Integer leftLabelX = null, rightLabelX = null;
                    for (int i = 1; i < 3; i++) {

                        // The opposite sens is drawn only when twoWaySens is set.
                        if (i != currentPosition.getSens() && !twoWaySens) {
                            continue;
                        }

                        // parcours des types de position (voie gauche, voie droite, bau)
                        for (int j = 0; j < 3; j++) {

                            if (i == currentPosition.getSens()) {
                                // The lane's default colour, when configured, first fills the
                                // whole window height, so FLU ranges are painted over it.
                                if (defaultColors[j] > Integer.MIN_VALUE) {
                                    pathLabels = buildLabelPath(j, i, allocator, 2, allocator.getHighBound(), allocator.getLowBound());
                                    bitmapLayer.setSolidColor(defaultColors[j], paint);
                                    bitmapLayer.drawPath(pathLabels.path, paint);
                                }
                            } else {
                                if (defaultInverseColors[j] > Integer.MIN_VALUE) {
                                    pathLabels = buildLabelPath(j, i, allocator, 2, allocator.getHighBound(), allocator.getLowBound());
                                    bitmapLayer.setSolidColor(defaultInverseColors[j], paint);
                                    bitmapLayer.drawPath(pathLabels.path, paint);
                                }
                            }

                            // Ranges are packed and sorted by sortRanges, so the loop can break at
                            // the first null slot.
                            FluRange[] fluRanges = currentPosition.getRanges(i, (byte) j);
                            if (fluRanges != null) {

                                // parcours des branche FLU d'un type donné
                                for (int k = 0; k < fluRanges.length; k++) {

                                    if (fluRanges[k] == null) {
                                        break;
                                    }

                                    int startPosition, endPosition;
                                    // For the opposite sens, start and end are swapped so its
                                    // bands run the other way on screen.
                                    if (i == currentPosition.getSens()) {
                                        startPosition = allocator.computeSlot(fluRanges[k].startPosition, allocator.kind);
                                        endPosition = allocator.computeSlot(fluRanges[k].endPosition, allocator.kind);
                                    } else {
                                        startPosition = allocator.computeSlot(fluRanges[k].endPosition, allocator.kind);
                                        endPosition = allocator.computeSlot(fluRanges[k].startPosition, allocator.kind);
                                    }

                                    int color;

                                    // détermine si le sens est le même
                                    if (i == currentPosition.getSens() && !scrollMode) {

                                        // si on est entre "Be" et "Bf", alors couleur d'insertion dans FLU
                                        if ((i == 1 && PkConverter.comparePk(currentPosition.getBorne(), fluRanges[k].startPosition) >= 0 && PkConverter.comparePk(currentPosition.getBorne(), fluRanges[k].endPosition) <= 0)
                                                || (i == 2 && PkConverter.comparePk(currentPosition.getBorne(), fluRanges[k].startPosition) <= 0 && PkConverter.comparePk(currentPosition.getBorne(), fluRanges[k].endPosition) >= 0)) {
                                            color = fluRanges[k].getColors()[1];
                                        } else {
                                            // on est dans la FLU mais pas encore entré
                                            color = fluRanges[k].getColors()[0];
                                        }
                                    } else {
                                        color = fluRanges[k].getColors()[0];
                                    }

                                    bitmapLayer.setSolidColor(color, paint);

                                    // une limite hors de la fenêtre est ramenée au bord et son label est masqué
                                    int drawnStart;
                                    // A start beyond the high bound is drawn at the bound.
                                    // startPosition becomes the Integer.MIN_VALUE sentinel, which
                                    // hides its border and left label.
                                    if(startPosition > allocator.getHighBound()) {
                                        drawnStart = allocator.getHighBound();
                                        startPosition = Integer.MIN_VALUE;
                                    } else {
                                        drawnStart = startPosition;
                                    }

                                    int endLabelPosition;
                                    // Likewise, an end below the low bound is drawn at the bound,
                                    // and the sentinel hides its border and right label.
                                    if(endPosition < allocator.getLowBound()) {
                                        endPosition = allocator.getLowBound();
                                        endLabelPosition = Integer.MIN_VALUE;
                                    } else {
                                        endLabelPosition = Math.max(endPosition, allocator.getLowBound());
                                    }

                                    pathLabels = buildLabelPath(j, i, allocator, 2, drawnStart, endPosition);

                                    if (pathLabels.topLabelX != null && pathLabels.bottomLabelX != null) {
                                        // Label x is the midpoint of the band at the start line:
                                        // top 10 and bottom 50 give 30.
                                        leftLabelX = pathLabels.topLabelX + (pathLabels.bottomLabelX - pathLabels.topLabelX) / 2;
                                    } else {
                                        leftLabelX = null;
                                    }

                                    if (pathLabels.otherLabelX != null && pathLabels.endLabelX != null) {
                                        rightLabelX = pathLabels.endLabelX + (pathLabels.otherLabelX - pathLabels.endLabelX) / 2;
                                    } else {
                                        rightLabelX = null;
                                    }

                                    bitmapLayer.drawPath(pathLabels.path, paint);

                                    if (borderSize > 0) {

                                        // Borders are black bars borderSize tall across each
                                        // unclipped end: borderSize 5 gives half 2, so the bar
                                        // spans y-2 to y+2.
                                        bitmapLayer.setSolidColor(Color.BLACK, paint);

                                        int halfBorderSize = borderSize / 2;

                                        if (pathLabels.topLabelX != null && pathLabels.bottomLabelX != null && startPosition > Integer.MIN_VALUE) {
                                            bitmapLayer.drawRect(pathLabels.topLabelX, drawnStart - halfBorderSize, pathLabels.bottomLabelX, drawnStart + halfBorderSize, paint);
                                        }

                                        if (pathLabels.otherLabelX != null && pathLabels.endLabelX != null && endLabelPosition > Integer.MIN_VALUE) {
                                            bitmapLayer.drawRect(pathLabels.endLabelX, endPosition + halfBorderSize, pathLabels.otherLabelX, endPosition - halfBorderSize, paint);
                                        }
                                    }

                                    bitmapLayer.setAlpha(255, paint);

                                    // si on affiche les labels de borne
                                    if ((i == currentPosition.getSens() || (i != currentPosition.getSens() && showInverseBorne)) && borneFluType != 0 && fluRanges[k].visible) {
                                        bitmapLayer.setTextSize(fontSize, paint);

                                        bitmapLayer.setSolidColor(Color.BLACK, paint);

                                        // With fewer than 100 PKs in the range, only one label is
                                        // drawn: the start label while the range is still ahead in
                                        // the direction of travel, otherwise the end label. Larger
                                        // ranges get both.
                                        int countPk = Math.abs(tablePk.countMatching(position.getNumber(), fluRanges[k].startPosition, fluRanges[k].endPosition));
                                        if (countPk < 100) {
                                            if ((i == 1 && PkConverter.comparePk(currentPosition.borne, fluRanges[k].startPosition) < 0) || (i == 2 && PkConverter.comparePk(currentPosition.borne, fluRanges[k].startPosition) > 0)) {
                                                if (leftLabelX != null && startPosition > Integer.MIN_VALUE && showLeftLabels()) {
                                                    String text = formatLabel((i == currentPosition.getSens()) ? fluRanges[k].startPosition : fluRanges[k].endPosition);
                                                    bitmapLayer.drawText(leftLabelX + bitmapLayer.getAlignedTextX(text, 3, paint), bitmapLayer.getTextBaseline(text, 1, paint) + startPosition, text, paint);
                                                }
                                            } else if (rightLabelX != null && endLabelPosition > Integer.MIN_VALUE && showRightLabels()) {
                                                String text = formatLabel((i == currentPosition.getSens()) ? fluRanges[k].endPosition : fluRanges[k].startPosition);
                                                bitmapLayer.drawText(rightLabelX + bitmapLayer.getAlignedTextX(text, 3, paint), bitmapLayer.getTextBaseline(text, 2, paint) + endLabelPosition, text, paint);
                                            }
                                        } else {
                                            if (leftLabelX != null && startPosition > Integer.MIN_VALUE && showLeftLabels()) {
                                                String text = formatLabel((i == currentPosition.getSens()) ? fluRanges[k].startPosition : fluRanges[k].endPosition);
                                                bitmapLayer.drawText(leftLabelX + bitmapLayer.getAlignedTextX(text, 3, paint), bitmapLayer.getTextBaseline(text, 1, paint) + startPosition, text, paint);
                                            }

                                            if (rightLabelX != null && endLabelPosition > Integer.MIN_VALUE && showRightLabels()) {
                                                String text = formatLabel((i == currentPosition.getSens()) ? fluRanges[k].endPosition : fluRanges[k].startPosition);
                                                bitmapLayer.drawText(rightLabelX + bitmapLayer.getAlignedTextX(text, 3, paint), endLabelPosition + bitmapLayer.getTextBaseline(text, 2, paint), text, paint);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } finally {
            // Runs in finally, so the paint handle is released even when drawing throws.
            bitmapLayer.removePaint(paint);
            bitmapLayer.removePaint(paint);
        }
    }
}
