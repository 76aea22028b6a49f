package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache2.Database;
import app.cache2.ThreadRegistry;
import app.frame.StatusFrameEncoder;
import app.tracker.SmsSendChecker;
import messaging.MessageStore;
import messaging.TransmitManager;
import messaging.TransmitMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import status.InscriptionState;
import status.SaveMode;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The TETRA/Athena sending queues: TransmitManager with SqlMessageQueue (secured) and
 * TimedFrameSender (unsecured) and an AbstractSender channel, on a real SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {

    /**
     * The queue set-up of send.AthenaSendManager (stores, channel 2, sendRaw), with the TETRA
     * radio's part (SDS out, send result check) in place of the radio module, which does not
     * compile yet.
     */
    public static class AthenaQueue extends TransmitManager {
        final List<String> sent = new CopyOnWriteArrayList<>();
        final StatusFrameEncoder encoder = new StatusFrameEncoder(10);
        AbstractSender channel;

        @Override
        protected MessageStore createSecuredStore() {
            return new SqlMessageQueue(10);
        }

        @Override
        protected MessageStore createUnsecuredStore() {
            return new TimedFrameSender();
        }

        @Override
        protected void onStoresReady() {
            channel = new AbstractSender(10) {
                @Override
                protected int buildFrame(String recipient, String data, boolean secured, int sequenceNumber) {
                    sent.add(data);
                    return -1;
                }

                @Override
                protected void initialize() {
                }

                @Override
                protected Boolean resolveAck(List<String> lines) {
                    return new SmsSendChecker() {}.checkResponse(lines);
                }
            };
            Map<String, Object> map = new HashMap<>();
            map.put("PARAM_DESTINATAIRE", "97");
            channel.accepts(2, map);
            registerHandler(2, channel);
        }

        @Override
        public void sendRaw(Map<String, Object> map, boolean secured) {
            char[] data = encoder.encode(map);
            if (data != null) {
                map.put("PM_PARAM_DATA", data);
                sendMessage(new TransmitMessage(map, 10, new int[]{2}), secured);
            }
        }

        @Override
        public void refresh() {
        }
    }

    @Before
    public void openDatabase() {
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
    }

    @After
    public void closeDatabase() {
        ThreadRegistry.stopAll();
        Database.close();
    }

    private static AthenaQueue startQueue() {
        AthenaQueue queue = (AthenaQueue) ThreadRegistry.acquire(SendQueueTest.class, AthenaQueue.class);
        queue.setPeriod(20);
        return queue;
    }

    private static Map<String, Object> record(SaveMode mode, Integer code) {
        Map<String, Object> p = new HashMap<>();
        p.put("GPS_PARAM_HORODATE", new Date());
        p.put("GPS_PARAM_LATITUDE", 45.5);
        p.put("GPS_PARAM_LONGITUDE", 5.0);
        p.put("GPS_PARAM_HDOP", 3);
        p.put("GPS_PARAM_SPEED", 90.0);
        p.put("GPS_PARAM_CAP", 120);
        p.put("GEOLOC_PARAM_ROUTE", 7);
        p.put("GEOLOC_PARAM_PK_KM", 12);
        p.put("GEOLOC_PARAM_PK_M", 345);
        p.put("GEOLOC_PARAM_SENS", 1);
        p.put("GEOLOC_PARAM_ECART", 0);
        p.put("RADIO_PARAM_CHAMP", -80.0);
        p.put("TERMINAL_PARAM_IDENTIFIANT", "1234");
        p.put("DF_PARAM_TYPE_ENVOI", mode);
        if (code != null) {
            p.put("PARAM_CODE_EVENEMENT", code);
            p.put("DF_PARAM_TYPE_DATA", InscriptionState.COMPLETE);
        }
        return p;
    }

    private static int rows(String table) {
        try {
            ResultSet rs = Database.query("select count(*) as n from " + table);
            rs.next();
            int n = rs.getInt("n");
            rs.close();
            return n;
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void securedRecordWaitsInSqlAndIsSentAfterRestart() throws Exception {
        AthenaQueue first = startQueue();
        first.sendRaw(record(SaveMode.DIFFERE, 1229), true);
        waitFor(() -> rows("evvolia$pile_mesaem") == 1);
        assertEquals(1, first.pileSize(2, true));
        // The radio never initialised the channel: the send pass (pulled to 100 ms) can't hand it over.
        Thread.sleep(1000);
        assertTrue(first.sent.isEmpty());
        ThreadRegistry.release(SendQueueTest.class, AthenaQueue.class, first.getId());

        AthenaQueue second = startQueue();
        assertEquals(1, second.pileSize(2, true));
        second.channel.requestReset();
        waitFor(() -> !second.sent.isEmpty());
        char[] frame = second.sent.get(0).toCharArray();
        // deferred header 0x05, length, date, terminal 1234, then the event frame
        assertEquals(5, frame[0]);
        assertEquals(1234, StatusFrameEncoder.readInt(new short[]{(short) frame[4], (short) frame[5], (short) frame[6], (short) frame[7]}, 0));
        assertEquals('P', frame[8]);

        // The server's application ack for sequence 0 confirms it: it leaves the pile and the table.
        second.channel.addPendingAck("82100200");
        waitFor(() -> rows("evvolia$pile_mesaem") == 0);
        assertEquals(0, second.pileSize(2, true));
    }

    @Test
    public void failedUnsecuredRecordIsDroppedAndReportedLost() throws Exception {
        AthenaQueue queue = startQueue();
        queue.channel.requestReset();
        List<Map<String, Object>> lost = new CopyOnWriteArrayList<>();
        queue.addListener((source, event, params) -> {
            if (event.equals("EVT_IGE_DATA_LOST")) {
                lost.add(params);
            }
        });
        queue.sendRaw(record(SaveMode.TEMPS_REEL, null), false);
        waitFor(() -> !queue.sent.isEmpty());
        assertEquals(6, queue.sent.get(0).charAt(0));
        assertEquals(1 + 27, queue.sent.get(0).charAt(1));

        queue.channel.addPendingAck("+CMS ERROR: 35");
        waitFor(() -> !lost.isEmpty());
        assertEquals("VALUE_UNSECURED", lost.get(0).get("EVT_IGE_DATA_LOST_PARAM_TYPE"));
        assertEquals("NOACK", lost.get(0).get("EVT_IGE_DATA_LOST_PARAM_CAUSE"));
        assertEquals(0, queue.pileSize(2, false));
    }

    @Test
    public void storedQueueKeepsAtMost1200Rows() throws Exception {
        SqlMessageQueue queue = new SqlMessageQueue("_borne", 10);
        for (int i = 0; i < 1201; i++) {
            Map<String, Object> p = new HashMap<>();
            p.put("PM_PARAM_DATA", new char[]{'O', (char) (i & 255), (char) (i >> 8)});
            p.put("DF_PARAM_TYPE_ENVOI", SaveMode.TEMPS_REEL);
            p.put("PARAM_SECURED_MSG", true);
            queue.add(new TransmitMessage(p, 10, new int[]{2}));
        }
        assertEquals(1200, rows("evvolia$pile_mesaem_borne"));
    }
}
