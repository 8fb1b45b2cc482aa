/*
 * Collects the result of an anonymous upload from SAX events. startElement raises a flag for a
 * status, download_url, delete_url or file_id tag inside upload_done. characters copies that tag's
 * text into status or into a FileEntry, and endElement lowers the flag. getEntry returns null when
 * the reply carries only a status.
 */
package welvovan.XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import welvovan.Data.FileEntry;

public class AnonymousUploadResponseParser extends DefaultHandler {
	private FileEntry entry = null;
	private boolean in_done = false, in_downurl=false, in_delurl=false, in_id=false, in_status=false;
	
	public String status;
	/** The text of the current tag so far; the parser may hand it over in several pieces. */
	private StringBuilder text = new StringBuilder();
	
	public FileEntry getEntry(){
		return entry;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {		    		    
		    // Cleared at every start tag, so one tag's text never runs into the next tag's value.
		    text.setLength(0);
		    if (localName.equalsIgnoreCase("upload_done"))
		    	in_done = true;
		    else if (in_done)
		    {
		    	if (localName.equalsIgnoreCase("status"))
		    		in_status = true;
		    	else if (localName.equalsIgnoreCase("download_url"))
		    		in_downurl = true;
		    	else if (localName.equalsIgnoreCase("delete_url"))
		    		in_delurl = true;
		    	else if (localName.equalsIgnoreCase("file_id"))
		    		in_id = true;
		    	
		    	// The entry is created at the start tag, before any characters call, so the
		    	// assignments in characters always have an object to write to.
		    	if (entry==null && (in_downurl || in_delurl || in_id))
		    		entry = new FileEntry();
		    	
		    }	    		    
		 }	
		
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.equalsIgnoreCase("upload_done"))
				in_done = false;
			else if (in_done)
		    {
		    	if (localName.equalsIgnoreCase("status"))
		    		in_status = false;
		    	else if (localName.equalsIgnoreCase("download_url"))
		    		in_downurl = false;
		    	else if (localName.equalsIgnoreCase("delete_url"))
		    		in_delurl = false;
		    	else if (localName.equalsIgnoreCase("file_id"))
		    		in_id = false;
		    }	    
		 }
		
		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch,start,length);
			// Each call rewrites the field with all the text so far, so a value delivered as "abc"
			// then "def" ends as "abcdef".
			if (in_done)
			{
				if (in_status)
					status = text.toString();
				else if (in_downurl)
					entry.download_page_url = text.toString();
				else if (in_delurl)
					entry.delete_page_url = text.toString();
				else if (in_id)
					entry.fileID = text.toString();
			}
		 }
}
