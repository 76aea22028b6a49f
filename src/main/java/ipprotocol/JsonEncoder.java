/*
 * Serializes a map into a JSON object string with org.json.
 */
package ipprotocol;

import java.util.Map;

import org.json.JSONObject;

class JsonEncoder {
    public static String serialize( Map<String,Object> inputMap) {
        return new JSONObject( inputMap).toString();
    }
}
