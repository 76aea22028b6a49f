package app.modem.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsProtocolTest {

    /** The incident SMS leaves through Android's SmsManager. */
    @Test
    public void smsSentThroughTheSmsManager() {
        SmsProtocol sms = new SmsProtocol(4);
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
        assertEquals("SOS\nLatitude: 48.85661", String.join("", sent.getParts()));
    }
}
