/*
 * Sends an incident SMS through SmsProtocol and checks that Robolectric's shadow SmsManager
 * recorded a multipart send to the number, with the whole text. The test then fires the first sent
 * PendingIntent with RESULT_OK and idles the main looper, so the protocol reports "recu" to its
 * listener. init() must receive the application context under "CONTEXT" before send().
 */
package app.modem.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.SmsManager;

import app.callback.ObjectListener;

import java.util.ArrayList;
import java.util.List;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsProtocolTest {

    /** The incident SMS leaves through Android's SmsManager; its send result comes back as "recu". */
    @Test
    public void smsSentThroughTheSmsManagerAndItsResultReported() throws Exception {
        SmsProtocol sms = new SmsProtocol(4);
        List<Object> results = new ArrayList<>();
        sms.addListener(new ObjectListener() {
            @Override
            public void onObjectUpdated(Object source, Map<String, Object> params) {
                // Only the "data" entry of each report is kept, in arrival order.
                results.add(params.get("data"));
            }
        });
        Map<String, Object> init = new HashMap<>();
        init.put("CONTEXT", RuntimeEnvironment.getApplication());
        sms.init(init);

        Map<String, Object> message = new HashMap<>();
        message.put("PARAM_NUMERO", "0600000000");
        message.put("data", "SOS\nLatitude: 48.85661");
        assertTrue(sms.send(message));

        SmsManager manager = RuntimeEnvironment.getApplication().getSystemService(SmsManager.class);
        ShadowSmsManager.TextMultipartParams sent = shadowOf(manager).getLastSentMultipartTextMessageParams();
        assertEquals("0600000000", sent.getDestinationAddress());
        // Joining the parts gives back the full text, however the manager split it.
        assertEquals("SOS\nLatitude: 48.85661", String.join("", sent.getParts()));

        // Firing the sent intent with RESULT_OK plays the system's send result. Idling delivers
        // the broadcast on the main thread.
        sent.getSentIntents().get(0).send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one report, "recu", follows a successful send.
        assertEquals(List.of("recu"), results);
    }
}
