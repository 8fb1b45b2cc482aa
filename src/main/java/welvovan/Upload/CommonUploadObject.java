/*
 * Uploads a local file to the remote upload endpoint in chunks and can resume an interrupted
 * upload, including one from an earlier run. The session and anonymous entry points both go
 * through doVariableUploadInfoRequest, which reuses or fetches upload info, builds the upload URL
 * and saves it in SharedPreferences under the caller's preference file and key. uploadApacheHTTP
 * then asks the server where to resume with a GET and sends PUT chunks of adaptive size, with
 * ResumableFileEntity streaming each byte range. The shared isDone flag and the current httpreq
 * let stop(), called from elsewhere, cancel the loop and abort the request in flight.
 */
package welvovan.Upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Formatter;

import com.app.sendspace.mobile.R;
import com.framework.fm.network.CountingHttpEntity;
import com.framework.fm.network.CountingOutputStream;
import com.framework.fm.util.StringHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

import welvovan.Authentication.SendSpaceService;
import welvovan.Base.BaseAPI;
import welvovan.Data.FileEntry;
import welvovan.Shared.BadRequestException;
import welvovan.XML.UploadInfoParser;

public class CommonUploadObject
{  
	
	/**
	 * Chunk sizing grows by this factor after each accepted chunk and shrinks by it after a
	 * failure, always kept between MIN and MAX; e.g. 1048576 grows to 1572864, then 2359296, and
	 * so on up to 10485760 bytes. MIN is 104857 bytes, because of integer division.
	 */
	private static final float CHUNK_SIZE_FACTOR = 1.5f;
	private static final long MIN_CHUNK_SIZE = 1024*1024/10; // ~100 kb hard drop limit
	private static final long MAX_CHUNK_SIZE = 1024*1024*10; // 10 mb hard drop limit
	private static final long INITIAL_CHUNK_SIZE = 1024*1024; // the initial chunk size 
	
	/**
	 * Caps consecutive failures in uploadApacheHTTP; the same number of successful chunks in a row
	 * resets the failure count.
	 */
	private static final long DEFAULT_RETRIES = 3;
	
	/**
	 * Reset to false when an upload starts, set by stop() or when the upload finishes, and polled
	 * by the chunk loop to detect cancellation.
	 */
	private boolean isDone = false;
	/**
	 * Holds the most recent PUT built by uploadApacheDataChunk so that stop() can abort it.
	 */
	HttpPut httpreq = null;
	private SendSpaceService service;
	private final String api_version = "1.0";
	private String application_key;
	private String session_key;
	private CountingOutputStream.ProgressListener listener;
	private String progress_url;
	
