/*
 * Carries JSON-encoded messages over a ChunkedChannel. On send, the routing keys ip_adresse,
 * ip_port and id_client are taken out, the rest of the map is serialized to JSON under "data", and
 * the routing keys are put back beside it. On receipt, frames whose code_etat decodes to ok have
 * their "data" parsed into a flat map, merged with the transport fields, stripped of "data" and
 * passed to notifyData. State changes go to notifyState, and init must run first to create the
 * channel.
 */
package ipprotocol;

import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec;
import app.cache2.ResultStatusCodec.ResultStatus;
import app.log.LogListener.LogLevel;
import app.tags.NullTag;
import transport.ChunkedChannel;
import app.connection.Connection;

import java.util.Map;

public class IpProtocol extends Connection {
    private JsonParser jsonParser = new JsonParser();

    public IpProtocol(int compId) {
        super(compId);
    }

    @Override
    public void init(Map<String,Object> cfgParams) {
        try {
            connection = new ChunkedChannel(connectionToken);
            connection.configure(cfgParams);
            connection.addListener( new NullTag() {
                    @Override
                    public void onObjectUpdated(Object obj, Map<String,Object> map) {
                        // Frames without code_etat, or with a status other than ok, are dropped
                        // without a log.
                        if (map.containsKey("code_etat")) {
                            ResultStatus rs =
                                ResultStatusCodec.fromText( (String)map.get("code_etat") );
                            if (rs.equals( ResultStatus.ok)) {
                                Map<String,Object> jsonMsg = null;
                                try {
                                    jsonMsg = jsonParser.parse( (String)map.get("data"));
                                    // The transport fields are merged after parsing, so they
                                    // overwrite any JSON member with the same name, such as a
                                    // code_etat inside the payload.
                                    jsonMsg.putAll( map);
                                    jsonMsg.remove("data");
                                } catch( Exception e) {
                                    // JsonParser logs its own JSON errors and returns a partial
                                    // map, so only exceptions that escape it, such as a non-string
                                    // data value, end up here.
                                    GlobalLogger.logErrorWithCode( LogLevel.erreur, getClass().getName(),
                                            e, "Erreur a la decompression de la trame", connectionToken);
                                    jsonMsg = null;
                                }
                                if (jsonMsg != null) {
                                    notifyData( jsonMsg);
                                }
                            }
                        }

                    }

                    @Override
                    public void onObjectCreated(Object obj, Map<String,Object> extra) {
                        notifyState( extra);
                    }

            });
            connection.connect();
        } catch( Exception e) {
            GlobalLogger.logErrorWithCode( LogLevel.erreur, getClass().getName(), e,
                    "Pb à l'init du protocole IP", connectionToken);
        }
    }


    @Override
    public boolean send(Map<String,Object> msg) {
        // Removing the routing keys from the caller's map keeps them out of the JSON; any "data"
        // key already in the map is serialized along with the rest.
        String ipAddr = (String)msg.remove("ip_adresse");
        String ipPort = (String)msg.remove("ip_port");
        String cliID = (String)msg.remove("id_client");

        msg.put( "data", JsonEncoder.serialize( msg));
        if (ipAddr != null)
            msg.put( "ip_adresse", ipAddr);
        if (ipPort != null)
            msg.put( "ip_port", ipPort);
        if (cliID != null)
            msg.put( "id_client", cliID);

        // Returns the channel's own send result.
        return connection.send( msg);
    }

}
