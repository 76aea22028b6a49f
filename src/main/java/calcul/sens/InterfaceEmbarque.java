/*
 * Binds to a native library, loaded at class initialization, whose direction routine fills the
 * Info_Sens it is given and which reports its algorithm version.
 */
package calcul.sens;

public class InterfaceEmbarque {

    static {
        System.loadLibrary("interfaceEmbarque");
    }

    public InterfaceEmbarque() {
    }

    public native int csCalculSens(Info_Gps info_Gps, Info_Pk info_Pk, Info_Sens info_Sens);

    public native int getVersionAlgoSens();
}
