/*
 * Wraps file operations of the remote API as static calls. Each call builds a method name plus two
 * parallel arrays, one of parameter names and one of values, that match by position and begin with
 * service.getSessionKey(). Calls that return file data go through requestAndParse and read the
 * first entry of its FileParser. Delete and mail calls return requestOK's boolean. Search reads a
 * FolderContentsParser instead.
 */
package welvovan.Files;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import welvovan.Authentication.SendSpaceService;
import welvovan.Base.BaseAPI;
import welvovan.Data.AddressEntry;
import welvovan.Data.FileEntry;
import welvovan.Data.FolderContentsEntry;
import welvovan.Shared.BadRequestException;
import welvovan.XML.FileParser;
import welvovan.XML.FolderContentsParser;

public class Files {
	public static FileEntry getFileInfo(Context ctx,SendSpaceService service,String fileID) throws Exception{
		
		String url = "files.getinfo";	
		String[] param = new String[]{ "session_key","file_id" };
		String[] param_data = new String[]{ service.getSessionKey(),fileID };
		
		FileParser parser = requestAndParse(ctx, service, url, param,param_data);
		
		// Only the first parsed entry is returned, and any further entries in parser.entries are
		// dropped.
		return parser.entries.get(0);
	}
	
	/**
	 * Renaming reuses "files.setinfo" but sends only the name, so no other field appears in the
	 * request.
	 */
	public static FileEntry RenameFile(Context ctx,SendSpaceService service,FileEntry file,String name) throws Exception{
		
		String url = "files.setinfo";	
		String[] param = new String[]{ "session_key","file_id","name" };
		String[] param_data = new String[]{ service.getSessionKey(),file.fileID(),name };
		
		FileParser parser = requestAndParse(ctx, service, url, param,param_data);
		
		return parser.entries.get(0);
	}
	
	public static FileEntry moveToFolder(Context ctx,SendSpaceService service,FileEntry file,String FolderID) throws Exception{
		
		String url = "files.movetofolder";	
		String[] param = new String[]{ "session_key","file_id","folder_id" };
		String[] param_data = new String[]{ service.getSessionKey(),file.fileID(),FolderID };
		
		FileParser parser = requestAndParse(ctx, service, url, param,param_data);
		
		return parser.entries.get(0);
	}
	
	
	public static FileEntry setFileInfo(Context ctx,SendSpaceService service,
				   FileEntry   file,
			       String      name,
				   String      description,
				   String      password,
				   String      folderID,
				   String      timelimit,
				   String      download_limit,
				   String      limit_action,
				   String      limit_action_to_folder,
			       boolean     business_shared) throws Exception{
		
		String url = "files.setinfo";	
		// These eleven names must stay in the same order as the eleven values below. A new field
		// has to be added at the same index in both arrays.
		String[] param = new String[]{ "session_key","file_id",
				"name",
				"description",
				"password",
				"folder_id",
				"time_limit",
				"downloads_limit",
				"limit_action",
				"limit_action_to_folder",
				"business_shared"
		};
		// Values pass through unchanged except the last, where business_shared=true is sent as "1"
		// and false as "0".
		String[] param_data = new String[]{ 
			service.getSessionKey(),file.fileID(),
			name,
			description,
			password,
			folderID,
			timelimit,
			download_limit,
			limit_action,
			limit_action_to_folder,
			business_shared ? "1" : "0"
		};
		
		FileParser parser = requestAndParse(ctx, service, url, param,param_data);
		
		return parser.entries.get(0);
	}

	
	/**
	 * Returns requestOK's boolean directly; no entry is parsed for a delete.
	 */
	public static boolean deleteFile(Context ctx,SendSpaceService service,FileEntry file) throws Exception{
		
		String url = "files.delete";	
		String[] param = new String[]{ "session_key","file_id" };
		String[] param_data = new String[]{ service.getSessionKey(),file.fileID() };
		
		return BaseAPI.requestOK(ctx, service, url, param,param_data);
	}

	public static boolean sendFileEmail(Context ctx,SendSpaceService service,FileEntry file,AddressEntry address, String message) throws Exception{
		// Uses the address's email string as the whole "emails" parameter and delegates to the
		// String overload.
		return sendFileEmail(ctx,service,file.fileID(),address.getEmail(),message);
	}
	
	public static boolean sendFileEmail(Context ctx,SendSpaceService service,String id,String email, String message) throws Exception{
		String url = "files.sendmail";	
		String[] param = new String[]{ "session_key","file_id","emails","message" };
		String[] param_data = new String[]{ service.getSessionKey(),id,email,message };
		
		return BaseAPI.requestOK(ctx, service, url, param,param_data);
	}
	
	/**
	 * Search replies use the folder-contents shape, so a FolderContentsParser is filled here
	 * instead of a FileParser.
	 */
	public static FolderContentsEntry searchFile(Context ctx,SendSpaceService service,String searchstring) throws Exception{
		String url = "files.search";
		String[] param = new String[]{ "session_key","name"};
		String[] param_data = new String[]{ service.getSessionKey(),searchstring};
		
		FolderContentsParser parser = new FolderContentsParser();
		
		BaseAPI.SafeAPIRequestWithReAuth(ctx, service, url, param, param_data, parser);
		return parser.entry;
	}
	


	/**
	 * Shared by the file calls above: it creates a fresh FileParser for each request, lets
	 * SafeAPIRequestWithReAuth fill it, and returns it. Its throws list is narrower than the plain
	 * Exception that the public methods declare.
	 */
	private static FileParser requestAndParse(Context ctx,SendSpaceService service,String url,String[] param,String[] param_data) throws BadRequestException, UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException{
		FileParser parser = new FileParser();
		
		BaseAPI.SafeAPIRequestWithReAuth(ctx, service, url, param, param_data, parser);
		return parser;
	}
	

}
