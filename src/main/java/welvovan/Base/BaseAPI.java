/*
 * Sends one API method as a form POST to BASE_API_URL plus the method name, parses the XML reply
 * into the caller's parser, and turns an API error into BadRequestException. When a Context and a
 * service are both given and a session error comes back from a method outside auth. and
 * anonymous., it logs in again, writes the new key into the session_key value and repeats the call
 * once.
 */
package welvovan.Base;

import android.content.Context;

import com.framework.fm.network.HTTPSRequestManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.APIErrorCodes;
import welvovan.Shared.BadRequestException;
import welvovan.XML.BasicAPIResponseParser;
import welvovan.XML.XMLHelpers;

public class BaseAPI {
    // The setting sendspace.api.url points the client at another address (the stand-in in stubs/).
    public static final String BASE_API_URL = System.getProperty("sendspace.api.url", "https://api.sendspace.com/rest/?method=");
	/**
	 * Matches a run of six or eight ASCII letters or digits.
	 */
	public static final String FILEID_REGEXP = "(([a-zA-Z0-9]{6})|([a-zA-Z0-9]{8}))";
	
	public static boolean requestOK (Context ctx, SendSpaceService authservice, String method, String[] param, String[] param_data) 
			throws BadRequestException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException 
	{
    	BasicAPIResponseParser parser = new BasicAPIResponseParser();
    	SafeAPIRequestWithReAuth (ctx, authservice, method, param, param_data, parser);
		// Any API error has already thrown by this point, so this is the OK flag of a reply that
		// had no error.
		return parser.isOK;
	}
	
	public static void SafeAPIRequestWithReAuth (Context ctx, SendSpaceService authservice, String method, String[] param, String[] param_data, BasicAPIResponseParser parser) 
		throws UnsupportedEncodingException, BadRequestException, ParserConfigurationException, SAXException, IOException 
	{
		// Re-login needs both a Context, used by doLogin's save, and a service; passing either as
		// null turns it off.
		SafeAPIRequestWithReAuth (ctx, authservice, method, param, param_data, parser, authservice != null && ctx != null);
	}
	
	private static void SafeAPIRequestWithReAuth (Context ctx, SendSpaceService authservice, String method, String[] param, String[] param_data, BasicAPIResponseParser parser, boolean try_reauth) 
		throws BadRequestException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException
	{
		String url = BASE_API_URL + method;
		
		XMLHelpers.XMLOpen (HTTPSRequestManager.doPostFormRequestReturnString (url, param, param_data, SendSpaceService.user_agent), parser);
		
		if (parser.APIError())
		{
			String normalizedURL = url.toLowerCase(Locale.US);
			// The method-name checks run on the lowercased full URL, so auth. and anonymous.
			// methods are skipped whatever their case.
			if (try_reauth && APIErrorCodes.IsSessionError(parser.getDefaultErrorCode()) && !normalizedURL.contains("auth.") && !normalizedURL.contains("anonymous.")) {
				if (authservice.doLogin(ctx)) {
					for (int i=0; i<param.length; i++) {
						if (param[i].equalsIgnoreCase("session_key")) {
							// The caller's param_data array is changed in place, so it still holds
							// the new key after this call returns.
							param_data[i] = authservice.getSessionKey();
							break;
						}
					}
				} else {
					throw new BadRequestException ("Invalid session and unable to login.");
				}
				// The retry passes false, so a second failure throws instead of logging in again;
				// the same parser receives the second reply.
				SafeAPIRequestWithReAuth (ctx, authservice, method, param, param_data, parser, false);
			} else {
				throw new BadRequestException (parser.getDefaultError());
			}
		}
	}
 }