	/**
	 * With a null service the key is treated as an application key, used by anonymousUploadFile;
	 * otherwise it is a session key, used by sessionUploadFile.
	 */
	public CommonUploadObject( SendSpaceService service, String appkey, CountingOutputStream.ProgressListener listener )
	{
		if ( service == null )
			this.application_key = appkey;
		else
			this.session_key = appkey;
		this.service = service;
		this.listener = listener;
	}
	public String getProgressURL()
	{
		return progress_url;
	}
	public boolean isDone()
	{
		return this.isDone;
	}
	public void stop()
	{
		try
		{
			// Set before aborting so the upload loop, woken by the aborted request, sees the
			// cancellation instead of counting a retry.
			this.isDone = true;
			if ( httpreq != null )
			{
				httpreq.abort();
				httpreq.getEntity().consumeContent();
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	/**
	 * A missing session key is fetched from the service; any failure there, including a null
	 * service, is rethrown as a BadRequestException with a generic message. The notify flag
	 * becomes "1" or "0". On a cancelled upload the response is null and null is returned;
	 * otherwise the caller's password, description and folder are copied onto the entry.
	 */
	public FileEntry sessionUploadFile( Context ctx, java.io.File f, String emails, String description, boolean notify, String password, String folder, String dbbackup, String dbbackupkey ) throws Exception
	{
		String method = "upload.getInfo";
		if ( session_key == null )
		{
			try
			{
				session_key = service.getSessionKey();
				if ( session_key == null )
					throw new BadRequestException( "No session key available while trying to upload file" );
			}
			catch ( Exception e )
			{
				throw new BadRequestException( "Attempting to upload file without a session key or a running service" );
			}
		}
		String[] param = {"session_key"};
		String[] param_data = {session_key};
		String response = doVariableUploadInfoRequest( ctx, method, param, param_data, f, emails, description, ( notify ? "1" : "0" ), password, folder, dbbackup, dbbackupkey );
		FileEntry entry = null;
		if ( response != null )
		{
			entry = FileEntry.construct( ctx, service, response, session_key );
			if ( entry != null )
			{
				entry.password = password;
				entry.description = description;
				entry.folder_id = folder;
			}
		}
		return entry;
	}
	/**
	 * The uploader email goes into the notify slot, so it is sent as notify_uploader, while
	 * password and folder are left empty. The entry is built without a context and with an empty
	 * session key, and its name and size come from the local file.
	 */
	public FileEntry anonymousUploadFile( Context ctx, java.io.File f, String description, String uploaderEmail, String otherEmail, String dbbackup, String dbbackupkey ) throws java.io.UnsupportedEncodingException, Exception
	{
		String method = "anonymous.uploadgetinfo";
		String [] param = {"api_key", "api_version"};
		String [] param_data = {application_key,  api_version };
		String response = doVariableUploadInfoRequest( ctx, method, param, param_data, f, otherEmail, description, uploaderEmail, null, null, dbbackup, dbbackupkey );
		FileEntry entry = FileEntry.construct( null, service, response, "" );
		if ( entry != null )
		{
			entry.setName( f.getName() );
			entry.fileSize = f.length();
			entry.description = description;
		}
		return entry;
	}
	/**
	 * ctx must be non-null because the saved resume record is read through it. The record has the
	 * form path|lastModified|progressURL|finalURL and is reused only when both path and
	 * modification time match, so a file that changed since then gets fresh upload info.
	 */
	private String doVariableUploadInfoRequest( Context ctx, String method, String[] param, String[] param_values, File f, String emails, String description, String notify, String password, String folder, String dbbackup, String dbbackupkey ) throws UnsupportedEncodingException, IOException, ParserConfigurationException, SAXException, BadRequestException
	{
		 isDone = false;
		 String finalurl = null;
		 progress_url = null;
		 
		 // Get any saved upload info about this file
		 SharedPreferences settings = ctx.getSharedPreferences( dbbackup, 0);
		 if ( settings.contains( dbbackupkey ) )
		 {
			 String savedUploadInfo = settings.getString( dbbackupkey , "" );
			 if ( !StringHelper.isStringEmpty( savedUploadInfo ) )
			 {
				 String[] splitinfo = savedUploadInfo.split( "\\|" );
				 if ( splitinfo.length >= 4 )
				 {
					 String saveduploadpath = splitinfo[0]; //Absolute file path...
					 String lastmodifiedvalue = splitinfo[1]; //File modified date...
					 if ( saveduploadpath.equalsIgnoreCase( f.getAbsolutePath() ) &&
							 lastmodifiedvalue.equalsIgnoreCase( String.valueOf( f.lastModified() ) ) )
					 {
						 progress_url = splitinfo[2];
						 finalurl = splitinfo[3];
					 }
				 }
			 }
		 }
		 // Without a usable saved record, fresh upload info is requested; max_file_size must parse
		 // as a long, or a NumberFormatException ends the upload.
		 if ( StringHelper.isStringEmpty( progress_url ) || StringHelper.isStringEmpty( finalurl ) )
		 {
			 UploadInfoParser uploadParser = new UploadInfoParser();
			BaseAPI.SafeAPIRequestWithReAuth( ctx, service, method, param, param_values, uploadParser );
			// check max size
			Long max_size = Long.parseLong( uploadParser.max_file_size );					
			if (max_size < f.length()) // OOPS.. not right kind of account...
			{
				throw new BadRequestException( "File size ("+Formatter.formatFileSize( ctx, f.length() )+") is too big for this account type (Must be < "+Formatter.formatFileSize( ctx, max_size.longValue() )+"). Upgrade your account to send bigger files!" );
			}
			progress_url = uploadParser.progress_url;
			 finalurl = generateUploadURL( 
					 uploadParser.url, 
					 uploadParser.max_file_size, 
					 uploadParser.upload_identifier, 
					 uploadParser.extra_info,
					 f, 
					 emails, 
					 description,
					 notify, 
					 password, 
					 folder );
			 // The record is saved before any bytes are sent so that an upload interrupted partway
			 // can resume on a later call.
			 SharedPreferences.Editor e = settings.edit();
			 e.putString( dbbackupkey, f.getAbsolutePath() + "|" + String.valueOf( f.lastModified() ) + "|" + progress_url + "|" + finalurl );
			 e.commit();
		 }
		String response = uploadApacheHTTP( ctx, finalurl, f );
		// The record is cleared once the server returns a result or the user cancels. If
		// uploadApacheHTTP throws after exhausting its retries, the record is kept for a later
		// resume.
		if ( response != null || isDone )
		{
			 // Remove any saved upload info about this file
			 SharedPreferences.Editor e = settings.edit();
			 e.putString( dbbackupkey, "" );
			 e.commit();
		}
		isDone = true;
		return response;

	}
	/**
	 * url must already carry a query string, since each parameter is appended with "&". Emails,
	 * description, password and file name are URL-encoded, but extra_info and folder_id are
	 * appended as given. For example, url "X?a=1", info "i", notify "1" and file "a b.txt" give
	 * "X?a=1&extra_info=i&notify_uploader=1&userfile=a+b.txt".
	 */
	private String generateUploadURL( String url, String size, String identify, String info, File file, String emails, String description, String notify, String password, String parent_folder) throws UnsupportedEncodingException, IOException
	{
		String finalurl = url + "&extra_info="+info; 
		if ( !StringHelper.isStringEmpty( notify ) )
			finalurl += "&notify_uploader="+notify;
		if ( !StringHelper.isStringEmpty( emails ) )
			finalurl += ( "&recipient_email="+URLEncoder.encode( emails, "UTF-8" ));
		if ( !StringHelper.isStringEmpty( description ) )
			finalurl += ( "&description="+URLEncoder.encode( description, "UTF-8" ) );
		if ( !StringHelper.isStringEmpty( password ) )
			finalurl += ( "&password="+URLEncoder.encode( password, "UTF-8" ) );
		if ( !StringHelper.isStringEmpty( parent_folder ) )
			finalurl += ( "&folder_id="+parent_folder );
		finalurl += ( "&userfile="+URLEncoder.encode( file.getName(), "UTF-8" ) );
		return finalurl;
	}
	
	/**
	 * Parses the server's plain-text state: the first line is the byte offset to resume from, and
	 * the optional second line is a chunk size, where 0 or non-numeric means no preference (-1).
	 * An empty body, a non-numeric first line or an offset past filelen marks it invalid with
	 * offset 0. For example, "524288\n262144" with filelen 1000000 gives resume 524288 and chunk
	 * 262144; an offset equal to filelen is still valid.
	 */
	class UploadResultPair
	{
		long resume_point = 0;
		long chunk_size = -1;
		boolean valid = true;
		
		public UploadResultPair( String fromstr, long filelen )
		{
			if ( !StringHelper.isStringEmpty( fromstr ) )
			{
				try {
					String[] lines = fromstr.split( "\\r?\\n" );
					if ( lines.length >= 2 )
					{
						try
						{
							chunk_size = Long.parseLong( lines[1] );
							if ( chunk_size == 0 )
								chunk_size = -1;
						}
						catch ( Exception e )
						{
							
						}
					}
					if ( lines.length <= 0 )
						throw new IOException( "Empty Response" );
					resume_point = Long.parseLong( lines[0] );
					if ( filelen - resume_point < 0 )
					{
						throw new IOException( "Invalid resume point" );
					}
				}
				catch ( Exception e )
				{
					resume_point = 0;
					chunk_size = -1;
					valid = false;
				}
			}
			else
			{
				resume_point = 0;
				chunk_size = -1;
				valid = false;
			}
		}
	}
	// Resume file upload "support"
	private UploadResultPair uploadApacheTestResumePoint( DefaultHttpClient httpclient, String url,  long filelen ) throws ClientProtocolException, IOException
	{
		// A GET to the same upload URL returns the resume state; errors reading the body leave it
		// null, which yields an invalid state.
		HttpGet testGet = new HttpGet( url );
		HttpResponse http_response = httpclient.execute( testGet );
		HttpEntity resEntity = http_response.getEntity();
		String strresponse = null;
		if ( resEntity != null )
		{
			try {
				strresponse = EntityUtils.toString( resEntity );
			} catch (Exception ex)
			{
			}
		}
		return new UploadResultPair( strresponse, filelen );
	}
	private String uploadApacheDataChunk( DefaultHttpClient httpclient, String url, File file, long resume_from, long chunk_size ) throws ClientProtocolException, IOException
	{
		// Calculate requested chunk end point
		long upload_end;
		// A chunk size of -1 means send everything from resume_from to the end of the file.
		if ( chunk_size > 0 )
			upload_end = resume_from + chunk_size - 1;
		else
		if ( chunk_size == -1 )
			upload_end =(file.length() - 1);
		else
			throw new IllegalArgumentException( "Invalid chunk size for chunk upload" );
			
		String range_str = null;
		// A Content-Range header, along with &chunked=1, is only sent for a partial or resumed
		// transfer; a whole file from offset 0 goes as a plain PUT. For example, resume 1048576,
		// chunk 1572864 and a 5000000-byte file give "bytes 1048576-2621439/5000000".
		if ( resume_from > 0 || chunk_size != -1)
		{
			range_str = "bytes " + resume_from + "-"+upload_end + "/" + file.length();
		}
		// attach these in the header
		if (! StringHelper.isStringEmpty( range_str ) )
		{
			httpreq = new HttpPut( url + "&chunked=1" );
			httpreq.setHeader( "Content-Range", range_str );
		}
		else
		{
			httpreq = new HttpPut( url );
		}
		// The counting wrapper is given resume_from as its starting offset, alongside the progress
		// listener.
		httpreq.setEntity( new CountingHttpEntity( new ResumableFileEntity( file, resume_from, chunk_size ), listener, resume_from ) );
		HttpResponse http_response = httpclient.execute( httpreq );
		HttpEntity resEntity = http_response.getEntity();
		String response = null;
		if ( resEntity != null )
		{
			response = EntityUtils.toString( resEntity );
		}
		return response;
	}
	/**
	 * Returns the server's final response containing a file id, or null when cancelled. It throws
	 * once DEFAULT_RETRIES consecutive failures occur. The first resume query is made outside the
	 * retry loop, so a failure there is thrown at once.
	 */
	private String uploadApacheHTTP( Context ctx, String url, File file ) throws UnsupportedEncodingException, IOException
	{
		long filelen = file.length();
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter( CoreProtocolPNames.USER_AGENT, "SendSpace for Android v" + ctx.getString( R.string.app_version ) );
		httpclient.getParams().setParameter( CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1 );
		
		// Start validating the file's resume position
		UploadResultPair current_state = uploadApacheTestResumePoint( httpclient, url,  filelen );
		// Start chunks at 1MB
		long safe_chunk_size = Math.max( INITIAL_CHUNK_SIZE, MIN_CHUNK_SIZE );
		
		boolean done = false;
		String uploadresult = null;
		long retries = 0; // Total non (progress) uploads
		boolean is_custom_chunk = false;
		long success_upload_count = 0; // Total 'smart' chunks uploaded
		while ( !isDone && !done && retries < DEFAULT_RETRIES )
		{
			try
			{
				// Get the server resume state.
				if ( !current_state.valid )
				{
					current_state = uploadApacheTestResumePoint( httpclient, url,  filelen );
					if ( !current_state.valid )
						throw new IOException( "Invalid upload state from server." );
				}
				// Figure out the chunk size to request, if any
				long current_chunk_size = current_state.chunk_size;
				// The server's preferred chunk size is used when it is no larger than the current
				// safe size; otherwise, or when the server has no preference, the safe size is
				// used.
				if ( current_chunk_size > safe_chunk_size || current_chunk_size == -1 )
				{
					current_chunk_size = safe_chunk_size;
					is_custom_chunk = false;
				}
				// A chunk that would reach the end becomes "rest of file". For example, filelen
				// 3000000, resume 2000000 and chunk 1048576 give 3048576 >= 3000000, so -1 is used
				// and the chunk ends at byte 2999999.
				if ( current_chunk_size > 0 && current_state.resume_point + current_chunk_size >= filelen )
				{
					current_chunk_size = -1;
					is_custom_chunk = false;
				}
				// Our current file state and resume point are valid, begin uploading the current chunk...
				String chunkresult = uploadApacheDataChunk( httpclient, url, file, current_state.resume_point, current_chunk_size );
				// All done?
				if ( isDone )
				{
					uploadresult = null;
					done = true;
					break;
				}
				// Bad response
				if ( StringHelper.isStringEmpty( chunkresult ) )
					throw new IOException( "Empty response from server." );
				// Server spit out a status or file identifier? This would occur when we are done
				if ( chunkresult.contains( "file_id=" ) || chunkresult.contains( "<file_id>" ) )
				{
					uploadresult = chunkresult;
					done = true;
					break;
				}
				else // Otherwise, check the next resume point...
				{
					current_state = new UploadResultPair( chunkresult, filelen );
					if ( !current_state.valid ) // Invalid resume point...
						throw new IOException( "Invalid response from server after upload." );
					// The upload was a success! This is a valid success segment so attempt to grow transaction size!
					if ( !is_custom_chunk )
					{
						// Upgrade the transfer size...
						safe_chunk_size = (long)( safe_chunk_size * CHUNK_SIZE_FACTOR );
						safe_chunk_size = Math.min( safe_chunk_size, MAX_CHUNK_SIZE );
					}
					// Reset retry count after more than 3 successful uploads to chunks
					success_upload_count += 1;
					// Once more than DEFAULT_RETRIES chunks succeed in a row, earlier failures are
					// forgiven.
					if ( success_upload_count > DEFAULT_RETRIES )
						retries = 0;
					continue;
				}
			}
			catch ( Exception e )
			{
				// An upload error occurred...
				if ( !isDone ) // Prevent re-trys when user has cancelled the transfer
				{
					// Each failure shrinks the safe chunk size and marks the state invalid, so the
					// next pass re-queries the server's resume point. The wait is 5*(1+retries)
					// seconds, so 10 s after the first failure and 15 s after the second; the
					// third failure rethrows. After a cancel, exceptions are swallowed and the
					// loop exits.
					retries += 1;
					success_upload_count = 0;
					safe_chunk_size = Math.max( (long)(safe_chunk_size / CHUNK_SIZE_FACTOR), MIN_CHUNK_SIZE );
					current_state.valid = false;
					if ( retries >= DEFAULT_RETRIES )
						throw new IOException( e.getMessage() );
					// Back off for a bit of time, longer after each failed attempt
					try {
						Thread.sleep( 5 * (1 + retries) * 1000 );
					} catch (InterruptedException e1) {
						// We were woken up... Probably the user tried to cancel the transfer.
						// retry right away
					}
				}
			}
		}
		return uploadresult;
	}
	/**
	 * Sends bytes from resume_point up to resume_point+contentLength of the file. The constructor
	 * opens the file, so a missing file fails there with FileNotFoundException, and it checks that
	 * the range lies within the file.
	 */
	private class ResumableFileEntity extends AbstractHttpEntity implements Cloneable
	{
		/** The source. */
		protected final InputStream is;
		private long contentLength = 0;
		private long resume_from = 0;
		private long bytesUploaded = 0;

		/**
		 * Creates a new ResumableFileEntity.
		 *
		 * @param file the source file
		 */
		public ResumableFileEntity( final File file, long resume_point, long chunk_size ) throws FileNotFoundException
		{
			super();
			this.setContentType( "binary/octet-stream" );
			this.is = new FileInputStream( file );
			resume_from = resume_point;
			if ( resume_from > file.length() )
			{
				throw new IllegalArgumentException( "Invalid starting point for file resume" );	
			}
			if ( chunk_size == -1 ) // Means goto end of file
			{
				// For example, a 1000-byte file resumed at 400 sends 600 bytes; resuming exactly
				// at the end is rejected as empty.
				contentLength = file.length() - resume_point;
				if ( contentLength == 0 )
					throw new IllegalArgumentException( "Invalid upload: 0 size content" );	
			}
			else if ( chunk_size > 0 ) // A normal chunk request...
			{
				if ( resume_from + chunk_size > file.length() )
				{
					throw new IllegalArgumentException( "Invalid end point for file resume" );
				}
				contentLength = chunk_size;
			}
			else
				throw new IllegalArgumentException( "Invalid chunk size" );
		}
		public InputStream getContent() throws IOException, IllegalStateException
		{
			return this.is;
		}
		public long getContentLength()
		{
			return contentLength;
		}
		public boolean isRepeatable()
		{
			  return true;
		}
		public boolean isStreaming()
		{
			// Reports streaming until writeTo has written the full content length.
			return bytesUploaded < contentLength;
		}
		public void writeTo( final OutputStream outstream ) throws IOException
		{
			try
			{
				// Skips to the resume point, then copies 32 KiB reads, cutting the last one to the
				// bytes still owed. For a 50000-byte chunk, the reads give 32768 bytes and then
				// 17232. The stream is closed afterwards, and an early end of file raises an
				// IOException.
				bytesUploaded = 0;
				final byte[] tmp = new byte[4096*8];
				int bytesRead;
				BufferedOutputStream bos = new BufferedOutputStream( outstream );
				long to_read;
				// skip to our resume point
				if ( resume_from > 0 )
					is.skip( resume_from );
				while ( (bytesRead = is.read( tmp ) ) != -1 )
				{
					to_read = bytesRead;
					if ( contentLength - bytesUploaded < bytesRead)
						to_read = contentLength - bytesUploaded;
					bos.write( tmp, 0, (int)to_read );
					bytesUploaded += to_read;
					if ( bytesUploaded >= contentLength )
						break;
				}
				bos.flush();
				bos.close();
			} finally
			{
				this.is.close();
			}
			if ( bytesUploaded < contentLength )
				throw new IOException( "Buffer was not fully written" );
		}
	}
}
