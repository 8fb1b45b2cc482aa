package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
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

/** Job 8: one file from the main Upload menu through the chooser, the form and the transfer. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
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
		StandIn.choose(0);
		return StandIn.next(chooser, Uploader.class);
	}

	@Test
	public void sessionUploadInChunksRecordsAndSharesTheFile() throws Exception {
		StandIn.loggedIn("up@example.com", false);
		File f = StandIn.file("report.bin", 600 * 1024);
		sendspace main = Robolectric.buildActivity(sendspace.class).setup().get();
		Uploader form = pickFromMain(main, f);
		((EditText) form.findViewById(R.id.filediscritiption)).setText("quarterly");
		((EditText) form.findViewById(R.id.sendtoemail)).setText("friend@example.com");
		form.upload(form.findViewById(R.id.uploadbutton));
		UploadView view = StandIn.next(form, UploadView.class);
		UploadResults results = StandIn.next(view, UploadResults.class);

		assertArrayEquals(Files.readAllBytes(f.toPath()), StandIn.server().storedFile("report.bin"));
		assertEquals("friend@example.com", StandIn.server().mail.get(StandIn.server().mail.size() - 1)[0]);
		assertEquals("report.bin", ((android.widget.TextView) results.findViewById(R.id.filename)).getText().toString());
		String link = ((EditText) results.findViewById(R.id.result_downloadpage)).getText().toString();
		assertTrue(link, link.contains("/download/"));

		DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(main).open();
		Cursor c = db.getAllFiles();
		assertTrue(c.moveToLast());
		assertEquals("report.bin", c.getString(c.getColumnIndex(DBUploadedFilesAdapter.FILE_NAME)));
		assertEquals("quarterly", c.getString(c.getColumnIndex(DBUploadedFilesAdapter.DESCRIPTION)));
		db.close();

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
		StandIn.server();
		File f = StandIn.file("quick.txt", 5000);
		sendspace main = Robolectric.buildActivity(sendspace.class).setup().get();
		Uploader form = pickFromMain(main, f);
		assertEquals("Email file to me (Optional)", ((EditText) form.findViewById(R.id.filepass)).getHint().toString());
		((EditText) form.findViewById(R.id.sendtoemail)).setText("someone@example.com");
		form.upload(form.findViewById(R.id.uploadbutton));
		assertEquals("\"My Email\" required to send to emails to other recipients", StandIn.alert());
		((EditText) form.findViewById(R.id.filepass)).setText("me@example.com");
		form.upload(form.findViewById(R.id.uploadbutton));
		UploadResults results = StandIn.next(StandIn.next(form, UploadView.class), UploadResults.class);
		assertTrue(Arrays.equals(Files.readAllBytes(f.toPath()), StandIn.server().storedFile("quick.txt")));
		assertTrue(((EditText) results.findViewById(R.id.result_deletepage)).getText().toString().contains("/delete/"));
	}
}
