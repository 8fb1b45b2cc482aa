/*
 * Reads a reply whose status and file_id are element text rather than attributes.
 * parseResultContents clears the text buffer and raises a flag, characters writes the text so far,
 * and endElement lowers the flag.
 */
package welvovan.XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IDBasedResponseParse extends BasicAPIResponseParser {
	public String fileID; // Returned as a result
	private boolean in_status=false,in_id=false;
	/** The text of the current tag so far; the parser may hand it over in several pieces. */
	private StringBuilder text = new StringBuilder();
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {		    		    
	    text.setLength(0);
		if (localName.equalsIgnoreCase("status"))
    		in_status = true;    	
    	else if (localName.equalsIgnoreCase("file_id"))
    		in_id = true;
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {		    		    
	    
		if (localName.equalsIgnoreCase("status"))
    		in_status = false;
    	else if (localName.equalsIgnoreCase("file_id"))
    		in_id = false;
	}
	  
		public void characters(char[] ch, int start, int length) {
			text.append(ch,start,length);
			// Only a case-insensitive "ok" keeps isOK true, and the base class checks isOK at each
			// start tag. After any other status, later error tags go into errorArray instead of
			// reaching parseResultContents.
			if (in_status)
				isOK = text.toString().equalsIgnoreCase("ok");			
			else if (in_id)
				fileID = text.toString();
		 }
}
