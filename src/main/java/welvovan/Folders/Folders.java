/*
 * Wraps folder operations of the remote API as static calls. Each call builds a method name and
 * parallel name/value arrays that start with the service's session key. Calls that return one
 * folder read the first entry of a FolderParser filled by requestAndParse, while getFolders
 * returns that parser's whole list. Contents and shared listings use requestAndParseMulti with a
 * FolderContentsParser. Delete, move and mail return requestOK's boolean, and every boolean
 * argument is sent as "1" or "0".
 */
package welvovan.Folders;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import welvovan.Authentication.SendSpaceService;
import welvovan.Base.BaseAPI;
import welvovan.Data.AddressEntry;
import welvovan.Data.FolderContentsEntry;
import welvovan.Data.FolderEntry;
import welvovan.Shared.BadRequestException;
import welvovan.XML.FolderContentsParser;
import welvovan.XML.FolderParser;

public class Folders {
	
	
	public static FolderEntry getFolderInfo(Context ctx,SendSpaceService service,String folderID) throws Exception{
		String url = "folders.getinfo";	
		String[] param = new String[]{ "session_key",	"folder_id"};
		String[] param_data = new String[]{ service.getSessionKey(), folderID };
		
		FolderParser parser = requestAndParse(ctx, service,url,param,param_data);
		// parser.entries is a List, so an empty reply makes get(0) throw IndexOutOfBoundsException
		// rather than return null.
		return  parser.entries.get(0);
	}
	
	
	public static FolderEntry createNewFolder(
			Context			ctx,
			SendSpaceService service,
			String			name,
			boolean	        shared,
			String			parent_folder_id
		)throws Exception{
		
		String url = "folders.create";
		
		String[] param = new String[]{ "session_key","name",
				"shared","parent_folder_id"};
		
		// Values line up with the names above by index. For example, shared=true puts "1" at index
		// 2, beside "shared".
		String[] param_data = new String[]{ service.getSessionKey(),
								name,
								shared ? "1":"0",
								parent_folder_id
		};
	
		FolderParser parser = requestAndParse(ctx, service,url,param,param_data);
		return  parser.entries.get(0);
	}
	
	public static FolderEntry setFolderInfo(
			Context			ctx,
			SendSpaceService service,
			FolderEntry 	folder,
			String			name,
			boolean	        shared,
			String			parent_folder_id,
			boolean  		business_shared
		)throws Exception{
		
		String url = "folders.setinfo";
		// Six names pair with six values, and both flags are encoded as "1"/"0". For example,
		// business_shared=false sends "0" at index 5.
		String[] param = new String[]{ "session_key","folder_id",
										"name",
										"shared",
										"parent_folder_id",
										"business_shared"};
		String[] param_data = new String[]{ service.getSessionKey(),folder.folderID(),
										name,
										shared ? "1":"0",
										parent_folder_id,
										business_shared?	"1":"0"
		};
	
		FolderParser parser = requestAndParse(ctx, service,url,param,param_data);
		return  parser.entries.get(0);
	}
	
	public static boolean deleteFolder(Context ctx,SendSpaceService service,FolderEntry folder) throws Exception{
		String url = "folders.delete";
		String[] param = new String[]{ "session_key",
				"folder_id"};
		String[] param_data = new String[]{ service.getSessionKey(),
				folder.folderID()
		};
		// No parser is involved here; success is whatever boolean requestOK reports.
		return BaseAPI.requestOK(ctx,service,url, param, param_data);
	}
	
	public static List<FolderEntry> getFolders(Context ctx,SendSpaceService service) throws Exception{
		String url = "folders.getall";
		String[] param = new String[]{ "session_key"};
		String[] param_data = new String[]{ service.getSessionKey()};
		
		FolderParser parser = requestAndParse(ctx, service,url,param,param_data);
		// The list handed back is the parser's own entries field; no copy is made here.
		return parser.entries;
	}
	
	/**
	 * The folderID argument is the destination and is sent as "parent_folder_id", while the moved
	 * folder's own id goes in "folder_id".
	 */
	public static boolean moveFolder(Context ctx,SendSpaceService service,FolderEntry folder,String folderID) throws Exception{
		String url = "folders.move";
		String[] param = new String[]{ "session_key",
				"folder_id",
				"parent_folder_id"
		};
		String[] param_data = new String[]{ 
				service.getSessionKey(),
				folder.folderID(),
				folderID
		};
		return BaseAPI.requestOK(ctx,service,url, param, param_data);
	}
	

	public static boolean emailFolder(Context ctx,SendSpaceService service,FolderEntry folder,AddressEntry address, String message) throws Exception{
		// Unwraps the address to its email string and delegates to the String overload below.
		return emailFolder(ctx,service,folder,address.getEmail(),message);
	}
	
	public static boolean emailFolder(Context ctx,SendSpaceService service,FolderEntry folder,String email, String message) throws Exception{
		String url = "folders.sendmail";	
		String[] param = new String[]{ "session_key","folder_id","emails","message" };
		String[] param_data = new String[]{ service.getSessionKey(),folder.folderID(),email,message };
		
		return BaseAPI.requestOK(ctx, service, url, param,param_data);
	}
	
	public static FolderContentsEntry getFolderContents(Context ctx,SendSpaceService service,FolderEntry folder) throws Exception{
		String url = "folders.getContents";	
		String[] param = new String[]{ "session_key","folder_id" };
		String[] param_data = new String[]{ service.getSessionKey(),folder.folderID() };
		
		FolderContentsParser parser = requestAndParseMulti(ctx, service, url, param,param_data);
		return parser.entry;
	}
	
	/**
	 * Same request shape as getFolderContents; only the "folders.getShared" method name differs.
	 */
	public static FolderContentsEntry getFolderSharedContents(Context ctx,SendSpaceService service,FolderEntry folder) throws Exception{
		String url = "folders.getShared";	
		String[] param = new String[]{ "session_key","folder_id" };
		String[] param_data = new String[]{ service.getSessionKey(),folder.folderID() };
		
		FolderContentsParser parser = requestAndParseMulti(ctx, service, url, param,param_data);
		return parser.entry;
	}
	
	

	private static FolderParser requestAndParse(Context ctx,SendSpaceService service,String url,String[] param,String[] param_data) throws BadRequestException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException{
		FolderParser task = new FolderParser();
		BaseAPI.SafeAPIRequestWithReAuth(ctx, service, url, param, param_data, task);
		
		return task;
	}
	
	/**
	 * Works like requestAndParse, but fills a FolderContentsParser, whose single entry field holds
	 * the result instead of a list.
	 */
	private static FolderContentsParser requestAndParseMulti(Context ctx,SendSpaceService service,String url,String[] param,String[] param_data) throws BadRequestException, UnsupportedEncodingException,  ParserConfigurationException, SAXException, IOException{
		FolderContentsParser task = new FolderContentsParser();
		BaseAPI.SafeAPIRequestWithReAuth(ctx, service, url, param, param_data, task);
		
		return task;
	}
	
	
	
	
	
}
