/*
 * Checks how two SerialReader implementations cut a byte stream into frames. Bytes written to a
 * PipedOutputStream reach the reader through the connected PipedInputStream. Every frame the
 * reader hands to the StateCallback is queued as "status:frame", so one string comparison checks
 * both the cut and its status. start must run before send, and tearDown stops the reader.
 */
package app.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.accessory.PollingController;
import app.cache2.ResultStatusCodec.ResultStatus;
import app.callback.StateCallback;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import weltazo.NewlineTextLayer;

/**
 * The frame readers that SERIAL_CLASS_NAME names, fed through SerialReader.attach.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderFramingTest {

    /**
     * The reader's thread fills this queue and the test thread drains it, so it has to be a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private PipedOutputStream device;
    private SerialReader reader;

    private final StateCallback sink = new StateCallback() {
        @Override
        public void setEnabled(boolean enabled) {
        }

        @Override
        public void onStateChanged(String frame, ResultStatus status) {
            // For example, a complete line "OK\r\n" is stored as "ok:OK\r\n".
            frames.add(status + ":" + frame);
        }
    };

    private void start(SerialReader r) throws Exception {
        device = new PipedOutputStream();
        reader = r;
        // attach connects the reader to the pipe before start begins reading; "test" is passed
        // through as given.
        reader.attach(new PipedInputStream(device), sink, "test");
        reader.start();
    }

    private void send(String text) throws Exception {
        device.write(text.getBytes(StandardCharsets.UTF_8));
        device.flush();
    }

    private String next() throws InterruptedException {
        // Returns null after 3 s without a frame, so a missing frame fails the assertion instead
        // of blocking the test.
        return frames.poll(3, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        if (reader != null) reader.requestStop();
    }

    @Test
    public void crLfReaderCutsOnCrLfAndFlushesAPartialLineOnTimeout() throws Exception {
        start(new PollingController());
        // "ERROR" is split across two writes, so the reader must join the pieces before it cuts on
        // CR LF.
        send("OK\r\nERR");
        send("OR\r\n+VAL");
        assertEquals("ok:OK\r\n", next());
        assertEquals("ok:ERROR\r\n", next());
        // no CR LF follows: the 500 ms timeout hands over what came
        assertEquals("timeOut:+VAL", next());
        // After the timeout flush, nothing may arrive for 700 ms; a second delivery of "+VAL"
        // would show up here.
        assertNull(frames.poll(700, TimeUnit.MILLISECONDS));
    }

    @Test
    public void delimiterReaderCutsFromStartToEndByteAndFlushesAnUnfinishedFrame() throws Exception {
        start(new NewlineTextLayer());
        // "$GPRMC,2" has no newline, and the next write starts with '$', which closes it as an
        // unfinished frame.
        send("$GPGGA,1*40\n$GPRMC,2");
        send("$GPVTG,3*41\n");
        assertEquals("ok:$GPGGA,1*40\n", next());
        // a new '$' before the newline hands over the unfinished frame
        assertEquals("notEndOfTrame:$GPRMC,2", next());
        String last = next();
        assertNotNull(last);
        assertEquals("ok:$GPVTG,3*41\n", last);
    }
}
