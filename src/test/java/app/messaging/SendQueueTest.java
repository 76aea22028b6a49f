/*
 * Exercises SqlMessageQueue on SQLite, with the database opened before each test and closed after
 * it. One test checks the cap of 1200 stored rows, the other that a long message leaves no row
 * once removed. Each queue's suffix gives it its own table, so the tests share no rows. rows()
 * counts a table and turns SQL errors into assertion failures.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;

import app.cache2.Database;
import messaging.TransmitMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import status.SaveMode;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The bound of the TETRA/Athena secured queue (SqlMessageQueue) on a real SQLite database; the
 * queues with the send manager are in app.calc.GeolocSendingTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {

    @Before
    public void openDatabase() {
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
    }

    @After
    public void closeDatabase() {
        Database.close();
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

    @Test
    public void storedQueueKeepsAtMost1200Rows() throws Exception {
        // The "_borne" suffix gives the table evvolia$pile_mesaem_borne, counted below.
        SqlMessageQueue queue = new SqlMessageQueue("_borne", 10);
        for (int i = 0; i < 1201; i++) {
            Map<String, Object> p = new HashMap<>();
            // The two trailing chars hold i's low and high bytes, so every message differs. For
            // example, i=300 gives 44 and 1.
            p.put("PM_PARAM_DATA", new char[]{'O', (char) (i & 255), (char) (i >> 8)});
            p.put("DF_PARAM_TYPE_ENVOI", SaveMode.TEMPS_REEL);
            p.put("PARAM_SECURED_MSG", true);
            queue.add(new TransmitMessage(p, 10, new int[]{2}));
        }
        // 1201 messages were added but 1200 rows remain: the queue drops one to keep its bound.
        assertEquals(1200, rows("evvolia$pile_mesaem_borne"));
    }

    @Test
    public void aLongMessageLeavesNoRowOnceRemoved() throws Exception {
        SqlMessageQueue queue = new SqlMessageQueue("_long", 10);
        // Even at 300 characters the message takes one row, and removing it with the same
        // destinations {2} deletes that row.
        char[] data = new char[300];
        Arrays.fill(data, 'A');
        Map<String, Object> p = new HashMap<>();
        p.put("PM_PARAM_DATA", data);
        p.put("DF_PARAM_TYPE_ENVOI", SaveMode.TEMPS_REEL);
        p.put("PARAM_SECURED_MSG", true);
        TransmitMessage m = new TransmitMessage(p, 10, new int[]{2});
        queue.add(m);
        assertEquals(1, rows("evvolia$pile_mesaem_long"));
        queue.removeMessage(m, new int[]{2});
        assertEquals(0, rows("evvolia$pile_mesaem_long"));
    }
}
