/*
 * Collects parameter entries from a SAX stream into two lists, local and server. A parametres
 * element starts both lists afresh, and locale or serveur elements pick which list later parametre
 * elements go to. Each parametre element with a non-empty key attribute becomes a Parameter
 * holding that key, its value attribute and its forcer flag. The getters return the live lists, so
 * read them after parsing ends. Character data builds up in buffer, which is cleared at the start
 * and end of every element.
 */
package app.config3;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

import app.text.CommonUtils;

public class ParameterXmlHandler implements ContentHandler {
    public List<Parameter> getLocalParameters() {
        return parameters;
    }

    public List<Parameter> getServerParameters() {
        return parametersServer;
    }

    private List<Parameter> parameters = new LinkedList<Parameter>();
    private List<Parameter> parametersServer = new LinkedList<Parameter>();
    private String buffer = "";
    /**
     * 0 before any section, 1 after locale, 2 after serveur; element ends never reset it, so a
     * parametre after a closing locale still goes to the local list until the next section
     * element.
     */
    private int parserState = 0;

    @Override
    public void characters(char[] chars, int start, int length) {
        buffer += new String(chars, start, length);
    }

    @Override
    public void endDocument() { }

    @Override
    public void endElement(String string, String string1, String string2) {
        buffer = "";
    }

    @Override
    public void endPrefixMapping(String string) {
    }

    @Override
    public void ignorableWhitespace(char[] chars, int start, int length) {
    }

    @Override
    public void processingInstruction(String string, String string1) {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String string) {
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String string, String string1, String string2,
                             Attributes attributes) {
        if (string1.compareToIgnoreCase("parametres") == 0) {
            // Lists returned by the getters before this point keep their old contents; later
            // parameters go into these new lists.
            parameters = new LinkedList<Parameter>();
            parametersServer = new LinkedList<Parameter>();
        } else if (string1.compareToIgnoreCase("locale") == 0) {
            parserState = 1;
        } else if (string1.compareToIgnoreCase("serveur") == 0) {
            parserState = 2;
        } else if (string1.compareToIgnoreCase("parametre") == 0) {
            Parameter param = new Parameter();
            String s = attributes.getValue("key");
            // A missing or empty key skips the element; a missing value attribute leaves the value
            // null.
            if (s != null && !s.equals("")) {
                param.setKey(s);
                param.setValue(attributes.getValue("value"));
                // The forcer attribute goes through CommonUtils.toBoolean with false as the
                // default.
                param.setForced(CommonUtils.toBoolean(attributes.getValue("forcer"), false));

                // While parserState is still 0, a valid parameter is built but kept in neither
                // list.
                if (parserState == 1) parameters.add(param);
                else if (parserState == 2) parametersServer.add(param);
            }
        }
        buffer = "";
    }

    @Override
    public void startPrefixMapping(String string, String string1) {
    }
}
