package plugin;

import android.content.Context;

import java.util.Map;

import app.connection.AbstractConnection;

/**
 * Placeholder component whose only job is to receive the Android context. It never sends, and it
 * always reports itself as open and connected.
 */
public class ContextHolder extends AbstractConnection {
    private Context context;

    private Listener listener;

    /**
     * @brief
     * Créer une nouvelle instance de la classe
     * @param compId <b>IN</b>
     * Id du composant
     */
    public ContextHolder(int compId) {
        super(compId);
    }


    @Override
    public void disconnect() {}


    @Override
    public void handleEvent(String message, Map<String,Object> params) {}


    @Override
    public boolean send(Map<String,Object> params) { return false; }


    @Override
    public boolean connect() { return true; }

    @Override
    public boolean isConnected() { return true; }


    /**
     * @brief
     * Récupère le contexte Android transmis sous la clé "CONTEXT"
     */
    @Override
    public void configure(Map<String,Object> extra) {
        // Throws ClassCastException if the value is not a Context. If the key is absent, the
        // stored context becomes null.
        this.context = (Context) extra.get("CONTEXT");
    }

    public interface Listener {
    }

    /**
     * @brief
     * Définit le listener de ce composant
     * @param listener
     * Objet à l'écoute
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
