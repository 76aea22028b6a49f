/*
 * Module whose only work happens at start: it looks up the "gestion_jalnevia" module as a
 * PhonyHandler, adds itself as a listener and registers itself as its client. Its event, tick,
 * command and stop hooks do nothing.
 */
package app.calc;

import java.util.Map;

import app.cache2.Command;
import app.module.Module;
import app.telephony.PhonyHandler;

public class JalneviaModule extends Module {

    private PhonyHandler jalneviaModule;

    @Override
    public void onEvent(Object source, String event, Map<String, Object> params) {
    }

    @Override
    protected void onTick() {

    }

    @Override
    protected void onCommand(Command command) {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected boolean onStart() {
        jalneviaModule = (PhonyHandler) getModule("gestion_jalnevia");
        jalneviaModule.addListener(this);
        jalneviaModule.registerClient(this);
        return true;
    }
}
