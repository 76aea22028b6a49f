/*
 * Checks that a table version set through one TableManager is read back by a new one after load(),
 * and that a table never set reads as an empty string.
 */
package app.flu.table;

import static org.junit.Assert.assertEquals;

import app.config.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tableVersionsOutliveARestart() throws Exception {
        // Using the temporary folder as confDirectory gives each run an empty store.
        AppConfig.confDirectory = folder.getRoot().getPath() + "/";
        // No save call follows, so setString must persist the value on its own for the restarted
        // manager to see it.
        new TableManager().setString("table_type_roi", "4");
        TableManager restarted = new TableManager();
        restarted.load();
        assertEquals("4", restarted.getString("table_type_roi"));
        assertEquals("", restarted.getString("table_pr"));
    }
}
