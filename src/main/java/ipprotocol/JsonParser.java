/*
 * Copies the top-level members of a JSON object into a JsonMap, read with getString. On a
 * JSONException it logs the error and returns whatever was collected so far, possibly an empty map
 * but never null.
 */
package ipprotocol;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;

class JsonParser {

    public JsonParser() {}

    public JsonMap parse( String flux) {
        JsonMap res = new JsonMap();
        try {
            JSONObject jo = new JSONObject( flux);
            Iterator<String> iter = jo.keys();
            while( iter.hasNext()) {
                String key = iter.next();
                String value = jo.getString( key);
                res.put( key, value);
            }
        } catch( JSONException e) {
            GlobalLogger.logError( LogLevel.erreur, getClass().getName(), e, "JSONParser.parse");
        }

        return res;
    }

}
