/*
 * Checks that a radio update of the mobility table writes only its complete blocks to the update
 * file, under a header carrying the version, and stops at a block that was cut short.
 */
package app.flu.table;

import static org.junit.Assert.assertEquals;

import app.cache2.Database;
import app.config.AppConfig;
import app.text.BitReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TableDefMobiliteLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void radioUpdateStopsAtABlockCutShort() throws Exception {
        Database.open(RuntimeEnvironment.getApplication(), "Wayking", 13, null);
        // Both directories live in the temporary folder, so each run starts with no table file
        // from an earlier one.
        AppConfig.tmpDirectory = folder.newFolder("tmp").getPath() + "/";
        AppConfig.updateDirectory = folder.newFolder("maj").getPath() + "/";
        // A block of 7 bytes (group 5, zones 1 and 2), then a block of 9 bytes of which 2 arrived.
        short[] frame = {7, 0, 0, 5, 0, 1, 0, 2, 9, 0, 0};
        // Version 3 goes into the header. The 7-byte block gives group 5 for zones 1 and 2, hence
        // rows "1\t5" and "2\t5". The 9-byte block has only 2 bytes left, so nothing from it is
        // written.
        new TableDefMobiliteLoader().applyUpdate(3, new BitReader(frame));
        String table = new String(Files.readAllBytes(new File(AppConfig.updateDirectory, "table_def_mobilite").toPath()), "UTF-8");
        assertEquals("#{\"version\":\"3\", \"type\":\"table_def_mobilite\"}\nid zone\tgroupe\n1\t5\n2\t5\n", table);
    }
}
