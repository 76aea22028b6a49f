/*
 * Runs AtCommandProtocol against an Elm327Dongle served over a PseudoTerminal, reading everything
 * it reports through one ObjectListener. onObjectCreated carries connection states and
 * onObjectUpdated carries each received line, and both feed blocking queues so the test thread can
 * wait on them with a timeout. init must report "etat_connected" before any command is sent.
 * Replies are then consumed in the order the lines arrive. ObdUtils both builds the speed and RPM
 * requests and decodes their reply lines, so the test checks the round trip through that class.
 */
package obd;

import static org.junit.Assert.assertEquals;

import app.callback.ObjectListener;
import params.value.ParamValue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PseudoTerminal;
import stubs.devices.Elm327Dongle;

/**
 * The OBD dongle over USB RS232: AT commands end with CR, replies are cut at the '>' prompt into
 * lines without spaces, and the speed and RPM replies decode into their values.
 */
@RunWith(RobolectricTestRunner.class)
public class AtCommandProtocolTest {

    /**
     * The callbacks fill these queues and the test drains them with poll(10 s), so a missing line
     * fails after a bounded wait instead of hanging.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> states = new LinkedBlockingQueue<>();
    private AtCommandProtocol obd;

    /**
     * obd.send takes a map, and the bare command goes under the "data" key.
     */
    private void send(String command) {
        Map<String, Object> frame = new HashMap<>();
        frame.put("data", command);
        obd.send(frame);
    }

    @Test
    public void repliesCutIntoLinesAndValuesDecoded() throws Exception {
        try (PseudoTerminal port = new PseudoTerminal()) {
            // The dongle is built with "6", matching the ATSP6 sent below.
            Elm327Dongle dongle = new Elm327Dongle("6");
            dongle.setSpeed(92);
            dongle.setRpm(2150);
            dongle.serve(port.fromApp(), port.toApp());

            obd = new AtCommandProtocol(8);
            obd.addListener(new ObjectListener() {
                @Override
                public void onObjectCreated(Object source, Map<String, Object> params) {
                    states.add(params.get("etat_connexion"));
                }

                @Override
                public void onObjectUpdated(Object source, Map<String, Object> params) {
                    lines.add((String) params.get("data"));
                }
            });
            Map<String, Object> config = new HashMap<>();
            // The config names the pseudo terminal path and a 38400 baud line speed.
            config.put("TYPE_ACCESS", 1);
            config.put("PORT_NAME", port.path());
            config.put("SPEED", 38400);
            obd.init(config);
            // Commands are only sent after the connected state arrives. Before that the port may
            // not be open.
            assertEquals("etat_connected", states.poll(10, TimeUnit.SECONDS));

            send("ATE0");
            // Echo is still on when ATE0 arrives, so the command comes back before its OK. The
            // next command returns only its answer.
            assertEquals("ATE0", lines.poll(10, TimeUnit.SECONDS)); // echo, then the answer
            assertEquals("OK", lines.poll(10, TimeUnit.SECONDS));
            send("ATSP6");
            assertEquals("OK", lines.poll(10, TimeUnit.SECONDS));
            send("0100");
            // The reply to 0100 comes back as one line with its spaces removed.
            assertEquals("4100BE1FB811", lines.poll(10, TimeUnit.SECONDS));

            send(ObdUtils.getFrameResponseCode(0, 0));
            // The reply line from the speed request is decoded into a ParamValue. Speed comes out
            // as 92 with 0 digits, and RPM below as 2150 with 1 digit.
            ParamValue speed = ObdUtils.createCommand(0, lines.poll(10, TimeUnit.SECONDS));
            assertEquals(0, speed.getDigits());
            assertEquals(92, speed.getValue());
            send(ObdUtils.getFrameResponseCode(0, 1));
            ParamValue rpm = ObdUtils.createCommand(0, lines.poll(10, TimeUnit.SECONDS));
            assertEquals(1, rpm.getDigits());
            assertEquals(2150, rpm.getValue());
            // The protocol is closed inside the try, so it is released before the pseudo terminal
            // closes.
            obd.close();
        }
    }
}
