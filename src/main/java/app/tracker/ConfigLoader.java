/*
 * Reads an XML configuration file during construction into a group-id to item-keys map, using a
 * SAX reader driven by ConfigHandler. A missing file is logged at info level, and a parse or read
 * failure at error level. In every case the constructor returns normally and getGroups yields
 * whatever was collected, possibly an empty map.
 */
package app.tracker;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import app.cache2.GlobalLogger;
import app.log.LogListener;

public class ConfigLoader
{
    private final Map<String, List<String>> groups = new HashMap<String, List<String>>();

    public ConfigLoader(String fileName)
    {
        if(new File(fileName).exists())
        {
            try
            {
                XMLReader xr = XMLReaderFactory.createXMLReader();
                // Do not resolve external entities
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                ConfigHandler configHandler = new ConfigHandler(groups);
                xr.setContentHandler(configHandler);

                // FileReader decodes the file with the platform default charset. Groups read
                // before a failure stay in the map.
                xr.parse(new InputSource(new FileReader(fileName)));
            }
            catch(SAXException | IOException e)
            {
                GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e, "Erreur a la lecture du fichier de definition des configurations");
            }
        }
        else
        {
            GlobalLogger.log(LogListener.LogLevel.info, "Fichier de definition des configurations absent");
        }
    }

    /**
     * Returns the live field rather than a copy, so changes made by callers are seen by this
     * loader.
     */
    public Map<String, List<String>> getGroups()
    {
        return groups;
    }
}
