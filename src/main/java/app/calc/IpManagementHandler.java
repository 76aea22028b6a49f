/*
 * Receives "dem_action" messages on the subscribed channel, turns the reboot, shutdown and reauth
 * actions into local broadcast events, and answers each such message with an ack_action message
 * carrying the action id and two device identifiers. Other code asks for a shutdown or its
 * cancellation through requestShutdown and cancelShutdown, which only post commands onto the
 * handler's queue; onCommand later turns them into broadcasts. The broadcast helper is created in
 * onStart, and both the command path and the message path send through it, so they need onStart to
 * have run first.
 */
package app.calc;

import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config.DeviceInfo;
import app.config2.QueuedTcpHandler;
import app.config3.ConfigStore;
import app.event.ActionReceiver;
import app.event.LocalBroadcastHelper;
import app.event.ReceiverListener;
import app.log.LogListener;

public class IpManagementHandler extends QueuedTcpHandler implements ReceiverListener {
    private final String askShutdownCommand = "CMD_ASK_SHUTDOWN";
    private final String cancelShutdownCommand = "CMD_SHUTDOWN_CANCEL";
    private final String[] actionTypes = new String[]{
            "dem_action",
    };
    /**
     * Assigned only in onStart; every broadcast this class sends goes through it.
     */
    private LocalBroadcastHelper messageBridge;

    @Override
    protected boolean onStart() {
        messageBridge = new LocalBroadcastHelper(getClass(), (ContextWrapper) context, this);
        return true;
    }

    @Override
    protected void onTick() {
        super.onTick();
    }

    @Override
    protected void onCommand(Command args) {
        // Queued shutdown requests from requestShutdown and cancelShutdown arrive here as commands
        // and become the same broadcast names that remote actions use.
        if (args.matchesAction(askShutdownCommand)) {
            messageBridge.send("EVT_GCMD_SHUTDOWN");
        } else if (args.matchesAction(cancelShutdownCommand)) {
            messageBridge.send("EVT_GCMD_SHUTDOWN_CANCEL");
        }
    }

    @Override
    protected void onStop() {

    }

    @Override
    public void onEvent(Object source, String action, Map<String, Object> args) {

    }

    @Override
    protected String getServiceName() {
        return "gestionip";
    }

    @Override
    protected String[] getSubscriptions() {
        return this.actionTypes;
    }

    @Override
    protected void handleMessage(Map<String, Object> content) {
        // A missing MessageID gives null, which equalsIgnoreCase rejects, so such messages are
        // ignored.
        if ("dem_action".equalsIgnoreCase((String) content.get("MessageID"))) {
            String action = (String) content.get("id");
            String params = (String) content.get("params");
            // handleAction returns true on every path, so every dem_action message is
            // acknowledged, including actions logged as not handled.
            boolean result = handleAction(action, params);
            if (result) {
                sendAckAction(action);
            }
        }
    }

    /**
     * The param argument is not read. Each call logs one info line, with " => non gérée" appended
     * for an unknown action.
     */
    private boolean handleAction(String action, String param) {
        String message = "Réception d'une action: " + action;

        if ("reboot".equals(action)) {
            messageBridge.send("EVT_GCMD_REBOOT");
        } else if ("shutdown".equals(action)) {
            messageBridge.send("EVT_GCMD_SHUTDOWN");
        } else if ("reauth".equals(action)) {
            // Monitoring is started and stopped at once before the reboot event is sent.
            ConfigStore.startMonitoring();
            ConfigStore.stopMonitoring();
            messageBridge.send("EVT_GCMD_REBOOT");
        } else {
            message = message + " => non gérée";
        }
        GlobalLogger.logWithCode(LogListener.LogLevel.info, message, logCode);
        return true;
    }

    @Override
    public void onAction(ActionReceiver receiver) {

    }

    /**
     * Only queues the command; the broadcast is sent later from onCommand.
     */
    public void requestShutdown() {
        postCommand(new Command(askShutdownCommand));
    }

    public void cancelShutdown() {
        postCommand(new Command(cancelShutdownCommand));
    }

    private void sendAckAction(String id) {
        Map<String, Object> message = new HashMap<>();
        message.put("MessageID", "ack_action");
        message.put("id", id);
        message.put("idmateriel", DeviceInfo.getInstance().getSuffix());
        message.put("idsoft", DeviceInfo.getInstance().getCommand());
        sendMessage(null, message);
    }
}
