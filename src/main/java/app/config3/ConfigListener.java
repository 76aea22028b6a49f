/*
 * Callback that ConfigStore's change receiver calls with the changed configuration key.
 */
package app.config3;

public interface ConfigListener {

    void onChanged(String what);

}
