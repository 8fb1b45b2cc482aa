/*
 * Holds one user's credentials and the session data the API returns, and performs the login. The
 * constructor and doLogin both run CreateToken, which fetches a token and then either logs in with
 * the username and a double-hashed password or, when provider data was given, does a provider
 * login; either way a parser fills a fresh APIAuthInfo. BaseAPI calls doLogin on session errors
 * and then reads getSessionKey, so auth_info is the state the two classes share. Most getters read
 * auth_info directly and need a finished login first.
 */
package welvovan.Authentication;

import android.content.Context;
import android.text.format.Formatter;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.framework.fm.network.HTTPSRequestManager;
import com.framework.fm.util.StringHelper;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import welvovan.Base.BaseAPI;
import welvovan.Data.APIAuthInfo;
import welvovan.Data.APIErrorCodes;
import welvovan.Data.ProviderEntry;
import welvovan.Shared.BadRequestException;
import welvovan.XML.BasicAPIResponseParser;
import welvovan.XML.ProviderListParser;
import welvovan.XML.ServiceParser;
import welvovan.XML.XMLHelpers;

public class SendSpaceService implements Serializable
{
	/**
	 * Sent as api_version with token and provider requests, and part of user_agent.
	 */
	private static final String api_version = "1.2";
	private static final long serialVersionUID = -8478115004460139463L;

    public static final String user_agent = "SendSpace Android API "+api_version;
    private String username = null;
    private String password = null;
    private String api_key = null;
    private String oauth_url = null;
    private String oauth_data = null;
    private String app_version = null;
    /**
     * Null until a login request starts; login and foreignLogin replace it with a new object
     * before the request, so a failed request can leave it set but unfilled.
     */
    private APIAuthInfo auth_info;
    
    public SendSpaceService(String username, String password, String APIkey, String app_version, String OAuthURL, String OAuthData) throws Exception 
    {
    	this.username = username;
    	this.password = password;
    	this.api_key = APIkey;
    	this.app_version = app_version;
    	
    	this.oauth_url = OAuthURL;
    	this.oauth_data = OAuthData;
    	auth_info = null;
    	// The constructor performs the network login, so any request or API error is thrown from
    	// here and no object is created.
    	CreateToken();
    }
    
    /*  Wrapper Functions and Objects
     * 
     * 
     * 	This should hole all the speciality calls
     */
   
