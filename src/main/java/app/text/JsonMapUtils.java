/*
 * Parses a JSON object text and copies each top-level key and value into a caller-supplied map.
 */
package app.text;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapUtils {

    public static void parseJsonInto(String jsonString, Map<String, Object> map) throws JSONException {
        JSONObject obj = new JSONObject(jsonString);

        //filling data
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // Values stay org.json types; existing keys are overwritten.
            Object value = obj.get(key);
            map.put(key, value);
        }
    }
}
