/*
 * Defines the abstract contract for a radio handling module: call status, muting, hold, recording,
 * and call selection by contact or caller id. It also holds the mobility manager that subclasses
 * use for group changes. Its lifecycle only registers this object as a configuration listener on
 * start and removes it on stop.
 */
package app.telephony;

import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.mobility.GroupMobilityManager;
import app.module.Module;
import directory.Contact;

public abstract class PhonyHandler extends Module implements ConfigListener {
    public abstract void setStatus(int etat);
    public abstract void setActive(boolean active);
    public abstract Contact findCall(String idAppelant);
    public abstract void holdCall();
    public abstract void setRecording(boolean enable);
    public abstract void notifyEvent(int callType, int etat, Object params);
    public abstract void setMuted(boolean muted);
    public abstract String getStatus();
    public abstract void setCall(Contact appel);
    public abstract void resetState();
    public abstract boolean isHeld();
    public abstract void selectCall(String capt);

    /** Module de mobilité qui commande les changements de groupe de cette radio */
    protected GroupMobilityManager mobilityManager;

    public void setMobilityManager(GroupMobilityManager mobilityManager) {
        this.mobilityManager = mobilityManager;
    }

    @Override
    protected void onStop() {
        // Undoes the registration made in onStart(), with the same context.
        ConfigStore.unregisterListener(context, this);
    }

    @Override
    protected boolean onStart() {
        // Sets the log code, adds the "gestion_jalnevia" channel, then subscribes to configuration
        // changes with the module context. Returning true reports that the start succeeded.
        logCode = 13;
        AppConfig.addChannel("gestion_jalnevia");
        ConfigStore.registerListener(context, this);
        return true;
    }
}
