/*
 * A WindowAllocator preset that overrides the inherited centre ratio, rear and front percents,
 * split ratio and both offsets with fixed values.
 */
package app.lorvizo;

import app.torlania.WindowAllocator;

public class SynopticConfig extends WindowAllocator {
    public SynopticConfig(boolean isForward, double densityRatio) {
        super(isForward, densityRatio);
        this.centerRatio = 0.05d;
        this.rearPercent = 15.0d;
        this.frontPercent = 15.0d;
        this.splitRatio = 0.5d;
        this.offsetA = 30;
        this.offsetB = 30;
    }
}
