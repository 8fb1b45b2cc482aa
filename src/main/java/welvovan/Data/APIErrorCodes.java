/*
 * Integer error codes for the remote API, held as constants so that parsed responses can be
 * compared by name rather than by raw number. The codes run from 0 to 33 with no gaps. One helper
 * groups the codes that relate to the session key, so callers can handle that group in one place.
 */
package welvovan.Data;

/**
 * Final class that only holds constants and a static check, so it is never subclassed and has no
 * instance state.
 */
public final class APIErrorCodes
{
	/**
	 * Zero is the only value that means success; every other constant names a distinct failure.
	 */
	public static final int API_ERROR_NOERROR					  = 0;		
	public static final int API_ERROR_NO_METHOD					  = 1;		
	public static final int API_ERROR_UNKNOWN_METHOD			  = 2;		
	public static final int API_ERROR_SESSION_KEY_MISSING		  = 3;			
	public static final int API_ERROR_PARAMETER_MISSING 		  = 4;			
	public static final int API_ERROR_BAD_API_VERSION 		 	  = 5;			
	public static final int API_ERROR_SESSION_BAD				  = 6;		
	public static final int API_ERROR_SESSION_NOT_AUTH			  = 7;		
	public static final int API_ERROR_AUTHENTICATION_FAILURE 	  = 8;					
	public static final int API_ERROR_FILE_NOT_FOUND			  = 9;		
	public static final int API_ERROR_FOLDER_NOT_FOUND			  = 10;		
	public static final int API_ERROR_PERMISSION_DENIED			  = 11;			
	public static final int API_ERROR_DOWNLOAD_TEMP_ERROR		  = 12;			
	public static final int API_ERROR_UPLOAD_TEMP_ERROR		  	  = 13;			
	public static final int API_ERROR_FOLDER_NOT_EMPTY 			  = 14;			
	public static final int API_ERROR_SYSTEM_MAINTENANCE		  = 15;			
	public static final int API_ERROR_INVALID_PARAMETER 		  = 16;			
	public static final int API_ERROR_HTTPS_FORBIDDEN 		  	  = 17;			
	public static final int API_ERROR_UNKNOWN_API_KEY 		  	  = 18;			
	public static final int API_ERROR_PRO_EXPIRED 				  = 19;			
	public static final int API_ERROR_PRO_DISKSPACE_LIMIT 		  = 20;	
	public static final int API_ERROR_PARAMETER_BAD_VALUE 		  = 21;	
	public static final int API_ERROR_BAD_PASSWORD 				  = 22;			
	public static final int API_ERROR_BANDWIDTH_LIMIT 		  	  = 23;			
	public static final int API_ERROR_INVALID_EMAIL 			  = 24;			
	public static final int API_ERROR_OUTDATED_VERSION 		  	  = 25;			
	public static final int API_ERROR_INVALID_FILE_URL 		  	  = 26;			
	public static final int API_ERROR_REGISTRATION_ERROR 		  = 27;					
	public static final int API_ERROR_CONTACT_EXISTS 			  = 28;			
	public static final int API_ERROR_CONTACT_NOT_EXISTS 		  = 29;			
	public static final int API_ERROR_TOO_MANY_SESSIONS 		  = 30;			
	public static final int API_ERROR_BAD_TARGET_FOLDER 		  = 31;			
	public static final int API_ERROR_CONTACTS_LIMIT 		  	  = 32;			
	public static final int API_ERROR_FOLDER_IS_PRIVATE 		  = 33;		
	
	/**
	 * Returns true only for codes 3, 6 and 7, which are a missing key, a bad session and an
	 * unauthenticated session. For example, 8 (authentication failure) and 30 (too many sessions)
	 * both return false, so a caller that renews the session on this result will not do so for
	 * them.
	 */
	public static boolean IsSessionError(int error)
	{
		return (error == API_ERROR_SESSION_BAD || error == API_ERROR_SESSION_NOT_AUTH || error == API_ERROR_SESSION_KEY_MISSING);
	}
}
