/*
 * Collects the options for a multi-file upload and then hands off to the upload screen. The file
 * list and a preformatted size string come from the launching intent, and a saved service object
 * is read from "service.bin". With no service, the email-to-me box and folder button are hidden;
 * with a lite service, the password field is hidden. The folder picker and contacts picker report
 * back through onActivityResult, which sets the chosen folder id or fills the send-to email field.
 * Then upload packs the file list and form values into extras for MultiFileUpload and closes this
 * screen.
 */
package com.app.sendspace.mobile.multifile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.AccountFolders;
import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.filechooser.IconifiedText;
import com.app.sendspace.mobile.filechooser.IconifiedTextListAdapter;
import com.app.sendspace.mobile.util.Helper;
import com.framework.fm.util.SystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welvovan.Authentication.SendSpaceService;

public class MultiFilePreUpload extends ThemedActivityBase {
	private ArrayList<File> files;

	private SendSpaceService service;

	/**
	 * Folder id sent with the upload; it stays "0" unless the folder picker returns a result.
	 */
	private String currentFolder = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.multi_file_pre_upload);

		Bundle b = getIntent().getExtras();

		files = (ArrayList<File>) b.getSerializable("data");

		try {
			// If the saved service cannot be read, service stays null and the screen switches to
			// the reduced layout below.
			service = (SendSpaceService) ObjectFile.fileToObject("service.bin", this);
		} catch (Exception e) {
			service = null;
		}

		((TextView) findViewById(R.id.filesize_uploader)).setText("Total Upload Size: " + b.getString("size"));
		((TextView) findViewById(R.id.textView1)).setText("Uploading " + files.size() + " files.");
		// Without a service the password field is reused, and its hint is changed to ask for an
		// email address instead.
		if (service == null) {
			((CheckBox) findViewById(R.id.emailtome)).setVisibility(View.GONE);
			((Button) findViewById(R.id.upload_folder)).setVisibility(View.GONE);
			((EditText) findViewById(R.id.filepass)).setHint("Email file to me (Optional)");
		} else if(service.isLite()) {
			((EditText) findViewById(R.id.filepass)).setVisibility(View.GONE);
		}
	}

	public void cancel(View v) {
		finish();
	}

	public void addContact(View view) {
	    // A toast is shown only when no app could be started for picking a contact.
	    boolean isAnyAppStarted = SystemHelper.startSafeContactsPicker(this);
	    if (!isAnyAppStarted) {
	      Toast.makeText(this, "Unable to open contacts picker", Toast.LENGTH_SHORT).show();
	      return;
	    }
	}

	public void viewFiles(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Files");
		builder.setPositiveButton("Done", null);

		List<IconifiedText> data = new ArrayList<IconifiedText>();
		for (File f : files) {
			// Each row shows the file name and its formatted size, and the wallpaper drawable is
			// passed as the row's icon.
			IconifiedText it = new IconifiedText(f.getName(), Formatter.formatFileSize(this, f.length()), this.getWallpaper());
			it.addPath(f.getAbsolutePath());
			data.add(it);
		}
		IconifiedTextListAdapter la = new IconifiedTextListAdapter(this);
		la.setListItems(data);

		// With a null item listener, tapping a row does nothing; the dialog only lists the files.
		builder.setAdapter(la, null);
		builder.show();
	}

	public void upload(View view) {
		Bundle b = new Bundle();
		// These keys must match the ones MultiFileUpload.onCreate reads back.
		b.putBoolean("notify", ((CheckBox) this.findViewById(R.id.emailtome)).isChecked());
		b.putSerializable("data", files);
		b.putString("desc", ((EditText) this.findViewById(R.id.filediscritiption)).getText().toString());
		b.putString("other_email", ((EditText) this.findViewById(R.id.sendtoemail)).getText().toString());
		b.putString("pass", ((EditText) this.findViewById(R.id.filepass)).getText().toString());
		b.putString("folder", this.currentFolder);
		Date date = new Date();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// The locale-formatted start time is later stored with each uploaded file's database row.
		b.putString("time", date.toLocaleString());

		Intent i = new Intent(this, MultiFileUpload.class);
		i.putExtras(b);
		startActivity(i);

		// Finishing here means Back from the upload screen does not return to this form.
		finish();
	}

	public void chooseFolder(View view) {
		Intent intent = new Intent(this, AccountFolders.class);
		Bundle b = new Bundle();
		b.putSerializable("service", service);
		intent.putExtras(b);
		// Request code 3 is the case in onActivityResult that reads the chosen folder.
		startActivityForResult(intent, 3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3:
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();
					// AccountFolders returns the folder id to upload into and a display name for
					// the button.
					currentFolder = b.getString("folder");
					((Button) findViewById(R.id.upload_folder)).setText("Folder: " + b.getString("name"));
				}
				break;
			case 700:
				if (resultCode == RESULT_OK) {
			        // The contact result is handed to the helper that fills the send-to email
			        // field.
			        Helper.updateEmailTextFieldFromContactsResult(this, R.id.sendtoemail, data);
			    }
				break;
		}

	}
}
