/*
 * Collects the details of one upload (local file, description, recipient emails, password or
 * sender email, target folder, notify flag) and passes them in a Bundle to UploadView. The file
 * path and its display size come from the launching intent, and a file picked later replaces them.
 * The login object comes from the intent or from the saved service.bin file, and whether it exists
 * and hasInfo() decides which fields are shown and what upload() checks. FileChooser (request 2),
 * AccountFolders (request 3) and contact results (code 700) return through onActivityResult, which
 * updates the same fields upload() later reads.
 */
package com.app.sendspace.mobile.uploading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.AccountFolders;
import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.filechooser.FileChooser;
import com.app.sendspace.mobile.util.Helper;
import com.framework.fm.util.SystemHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import welvovan.Authentication.SendSpaceService;

public class Uploader extends ThemedActivityBase {

	/**
	 * Sent unchanged to UploadView as the "key" extra; assigned in onCreate.
	 */
	private String key;
	
	/**
	 * Null, or an object whose hasInfo() is false, is treated as logged out by onCreate and
	 * upload(); chooseFolder forwards it to AccountFolders.
	 */
	private SendSpaceService service;
	private String file;
	private String size;
	/**
	 * Sent as the "folder" extra, and replaced only when AccountFolders returns RESULT_OK.
	 */
	private String currentFolder = "0";
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before the findViewById calls below, which look up views in R.layout.upload.
		super.onCreate(savedInstanceState,R.layout.upload);	
	
		Bundle b = getIntent().getExtras();
		key = "YOUR_API_KEY";
		
		
		//Get the service if logged in get if not try and get previous login
		try {
			// The intent extras are tried first, then the file saved by ObjectFile. Any exception,
			// including a failed cast, leaves service null, so the screen falls back to the
			// logged-out layout.
			service = (SendSpaceService) b.getSerializable("service");
			if (service == null) {
				service = (SendSpaceService) ObjectFile.fileToObject("service.bin", this);
			}
		} catch (Exception e){
			//don't care
			service = null;
		}
		
		
		// The full path is kept in file and sent as "url", while the text field shows only the
		// base name.
		file = b.getString("data");
		
		
		
		if(file != null){
			EditText f = (EditText) findViewById(R.id.filepath);
			f.setText(new File(file).getName());
			
			// The size arrives as display text and is forwarded as-is, never recomputed from the
			// file.
			size = b.getString("size");
			TextView sizetv = (TextView) findViewById(R.id.filesize_uploader);
			sizetv.setText("File Size: " + b.getString("size"));
		}else {
			
			// Only a toast is shown; the screen stays open so a file can still be picked with
			// browse().
			Toast.makeText(this, "Error uploading file: No data",
				 Toast.LENGTH_LONG).show();
			
		}
			
