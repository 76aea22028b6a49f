/*
 * Parses a registry XML file with SAX during construction and sends every parse event to one
 * handler. getLogbook then returns the registry that handler built.
 */
package app.logbook;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import bravatro.RegistreXmlHandler;
import bravatro.UserRegistry;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class LogbookReader {

    private RegistreXmlHandler handler = new RegistreXmlHandler();

    public LogbookReader(String source) throws IOException, SAXException {
        File f = new File(source);
        // A missing file is skipped without error, so the handler is never fed.
        if (f.exists()) {
            XMLReader xr = XMLReaderFactory.createXMLReader();
            // the registry file needs no external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xr.setContentHandler(handler);
            // Malformed XML or a read failure is thrown out of the constructor as SAXException or
            // IOException.
            xr.parse(new InputSource(new FileReader(f)));
        }
    }

    public UserRegistry getLogbook() {
        return handler.getRegistre();
    }
}
