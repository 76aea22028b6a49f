/*
 * Plain string-keyed HashMap that JsonParser returns as its result.
 */
package ipprotocol;

import java.util.HashMap;

class JsonMap extends HashMap<String, Object> {

    public JsonMap() {}

}
