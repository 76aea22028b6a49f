/*
 * Sends SMS and places phone calls as a module. queueSms wraps number, message and tag in a
 * CMD_SEND_SMS Command handed to postCommand, and onCommand unpacks that action into sendSms.
 * sendSms passes number and text to the SmsProtocol and publishes GSM_SEND_STATE with the result
 * and the caller's tag. onStart must run first: it broadcasts a request for missing permissions
 * and creates the protocol. Delivery results come back through onObjectUpdated as GSM_ACK.
 */
package app.accessory;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import app.config.AppConfig;
import app.cache2.Command;
import fr.evvolia.king.AppLogger;
import app.log.LogListener;
import app.module.Module;
import app.callback.ObjectListener;
import app.modem.protocol.SmsProtocol;

import java.util.HashMap;
import java.util.Map;

public class SmsController extends Module implements ObjectListener {

    /**
     * Created in onStart, so sendSms and onStop depend on start having run.
     */
    SmsProtocol smsService;

    // ===[ Constructeur ]==========================

    public SmsController() {
        // queueSms writes and onCommand reads these same action and extra keys, so both sides must
        // keep matching strings.
        cmdSendSms = "CMD_SEND_SMS";
        cmdParamNumber = "CMD_PARAM_SEND_SMS_NUMBER";
        cmdParamMessage = "CMD_PARAM_SEND_SMS_MSG";
        cmdParamTag = "CMD_PARAM_SEND_SMS_TAG";
    }

    // ===[ Constantes ]============================

    private final String cmdSendSms;
    private final String cmdParamNumber;
    private final String cmdParamMessage;
    private final String cmdParamTag;

    /**
     * The tag is not sent; it is only echoed in the event so callers can match a result to their
     * request.
     */
    private void sendSms(String phoneNumber, String message, Object tag) {
        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("PARAM_NUMERO", phoneNumber);
        arguments.put("data", message);

        boolean success = smsService.send(arguments);
        // State is 1 when send returned true, 0 otherwise.
        notifyEvent("GSM_SEND_STATE", "GSM_SEND_STATE_PARAM_STATE", success ? 1 : 0, "EVT_GSM_SEND_STATE_PARAM_TAG", tag);
    }

    // ===[ Méthodes ]============================

    @Override
    protected void onStop() {
        smsService.close();
    }

    @Override
    protected boolean onStart() {
        String permissions = "";
        // Missing permissions build a semicolon-terminated list, e.g. both missing gives
        // "android.permission.SEND_SMS;android.permission.CALL_PHONE;".
        if (!AppConfig.hasPermission(context, Manifest.permission.SEND_SMS)) {
            permissions += Manifest.permission.SEND_SMS + ";";
        }
        if (!AppConfig.hasPermission(context, Manifest.permission.CALL_PHONE)) {
            permissions += Manifest.permission.CALL_PHONE + ";";
        }

        // The request is broadcast only when something is missing, and start goes on without
        // waiting for an answer.
        if (!permissions.isEmpty()) {
            broadcast("fr.evvolia.permission.KING",
                    "BROADCAST_ASK_PERMISSION",
                    "BROADCAST_ASK_PERMISSION_LIST",
                    permissions);
        }

        smsService = new SmsProtocol(logCode);
        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("CONTEXT", context);
        smsService.init(arguments);

        smsService.addListener(this);
        // The callback is an anonymous ReplyListener that overrides nothing.
        smsService.setCallback(new SmsProtocol.ReplyListener() {});

        return true;
    }

    /** Résultat d'envoi d'un SMS: "recu" ou "non_recu". */
    @Override
    public void onObjectUpdated(Object source, Map<String, Object> data) {
        // The protocol's data value is forwarded unchanged as the GSM_ACK parameter.
        notifyEvent("GSM_ACK", "GSM_PARAM_ACK", data.get("data"));
    }

    @Override
    protected void onTick() { }

    @Override
    protected void onCommand(Command command) {
        // Only this action is handled. Number and message are cast to String, while the tag stays
        // an Object.
        if (command.matchesAction(cmdSendSms)) {
            sendSms(
                    (String) command.getExtra(cmdParamNumber),
                    (String) command.getExtra(cmdParamMessage),
                    command.getExtra(cmdParamTag)
            );
        }
    }

    /**
     * Returns without sending anything; the SMS goes out when onCommand receives this command.
     */
    public synchronized void queueSms(String phoneNumber, String message, Object tag) {
        postCommand(
                new Command(cmdSendSms)
                        .putExtra(cmdParamNumber, phoneNumber)
                        .putExtra(cmdParamMessage, message)
                        .putExtra(cmdParamTag, tag)
        );
    }

    @Override
    public void onEvent(Object sender, String event, Map<String, Object> actionJar) {
    }

    /**
     * Appel du numéro, quand la permission CALL_PHONE est accordée.
     */
    public synchronized void call(String phoneNumber) {
        // Checked on each call because onStart only requests the permission and does not wait for
        // it to be granted.
        if (AppConfig.hasPermission(context, Manifest.permission.CALL_PHONE)) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            // Starting an activity from a context that is not an Activity requires the new-task
            // flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Without the permission no intent is started, and the failure is only logged at debug
            // level.
            notifyCallFailed(phoneNumber);
        }
    }

    public synchronized void notifyCallFailed(String phoneNumber) {
        AppLogger.logInfoCode(LogListener.LogLevel.debug, "Echec du lancement de l'appel vers " + phoneNumber + ". Permission non accordée.", logCode);
    }
}
