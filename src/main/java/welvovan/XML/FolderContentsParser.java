/*
 * Gathers folder and file tags inside an API result into one FolderContentsEntry, building a
 * FolderEntry or FileEntry from each tag's attributes and passing it to the matching add overload;
 * other tags are ignored.
 */
package welvovan.XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import welvovan.Data.FileEntry;
import welvovan.Data.FolderContentsEntry;
import welvovan.Data.FolderEntry;

public class FolderContentsParser extends BasicAPIResponseParser {
	public FolderContentsEntry entry = new FolderContentsEntry();
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {		    		    
	    
		if (localName.equalsIgnoreCase("folder"))
			entry.add(new FolderEntry(atts));
		else if (localName.equalsIgnoreCase("file"))
			entry.add(new FileEntry(atts));
	 }
}
