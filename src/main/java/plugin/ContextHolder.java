package plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.callback.ObjectListener;

import app.connection.AbstractConnection;

/**
 * Local SMS link: receives the Android context and sends each SMS through its SmsManager; the
 * result of each send comes back as data "recu" (sent) or "non_recu". It always reports itself as
 * open and connected.
 */
public class ContextHolder extends AbstractConnection {
    private Context context;

    private Listener listener;

    private static final String ACTION_SMS_SENT = "fr.evvolia.king.SMS_SENT";

    private BroadcastReceiver sentReceiver;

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
    public void disconnect() {
        if (sentReceiver != null) {
            context.unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
    }


    @Override
    public void handleEvent(String message, Map<String,Object> params) {}


    /**
     * Envoie le SMS "data" au numéro "PARAM_NUMERO" par le SmsManager d'Android.
     */
    @Override
    public boolean send(Map<String,Object> params) {
        SmsManager smsManager = Build.VERSION.SDK_INT >= 31
                ? context.getSystemService(SmsManager.class) : SmsManager.getDefault();
        String message = (String) params.get("data");
        // Parties de 153 caractères en alphabet 7 bits, de 67 en 16 bits, la taille d'un SMS concaténé
        int size = SmsMessage.calculateLength(message, false)[3] == SmsMessage.ENCODING_7BIT ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0, end; i < message.length(); i = end) {
            end = Math.min(message.length(), i + size);
            // Une paire de substitution n'est pas coupée
            if (end < message.length() && Character.isHighSurrogate(message.charAt(end - 1))) {
                end--;
            }
            parts.add(message.substring(i, end));
        }
        // Le résultat de l'envoi arrive avec la dernière partie
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            sentIntents.add(i < parts.size() - 1 ? null : PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_SMS_SENT).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
        }
        listenSentResults();
        smsManager.sendMultipartTextMessage((String) params.get("PARAM_NUMERO"), null, parts, sentIntents, null);
        return true;
    }

    /** Passes each send result to the listeners as data "recu" or "non_recu". */
    private void listenSentResults() {
        if (sentReceiver != null) {
            return;
        }
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Map<String, Object> result = new HashMap<>();
                result.put("data", getResultCode() == Activity.RESULT_OK ? "recu" : "non_recu");
                for (ObjectListener l : getListeners()) {
                    l.onObjectUpdated(ContextHolder.this, result);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(sentReceiver, new IntentFilter(ACTION_SMS_SENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(sentReceiver, new IntentFilter(ACTION_SMS_SENT));
        }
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
