package app.lightpanel;

/**
 * Base for panel drivers. Subclasses send commands as text through the listener and report output
 * states with fireEvent.
 */
public abstract class LightController {

    /** Interface permettant la notification des changements d'état des feux vers le module principal */
    public interface Listener {
        public void sendText(String message);

        public void notifyEvent(String eventname, Object... params);
    }

    private final Listener listener;

    public LightController(Listener listener) {
        this.listener = listener;
    }

    /** Démarrage du contrôleur */
    public void start() {
    }

    public void stop() {
    }

    abstract void requestStatus();

    /**
     * Params alternate key and value, as AutoLightController.notifyEvent pairs them.
     */
    protected void fireEvent(String eventname, Object... params) {
        listener.notifyEvent(eventname, params);
    }

    /** Notification périodique du module principal */
    public void tick() {
    }

    protected void sendPanelText(String message) {
        listener.sendText(message);
    }

    public abstract void setEnabled(boolean enabled);

    abstract void setLightState(int val);

    abstract void applyCommand(String command);
}
