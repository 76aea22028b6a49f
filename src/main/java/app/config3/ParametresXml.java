/*
 * Parses a parameter document with SAX into a ParameterXmlHandler when constructed, and builds
 * such a document from two Parameter lists. The constructor parses the whole string before it
 * returns, so getParams and getServerParams only read what the handler collected. toXml writes the
 * server list under serveur and the local list under locale, each entry as a self-closing
 * parametre element. fromMap turns a key/value map into a list whose entries all share one forced
 * flag.
 */
package app.config3;

import app.text.CommonUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ParametresXml {

	ParameterXmlHandler handler = new ParameterXmlHandler();

	public ParametresXml(String p_string) throws IOException, SAXException {
		final XMLReader reader = XMLReaderFactory.createXMLReader();
		// Pas de resolution des entites externes
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(p_string)));
	}

	/**
	 * Escapes the four characters that would break markup or a double-quoted attribute;
	 * String.valueOf turns a null value into the text null.
	 */
	private static String escapeXml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void appendParams(StringBuilder builder, List<Parameter> params) {
		for (Parameter p : params) {
			// Entries with a null value are dropped. The closing quote of value is written either
			// just before forcer or at the very end, so forcer appears only when the flag is
			// non-null.
			if (p.getValue() != null) {
				builder.append("<parametre")
					.append(" key=\"").append(escapeXml(p.getKey())).append("\"")
					.append(" value=\"").append(escapeXml(p.getValue()));
				if (p.getForced() != null) {
					builder.append("\"")
						.append(" forcer=").append("\"").append(CommonUtils.booleanToFrenchWord(p.getForced()));
				}
				builder.append("\" />");
			}
		}
	}

	public static String toXml(List<Parameter> locale, List<Parameter> distant) {
		final StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"ISO8859-1\"?>");
		builder.append("<parametres>");
		// A null list leaves out its section, while an empty list still produces an empty serveur
		// or locale element.
		if (distant != null) {
			builder.append("<serveur>");
			appendParams(builder, distant);
			builder.append("</serveur>");
		}
		if (locale != null) {
			builder.append("<locale>");
			appendParams(builder, locale);
			builder.append("</locale>");
		}
		builder.append("</parametres>");
		return builder.toString();
	}

	public static List<Parameter> fromMap(Map<String, String> m, Boolean forced) {

		final List<Parameter> result;
		// A null map gives null rather than an empty list; entry order follows the map's own
		// iteration order.
		if (m != null) {
			result = new LinkedList<>();

			for (Map.Entry<String, String> entry : m.entrySet()) {
				final Parameter p = new Parameter();
				p.setKey(entry.getKey());
				p.setValue(entry.getValue());
				p.setForced(forced);
				result.add(p);
			}
		}
		else {
			result = null;
		}
		return result;
	}


	public List<Parameter> getParams() {
		return handler.getLocalParameters();
	}

	public List<Parameter> getServerParams() {
		return handler.getServerParameters();
	}
}
