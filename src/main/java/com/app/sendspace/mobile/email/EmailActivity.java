/*
 * Emails a link to one account file through the service, off the UI thread. onCreate keeps the
 * file id from the intent and shows the name. send checks the recipients and shows a progress
 * dialog. A worker then loads the service saved in "service.bin", calls Files.sendFileEmail and
 * posts back to the UI thread to dismiss the dialog, toast the outcome and close the screen only
 * on success. addContact starts the contacts picker, and onActivityResult appends the picked
 * address to the recipients field.
 */
package com.app.sendspace.mobile.email;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.util.Helper;
import com.framework.fm.util.SystemHelper;

import welvovan.Authentication.SendSpaceService;
import welvovan.Files.Files;

/**
 * Emails a link to a file of the account through the SendSpace email service. Opened with the
 * extras com.app.sendspace.mobile.FILENAME and com.app.sendspace.mobile.FILEID.
 */
public class EmailActivity extends ThemedActivityBase {
	private String fileId;
	private ProgressDialog prj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.email);
		setTitle("Email via SendSpace");
		fileId = getIntent().getStringExtra("com.app.sendspace.mobile.FILEID");
		((TextView) findViewById(R.id.email_filename)).setText(getIntent().getStringExtra("com.app.sendspace.mobile.FILENAME"));
	}

	public void addContact(View view) {
		if (!SystemHelper.startSafeContactsPicker(this))
			Toast.makeText(this, "Unable to open contacts picker", Toast.LENGTH_SHORT).show();
	}

	public void cancel(View view) {
		finish();
	}

	public void send(View view) {
		final String emails = ((EditText) findViewById(R.id.email_recipients)).getText().toString().trim();
		final String message = ((EditText) findViewById(R.id.email_message)).getText().toString();
		// Only the trimmed recipients must be filled in; an empty message is still sent.
		if (emails.length() == 0) {
			Toast.makeText(this, "Email(s) cannot be blank!", Toast.LENGTH_LONG).show();
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				String result;
				boolean sent = false;
				try {
					SendSpaceService service = (SendSpaceService) ObjectFile.fileToObject("service.bin", EmailActivity.this);
					sent = Files.sendFileEmail(EmailActivity.this, service, fileId, emails, message);
					result = sent ? "Email sent!" : "The email could not be sent.";
				} catch (Exception e) {
					// Failures while loading the service or sending end up in the toast instead of
					// escaping the worker thread.
					result = "The following error has occured: " + e.getMessage();
				}
				final String shown = result;
				final boolean done = sent;
				runOnUiThread(new Runnable() {
					public void run() {
						prj.dismiss();
						Toast.makeText(EmailActivity.this, shown, Toast.LENGTH_LONG).show();
						// On failure the screen stays open with the entered text, so the user can
						// send again.
						if (done)
							finish();
					}
				});
			}
		};
		// The dialog is created and shown before the worker starts, so it exists when the worker's
		// UI callback dismisses it.
		prj = new ProgressDialog(this);
		prj.setIndeterminate(true);
		prj.setTitle("Please Wait...");
		prj.setMessage("Sending email...");
		prj.setIcon(getResources().getDrawable(R.drawable.info));
		prj.show();
		new Thread(null, r, "MagentoBackground").start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 700 is the request code SystemHelper.startSafeContactsPicker uses.
		if (requestCode == 700 && resultCode == RESULT_OK)
			Helper.updateEmailTextFieldFromContactsResult(this, R.id.email_recipients, data);
	}
}
