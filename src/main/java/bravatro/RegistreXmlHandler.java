/*
 * Builds a UserRegistry from SAX events of a logbook definition. A registre_patrouille element
 * starts a fresh registry. Each operation inside it adds an entry from its nom, withMeteo,
 * withCommentaire and withSuite attributes, and missing flags read as false. Each evenement inside
 * an operation adds its nom to that entry. Element names are compared case-insensitively, and
 * getRegistre returns the result once parsing ends.
 */
package bravatro;

import java.util.ArrayList;
import java.util.List;

import app.text.CommonUtils;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public class RegistreXmlHandler implements ContentHandler {
    private String text;
    private List<String> names;
    private UserRegistry registre;
    private boolean inRegistre;
    private UserRegistry.UserEntry currentOperation;

    public RegistreXmlHandler() {
        this.text = "";
        this.names = new ArrayList<>();
        this.registre = new UserRegistry();
        this.inRegistre = false;
        this.currentOperation = null;
    }

    public void setDocumentLocator(Locator location) {
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startPrefixMapping(String prefix, String uri) {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attrs) {
        // The CarnetDeBord root is skipped; operation and evenement elements outside
        // registre_patrouille are ignored.
        if (localName.compareToIgnoreCase("CarnetDeBord") != 0) {
            if (localName.compareToIgnoreCase("registre_patrouille") == 0) {
                inRegistre = true;
                // A second registre_patrouille replaces the earlier registry entirely.
                registre = new UserRegistry();
            } else if (localName.compareToIgnoreCase("operation") == 0) {
                if (inRegistre) {
                    currentOperation = registre.addUser(attrs.getValue("nom"), CommonUtils.toBoolean(attrs.getValue("withMeteo"), false), CommonUtils.toBoolean(attrs.getValue("withCommentaire"), false), CommonUtils.toBoolean(attrs.getValue("withSuite"), false));
                }
            } else if (localName.compareToIgnoreCase("evenement") == 0) {
                if (inRegistre && currentOperation != null) {
                    currentOperation.addEvent(attrs.getValue("nom"));
                }
            }
        }

        text = "";
    }

    public void endElement(String nameSpaceURI, String localName, String rawName) {
        if (localName.compareToIgnoreCase("registre_patrouille") == 0) {
            inRegistre = false;
        } else if (localName.compareToIgnoreCase("operation") == 0) {
            // Clearing the entry keeps evenement elements that follow an operation from attaching
            // to it.
            currentOperation = null;
        }

        text = "";
    }

    public void characters(char[] chars, int start, int length) {
        text = text + new String(chars, start, length);
    }

    public void ignorableWhitespace(char[] chars, int start, int length) {
    }

    public void processingInstruction(String target, String data) {
    }

    public void skippedEntity(String name) {
    }

    public UserRegistry getRegistre() {
        return registre;
    }
}
