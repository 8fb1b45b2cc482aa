package com.app.sendspace.mobile.uploading;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Login;
import com.app.sendspace.mobile.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import welvovan.Authentication.SendSpaceService;

/**
 * Entry point for files shared from other apps. It turns the shared URI into a File, then either
 * resumes a saved session from service.bin or lets the user choose between logged-in and anonymous
 * upload.
 */
public class SendWith extends Activity{
	
	/**
	 * Message codes handled by doHandleMessage on the main thread.
	 */
	private static final int DONE = 0;
	private static final int UPDATE = 1;
	private static final int UPLOAD = 2;
	private static final int DIALOG = 3;
	private static final long max_device_size = 4294967295l;	//4GB in length == max file size: 4294967295

	private SendSpaceService service;
	private AlertDialog.Builder choice;
	private File f;
	private ProgressDialog prj;
	private SSMessageHandler handler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		
		/*
		 * Quick input format checking:
		 */
		
		if(i==null){	//If null:
			Toast.makeText(this, "Unable to send file with SendSpace: input format from calling app is not supported.", Toast.LENGTH_LONG).show();
			finish();	//Finish the activity and do nothing
			return;
		}else{
			// Created before any path that can post to it; the upload runnable below sends to this
			// handler.
			handler = new SSMessageHandler(this);
			Bundle b = i.getExtras();
			if(b==null){	//If getExtras returns null,
				Toast.makeText(this, "Unable to send file with SendSpace: input format from calling app is not supported.", Toast.LENGTH_LONG).show();
				finish();	//do nothing and finish
				return;
			}
			for(String s : b.keySet()){
				Log.d("zzz","key: "+s);
			}
			//First determine type: if the Intent carries data, use it as the file URI
			String file;
			if(i.getData()!=null){
				file = i.getDataString();
			}else{	//Else check the bundle directly to get the file as a parcelable:
				// Fallback when the Intent has no data URI: the file arrives as the EXTRA_STREAM
				// parcelable, whose toString gives the URI string.
				if(b.getParcelable("android.intent.extra.STREAM")==null){
					Toast.makeText(this, "Unable to send file with SendSpace: input format from calling app is not supported.", Toast.LENGTH_LONG).show();
					finish();	//Do nothing and finish
					return;
				}
				file = b.getParcelable("android.intent.extra.STREAM").toString();
			}
			
			//We now have a string for the file_URI (which should look something like: content://media/external/images/media/9 or file://host/path_to_file)
			//Let the parsing begin:
	
			setFile(file);	//Will set the file
			
			// setFile leaves f null for an unsupported scheme, a failed media lookup or a file
			// inside the app's data folder, and has already shown a toast.
			if(f==null){	//File failed to load, do nothing and finish.
				finish();
			}else if(f.length()<=max_device_size){	//File OK (a bigger one waits for its "too big" dialog), launch either logged in page if user is logged in and service.bin is in data storage,
				//else load the choice dialog the let user decide on method
				try{
					// Any failure reading service.bin counts as not logged in.
					service = (SendSpaceService)ObjectFile.fileToObject("service.bin",SendWith.this);

				}catch(Exception e){
					service=null;
				}
				if(service!=null){	//Service object is OK, user is logged in, attempt upload via service
					Runnable upload = new Runnable(){	//Attempt upload in a thread so it doesn't block the main thread
						@Override
						public void run() {
							try{
								// DONE is queued before UPLOAD so the progress dialog is gone
								// before the uploader starts. The handler runs on the main thread,
								// which is still inside onCreate, so neither message is handled
								// until prj below has been created and shown.
								handler.sendEmptyMessage(DONE);	//Remove progress bar if exists
								handler.sendEmptyMessage(UPLOAD);	//Launch upload activity
							}catch(Exception e){
								e.printStackTrace();
								handler.sendEmptyMessage(DONE);	//Remove progress bar if exists
								handler.sendEmptyMessage(DIALOG);
							}							
						}
					};
					Thread t = new Thread(null, upload, "MagentoBackground");
					//Show a progress dialog saying please wait while doing stuff
					t.start();
					prj = new ProgressDialog(this);
					prj.setIndeterminate(true);
					prj.setTitle("Please Wait...");
					prj.setCancelable(false);
					prj.setMessage("Resuming Session...");
					prj.setIcon(getResources().getDrawable(R.drawable.info));
					prj.show();
				}else{
					makeChoiceDialog();
				}
			}
		}
	}

	private void setFile(String s) {
		//Parse and try to set the file:
		/*
		 * If file doesn't start with "file://" or "content://" then it will end up being null, this 
		 * check is done below.
		 */
		if(s.startsWith("file://")){
			f = new File(Uri.parse(s).getPath());	//File will be where file is, data at end of path, with the URI's escapes decoded
		}else if(s.startsWith("content://")){	//Content, use media data to try to get file from cursor and query
			try{
				ContentResolver cr = getContentResolver();
				String[] ss = new String[1];
				ss[0] = MediaStore.Video.Media.DATA;
				// Only the DATA column is requested, so column 0 is the file path. An empty cursor
				// makes getString throw, which lands in the catch and leaves f null.
				Cursor c = MediaStore.Video.query(cr, Uri.parse(s), ss);
				c.moveToFirst();
				f = new File(c.getString(0));
				c.close();
			}catch(Exception e){	//Something went wrong
				Log.d("Sendspace","Error while getting media data: "+e.getLocalizedMessage());
				f=null;
			}
		}
		// Checked on canonical paths, so a symlink or ".." into the data folder is also rejected.
		if(f!=null && isInsideAppData(f)){	//Files of this application's own data folder are not sent
			f=null;
		}
		//All file information checks here:
		if(f!=null){	//File was able to be obtained, perform checks on f
			// 4294967295 bytes is 2^32 - 1. An oversized file keeps f set, onCreate goes no further,
			// and the dialog finishes the activity when Ok is pressed.
			if(f.length()>max_device_size){
				new AlertDialog.Builder(SendWith.this).setTitle("File is too big")
       			.setIcon(getResources().getDrawable(R.drawable.alert))	//Alert icon
       			.setMessage("Currently, the sendspace android application can only upload files up to " +
       					"4GB in size.")
       			.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SendWith.this.finish();
					}
       			}).show();
			}
		}else{
			Toast.makeText(this, "Unable to send file with SendSpace: Error while getting media information.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True when the file's canonical path is the data directory or lies under it. Appending the
	 * separator keeps a sibling such as ".../app2" from matching a base of ".../app". A path that
	 * cannot be resolved counts as inside, so the file is rejected.
	 */
	private boolean isInsideAppData(File file) {
		try{
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		}catch(IOException e){
			return true;
		}
	}

	/**
	 * Requires f to be non-null. "data" and "size" are the extras the anonymous Uploader launch
	 * receives. The logged-in button starts Login with request code 0, which onActivityResult
	 * handles.
	 */
	private void makeChoiceDialog() {
		//Let the user choose between a logged in upload and an anonymous upload
		final Bundle b = new Bundle();
		b.putString("data", f.getAbsolutePath());
		b.putString("size", Formatter.formatFileSize(SendWith.this, f.length()));

		choice = new AlertDialog.Builder(this);
		choice.setTitle("Upload Method");
		choice.setCancelable(false);
		choice.setPositiveButton("Logged In Upload", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(SendWith.this, Login.class);
				final Bundle b = new Bundle();
				b.putString("key", "YOUR_API_KEY");
				intent.putExtras(b);
				startActivityForResult(intent, 0);
			}
		});
		choice.setNeutralButton("Anonymous Upload", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Load the uploader with bundle b:
				Intent i = new Intent(SendWith.this,Uploader.class);
				i.putExtras(b);
				startActivity(i);
				finish();
			}
		});
		choice.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();	//Finish the activity, do nothing
			}});
		
		choice.setMessage("Select method to upload file.\nFile: "+f.getName()+
				"\nSize: "+Formatter.formatFileSize(SendWith.this, f.length()));
		choice.setIcon(R.drawable.icon);
		choice.show();
	}
	
	/**
	 * Same "data"/"size" extras as the anonymous path; used once a session is available.
	 */
	private void loggedInUpload(){
		Bundle b = new Bundle();
		b.putString("data", f.getAbsolutePath());
		b.putString("size", Formatter.formatFileSize(SendWith.this, f.length()));
		Intent i = new Intent(this, Uploader.class);
		i.putExtras(b);
		startActivity(i);
		finish();
	}
	
	void doHandleMessage(Message msg){
		switch (msg.what) {
		case DONE:
			if(prj!=null && prj.isShowing()){
				try{
					prj.dismiss();
				}catch(Exception e){
					
				}
			}
			break;
		case UPDATE:
			Bundle b = msg.getData();
			try{
				prj.setMessage(b.getString("msg"));
			}catch(Exception e){
				
			}
			break;
		case UPLOAD:
			loggedInUpload();
			break;
		case DIALOG:
			makeChoiceDialog();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 0 is the Login launch from the choice dialog. This case falls through into
		// default, which only breaks.
		case 0:
			if(resultCode==RESULT_OK){
				try{
					//only the service could be different, everything else is still the same:
					service = (SendSpaceService)ObjectFile.fileToObject("service.bin",SendWith.this);
				}catch(Exception e){
					service=null;
				}
				if(service!=null){
					//Service object is OK, launch the uploader
					loggedInUpload();
				}else{
					//Service object could not be loaded, let the user choose again
					makeChoiceDialog();
				}
			}else{
				// Login cancelled or failed: offer the choice again instead of finishing.
				makeChoiceDialog();
			}
		default:
			break;
		}
	}
	
	/**
	 * Static with a weak reference so queued messages do not keep the activity alive; messages
	 * arriving after it is collected are dropped.
	 */
	static class SSMessageHandler extends Handler {
		WeakReference<SendWith> mAct; // Avoid memory leaks by using WeakRefs to enclosing activities
		SSMessageHandler(SendWith act) {
			mAct = new WeakReference<SendWith>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			SendWith innerAct = mAct.get();
			if (innerAct != null) // implement message handler in inner activity
				innerAct.doHandleMessage(msg);
		}
	};
}
