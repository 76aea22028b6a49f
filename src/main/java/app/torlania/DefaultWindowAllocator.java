/*
 * Sets the ratios and offsets that WindowAllocator reads, after super, so the next
 * setCapacityAndStep recompute uses them.
 */
package app.torlania;

/**
 * Configuration par défaut des ratios et décalages.
 */
public class DefaultWindowAllocator extends WindowAllocator {

    public DefaultWindowAllocator(boolean reversed, double factor) {
        super(reversed, factor);
        this.centerRatio = 0.30;
        this.rearPercent = 10.0;
        this.frontPercent = 20.0;
        this.splitRatio = 1.0 / 3.0;
        this.offsetA = 15;
        this.offsetB = 8;
    }
}
