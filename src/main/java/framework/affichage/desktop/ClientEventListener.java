package framework.affichage.desktop;

import java.util.EventListener;
import java.util.Map;

/**
 * Référence les objets pouvant capturer des évènements engendré par la vue.
 * Permet de traiter la réception d'évènement localement, contrairement à
 * {@link app.callback.ContentListener}.
 */
public interface ClientEventListener extends EventListener {

    /**
     * Called directly on the notifying thread. EventFragment.notifyClientEvent passes null params.
     */
    public void onClientEvent(Object source, String name,
            Map<String, Object> params);

}
