/*
 * Turns each file tag inside an API result into a FileEntry and appends it to entries in document
 * order; entries stays empty when none appear.
 */
package welvovan.XML;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import welvovan.Data.FileEntry;

public class FileParser extends BasicAPIResponseParser {
	public List<FileEntry> entries = new ArrayList<FileEntry>();
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {		    		    
	    
		if (localName.equalsIgnoreCase("file"))
			entries.add(new FileEntry(attributes));
	 }
}
