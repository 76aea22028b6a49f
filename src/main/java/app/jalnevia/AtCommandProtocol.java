/*
 * Wraps a DualModeConnection to speak an AT-command line protocol. send appends "\r\n" to the
 * "data" string, forwards it and logs the outcome. init builds and configures the underlying
 * connection and installs a listener on it. That listener strips line terminators from received
 * data, passes non-empty frames whose status decodes to ok through notifyData, and relays
 * connection state through notifyState. init must run before send, because send relies on the
 * connection field that init creates.
 */
package app.jalnevia;

import java.util.Map;

import app.bluetooth.DualModeConnection;
import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec;
import app.cache2.ResultStatusCodec.ResultStatus;
import app.log.LogListener.LogLevel;
import app.tags.NullTag;
import app.connection.Connection;

/**
 * Transport utilisant le protocole de commandes AT : chaque commande est
 * terminée par "\r\n".
 */
public class AtCommandProtocol extends Connection {
    @Override
    public boolean send(Map<String, Object> msg) {
        // The caller's map is modified: "data" is replaced by the terminated command, while the
        // log shows the command without "\r\n". When the link is down, nothing is sent or logged
        // and false is returned.
        String cmd = (String) msg.get("data");
        boolean result = false;
        if (connection.isConnected()) {
            msg.put("data", cmd + "\r\n");
            result = connection.send(msg);
            GlobalLogger.logWithCode(LogLevel.debug, "E -> " + cmd
                    + (result ? "" : " (nok)"), connectionToken);
        }
        return result;
    }

    /**
     * @param nodeId <b>IN</b>
     * Node object identifier
     */
    public AtCommandProtocol(int nodeId) {
        super(nodeId);
    }

    /**
     * @brief
     * Set channel parameters definitions.
     *
     * @param msg <b>IN</b>
     */
    @Override
    public void init(Map<String, Object> msg) {
        try {
            connection = new DualModeConnection(connectionToken);
            connection.configure(msg);
            connection.addListener(new NullTag() {
                @Override
                public void onObjectUpdated(Object sender, Map<String, Object> tag) {
                    String data = (String) tag.get("data");
                    // Every "\r\n" pair anywhere in the data is removed, not only the trailing
                    // one, so a frame made only of terminators becomes empty and is dropped below.
                    String msg = data.replaceAll("\r\n", "");
                    String status = (String) tag.get("code_etat");
                    if (ResultStatusCodec.fromText(status).equals(
                            ResultStatus.ok)) {
                        if (!msg.equals("")) {
                            GlobalLogger.logWithCode(LogLevel.debug, "R -> " + msg, connectionToken);
                            tag.put("data", msg);
                            notifyData(tag);
                        }
                    } else {
                        GlobalLogger.logWithCode(LogLevel.debug, "R -> " + msg + " trame erreur: " + status, connectionToken);
                    }
                }

                @Override
                public void onObjectCreated(Object sender, Map<String, Object> param) {
                    notifyState(param);
                }
            });
            // The channel is opened once the callback is installed.
            connection.connect();
            // The "rts" flag, false when the key is absent, turns automatic reconnection on or off
            // after connect; the cast needs a Boolean stored under that key.
            boolean isRtsCts = false;
            if(msg.containsKey("rts")) {
                isRtsCts = (boolean)msg.get("rts");
            }
            ((DualModeConnection) connection).setAutoReconnect(isRtsCts);
        } catch (Exception e) {
            // Any failure during setup is logged and not rethrown, so the connection may be left
            // only partly configured.
            String className = getClass().getName();
            GlobalLogger.logError(LogLevel.erreur, className, e, "Pb à l'init du protocole Cmd_AT");
        }
    }
}
