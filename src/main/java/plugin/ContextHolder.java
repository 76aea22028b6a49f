package plugin;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Map;

import app.connection.AbstractConnection;

/**
 * Local SMS link: receives the Android context and sends each SMS through its SmsManager. It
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


    /**
     * Envoie le SMS "data" au numéro "PARAM_NUMERO" par le SmsManager d'Android.
     */
    @Override
    public boolean send(Map<String,Object> params) {
        SmsManager smsManager = context.getSystemService(SmsManager.class);
        String message = (String) params.get("data");
        // Parties de 153 caractères, la taille d'un SMS concaténé
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < message.length(); i += 153) {
            parts.add(message.substring(i, Math.min(message.length(), i + 153)));
        }
        smsManager.sendMultipartTextMessage((String) params.get("PARAM_NUMERO"), null, parts, null, null);
        return true;
    }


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
