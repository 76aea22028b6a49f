/*
 * Writes a small logbook XML and reads it through LogbookReader into a UserRegistry. The registry
 * has one entry per operation inside registre_patrouille, and the evenement elements nested in an
 * operation become its event list. The withCommentaire and withSuite attributes set the two flags.
 * An evenement outside the registry gets no entry, and a missing file gives an empty registry
 * without an exception.
 */
package app.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bravatro.UserRegistry;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogbookReaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theRegistryGivesOperationsTheirEventsAndFlags() throws Exception {
        File xml = folder.newFile("cdb.xml");
        try (FileWriter out = new FileWriter(xml)) {
            // Both "oui" and "1" read as true and "non" as false. withMeteo is present but not
            // checked here.
            out.write("<CarnetDeBord><registre_patrouille>"
                    + "<operation nom=\"Balisage\" withMeteo=\"oui\" withCommentaire=\"oui\" withSuite=\"non\">"
                    + "<evenement nom=\"Cone\"/><evenement nom=\"Panneau\"/></operation>"
                    + "<operation nom=\"Ronde\" withCommentaire=\"non\" withSuite=\"1\"/>"
                    + "</registre_patrouille><evenement nom=\"Hors operation\"/></CarnetDeBord>");
        }

        UserRegistry registry = new LogbookReader(xml.getPath()).getLogbook();

        assertEquals(Arrays.asList("Cone", "Panneau"), registry.getUser("Balisage").getEvents());
        assertTrue(registry.getUser("Ronde").getEvents().isEmpty());
        // The logbook reads isWithSuite as "with comment" and isWithUser as "with follow-up".
        assertTrue(registry.getUser("Balisage").isWithSuite());
        assertFalse(registry.getUser("Balisage").isWithUser());
        assertFalse(registry.getUser("Ronde").isWithSuite());
        assertTrue(registry.getUser("Ronde").isWithUser());
        // "Hors operation" sits outside registre_patrouille, so no operation of that name exists.
        assertNull(registry.getUser("Hors operation"));
    }

    @Test
    public void aMissingFileGivesAnEmptyRegistry() throws Exception {
        // Reading a file that does not exist throws nothing and yields no names.
        assertTrue(new LogbookReader(new File(folder.getRoot(), "absent.xml").getPath()).getLogbook().getUserNames().isEmpty());
    }
}
