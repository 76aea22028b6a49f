/*
 * Pairs the caller's position map, kept by reference, with a send mode set later and a parameter
 * map filled through putParam.
 */
package request;

import status.SaveMode;

import java.util.HashMap;
import java.util.Map;

/**
 * One record produced by DataGenerator: the position data it was built from, its send mode and
 * the parameters the generator added (ACC_PARAM_*).
 */
public class SendRequest {

    private final Map<String, Object> geoloc;
    /**
     * Starts empty with each request; a repeated key overwrites the earlier value.
     */
    private final Map<String, Object> params = new HashMap<>();
    private SaveMode sendType;

    public SendRequest(Map<String, Object> geoloc) {
        this.geoloc = geoloc;
    }

    public Map<String, Object> getGeoloc() {
        return geoloc;
    }

    public SaveMode getSendType() {
        return sendType;
    }

    public void setSendType(SaveMode sendType) {
        this.sendType = sendType;
    }

    /**
     * Returns the live map, so changes made by the caller show in the request.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    @Override
    public String toString() {
        // geoloc is left out of the text, and sendType prints "null" until it is set.
        return "SendRequest{" + sendType + ", " + params + "}";
    }
}
