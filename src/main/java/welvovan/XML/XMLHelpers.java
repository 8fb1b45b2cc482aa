/*
 * Runs a SAX handler over XML given as a string or an InputSource; the string form wraps it in a
 * StringReader and calls the other overload. Each call builds a new namespace-aware parser, turns
 * off external general and parameter entities where the parser allows, and streams every event to
 * the handler.
 */
package welvovan.XML;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHelpers {

	public static void XMLOpen(String source, DefaultHandler handler) 
			throws ParserConfigurationException, SAXException, IOException {
		
		XMLOpen(new InputSource(new StringReader(source)),handler);

	}
	
	public static void XMLOpen(InputSource source, DefaultHandler handler) 
			throws ParserConfigurationException, SAXException, IOException {
		
		SAXParserFactory parserfactory=SAXParserFactory.newInstance();
		// Namespace awareness makes every parser report localName, which the handlers match on.
		parserfactory.setNamespaceAware(true);
		SAXParser parser=parserfactory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// Not every parser supports these features
		}
		reader.setContentHandler(handler);
		
		// Parse and read failures reach the caller as SAXException or IOException, and the handler
		// may already hold partial results by then.
		reader.parse(source);
	}
}
