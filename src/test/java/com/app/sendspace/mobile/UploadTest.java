/*
 * Follows one file from the main screen's Upload menu through the file chooser, the upload form,
 * the transfer screen and the results screen, checking the file stored on the test server, the
 * mail it recorded and the local upload history. pickFromMain does the walk up to the form, and
 * row finds a file's position in a chooser list; UploadSourcesTest reuses both. The tests cover a
 * logged-in upload, an anonymous one with a recipient picked from contacts, and a cancel that must
 * leave nothing stored.
 */
package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.app.sendspace.mobile.Database.DBUploadedFilesAdapter;
import com.app.sendspace.mobile.filechooser.FileChooser;
import com.app.sendspace.mobile.uploading.UploadView;
import com.app.sendspace.mobile.uploading.Uploader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One file from the main Upload menu through the chooser, the form and the transfer. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * Linear search over the adapter, whose items must be IconifiedText; returns the first exact
	 * text match and fails the test with the name if none is listed.
	 */
	static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((com.app.sendspace.mobile.filechooser.IconifiedText) list.getAdapter().getItem(i)).getText().equals(name))
				return i;
		throw new AssertionError(name + " not listed");
	}

	/** Main screen, Upload, File, the file picked and Selected: the upload form. */
	static Uploader pickFromMain(sendspace main, File f) throws Exception {
		main.onClick(main.findViewById(R.id.Button02));
		StandIn.choose(0);
		FileChooser chooser = StandIn.next(main, FileChooser.class);
		chooser.onItemClick(null, null, row(chooser.getListView(), f.getName()), 0);
		// Item 0 of the file's dialog; UploadSourcesTest picks item 2 of the same dialog to zip
		// instead.
		StandIn.choose(0);
		return StandIn.next(chooser, Uploader.class);
	}

	@Test
	public void sessionUploadInChunksRecordsAndSharesTheFile() throws Exception {
		StandIn.loggedIn("up@example.com", false);
		// 600 * 1024 = 614400 bytes, shown below as 614 kB: 614400 / 1000 with the fraction
		// dropped.
		File f = StandIn.file("report.bin", 600 * 1024);
		sendspace main = Robolectric.buildActivity(sendspace.class).setup().get();
		Uploader form = pickFromMain(main, f);
		((EditText) form.findViewById(R.id.filediscritiption)).setText("quarterly");
		((EditText) form.findViewById(R.id.sendtoemail)).setText("friend@example.com");
		form.upload(form.findViewById(R.id.uploadbutton));
		// The transfer screen stays readable after it starts UploadResults, so its final percent
		// and byte count are checked afterwards.
		UploadView view = StandIn.next(form, UploadView.class);
		UploadResults results = StandIn.next(view, UploadResults.class);
		assertEquals("100%", ((TextView) view.findViewById(R.id.percent)).getText().toString());
		assertEquals("614 kB of 614 kB", ((TextView) view.findViewById(R.id.uploaded)).getText().toString());

		assertArrayEquals(Files.readAllBytes(f.toPath()), StandIn.server().storedFile("report.bin"));
		// mail is checked at its last entry, whose first element holds the recipient.
		assertEquals("friend@example.com", StandIn.server().mail.get(StandIn.server().mail.size() - 1)[0]);
		assertEquals("report.bin", ((TextView) results.findViewById(R.id.filename)).getText().toString());
		String link = ((EditText) results.findViewById(R.id.result_downloadpage)).getText().toString();
		assertTrue(link, link.contains("/download/"));

		DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(main).open();
		Cursor c = db.getAllFiles();
		// moveToLast reads the last row of getAllFiles, expected to be this upload.
		assertTrue(c.moveToLast());
		assertEquals("report.bin", c.getString(c.getColumnIndex(DBUploadedFilesAdapter.FILE_NAME)));
		assertEquals("quarterly", c.getString(c.getColumnIndex(DBUploadedFilesAdapter.DESCRIPTION)));
		db.close();

		// Item 0 of copy1's dialog puts the download link on the clipboard; item 1 of share's
		// dialog opens the system chooser and item 0 opens the app's EmailActivity.
		results.copy1(null);
		StandIn.choose(0);
		assertEquals(link, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		results.share(null);
		StandIn.choose(1);
		assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(results).getNextStartedActivity().getAction());
		results.share(null);
		StandIn.choose(0);
		assertEquals(com.app.sendspace.mobile.email.EmailActivity.class.getName(),
				shadowOf(results).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quickUploadWhenLoggedOutIsAnonymous() throws Exception {
		// Only starts the server and sets its URL; with no saved session the main screen and form
		// are logged out.
		StandIn.server();
		File f = StandIn.file("quick.txt", 5000);
		sendspace main = Robolectric.buildActivity(sendspace.class).setup().get();
		Uploader form = pickFromMain(main, f);
		assertEquals("Email file to me (Optional)", ((EditText) form.findViewById(R.id.filepass)).getHint().toString());
		// the recipient comes from the contacts app's picker
		Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
		ResolveInfo contacts = new ResolveInfo();
		contacts.activityInfo = new ActivityInfo();
		contacts.activityInfo.packageName = "contacts.app";
		contacts.activityInfo.name = "Picker";
		// The contacts picker needs a resolving app registered, and the picked data URI maps
		// through ContentStandIn, under the contacts authority, to the address.
		shadowOf(form.getPackageManager()).addResolveInfoForIntent(pick, contacts);
		Robolectric.setupContentProvider(ContentStandIn.class, ContactsContract.AUTHORITY);
		ContentStandIn.paths.put("content://com.android.contacts/data/5", "someone@example.com");
		form.addContact(null);
		shadowOf(form).receiveResult(StandIn.nextIntent(form), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/5")));
		assertEquals("someone@example.com", ((EditText) form.findViewById(R.id.sendtoemail)).getText().toString());
		form.upload(form.findViewById(R.id.uploadbutton));
		// A recipient without My Email stops the logged-out upload with this alert, so filepass is
		// filled before trying again.
		assertEquals("\"My Email\" required to send to emails to other recipients", StandIn.alert());
		((EditText) form.findViewById(R.id.filepass)).setText("me@example.com");
		form.upload(form.findViewById(R.id.uploadbutton));
		UploadResults results = StandIn.next(StandIn.next(form, UploadView.class), UploadResults.class);
		assertTrue(Arrays.equals(Files.readAllBytes(f.toPath()), StandIn.server().storedFile("quick.txt")));
		assertTrue(((EditText) results.findViewById(R.id.result_deletepage)).getText().toString().contains("/delete/"));
		assertEquals("someone@example.com", StandIn.server().mail.get(StandIn.server().mail.size() - 1)[0]);

		// the form opened with no file yet is the logged-out form too
		Uploader empty = Robolectric.buildActivity(Uploader.class, new Intent().putExtra("key", "YOUR_API_KEY")).setup().get();
		// Opened with only the key extra, as when no file was chosen, the form still hides the
		// folder choice and shows the logged-out hint.
		assertEquals(View.GONE, empty.findViewById(R.id.upload_folder).getVisibility());
		assertEquals("Email file to me (Optional)", ((EditText) empty.findViewById(R.id.filepass)).getHint().toString());
	}

	@Test
	public void cancelStopsTheUpload() throws Exception {
		StandIn.loggedIn("cancel@example.com", false);
		File f = StandIn.file("never.bin", 100 * 1024);
		Intent start = new Intent().putExtra("key", "YOUR_API_KEY").putExtra("url", f.getAbsolutePath()).putExtra("folder", "0");
		UploadView view;
		synchronized (StandIn.server()) { // holds the transfer back while the user cancels
			view = Robolectric.buildActivity(UploadView.class, start).setup().get();
			view.cancel(null);
			StandIn.confirm();
		}
		assertTrue(view.isFinishing());
		// The lock is released by now; the pause and idle give the transfer's thread time to run
		// and post, so the checks below would see it had it gone on.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Nothing stored and no results screen started shows that cancel stopped the transfer.
		assertNull(StandIn.server().storedFile("never.bin"));
		assertNull(shadowOf(view).getNextStartedActivity());
	}
}
