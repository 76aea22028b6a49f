/*
 * Shows only AMA rows whose affichage value has its lowest bit set, such as 1 or 3.
 */
package app.torlania;

public class StandardAmaLayer extends AmaLayer {

    @Override
    protected boolean isDisplayedType(int tt) {
        return (tt & 1) == 1;
    }
    @Override
    protected String moduleName() {
        return "Standard";
    }
}
