package app.modem.protocol;

import app.connection.Connection;
import app.events.ObjectEventListener;
import app.log.LogListener.LogLevel;
import fr.evvolia.king.AppLogger;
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
            connection.addListener(new ObjectEventListener() {

                @Override
                public void onObjectCreated(Object objectToken, Map<String, Object> parameters) {

                }

                @Override
                public void onObjectUpdated(Object objectToken, Map<String, Object> parameters) {
                    AppLogger.logInfoCode(LogLevel.debug, "R -> " + parameters.get("data"),
                            connectionToken);
                    notifyData(parameters);
                }
            });

            ((ContextHolder) connection).setListener(new ContextHolder.Listener() {
            });

        } catch (Exception e) {
            AppLogger.logExceptionInfoCode(LogLevel.erreur, getClass().getName(), e,
                    "Pb à l'init du protocole SMS", connectionToken);
        }
    }

    @Override
    public boolean send(Map<String, Object> parameters) {
        AppLogger.logInfoCode(LogLevel.debug, "E -> " + parameters.get("data"), connectionToken);
        // Data goes out unchanged, with no terminator appended.
        return connection.send(parameters);
    }

    public void setCallback(ReplyListener replyListener){
        callback = replyListener;
    }

}
