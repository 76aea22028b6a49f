/*
 * Runs FrameProtocol instances against each other, with Sink objects catching output instead of a
 * transport. Frames one side transmits are handed to the other side's receive as Frame objects.
 * process() is what actually sends queued messages, delivers reassembled ones and resends
 * unacknowledged ones. Chunk counts, acknowledgements and resends are read from the sink lists.
 * The resend timer is driven by ShadowSystemClock because "app.text" is instrumented.
 */
package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import message.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.text")
public class FrameProtocolTest {

    /** Keeps what a FrameProtocol transmits and delivers. */
    static class Sink implements FrameSink {
        /**
         * sent holds every frame transmitted in order, delivered holds whole reassembled payloads,
         * and type holds the type of the last delivery.
         */
        final List<short[]> sent = new ArrayList<>();
        final List<short[]> delivered = new ArrayList<>();
        MessageType type;

        @Override public void transmit(String address, short[] frame) { sent.add(frame); }
        @Override public void onFrame(String sender, MessageType type, short[] data) {
            this.type = type;
            delivered.add(data);
        }
    }

    /**
     * Values cycle through 0 to 250, so any payload length is deterministic and can be compared
     * element by element.
     */
    static short[] data(int n) {
        short[] data = new short[n];
        for (int i = 0; i < n; i++) data[i] = (short) (i % 251);
        return data;
    }

    /** A broadcast type message split in chunks, reassembled, acked; resent once the ack wait runs out. */
    @Test
    public void chunksReassemblyAckAndResend() {
        Sink vehicleSink = new Sink();
        Sink serverSink = new Sink();
        // The vehicle's second and third arguments are the server's third and second, which pairs
        // the two. "other" below pairs with neither.
        FrameProtocol vehicle = new FrameProtocol(31, 96, 80, vehicleSink);
        FrameProtocol server = new FrameProtocol(32, 80, 96, serverSink);
        vehicle.setLocalName("34");
        vehicle.setSendEnabled(true);

        // A null address with PRISE_SERVICE sends a broadcast-type message, which waits for an
        // ack.
        vehicle.enqueue(null, MessageType.PRISE_SERVICE, data(250));
        vehicle.process();
        // 250 values go out as 3 chunks. Element 5 is 100 in the first frame and 50 in the last,
        // matching 100 + 100 + 50.
        assertEquals(3, vehicleSink.sent.size());
        assertEquals(100, vehicleSink.sent.get(0)[5]);
        assertEquals(50, vehicleSink.sent.get(2)[5]);

        for (short[] frame : vehicleSink.sent) server.receive(new Frame("1001", frame));
        server.process();
        assertEquals(MessageType.PRISE_SERVICE, serverSink.type);
        assertArrayEquals(data(250), serverSink.delivered.get(0));
        // Element 1 of the server's reply carries the ACK code, so the server acknowledged the
        // delivery.
        assertEquals(MessageType.ACK.getCode(), serverSink.sent.get(0)[1]);

        // no ack: after 60 s the three chunks go again
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        vehicle.process();
        assertEquals(6, vehicleSink.sent.size());

        // Once the ack is received, another 61 s brings no resend and the count stays at 6.
        vehicle.receive(new Frame("34", serverSink.sent.get(0)));
        vehicle.process();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        vehicle.process();
        assertEquals(6, vehicleSink.sent.size());
    }

    /** Frames for another target, and a message whose first chunk is missing, are not delivered. */
    @Test
    public void foreignAndIncompleteFramesAreDropped() {
        Sink vehicleSink = new Sink();
        Sink serverSink = new Sink();
        FrameProtocol vehicle = new FrameProtocol(31, 96, 80, vehicleSink);
        FrameProtocol server = new FrameProtocol(32, 80, 96, serverSink);
        FrameProtocol other = new FrameProtocol(33, 80, 97, new Sink());
        vehicle.setSendEnabled(true);
        vehicle.enqueue("1001", MessageType.MAJ_CONFIG, data(150));
        vehicle.process();

        // other gets the first two chunks but does not match the target. The server gets only the
        // second chunk, without the first, so neither side delivers anything.
        other.receive(new Frame("1001", vehicleSink.sent.get(0)));
        other.receive(new Frame("1001", vehicleSink.sent.get(1)));
        server.receive(new Frame("1001", vehicleSink.sent.get(1)));
        other.process();
        server.process();
        assertEquals(0, serverSink.delivered.size());
        // not a broadcast type: no ack awaited, the next message goes at once
        vehicle.enqueue("1001", MessageType.MAJ_CONFIG, data(10));
        vehicle.process();
        // 150 values made 2 chunks and the 10-value message adds 1. That makes 3 frames, sent
        // without waiting for an ack.
        assertEquals(3, vehicleSink.sent.size());
    }

    /** The last chunk of a delivered message that comes again is neither delivered nor acked twice. */
    @Test
    public void repeatedLastChunkIsNotDeliveredAgain() {
        Sink vehicleSink = new Sink();
        Sink serverSink = new Sink();
        FrameProtocol vehicle = new FrameProtocol(31, 96, 80, vehicleSink);
        FrameProtocol server = new FrameProtocol(32, 80, 96, serverSink);
        vehicle.setLocalName("34");
        vehicle.setSendEnabled(true);
        vehicle.enqueue(null, MessageType.PRISE_SERVICE, data(250));
        vehicle.process();

        for (short[] frame : vehicleSink.sent) server.receive(new Frame("1001", frame));
        // The last chunk arrives a second time. The server still has one delivery and one sent
        // ack.
        server.receive(new Frame("1001", vehicleSink.sent.get(2)));
        server.process();
        assertEquals(1, serverSink.delivered.size());
        assertEquals(1, serverSink.sent.size());
    }
}
