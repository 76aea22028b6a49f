/*
 * Shows only types with bit value 2 set, under module name ROI; click radius is a tenth of width,
 * at least 50.
 */
package app.lorvizo;

import app.torlania.AmaLayer;

public class RoiSynopticConfig extends AmaLayer {
    @Override
    protected double clickRadius() {
        return Math.max(sizeSource.getWidth() / 10, 50);
    }

    @Override
    protected boolean isDisplayedType(int i) {
        return (i & 2) == 2;
    }

    @Override
    protected String moduleName() {
        return "ROI";
    }
}
