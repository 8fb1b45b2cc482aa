/*
 * Base SAX handler for API replies. It waits for a result element, reads its status attribute into
 * isOK, and then, while inside the result, either collects error elements or passes every other
 * start tag to parseResultContents, which subclasses override to read their own data. Errors are
 * recorded only while the status is not ok. endElement on result returns the handler to waiting
 * for a result.
 */
package welvovan.XML;

import com.framework.fm.util.StringHelper;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import welvovan.Data.APIErrorCodes;

public class BasicAPIResponseParser extends DefaultHandler {
	public boolean isOK = true;
	public ArrayList<BasicAPIError> errorArray = null;
	
	public class BasicAPIError
	{
		public int errorCode = 0;
		public String errorMessage,ids;
	}
	
	private boolean inRoot = true, inResult = false;
	 
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {		    		    
	  		    
	    if (inRoot)
	    {
	    	if (localName.equalsIgnoreCase("result"))
	    	{
	    		// Extract IsOk parameter
	    		if (!StringHelper.isStringEmpty(atts.getValue("status"))) 
	    			isOK = atts.getValue("status").equalsIgnoreCase("ok");
	    		
	    		inResult = true;
	    		inRoot = false;
	    	}
	    }
	    else if (inResult)
	    {
	    	// Under an ok status an error tag is not collected and goes to parseResultContents
	    	// like any other tag.
	    	if (!isOK && localName.equalsIgnoreCase("error"))
	    	{
	    		if (errorArray==null)
	    			errorArray = new ArrayList<BasicAPIResponseParser.BasicAPIError>();
	    		
	    		BasicAPIError err = new BasicAPIError();
	    		err.errorMessage = atts.getValue("text");
    			// A code that is not an integer makes parseInt throw NumberFormatException out of
    			// the handler; without a code, errorCode stays 0.
    			if (!StringHelper.isStringEmpty(atts.getValue("code")))
    				err.errorCode = Integer.parseInt(atts.getValue("code"));
    			if (!StringHelper.isStringEmpty(atts.getValue("id")))
    				err.ids = atts.getValue("id");
    			
    			errorArray.add(err);
	    	}
	    	else
	    		parseResultContents(namespaceURI, localName, qName, atts);
	    }
	 }	
	
	public void parseResultContents(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {		    		    
	    
	    // To be overriden in extensions.      
	 }	

	 
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("result"))
    	{
    		inResult = false;
    		inRoot = true;
    	}
	 }
	 
	 /**
	  * Ignores all text; subclasses that read element text override it.
	  */
	 @Override
	 public void characters(char[] ch, int start, int length) {
		 
	 }
	 
	 public boolean APIError()
	 {
		 return !isOK;
	 }
	 
	 public boolean hasErrors()
	 {
		 return errorArray != null && errorArray.size() > 0;
	 }
	 
	 public String getDefaultError()
	 {
		 // Only the first collected error is reported, and its message is null if that error tag
		 // had no text attribute.
		 return hasErrors() ? errorArray.get(0).errorMessage : "Unknown Error";
	 }
	 
	 public int getDefaultErrorCode()
	 {
		 // Without collected errors the code falls back to the maintenance constant, even when the
		 // status was not ok.
		 return hasErrors() ? errorArray.get(0).errorCode : APIErrorCodes.API_ERROR_SYSTEM_MAINTENANCE;
	 }
	 
	 protected boolean InsideResult()
	 {
		 return inResult;
	 }
}
