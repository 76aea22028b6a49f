/*
 * Drives AccessoryDialogue against an AccessoryBox served over a BluetoothDeviceLink under
 * Robolectric. A ResultHandler copies created-object params into states and acknowledgements into
 * acks. The test connects with Bluetooth options and then calls tick by hand to move the dialogue
 * forward. It expects the alive and init states, a command the box receives and acknowledges, and
 * finally alive false once the box falls silent and the main looper's clock passes 40 s. tearDown
 * disconnects so the link does not outlive the test.
 */
package app.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.callback.ResultHandler;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.BluetoothDeviceLink;
import stubs.devices.AccessoryBox;

/** The accessory/light box dialogue: alive, init, queued commands acknowledged, alive lost. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.text"}) // CommonUtils' clock follows Robolectric's
public class AccessoryDialogueTest {

    private static final String MAC = "00:11:22:33:44:66";
    private final AccessoryDialogue dialogue = new AccessoryDialogue();
    // Copy-on-write lists let the test thread stream over the collected maps while listener
    // callbacks keep appending to them.
    private final List<Map<String, Object>> states = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> acks = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        dialogue.disconnect();
    }

    /** Runs the dialogue as the module's tick does, until the condition holds. */
    private boolean tickUntil(BooleanSupplier condition) throws InterruptedException {
        // Makes at most 100 ticks 20 ms apart, about 2 s in all. It returns the last check rather
        // than throwing, so the caller's assertTrue reports a timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            dialogue.tick();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private boolean hasState(String action, Object value) {
        // A null value matches on the action alone. Otherwise isAlive must also equal value, so
        // hasState("alive", FALSE) ignores earlier alive=true entries.
        return states.stream().anyMatch(s -> action.equals(s.get("param_action"))
                && (value == null || value.equals(s.get("isAlive"))));
    }

    @Test
    public void aliveInitAcknowledgedCommandsAndLostAlive() throws Exception {
        BluetoothDeviceLink link = BluetoothDeviceLink.attach(MAC);
        AccessoryBox box = new AccessoryBox();
        box.serve(link.fromApp(), link.toApp());
        dialogue.addListener(new ResultHandler() {
            @Override
            public void onObjectCreated(Object source, Map<String, Object> params) {
                states.add(params);
            }

            @Override
            public void onAck(Object source, Map<String, Object> params) {
                acks.add(params);
            }
        });
        Map<String, Object> options = new HashMap<>();
        options.put("CONTEXT", RuntimeEnvironment.getApplication());
        options.put("MODULE_BLUETOOTH", MAC);
        options.put("CREATE_SOCKET_WITH_RFCOM", "oui");
        dialogue.connect(options, 23);

        // Connected, the box answers ALIVE: alive, then the dialogue is initialised.
        assertTrue(tickUntil(() -> hasState("init", null)));
        assertTrue(hasState("alive", Boolean.TRUE));
        assertTrue(box.getReceived().contains("ALIVE"));

        // The returned short is autoboxed to Short for equals, so the ack's DATA_ID must itself be
        // a Short; an Integer with the same number would never match.
        short id = dialogue.sendCommand("ETAT:PORTA=00000000,PORTB=00110010,PORTC=00000000", "OK", 0, 10, false);
        assertTrue(tickUntil(() -> acks.stream().anyMatch(a -> a.get("DATA_ID").equals(id))));
        Map<String, Object> ack = acks.stream().filter(a -> a.get("DATA_ID").equals(id)).findFirst().get();
        assertEquals(Boolean.TRUE, ack.get("OK"));
        // The box records each line it gets, so this proves the exact command text went out over
        // the link.
        assertTrue(box.getReceived().contains("ETAT:PORTA=00000000,PORTB=00110010,PORTC=00000000"));

        // The box stops answering: 40 s later the alive is lost.
        box.setSilent(true);
        // Advances Robolectric's clock by 41 s, just past the 40 s alive limit. The ticks that
        // follow let the dialogue notice the loss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertTrue(tickUntil(() -> hasState("alive", Boolean.FALSE)));
    }
}
