/*
 * Parses a shortcut XML file once, in the constructor, with a SAX reader that feeds a
 * PanelXmlHandler. Both getters then forward to that handler, so they return whatever it
 * collected, or its empty state when the file is missing.
 */
package app.shortcut;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ShortcutXmlReader {

    PanelXmlHandler handler = new PanelXmlHandler();

    public ShortcutXmlReader(String filePath) throws IOException, SAXException {

        File inputFile = new File(filePath);

        // A missing file simply leaves the handler empty
        if (inputFile.exists()) {
            XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler(handler);
            // Parse and read errors propagate out of the constructor as SAXException or
            // IOException.
            xr.parse(new InputSource(new FileReader(inputFile)));
        }
    }

    public List<SortedEntry> getShortcuts() {
        return handler.getActivities();
    }

    public List<ShortcutRow> getRows() {
        return handler.getItems();
    }

}
