/*
 * Builds a FolderEntry from each folder tag inside an API result and appends it to entries in
 * document order; entries stays empty when none appear.
 */
package welvovan.XML;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import welvovan.Data.FolderEntry;

public class FolderParser extends BasicAPIResponseParser {
	public List<FolderEntry> entries = new ArrayList<FolderEntry>();
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {		    		    
	    
		if (localName.equalsIgnoreCase("folder"))
			entries.add(new FolderEntry(atts));
	 }

}
