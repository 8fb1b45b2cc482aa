package com.app.sendspace.mobile.uploading;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Database.DBUploadedFilesAdapter;
import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.UploadResults;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.status.Status;
import com.framework.fm.network.ProgressDataManager;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.lang.ref.WeakReference;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FileEntry;
import welvovan.Upload.CommonUploadObject;

/**
 * 
 * Handles all uploading duties for the app, either anonymous or session.
 *
 */
public class UploadView extends ThemedActivityBase{
	/**
	 * A null service selects the anonymous upload path with the passed-in key.
	 */
	private SendSpaceService service;
	private CommonUploadObject uploadObject;
	private File uploadFile;
	private String key, des, other_email, pass, time, folder;
	private SSMessageHandler handler;
	private boolean notify;
	private Context context;
	private FileEntry entry;
	
	//The upload thread and its status notifications, so we don't die when user switches apps:
	private boolean isHidden = false;
	private boolean isDone = false;

    private Bundle errorBundle = null; // If an error happens while the activity is paused, outputs here until its resumed
    private Bundle uploadBundle = null; // Saves extra bundle from initial call for re-use in chaining back into the app
    
    private Status stat;
    private ProgressDataManager progressManager = null;
    private Thread t1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.uploadview);

        context = this;
        
        // Without extras there is nothing to upload: leftover upload notifications are cleared
        // and the activity ends.
        Bundle b = getIntent().getExtras();
        // We'll abort if theres no bundle
        if (b == null) {
            Status.cancelrunningNotificationWithId(this, Status.UPLOAD_ID); // some data generation errors show here on resume
            Status.cancelrunningNotificationWithId(this, Status.UPLOAD_FAILED); // makes sure there's no leftover upload notifications
            Status.cancelrunningNotificationWithId(this, Status.UPLOAD_FINISH);
           
            finish(); // Aborts no matter what
        }
        else {
	        service = (SendSpaceService)ObjectFile.fileToObject("service.bin",context);
	        // Processes any errors which happen while the app is paused in the same presentation as errors warnings when not paused
	        if (b.containsKey("critical")) {
		        try {
		        	errorBundle = new Bundle();
					errorBundle.putBoolean("critical", b.getBoolean("critical"));
					errorBundle.putString("messageTitle", b.getString("messageTitle"));
					errorBundle.putString("messageText", b.getString("messageText"));
		        } catch(Exception e) {
		        	errorBundle = null;
		        }
	        }
	        /*
	         * Checks for input values being okay
	         */
	        if(b.containsKey("key")){
	        	//To avoid having to sift through the bundle to remove residual error items
	        	uploadBundle = new Bundle();
	        	// A copy of the launch extras with the error keys removed, merged into every
	        	// Status notification.
	        	uploadBundle.putAll(b);
	        	if(uploadBundle.containsKey("critical")) {
	        		uploadBundle.remove("critical");
	        		uploadBundle.remove("messageTitle");
	        		uploadBundle.remove("messageText");
	        	}
	        	String receivedURL = b.getString("url");
	        	key = b.getString("key");
	        	des = b.getString("des");
	        	other_email = b.getString("other_email");
	        	notify = b.getBoolean("notify");
	        	pass = b.getString("pass");
	        	time = b.getString("time");
	        	folder = b.getString("folder");
	        	// "url" holds a local file path, not a URL.
	        	uploadFile = new File(receivedURL);
	        			
		        handler = new SSMessageHandler(this);
		        // Runs before upload so the uploader never receives a null description, email or
		        // password.
		        checkVals();
		        // Created before the upload starts; onPause, onResume and the message handler all
		        // use it.
		        stat = new Status(this);
		        // uploads the file
	        	if(errorBundle == null)
	        		upload(b.getLong("startTime"));
	        }else{
	        	//No key element, return to last activity (outta here!)
	        	finish();
	        	return;
	        }
	        
		}
    }
    
    /**
     * Catches the intent for cases when the activity is paused to show what failure elements are in the activity
     * Allows for any errors reported to be shown next time we're in foreground after an error happens
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	Bundle b = intent.getExtras();
    	if(b != null) {
    		// Only the first error is kept; later ones are ignored until onResume shows and clears
    		// it.
    		if(b.containsKey("critical") && errorBundle == null) {
    			try {
    				errorBundle = new Bundle();
					errorBundle.putBoolean("critical", b.getBoolean("critical"));
					errorBundle.putString("messageTitle", b.getString("messageTitle"));
					errorBundle.putString("messageText", b.getString("messageText"));
    			} catch(Exception e) {
    				errorBundle = null;
    			}
    		}
    	}
    }
    
    /**
     * Deletes plain files in the external "Sendspace" folder, leaving subfolders. A missing folder
     * makes listFiles return null, and the resulting exception is swallowed.
     */
    public void cleanup(){
    	try{
    		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sendspace");	//External memory
    		File[] files = f.listFiles();	//All files in /sendspace folder
    		for(File ff:files){
    			if(ff.isFile()){
    				ff.delete();
    			}
    		}
    		
    	}catch(Exception e){
    		//Folder not made?
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for cancel confirmation instead of leaving. super is never called, and false
		// is returned for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			cancel(null);	// Cancels the upload, same effect as clicking on the cancel button
		}
		return false;
	}
    
    
    /**
     * Nothing is stored when no entry came back from the upload.
     */
    public void addToDataBase(){
    	if (entry != null) {
	    	DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(this.getBaseContext());
	    	db.open();
	    	db.insertFile(StringHelper.SafeString(entry.fileName()), StringHelper.SafeString(entry.fileID()),
					StringHelper.SafeString(entry.description()), StringHelper.SafeString(Formatter.formatFileSize(context, entry.fileSize())),
					StringHelper.SafeString(time), StringHelper.SafeString(entry.folderID()), StringHelper.SafeString(entry.filePassword()),
					StringHelper.SafeString(entry.directDownloadURL()), StringHelper.SafeString(entry.downloadPageURL()),
					StringHelper.SafeString(entry.deletePageURL()));
	    	db.close();
    	}
    }
    
    /**
     * Make sure all values are not null:
     */
    public void checkVals(){
    	if(des==null){
    		des = "";
    	}
    	if(other_email==null){
    		other_email = "";
    	}
    	if(pass==null){
    		pass = "";
    	}
    }
    
    /**
     * Merges upload bundles with any error bundle for a complete list of notification arguments
     * 
     * @return the merged bundle of all arguments we need
     */
    private Bundle getMergedBundle() {
    	// uploadBundle is added last, so its values win on a shared key.
    	Bundle notificationBundle = new Bundle();
    	if(errorBundle!=null) notificationBundle.putAll(errorBundle);
    	if(uploadBundle!=null) notificationBundle.putAll(uploadBundle);
    	return notificationBundle;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// If the upload isn't finished yet, pop up a notification with all the required extras
    	if(!isDone) {
    		stat.startUploadNotification(uploadFile.getName(), getMergedBundle());
    		isHidden = true;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Back in the foreground, the upload notification is replaced by the on-screen view.
    	stat.cancelUpload();
    	isHidden = false;
    	
    	// Upon returning to the activity, lets show an error which happened while we were paused
    	if(errorBundle != null) {
    		// Shows an error stored while paused, once.
    		reportError(errorBundle); // catches what we got from onNewIntent as we paused
    		errorBundle = null;
    	}
    }

	public void cancel(View view) {
		
		//Set buttons to call dialog:
	    DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				//Closing:
				isHidden = false; // forces no notification when cancelled
				stat.cancelUpload();
				isDone = true;
				try{
					// uploadObject is null if the worker has not created it yet; the exception is
					// swallowed.
					uploadObject.stop();
				}catch(Exception e){
					//eat it!						
				}
				//Now finish:
				finish();
			}
	    };
		 new AlertDialog.Builder(context).setTitle("Cancel Upload?")
			.setMessage("Are you sure you want to cancel this upload?")
			.setIcon(getResources().getDrawable(R.drawable.question))
	        .setPositiveButton("Ok", onclick)
	        .setNegativeButton("Cancel", null)
	        .show();
	}
	
	/**
	 * Uploads the file in a background thread, as anonymous or as session upload
	 * @param startTime - start time passed on to the progress manager
	 */
	public void upload(final long startTime){
		// Runs off the main thread; every UI change goes through handler messages.
		Runnable upload = new Runnable(){
			@Override
			public void run() {
				String upload_key;
				if(service==null){
					//Anonymous upload uses the key that was passed in
					upload_key = key;
				}else{
					upload_key = service.getSessionKey();
				}
				
				// A new progress manager and upload object are created on every call, including
				// retries.
				progressManager = new ProgressDataManager(handler, uploadFile.length(), context, startTime);
				uploadObject = new CommonUploadObject(service,upload_key,progressManager);
				
				Message m1 = new Message();
				// 100 enables Button01 once the upload object exists.
				m1.what = 100;
				handler.sendMessage(m1);
				try{
					if(service==null){
						entry = uploadObject.anonymousUploadFile(context,uploadFile, des, pass, other_email, "SSPreferences", "saved_anonymous_upload");
					}else{
						entry = uploadObject.sessionUploadFile(context, uploadFile, other_email, des, notify, pass, folder, "SSPreferences", "saved_session_upload");
					}
					
					if(entry==null){	//If entry was not returned, raise exception
						throw new Exception("Parse error on returned data");
					}else{	//Upload OK:
						m1 = new Message();
						m1.what = 101;
						handler.sendMessage(m1);
					}
				}catch(Exception e){
					// isDone is set by cancel, so errors from a cancelled upload are dropped.
					if(!isDone) {	// Ignores errors from the upload arising after canceled upload
						e.printStackTrace();
						m1 = new Message();
						Bundle b1 = new Bundle();		
						b1.putString("messageTitle", "Upload error");	// Title of what goes wrong
						b1.putString("messageText", "An error happened during upload: "+e.getLocalizedMessage());	// contextual message
						b1.putBoolean("critical", true);	// The type of message to announce
						// 9997 is routed to reportError by doHandleMessage.
						m1.what = 9997;	// Message code for upload errors
						m1.setData(b1);	// Attaches the error data to the message
						handler.sendMessage(m1);	// has the handler send the error
					}
				}
			}
		};
		// Keeps the start time in the notification extras so a relaunch from a notification passes
		// the same value back.
		if(uploadBundle!=null)uploadBundle.putLong("startTime", startTime);
		// Label the top of the upload bar with the file's name
		TextView nofile = (TextView) findViewById(R.id.nofile);
		nofile.setText(uploadFile.getName());	
        // Each call starts its own thread, so a retry runs a fresh upload.
        t1 = new Thread(null, upload, "MagentoBackground");
		t1.start();
	}
	
	/**
	 * Reports an error to the GUI if the parameter bundle contained error arguments
	 * @param b - the bundle that hopefully contains error information
	 */
	void reportError(Bundle b) {
		DialogInterface.OnClickListener onErrorDismiss = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				isHidden = false;
				stat.cancelUpload();
				isDone = true;
				try{
					uploadObject.stop();	// Ensure that uploader final processes have halted
				}catch(Exception e){
									
				}
				finish();
			}
        };
       // What happens when the user picks "try again" on the error dialog
        DialogInterface.OnClickListener onErrorRetry = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			
				// Retries the upload with the original start time
				upload(progressManager == null ? 0 : progressManager.getStartTime());
			}
        };
		
        // Creates an error dialog to ask if the user thinks the error was bad enough for a retry of the upload
         if(isHidden || isFinishing()) {
        	// While hidden, the error is posted as a notification and kept until the activity is resumed
        	 errorBundle = b;
        	 stat.uploadErrorMessage(uploadFile.getName(), getMergedBundle());
         } else {
        	 // Cleared so onResume does not show the same error a second time.
        	 errorBundle = null;
        	 new AlertDialog.Builder(context).setTitle(b.getString("messageTitle"))
				.setMessage(b.getString("messageText") + "\nWould you like to retry the upload?")
				.setIcon(getResources().getDrawable(b.getBoolean("critical") ? R.drawable.alert : R.drawable.info))
		        .setPositiveButton("Yes", onErrorRetry)
		        .setNegativeButton("No", onErrorDismiss)
		        .show();
         }
	}
	

	public void doHandleMessage(Message msg){
		switch (msg.what) {
		// 100 = upload object ready, 101 = done, 300 = progress, 9997 = error.
		case 100:
			Button submit = (Button)findViewById(R.id.Button01);
			submit.setEnabled(true);
			break;
		case 101:	//Upload complete, finish()
			finishUpload();
			break;
		case 300:	//New upload percent, set progress and labels
			Bundle b = msg.getData();
			try{
				((TextView) findViewById(R.id.percent)).setText(b.getInt("percent")+"%");
				((ProgressBar) findViewById(R.id.ProgressBar01)).setProgress(b.getInt("percent"));
				((TextView) findViewById(R.id.uploaded)).setText(b.getString("transferredString")+" of "+Formatter.formatFileSize(context, uploadFile.length()));
				((TextView) findViewById(R.id.speed)).setText(b.getString("speed"));
				((TextView) findViewById(R.id.elapsed)).setText(b.getString("elapsed"));
				((TextView) findViewById(R.id.timeleft)).setText(b.getString("timeleft"));
			} catch(Exception e){
				//Layout has been destroyed before update screen, simply ignore
			}
			
			//While hidden, update the upload notification instead
			if(isHidden) {
				stat.updateUploadNotification(uploadFile.getName(), b.getInt("percent"), getMergedBundle());
			}
			break;
		case 9997: // If an upload error happens
			reportError(msg.getData());
			break;
		}
		
	}
	
	/**
	 * cleanup runs before the results are shown. isDone is set before finish so onPause does not
	 * post an in-progress notification.
	 */
	private void finishUpload(){
		//Go view results of send!
		cleanup();	
		isDone = true;	// tells everything to stay closed
		if(entry != null){
			addToDataBase();
			Intent i = new Intent(this, UploadResults.class);
			Bundle b = new Bundle();
			b.putInt("downloads", -1);
			b.putString("fileId", entry.fileID());
			b.putString("name", entry.fileName());
			b.putString("des", entry.description());
			b.putString("size", Formatter.formatFileSize(context, entry.fileSize()));
			b.putString("time",time);
			b.putString("pass", entry.filePassword());
			b.putString("dd", entry.directDownloadURL());
			b.putString("download", entry.downloadPageURL());
			b.putString("delete", entry.deletePageURL());
			b.putString("com.app.sendspace.mobile.FILEID", entry.fileID());
			i.putExtras(b);
			
			// Quietly post the done notification with the
			// required data in the result bundle "b"
			if(isHidden){
				stat.uploadDone(uploadFile.getName(), b);			
			} else {
				startActivity(i);
			}
		}
		
		// Closes the hidden activity
		finish();
	}

	/**
	 * Static with a weak reference, so pending progress messages do not keep a finished activity
	 * alive.
	 */
	static class SSMessageHandler extends Handler {
		  WeakReference<UploadView> mAct; // Avoid memory leaks by using WeakRefs to enclosing activities
		  SSMessageHandler(UploadView act) {
		    mAct = new WeakReference<UploadView>(act);
		  }
		  @Override public void handleMessage(Message msg) {
			UploadView innerAct = mAct.get();
		    if (innerAct != null)   // implement message handler in inner activity
		    	innerAct.doHandleMessage(msg);
		  }
	};
}
