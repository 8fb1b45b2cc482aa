/*
 * Copies the url, progress_url, max_file_size, upload_identifier and extra_info attributes of an
 * upload tag inside an API result into public string fields.
 */
package welvovan.XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UploadInfoParser extends BasicAPIResponseParser {
	/**
	 * Each field stays null when its attribute is absent or no upload tag appears; a later upload
	 * tag overwrites an earlier one.
	 */
	public String url,progress_url,max_file_size,upload_identifier,extra_info; //Result fields
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes atts)
		throws SAXException {		    		    
	  	  
		if (localName.equalsIgnoreCase("upload"))
		{
			url = atts.getValue("url");
			progress_url = atts.getValue("progress_url");
			max_file_size = atts.getValue("max_file_size");
			upload_identifier = atts.getValue("upload_identifier");
			extra_info = atts.getValue("extra_info");			
		}
	 }
}