    public boolean doLogin (Context c)
    {
    	boolean result = false;
    	
    	try 
    	{
    		// Cleared first, so after a failed attempt getSessionKey no longer returns the old
    		// key.
    		auth_info = null;
    		CreateToken();
    		// The refreshed session is saved only after login succeeded; any exception in either
    		// step is printed and reported as false.
    		save (c);
    		result = true;
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    	return result;
    }
    
    /*  Convenience Methods
     * 
     * 
     * 	This should hole all usefull static helper methods
     */
    
    /* getProviders
     * 
     * Gets a list of all login providers that work with the SendSpace API 
     */
    
    public static List<ProviderEntry> getProviders (String api_key, String app_version) throws Exception
    {
    	List<ProviderEntry> list = new ArrayList<ProviderEntry>();
    	
    	String url = BaseAPI.BASE_API_URL + "auth.getProviders";
    	String [] param = {"api_key", "api_version", "app_version"};
    	String [] param_data = {api_key, api_version, app_version};
    	
    	ProviderListParser parser = new ProviderListParser (list);
    	
    	// Unlike the instance calls, this posts directly instead of going through BaseAPI, so
    	// there is no re-login.
    	XMLHelpers.XMLOpen (HTTPSRequestManager.doPostFormRequestReturnString (url, param, param_data, user_agent), parser);
		
		// An API error that has no error entries does not throw; the list is returned as parsed so
		// far.
		if (parser.APIError())
		{
			if (parser.hasErrors()) 
				throw new BadRequestException (parser.getDefaultError());
		}
		
		return list; 
    }
    
    /* Foreign Login
     * 
     * Log into the service with the stored provider data
     */
    
    public void foreignLogin (String token) throws Exception 
    {
    	if (oauth_data == null) 
    		throw new BadRequestException ("Unable to do provider login without data");
    	
    	String url = "auth.foreignLogin";
    	String [] param = {"token", "info"};
    	// The stored provider data is URL-encoded before it is sent as the info field.
    	String [] param_data = {token, URLEncoder.encode(oauth_data)};
    	
    	auth_info = new APIAuthInfo();
    	ServiceParser parser = new ServiceParser (auth_info);
    	
    	// Null context and service turn off BaseAPI's re-login for this call.
    	BaseAPI.SafeAPIRequestWithReAuth (null, null, url, param, param_data, parser);
    }
    
    /* Check Session
     * 
     * Checks if the user session key stored is vaild for the SendSpace service
     */
    
    public boolean isSessionValid () throws Exception 
    {
    	boolean valid = false;
    	
    	// Without a stored session key no request is made and the method returns false.
    	if (auth_info != null && !StringHelper.isStringEmpty (auth_info.session_key)) 
    	{
	    	String url = BaseAPI.BASE_API_URL + "auth.checksession";
	    	String [] param = {"session_key"};
	    	String [] param_data = {auth_info.session_key};
	    	
	    	ServiceParser parser = new ServiceParser();
	    	XMLHelpers.XMLOpen (HTTPSRequestManager.doPostFormRequestReturnString (url, param, param_data, user_agent), parser);
	
			if (parser.APIError())
			{
				if (parser.hasErrors())
				{
					BasicAPIResponseParser.BasicAPIError err = parser.errorArray.get(0);
					// A session-type error only means the key is no longer valid, so valid stays
					// false; any other error is thrown.
					if (APIErrorCodes.IsSessionError (err.errorCode))
					{
						//Do nothing, not Valid
					}
					else
					{
						throw new BadRequestException (err.errorMessage);
					}
				}
				else
					throw new BadRequestException ("Unknown Error");
			}
			
	    	if (!StringHelper.isStringEmpty (parser.session)) {
			    // The key counts as valid only when the reply's session value is "ok", compared
			    // without case; a missing value also gives false.
			    valid = parser.session.equalsIgnoreCase ("ok");
			}
    	}
		
		return valid;
    }
    
    /* Register
     * 
     * Creates a new SendSpace User Account
     */
    
    public static boolean register (String key, String pass, String email, String fullname) throws IOException, ParserConfigurationException, SAXException, BadRequestException 
    {
		String url = "auth.register";
		String[] param = {"api_key", "full_name", "email", "password"};
		String[] param_data = {key, fullname, email, pass};
		// Null context and service mean no re-login; the result is the reply's OK flag.
		return BaseAPI.requestOK (null, null, url, param, param_data);
    }
    
    /* Logout
     * 
     * Logs out of SendSpace, so the stored session key can't be used.
     */
    
    public boolean logout () throws Exception {
    	// Starts true, so having no session counts as already logged out; a request that throws
    	// gives false. auth_info is not cleared either way.
    	boolean loggedOut = true;
    	
    	if (auth_info != null && !StringHelper.isStringEmpty (auth_info.session_key)) 
    	{
    		String url = "auth.logout";
        	String [] param = {"session_key"}; 
        	String [] param_data = {auth_info.session_key};
        	loggedOut = false;
        	
        	try 
        	{
        		loggedOut = BaseAPI.requestOK (null, null, url, param, param_data);
    		} 
        	catch (Exception e) {}
    	}
    	return loggedOut;
    }
    
    /*  API -> auth.createtoken
     * 
     *  We define our return variable and call the URL.
     */
    private void CreateToken() throws Exception
    {
    	String url = "auth.createtoken";
    	String [] param = {"api_key", "api_version", "app_version"}; 
    	String [] param_data = {api_key, api_version, app_version};
    	ServiceParser parser = new ServiceParser ();
    	
    	BaseAPI.SafeAPIRequestWithReAuth (null, null, url, param, param_data, parser);
    	
		if (!parser.APIError())
		{
			// oauth_data picks the path: null means username and password login, otherwise a
			// provider login with the stored data.
			if (oauth_data == null)
			{
				login (parser.token);
			}
			else
			{
				foreignLogin (parser.token);
			}
		}
	}
    
    /*  API -> auth.login
     * 
     *  We define our return variable and call the URL.
     */
    private void login(String token) throws Exception
    {
    	String url = "auth.login";
    	String[] param = {"token", "user_name", "tokened_password" };
    	// The password itself is not sent; tokenPass combines it with the token from
    	// auth.createtoken.
    	String[] param_data = {token, username, tokenPass (token) };
    	
    	auth_info = new APIAuthInfo();
    	
    	ServiceParser parser = new ServiceParser (auth_info);
    	BaseAPI.SafeAPIRequestWithReAuth (null, null, url, param, param_data, parser);
    }
    
    private String tokenPass(String token) throws NoSuchAlgorithmException 
    {
    	// Computes md5(token + md5(password)) as 32 lowercase hex characters.
    	// BigInteger.toString(16) drops leading zeros, so each digest goes through addPadding: a
    	// digest starting with byte 0x0f gives a 31-character string, and padding puts the leading
    	// "0" back.
    	MessageDigest m = MessageDigest.getInstance("MD5");
    	byte[] passwordBytes = password.getBytes();
    	m.update(passwordBytes,0,passwordBytes.length);
    	String s = new BigInteger(1, m.digest()).toString(16);
    	s = token + addPadding(s);
    	m.reset();
    	m.update(s.getBytes(),0,s.length());
    	s = new BigInteger(1, m.digest()).toString(16);
    	return addPadding (s);
    }
    
    private String addPadding(String s) 
    {
    	// Pads with '0' on the left up to 32 characters; a string of 32 or more comes back
    	// unchanged, e.g. "abc" becomes 29 zeros followed by "abc".
    	int padNeeded = 32 - s.length();
    	
        if (padNeeded > 0) {
        	StringBuffer sbuff = new StringBuffer();
        	for (int i = 0; i < padNeeded; i++) 
        		sbuff.append('0');
        	s = sbuff.toString() + s;
        }
        
        return s;
    }
    
    public void save (Context c)
    {
    	// Hands this whole object to ObjectFile under the name service.bin, which is why the class
    	// is Serializable.
    	ObjectFile.objectToFile ("service.bin", this, c);
    }
    
    public String getUsername()
    {
    	return username;
    }
    
    public boolean hasInfo()
    {
    	return auth_info != null;
    }
    
    /**
     * This getter and the others that read auth_info fields throw NullPointerException until a
     * login has set auth_info; hasInfo checks for that.
     */
    public boolean getCapableFiles()
    {
    	return auth_info.capable_files;
    }
    
    public boolean getCapableFolders()
    {
    	return auth_info.capable_folders;
    }
    
    public boolean getCapableDownload()
    {
    	return auth_info.capable_download;
    }
    
    public boolean getCapableUpload()
    {
    	return auth_info.capable_upload;
    }
    
    public String getMembershipEndsString()
    {
    	// membership_ends is read as seconds and multiplied by 1000 for Date's milliseconds, so
    	// 86400 gives one day after the epoch; zero or less shows "Never".
    	return auth_info.membership_ends > 0 ? new Date (auth_info.membership_ends * 1000).toLocaleString() : "Never";
    }
    
    public String getSessionKey()
    {
    	// Null before any login; BaseAPI reads this after a re-login to update the session_key
    	// parameter.
    	return auth_info == null ? null : auth_info.session_key;
    }
    
    public APIAuthInfo getAuthInfo()
    {
    	return auth_info;
    }
    
    public String getEmail()
    {
    	return auth_info.email;
    }
    
    /* Membership */
    public String getMembershipType()
    {
    	// Falls back to "lite" both before login and when the reply had no type, so isLite is true
    	// in both cases.
    	return auth_info == null || auth_info.membership_type == null ? "lite" : auth_info.membership_type;
    }
    
    public boolean isLite ()
    {
    	return getMembershipType().equalsIgnoreCase ("lite");
    }

    public boolean isBusiness()
    {
    	return getMembershipType().equalsIgnoreCase ("Business");
    }
    
    public long getDiskspaceLeft()
    {
    	return auth_info.diskspace_left;
    }
    
    public long getBandwidthLeft()
    {
    	return auth_info.bandwidth_left;
    }
   
    public String getDiskspaceLeftString(Context context)
    {
    	// Zero or negative amounts show as "-" instead of a formatted size.
    	return auth_info.diskspace_left > 0 ? Formatter.formatFileSize(context, auth_info.diskspace_left) : "-";
    }
   
    public String getBandwidthLeftString(Context context)
    {
    	return auth_info.bandwidth_left > 0 ? Formatter.formatFileSize(context, auth_info.bandwidth_left) : "-";
    }
    
    public long getChatReady()
    {
    	return auth_info.chat_ready;
    }
    
    public void setAppVersion(String version)
    {
    	app_version = version;
    }
}
