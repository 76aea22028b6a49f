/*
 * Checks that a map written by JsonEncoder and read back by JsonParser keeps its keys but gives
 * every value as text, and that cut-off JSON yields an empty map rather than an exception.
 */
package ipprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonCodecTest {

    @Test
    public void encodedMapParsesBackWithEveryValueAsText() {
        Map<String, Object> in = new LinkedHashMap<>();
        in.put("type", "inscription");
        in.put("issi", 1234);
        JsonMap out = new JsonParser().parse(JsonEncoder.serialize(in));
        assertEquals("inscription", out.get("type"));
        // The integer 1234 comes back as the string "1234", not as a number.
        assertEquals("1234", out.get("issi"));
    }

    @Test
    public void malformedTextGivesNoKeys() {
        assertTrue(new JsonParser().parse("{\"type\":").isEmpty());
    }
}
