/*
 * Relays data through a ContextHolder connection. init configures and connects it, then registers
 * a listener that logs each update and forwards it unchanged via notifyData, while send logs the
 * data and delegates to the connection.
 */
package app.modem.protocol;

import app.connection.Connection;
import app.callback.ObjectListener;
import app.log.LogListener.LogLevel;
import app.cache2.GlobalLogger;
import plugin.ContextHolder;

import java.util.Map;

public class SmsProtocol extends Connection {

    public interface ReplyListener {
    }

    private ReplyListener callback;

    public SmsProtocol(int code) {
        super(code);
    }

    @Override
    public void init(Map<String, Object> parameters) {
        try {
            connection = new ContextHolder(connectionToken);
            connection.configure(parameters);
            connection.connect();
            connection.addListener(new ObjectListener() {

                @Override
                public void onObjectCreated(Object objectToken, Map<String, Object> parameters) {

                }

                @Override
                public void onObjectUpdated(Object objectToken, Map<String, Object> parameters) {
                    // Every update is forwarded as received, without checking a status code or
                    // altering the data.
                    GlobalLogger.logWithCode(LogLevel.debug, "R -> " + parameters.get("data"),
                            connectionToken);
                    notifyData(parameters);
                }
            });

            ((ContextHolder) connection).setListener(new ContextHolder.Listener() {
            });

        } catch (Exception e) {
            // Init failures are logged with the connection token and swallowed, so the object can
            // be left without a working connection.
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e,
                    "Pb à l'init du protocole SMS", connectionToken);
        }
    }

    @Override
    public boolean send(Map<String, Object> parameters) {
        GlobalLogger.logWithCode(LogLevel.debug, "E -> " + parameters.get("data"), connectionToken);
        // There is no isConnected check here; the result is whatever the underlying send returns.
        return connection.send(parameters);
    }

    public void setCallback(ReplyListener replyListener){
        callback = replyListener;
    }

}
