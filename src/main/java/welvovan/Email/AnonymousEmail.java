/*
 * Emails a file link through "anonymous.filesSendMail", identifying the caller by API key and the
 * fixed version "1.0" instead of a session key.
 */
package welvovan.Email;

import java.io.UnsupportedEncodingException;

import welvovan.Base.BaseAPI;

public class AnonymousEmail {
	private static final String version = "1.0";
	
	// Use anonymous email setting. Caution!!! It doesn't contain session key information.
	public static boolean email(String key,String fileID,String myemail,String emails) throws UnsupportedEncodingException, Exception{
		String url = "anonymous.filesSendMail";
		String[] param = new String[]{ "api_key", "api_version", "file_id", "sender_email","emails" };
		String[] param_data = new String[]{ key,version, fileID, myemail,emails };
		
		// Context and service are passed as null because no session is involved; the result is
		// requestOK's boolean.
		return BaseAPI.requestOK(null,null, url, param, param_data);
	}
}
