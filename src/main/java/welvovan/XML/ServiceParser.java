/*
 * Reads login or session replies whose values are element text. parseResultContents clears the
 * text buffer and raises one flag per known tag, characters writes the text so far into the
 * matching field, and endElement lowers the flag. Account tags are tracked and written only when
 * an APIAuthInfo was given to the constructor. Session and token are read into public fields in
 * both constructor forms.
 */
package welvovan.XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import welvovan.Data.APIAuthInfo;

public class ServiceParser extends BasicAPIResponseParser {
	public ServiceParser()
	{
		
	}
	
	public ServiceParser(APIAuthInfo toFill)
	{
		// The initializer for info runs before this body even though the field is declared further
		// down, so the value passed here is kept.
		info = toFill;
	}
	/**
	 * Filled from the session and token tags; each stays null if its tag never appears.
	 */
	public String session, token;
	
	private boolean in_email=false,in_key=false,in_type=false,in_ends=false,in_bleft=false,in_dleft=false,in_session=false,in_token=false;
	private boolean in_capable_upload=false,in_capable_download=false,in_capable_folders=false,in_capable_files=false,in_chat_ready=false;
	private APIAuthInfo info = null;
	/** The text of the current tag so far; the parser may hand it over in several pieces. */
	private StringBuilder text = new StringBuilder();
	
	@Override
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes attributes)
				throws SAXException {
		// Cleared at every start tag inside the result, whether or not info is set, so values of
		// neighbouring tags never mix.
		text.setLength(0);
		// Account details are only read when an APIAuthInfo object was given to fill
		if (this.info!=null)
		{
			if (localName.equalsIgnoreCase("email"))
				in_email = true;
			else if (localName.equalsIgnoreCase("session_key"))
				in_key = true;
			else if (localName.equalsIgnoreCase("membership_type"))
				in_type = true;
			else if (localName.equalsIgnoreCase("membership_ends"))
				in_ends = true;
			else if (localName.equalsIgnoreCase("bandwidth_left"))
				in_bleft = true;
			else if (localName.equalsIgnoreCase("diskspace_left"))
				in_dleft = true;
			else if (localName.equalsIgnoreCase("capable_upload"))
				in_capable_upload = true;
			else if (localName.equalsIgnoreCase("capable_download"))
				in_capable_download = true;
			else if (localName.equalsIgnoreCase("capable_folders"))
				in_capable_folders = true;
			else if (localName.equalsIgnoreCase("capable_files"))
				in_capable_files = true;
			else if (localName.equalsIgnoreCase("chat_ready"))
				in_chat_ready = true;
		}
		
		// Checked outside the info test, so these two tags are read whichever constructor built
		// the parser.
		if (localName.equalsIgnoreCase("session"))
			in_session = true;
	    else if (localName.equalsIgnoreCase("token"))
	    	in_token = true;
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (this.info!=null)
		{
			if (localName.equalsIgnoreCase("email"))
				in_email = false;
			else if (localName.equalsIgnoreCase("session_key"))
				in_key = false;
			else if (localName.equalsIgnoreCase("membership_type"))
				in_type = false;
			else if (localName.equalsIgnoreCase("membership_ends"))
				in_ends = false;
			else if (localName.equalsIgnoreCase("bandwidth_left"))
				in_bleft = false;
			else if (localName.equalsIgnoreCase("diskspace_left"))
				in_dleft = false;
			else if (localName.equalsIgnoreCase("capable_upload"))
				in_capable_upload = false;
			else if (localName.equalsIgnoreCase("capable_download"))
				in_capable_download = false;
			else if (localName.equalsIgnoreCase("capable_folders"))
				in_capable_folders = false;
			else if (localName.equalsIgnoreCase("capable_files"))
				in_capable_files = false;
			else if (localName.equalsIgnoreCase("chat_ready"))
				in_chat_ready = false;
		}
		
		// Cleared whatever info holds, matching how the flags are raised.
		if (localName.equalsIgnoreCase("session"))
			in_session = false;
	    else if (localName.equalsIgnoreCase("token"))
	    	in_token = false;
	}
	  
		public void characters(char[] ch, int start, int length) {
			// Built once and shared by every account field below, from all the tag's text so far.
			text.append(ch,start,length);
			// Built once and shared by every field below.
			String value = text.toString();
			
			if (this.info!=null)
			{
				if (in_email)
					info.email = value;
				else if (in_key)
					info.session_key = value;
				else if (in_type)
					info.membership_type = value;
				else if (in_ends)
					info.membership_ends = Long.parseLong(value);
				else if (in_bleft)
					info.bandwidth_left = Long.parseLong(value);
				else if (in_dleft)
					info.diskspace_left = Long.parseLong(value);
				else if (in_capable_upload)
					info.capable_upload = value.contentEquals("1");
				else if (in_capable_download)
					info.capable_download = value.contentEquals("1");
				else if (in_capable_folders)
					info.capable_folders = value.contentEquals("1");
				else if (in_capable_files)
					info.capable_files = value.contentEquals("1");
				else if (in_chat_ready)
					info.chat_ready = Long.parseLong(value);
			}
			
			if (in_session)
				session  = value;			
			else if (in_token)
				token = value;
		 }
}
