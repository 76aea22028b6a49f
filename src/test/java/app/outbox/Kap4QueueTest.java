package app.outbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache2.Database;
import app.cache2.ThreadRegistry;
import format.RecordFormatter;
import messaging.MessageStore;
import messaging.TransmitManager;
import messaging.TransmitMessage;
import org.junit.After;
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

/**
 * The KAP4 sending path: an activity record encoded by RecordFormatter, kept in PersistentOutbox
 * and sent through the outbox AbstractSender until the server's CODE_TRANSMIS.
 */
@RunWith(RobolectricTestRunner.class)
public class Kap4QueueTest {

    /**
     * The queue set-up of send.Kap4SendManager, with the KAP4 radio's enqueueSimple in place of
     * the radio module, which does not compile yet.
     */
    public static class Kap4Queue extends TransmitManager {
        final List<String[]> sent = new CopyOnWriteArrayList<>();
        final RecordFormatter encoder = new RecordFormatter(22);
        AbstractSender channel;

        @Override
        protected MessageStore createSecuredStore() {
            return new PersistentOutbox(22);
        }

        @Override
        protected MessageStore createUnsecuredStore() {
            return new TimedSender();
        }

        @Override
        protected void onStoresReady() {
            channel = new AbstractSender(22) {
                @Override
                protected void onInit() {
                }

                @Override
                protected void onSendData(String data, String ackName) {
                    sent.add(new String[]{data, ackName});
                }
            };
            channel.accepts(2, new HashMap<>());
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

    @After
    public void tearDown() {
        ThreadRegistry.stopAll();
        Database.close();
    }

    private static int rows() throws Exception {
        ResultSet rs = Database.query("select count(*) as n from evvolia$pile_mesaem_kap4");
        rs.next();
        int n = rs.getInt("n");
        rs.close();
        return n;
    }

    @Test
    public void activityRecordIsSentAndConfirmed() throws Exception {
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
        Kap4Queue queue = (Kap4Queue) ThreadRegistry.acquire(Kap4QueueTest.class, Kap4Queue.class);
        queue.setPeriod(20);
        // the radio reports its id (registered) and its init
        queue.channel.setSendEnabled(true);
        queue.channel.requestInit();

        Map<String, Object> p = new HashMap<>();
        p.put("DF_PARAM_TYPE_ENVOI", SaveMode.DIFFERE);
        p.put("DF_PARAM_TYPE_DATA", InscriptionState.COMPLETE);
        p.put("PARAM_CODE_EVENEMENT", 1229);
        p.put("GPS_PARAM_HORODATE", new Date());
        p.put("GPS_PARAM_LATITUDE", 45.5);
        p.put("GPS_PARAM_LONGITUDE", 5.0);
        p.put("GEOLOC_PARAM_PK_KM", 12);
        p.put("GEOLOC_PARAM_PK_M", 345);
        p.put("GEOLOC_PARAM_SENS", 1);
        p.put("GEOLOC_PARAM_ROUTE", 7);
        p.put("GEOLOC_PARAM_ECART", -37);
        queue.sendRaw(p, true);

        long end = System.currentTimeMillis() + 8000;
        while (queue.sent.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, rows());
        String data = queue.sent.get(0)[0];
        assertTrue(data, data.startsWith("CODE_ACTIVITE\t"));
        assertTrue(data, data.contains("\tPK=012+0345\tSens=1\tRoute=007\tEcart=-0037\t"));
        assertTrue(data, data.endsWith("\tCode=01229"));
        assertEquals("OK_CODE_ACTIVITE", queue.sent.get(0)[1]);

        queue.channel.addPendingAck("CODE_TRANSMIS");
        while (rows() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, rows());
        assertEquals(0, queue.pileSize(2, true));
    }
}
