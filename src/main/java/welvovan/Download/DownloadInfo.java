/*
 * Fetches download details for one file through the "download.getInfo" call, sending the service's
 * session key, the file id and the password. The FileEntry overload reads the id and password from
 * the entry and delegates to the String version.
 */
package welvovan.Download;

import android.content.Context;

import welvovan.Authentication.SendSpaceService;
import welvovan.Base.BaseAPI;
import welvovan.Data.FileEntry;
import welvovan.Data.SimpleFileInfo;
import welvovan.XML.BasicAPIResponseParser;
import welvovan.XML.DownloadInfoParser;

public class DownloadInfo extends BasicAPIResponseParser{
	public static SimpleFileInfo getDownloadInfo(Context ctx,SendSpaceService service,String fileID,String password) throws Exception{
		String url = "download.getInfo";
		String[] param = new String[]{ "session_key","file_id","password" };
		String[] param_data = new String[]{ service.getSessionKey(),fileID,password };
		
		DownloadInfoParser parser = new DownloadInfoParser();
		
		// The parser is filled by this call, and its downloadinfo field is read right after it
		// returns.
		BaseAPI.SafeAPIRequestWithReAuth(ctx, service, url, param, param_data, parser);
		return parser.downloadinfo;
	}
	public static SimpleFileInfo getDownloadInfo(Context ctx,SendSpaceService service,FileEntry file) throws Exception{
		return getDownloadInfo(ctx,service, file.fileID(),file.filePassword());
	}
}
