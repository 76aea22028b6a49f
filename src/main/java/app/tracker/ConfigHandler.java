/*
 * SAX content handler that fills a caller-owned map from group id to the item keys listed under
 * that group. Each groupe element, matched by local name ignoring case, opens a new list stored
 * under its idgroup attribute. Each later item element appends its key attribute to that list. All
 * other callbacks do nothing.
 */
package app.tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public class ConfigHandler implements ContentHandler
{
    public static String groupTag = "groupe";
    public static String itemTag = "item";
    public static String groupIdAttr = "idgroup";
    public static String keyAttr = "key";
    
    private final Map<String, List<String>> groups;

    /**
     * List of the most recently opened group. endElement never resets it, so items after a closing
     * groupe tag still land in that group until the next one opens.
     */
    private List<String> currentGroup;

    public ConfigHandler(Map<String, List<String>> groups)
    {
        this.groups = groups;
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
    }

    @Override
    public void startDocument()
    {
    }

    @Override
    public void endDocument()
    {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
    {
    }

    @Override
    public void endPrefixMapping(String prefix)
    {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qname, Attributes attributes)
    {
        if(localName.compareToIgnoreCase(groupTag) == 0)
        {
            currentGroup = new ArrayList<String>();
            String id = attributes.getValue(groupIdAttr);

            // A repeated id replaces the earlier list in the map. A missing idgroup attribute
            // stores the list under a null key, which the map must accept.
            groups.put(id, currentGroup);
        }
        else if(localName.compareToIgnoreCase(itemTag) == 0)
        {
            String value = attributes.getValue(keyAttr);

            // Items seen before any group, or lacking a key attribute, are dropped.
            if(value != null && currentGroup != null)
            {
                currentGroup.add(value);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
    }

    @Override
    public void characters(char[] chars, int start, int length)
    {
    }

    @Override
    public void ignorableWhitespace(char[] chars, int start, int length)
    {
    }

    @Override
    public void processingInstruction(String target, String data)
    {
    }

    @Override
    public void skippedEntity(String name)
    {
    }

}