			// Logged in: the only change is hiding filepass for lite accounts.
			if(service != null && service.hasInfo()){
				if(service.isLite()){
					
					EditText mail = (EditText) findViewById(R.id.filepass);
					mail.setVisibility(View.GONE);
				}
				
			} else {
			
				// Logged out: the email-to-me box and folder chooser are hidden.
				CheckBox cb = (CheckBox) findViewById(R.id.emailtome);
				cb.setVisibility(View.GONE);
				
				//User not logged cant choose folders
				Button b2 = (Button) findViewById(R.id.upload_folder);
				b2.setVisibility(View.GONE);
				
				//Fix password label
				EditText b3 = (EditText) findViewById(R.id.filepass);
				// The filepass field now holds the sender's own email; upload() requires it when
				// recipients are entered.
				b3.setHint("Email file to me (Optional)");
			}
		
	}

	public void addContact(View view) {
		if (!SystemHelper.startSafeContactsPicker(this)) {
			Toast.makeText(this, "Unable to open contacts picker", Toast.LENGTH_SHORT).show();
		}
	}
	
	/** Run Upload Code now */
	public void upload(View view){
		
		
		//Without a login, sending to recipients needs the sender's email
		if(service == null || !service.hasInfo()){
			EditText e = (EditText) findViewById(R.id.sendtoemail);
			int valid = e.getText().toString().length();

			if(valid > 0){
				EditText pass = (EditText) findViewById(R.id.filepass);
				if(pass.getText().toString().length() == 0){

					//Alert that "My Email" is required to send to other recipients
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext()); 

					alertDialog.setTitle("Error!");
					alertDialog.setMessage("\"My Email\" required to send to emails to other recipients");
					alertDialog.setNegativeButton("Ok", null);
					alertDialog.show();
					
					//Don't upload
					return;
				}
			}
		}
		
		
		CheckBox cb = (CheckBox) findViewById(R.id.emailtome);
		
		// These bundle keys are the contract UploadView reads; renaming one here needs the same
		// change there.
		Intent i = new Intent(this, UploadView.class);
		Bundle b = new Bundle();
		b.putString("key",this.key);
		b.putSerializable("service", this.service);
		b.putString("url", this.file);
		
		b.putString("des",((EditText) findViewById(R.id.filediscritiption)).getText().toString());
		b.putString("other_email",((EditText) findViewById(R.id.sendtoemail)).getText().toString());
		
		//Get password
		b.putString("pass",((EditText) findViewById(R.id.filepass)).getText().toString());
		
		
		//Get size
		b.putString("size", this.size);
		
		//Get Current folder
		b.putString("folder",this.currentFolder);
		
		//Current Time//Date
		b.putString("time", DateFormat.getDateTimeInstance().format(new Date()));
		
		
		
		// The checkbox is read even when it was hidden for logged-out users.
		b.putBoolean("notify",cb.isChecked());
		
		
		//Start Upload
		i.putExtras(b);
		this.startActivity(i);
		// Closing this form means returning from UploadView does not show it again.
		this.finish();
	}
	
	public void cancel(View view){
		finish();
	}
	
	/**
	 * Request code 2 routes the picked file to the first case of onActivityResult.
	 */
	public void browse(View view){
		
		Intent intent = new Intent(this, FileChooser.class);
		
		Bundle b = new Bundle();
		b.putString("viewtitle", "Select a file to upload");
		
		intent.putExtras(b);
		startActivityForResult(intent,2);
	}
	
	
	/**
	 * Request code 3; the folder button that calls this is hidden when logged out.
	 */
	public void chooseFolder(View view){
		
		Intent intent = new Intent(this, AccountFolders.class);
		Bundle b = new Bundle();
		
		//Put Crenditials
		b.putSerializable("service", service);
		
		intent.putExtras(b);
		startActivityForResult(intent,3);
	}
	
	/**
	 * Each case acts only on RESULT_OK, so a cancelled picker leaves the previous file, folder or
	 * email untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode,data);
		
			switch(requestCode){
			case(2):
				if(resultCode == Activity.RESULT_OK){
					Bundle b = data.getExtras();
					
					//Set File Path to Chosen
					file = b.getString("data");
					EditText f = (EditText) findViewById(R.id.filepath);
					f.setText(new File(file).getName());
					
					//Make sure the button is now clickable!
					Button button = (Button) findViewById(R.id.uploadbutton);
					// A file path is now set, so the upload button is enabled.
					button.setEnabled(true);
					
					//Set the size
					size = b.getString("size");
					TextView sizetv = (TextView) findViewById(R.id.filesize_uploader);
					sizetv.setText("File Size: " + b.getString("size"));
					
				} 
				
				break;
				
			case(3):
				if(resultCode == Activity.RESULT_OK){
					
					// AccountFolders returns the folder id used for the upload and a name used
					// only for the button text.
					Bundle b = data.getExtras();
					
					//Set Folder to Chosen
					currentFolder = b.getString("folder");
					
					//Set Button Text
					String name = b.getString("name");

					Button folderButton = (Button) findViewById(R.id.upload_folder);
					folderButton.setText("Folder: " + name);

				} 
				break;

			case(700):
				if (resultCode == Activity.RESULT_OK) {
					// Helper puts the contact result into the sendtoemail field.
					Helper.updateEmailTextFieldFromContactsResult(this, R.id.sendtoemail, data);
				}
				break;
			}
	}
	
}
