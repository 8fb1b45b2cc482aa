/*
 * Copies the file_id, name, url and file_size attributes of a download tag inside an API result
 * into downloadinfo, each passed through StringHelper.SafeString.
 */
package welvovan.XML;

import com.framework.fm.util.StringHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import welvovan.Data.SimpleFileInfo;

public class DownloadInfoParser extends BasicAPIResponseParser {
	/**
	 * Created up front, so it is never null even when the reply has no download tag; a second
	 * download tag overwrites the first one's values.
	 */
	public SimpleFileInfo downloadinfo = new SimpleFileInfo();
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {		    		    
	    
		if (localName.equalsIgnoreCase("download"))
		{
			downloadinfo.file_id = StringHelper.SafeString(attributes.getValue("file_id"));
			downloadinfo.name = StringHelper.SafeString(attributes.getValue("name"));
			downloadinfo.url = StringHelper.SafeString(attributes.getValue("url"));
			downloadinfo.file_size = StringHelper.SafeString(attributes.getValue("file_size"));
		}
	 }
}
