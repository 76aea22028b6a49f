/*
 * Stand-in for the registration (licence) server, run on loopback for tests. It speaks the app's
 * framing and JSON like the King server stand-in and answers every "inscription" with a refusal:
 * it never grants a licence.
 */
package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistrationServerStub extends KingServerStub {

    public RegistrationServerStub() throws IOException {
        super();
    }

    @Override
    protected void onMessage(JSONObject message) throws IOException {
        if ("inscription".equalsIgnoreCase(message.optString("MessageID"))) {
            Map<String, Object> refusal = new HashMap<>();
            refusal.put("MessageID", "validation");
            refusal.put("autorised", "non");
            refusal.put("licence", "");
            refusal.put("raison_refus", "auth_fail");
            refusal.put("modules", "");
            send(refusal);
        }
    }
}
