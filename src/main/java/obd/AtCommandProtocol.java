/*
 * Line-oriented command transport built on a DualModeConnection. init configures and opens the
 * connection, then registers a listener that splits each frame with an ok status into lines and
 * forwards them one at a time through notifyData, while state events go straight to notifyState.
 * send adds a carriage return to each command before writing it. send uses the connection that
 * init assigns, so init must run first.
 */
package obd;

import app.bluetooth.DualModeConnection;
import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec;
import app.callback.ObjectListener;
import app.log.LogListener.LogLevel;
import app.connection.Connection;
import app.text.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AtCommandProtocol extends Connection
{
    public AtCommandProtocol(int serialID)
    {
        super(serialID);
    }

    @Override
    public void init(Map<String,Object> parameters)
    {
        try
        {
            connection = new DualModeConnection(connectionToken);
            // These three entries are written into the caller's map before configure, so they
            // override any caller values for those keys and stay visible to the caller afterwards.
            parameters.put("SERIAL_CLASS_NAME", ElmResponseReader.class.getName());
            parameters.put("BT_AUTO_ACTIVATION", "non");
            parameters.put("DECELERATION_MAX_RECO_s", "60");
            connection.configure(parameters);
            connection.connect();


            // The listener reuses a single lines list for every frame. splitResponse clears it on
            // each call, so only the current frame's lines are forwarded.
            connection.addListener(new ObjectListener()
            {
                /** liste des trames reçues */
                List<String> lines = new ArrayList<>();
                // Wraps each line in brackets for the debug log; for example, ["410C","OK"]
                // becomes "[410C][OK]".
                private String formatLines(List<String> lines)
                {
                    String result= "";

                    for (String line : lines)
                    {
                        result += "[" + line + "]";
                    }

                    return result;
                }

                @Override
                public void onObjectUpdated(Object emitter, Map<String,Object> parameters)
                {
                    // Récupération de la trame
                    String data = (String) parameters.get("data");

                    // Statut de la trame
                    String result= (String) parameters.get("code_etat");
                    // Frames whose status is not ok are only logged and are never forwarded to
                    // listeners.
                    if (ResultStatusCodec.fromText(result)==ResultStatusCodec.ResultStatus.ok)
                    {
                        // Découpage de la trame par retour chariot
                        splitResponse(data,lines);

                        // log
                        GlobalLogger.logWithCode(LogLevel.debug,"R -> "+formatLines(lines)
                                +"("+CommonUtils.stringToHex((String)parameters.get("data"))+")"
                                ,connectionToken);

                        if (!lines.isEmpty())
                        {
                            for (String line : lines)
                            {
                                // The same map is overwritten and notified once per line, so each
                                // notification sees a single line in data, and after the loop data
                                // holds the last line.
                                parameters.put("data", line);
                                notifyData(parameters);
                            }
                        }
                    }
                    else
                    {
                        GlobalLogger.logWithCode(LogLevel.info,"Trame erreur: "+data+"  ("+CommonUtils.stringToHex(data)+") "+(String)parameters.get("code_etat")
                                ,connectionToken);
                    }
                }

                @Override
                public void onObjectCreated(Object emitter, Map<String,Object> parameters)
                {
                    // State events are passed on as received, without any status check.
                    notifyState(parameters);

                }

            });
        }
        catch (Exception ex)
        {
            // Failures are logged, not rethrown, so init returns normally even when the
            // connection was not set up.
            GlobalLogger.logErrorWithCode(LogLevel.erreur, this.getClass().getName(), ex, "Pb \u00e0 l'init du protocole Cmd_AT",connectionToken);
        }
    }

    @Override
    public boolean send(Map<String,Object> parameters)
    {
        // Stays false when the connection is not connected, in which case nothing is sent or
        // logged.
        boolean result=false;

        // Récupération de la commande
        String cmd= (String)parameters.get("data");

        // envoi de la trame si le canal de communication est dispo
        if (connection.isConnected())
        {
            // formatage de la trame
            parameters.put("data", cmd + "\r");

            // The caller's map now holds the command with the carriage return appended, and that
            // form is what the log's hex dump shows.
            result = connection.send(parameters);

            // log
            GlobalLogger.logWithCode(LogLevel.debug,"E -> "+cmd+ " ("+CommonUtils.stringToHex(
                                    (String)parameters.get("data"))+")"
                                    + (result?"":" (nok)")
                                    ,connectionToken);
        }

        return result;
    }

    /**
     * Splits data into lines at each CR, skipping CR, LF and '>' before a segment starts. A space
     * or '>' that follows a segment's first character ends that segment and is not copied. Example
     * "41 0C\r>": the segment starts at 0, the space at 2 appends "41", a new segment starts at 3,
     * the CR at 5 appends "0C" and emits "410C", and the final '>' is skipped. Null data throws;
     * empty data leaves out empty.
     */
    protected void splitResponse(String data, List<String> out)
    {
        out.clear();

        int idxStart=-1;
        int idxEnd= -1;
        String line="";
        for (int i = 0; i < data.length(); i++)
        {
            // recherche debut
            if (idxStart==-1)
            {
                // caractère autre que retour chariot, saut de ligne ou invite
                if ( (data.charAt(i) != '\r') && (data.charAt(i) != '\n') && (data.charAt(i) != '>'))
                {
                    // detection charactère de début
                    idxStart=i;
                }
            }
            else
            {
                // Retour chariot
                if (data.charAt(i) == '\r')
                {
                    // concaténation de la ligne
                    line+=data.substring(idxStart,i);
                    out.add(line);
                    line="";

                    // RAZ variables interne
                    idxStart=-1;
                    idxEnd=-1;
                }
                else
                {
                    // fin d'un segment de la ligne
                    if ( (data.charAt(i) == ' ') || (data.charAt(i) == '>'))
                        idxEnd=i;
                }
            }

            // Détection fin
            if ((idxStart>-1) && (idxEnd>-1))
            {
                // ajout de la partie extraite à la ligne finale
                line+=data.substring(idxStart,idxEnd);
                // RAZ infos internes
                idxStart=-1;
                idxEnd=-1;
            }
        }

        // Text after the last CR has no terminator, so the open segment is appended to the pending
        // line here.
        if (idxStart>-1)
            line+=data.substring(idxStart);

        // A trailing line without a CR is still emitted if it is non-empty; for example, "OK"
        // yields ["OK"].
        if (!line.equals(""))
            out.add(line);
    }

}
