/*
 * Represents one uploaded file, filled either from XML attributes or by a factory that parses an
 * upload response. The factory follows one of two paths depending on the session key. With no key,
 * it parses the response body directly. With a key, it pulls the file id from the response text
 * and then runs a follow-up info request. The getters substitute display text for missing values,
 * so screens can show them without null checks.
 */
package welvovan.Data;

import android.content.Context;

import com.framework.fm.util.StringHelper;

import java.io.Serializable;
import java.util.Date;

import org.xml.sax.Attributes;

import welvovan.Authentication.SendSpaceService;
import welvovan.Base.BaseAPI;
import welvovan.XML.AnonymousUploadResponseParser;
import welvovan.XML.FileParser;
import welvovan.XML.XMLHelpers;

public class FileEntry implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String fileID;
	public String fileName;
	public String description;
	public long fileSize;
	public long upload_time;
	public String folder_id;
	public String password;
	public int downloads;
	public String direct_download_url;
	public String download_page_url;
	public String delete_page_url;
	private boolean business_shared;
	private boolean not_owned;
	
	public FileEntry()
	{
		fileID = null;
		fileName = null;
		description = null;
		fileSize = 0;
		upload_time = 0;
		folder_id = null;
		password = null;
		downloads = 0;
		direct_download_url = null;
		download_page_url = null;
		delete_page_url = null;
		business_shared = false;
		not_owned = false;
	}
	
	/**
	 * The fields are reset first so that no value is left over if a parse below throws. Size,
	 * downloads and upload time are required: a non-numeric value throws NumberFormatException out
	 * of the constructor. The two flags are optional and default to false.
	 */
	public FileEntry(Attributes atts)
	{
		fileID = null;
		fileName = null;
		description = null;
		fileSize = 0;
		upload_time = 0;
		folder_id = null;
		password = null;
		downloads = 0;
		direct_download_url = null;
		download_page_url = null;
		delete_page_url = null;
		business_shared = false;
		not_owned = false;
		
		fileID = StringHelper.SafeString(atts.getValue("id"));
		fileName = StringHelper.SafeString(atts.getValue("name"));
		description = StringHelper.SafeString(atts.getValue("description"));
		password = StringHelper.SafeString(atts.getValue("password"));
		folder_id = StringHelper.SafeString(atts.getValue("folder_id"));
		download_page_url = StringHelper.SafeString(atts.getValue("download_page_url"));
		direct_download_url = StringHelper.SafeString(atts.getValue("direct_download_url"));
		fileSize = Long.parseLong(StringHelper.SafeString(atts.getValue("file_size")));
		downloads = Integer.parseInt(StringHelper.SafeString(atts.getValue("downloads")));
		upload_time = Long.parseLong(StringHelper.SafeString(atts.getValue("upload_time")));
				
		// A flag counts as true only when it parses to exactly 1, so a value of 2 or 0 gives
		// false, and text that does not parse is caught and also gives false.
		try
		{
			business_shared = (Long.parseLong(StringHelper.SafeString(atts.getValue("business_shared"))) == 1);
		}
		catch(NumberFormatException nfe)
		{
			business_shared = false;
		}
		
		try
		{
			not_owned = (Long.parseLong(StringHelper.SafeString(atts.getValue("not_owned"))) == 1);
		}
		catch(NumberFormatException nfe)
		{
			not_owned = false;
		}
	}

	public void setName(String s)
	{
		fileName = s;
	}
	
	/**
	 * Returns null on any failure rather than throwing, so callers must check the result.
	 */
	public static FileEntry construct(Context ctx, SendSpaceService service, String xml, String session_key)
	{	
		// An empty key means the upload was anonymous. In that case the XML already describes the
		// file and no further request is made.
		if (StringHelper.isStringEmpty(session_key))	
		{
			AnonymousUploadResponseParser auParser = new AnonymousUploadResponseParser();
			
			try
			{
				XMLHelpers.XMLOpen(xml, auParser);
				return auParser.getEntry();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		else
		{	
			// Reads the value that follows "file_id=" in the response text. If it is absent, no
			// request is sent and the method falls through to return null.
			String file_id = StringHelper.extractLineDatawithPrefix(xml, "file_id=");
			
			if (file_id != null)
			{				
				try
				{
					String cmd = "files.getinfo";
					String[] types = {"session_key","file_id"};		
					String[] parameters = {session_key, file_id};
					FileParser parser = new FileParser();
					
					// The request writes its results into the parser, which must be read only
					// after this call returns.
					BaseAPI.SafeAPIRequestWithReAuth(ctx, service, cmd, types, parameters, parser);
					
					// If the reply listed no files, get(0) throws, the catch below logs it, and
					// the method returns null.
					return parser.entries.get(0);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	// convenience functions
	public String directDownloadURL()
	{
		// Returns the fixed text "N/A" in place of an empty link, so the result is for display
		// only.
		if(!StringHelper.isStringEmpty(direct_download_url))
		{
			return direct_download_url;
		}
		
		return "N/A";
	}
	
	public int numberDownloads()
	{
		return downloads;
	}
	
	public String filePassword()
	{
		return StringHelper.SafeString(password);
	}
	
	public String folderID()
	{
		if (folder_id != null)
		{
			return folder_id;
		}
		
		return "-- none --";
	}
	
	public String uploadTime()
	{
		// upload_time is in seconds and Date expects milliseconds, so 1500 becomes 1,500,000 ms
		// after the epoch. The result is formatted in the device's locale.
		Date dt = new Date(upload_time * 1000);
		return dt.toLocaleString();
	}
	
	public String description()
	{
		return StringHelper.SafeString(description);
	}
	
	public long fileSize()
	{
		return fileSize;
	}
	
	public String fileID()
	{
		return StringHelper.SafeString(fileID);
	}
	
	public String downloadPageURL()
	{
		// A direct link containing "pro/dl/" is preferred over the page link. Otherwise
		// download_page_url is returned as is, and it may be null.
		if(!StringHelper.isStringEmpty(direct_download_url) && direct_download_url.contains("pro/dl/"))
		{
			return direct_download_url;
		}
		return download_page_url;
	}
	
	public String fileName()
	{
		return StringHelper.SafeString(fileName);
	}
	
	public String deletePageURL()
	{
		return StringHelper.SafeString(delete_page_url);
	}

	public boolean isBusinessShared() {
		return business_shared;
	}

	/**
	 * Inverts the stored flag, so a file is treated as owned unless the attribute was exactly 1.
	 */
	public boolean isOwned() {
		return !not_owned;
	}
}
