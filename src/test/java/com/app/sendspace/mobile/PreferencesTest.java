/*
 * Walks the preferences screen, opened from a logged-in main screen, through all six of its rows
 * in one test, checking what each row does to files, the database, settings and the session. Setup
 * seeds what the rows act on: a saved user, one upload-history row, a 2000-byte thumbnail, a
 * second server account and a camera app. Rows are tapped by position through onItemClick, and
 * title and text read a newly built row view, so labels are checked after each action. Order
 * matters: the login edit comes before forgetting the user, and logging out comes last because it
 * changes row 5 and ends by handing the result back to the main screen.
 */
package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Data.User;
import com.app.sendspace.mobile.Database.DBUploadedFilesAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welvovan.Authentication.SendSpaceService;

/** Every row of the preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Asks the adapter for a new row view at position i, with no view to reuse, and reads its
	 * toptext label, so the result follows the adapter's current state.
	 */
	private static String title(Preferences p, int i) {
		return ((android.widget.TextView) p.getListAdapter().getView(i, null, p.getListView()).findViewById(R.id.toptext)).getText().toString();
	}

	/**
	 * Same as title but reads bottomtext, which row 4 uses for the cache size.
	 */
	private static String text(Preferences p, int i) {
		return ((android.widget.TextView) p.getListAdapter().getView(i, null, p.getListView()).findViewById(R.id.bottomtext)).getText().toString();
	}

	@Test
	public void everyPreferenceDoesItsJob() throws Exception {
		StandIn.loggedIn("prefs@example.com", false);
		StandIn.server().addAccount("prefs2@example.com", "other", false);
		User u = new User();
		u.username = "prefs@example.com";
		u.password = "secret";
		ObjectFile.objectToFile("user", u, org.robolectric.RuntimeEnvironment.getApplication());
		DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
		db.insertFile("a.txt", "abc123", "", "1 B", "now", "0", "", "", "", "");
		db.close();
		File thumbs = new File(Environment.getExternalStorageDirectory(), "Sendspace/thumbnails");
		thumbs.mkdirs();
		// These 2000 bytes show as 2.00 kB at the first check below, so the size is counted in
		// units of 1000.
		new FileOutputStream(new File(thumbs, "1a.jpg.png")).write(new byte[2000]);
		// another app that takes pictures, so the native camera can be chosen
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "Capture";
		// With an app resolving ACTION_IMAGE_CAPTURE, row 1 starts out as the native camera.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		sendspace main = Robolectric.buildActivity(sendspace.class).setup().get();
		// Button01 goes away once the main screen shows the logged-in state; Button06 then opens
		// Preferences.
		StandIn.await(() -> main.findViewById(R.id.Button01).getVisibility() == View.GONE);
		main.onClick(main.findViewById(R.id.Button06));
		Preferences p = StandIn.next(main, Preferences.class);
		assertEquals("Cache Size: 2.00 kB", text(p, 4));
		assertEquals("Log Out", title(p, 5));

		p.onItemClick(null, null, 0, 0);
		StandIn.confirm();
		assertFalse(p.getDatabasePath("ss_files").exists());

		assertEquals("Using native camera", title(p, 1));
		p.onItemClick(null, null, 1, 0);
		assertEquals("Using custom camera", title(p, 1));

		p.onItemClick(null, null, 3, 0); // edit login: a failed login says so and closes its progress dialog
		Dialog failed = ShadowDialog.getLatestDialog();
		((EditText) failed.findViewById(R.id.EditText01)).setText("nobody@example.com");
		((EditText) failed.findViewById(R.id.EditText02)).setText("other");
		failed.findViewById(R.id.Button01).performClick();
		// Login runs off the main thread, so the wait keeps the looper going until the failure
		// toast is up and the progress dialog is closed.
		StandIn.await(() -> "Could not loggin with new info!".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());

		p.onItemClick(null, null, 3, 0); // edit login: logs in with the new info
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.EditText01)).setText("prefs2@example.com");
		((EditText) edit.findViewById(R.id.EditText02)).setText("other");
		edit.findViewById(R.id.Button01).performClick();
		StandIn.await(() -> "prefs2@example.com".equals(((User) ObjectFile.fileToObject("user", p)).username));
		assertEquals("prefs2@example.com", ((SendSpaceService) ObjectFile.fileToObject("service.bin", p)).getEmail());

		p.onItemClick(null, null, 2, 0);
		StandIn.confirm();
		assertFalse(p.getFileStreamPath("user").exists());

		p.onItemClick(null, null, 4, 0);
		StandIn.confirm();
		assertEquals(0, thumbs.listFiles().length);
		assertEquals("Cache Size: 0 Bytes", text(p, 4));

		// Kept before logging out because row 5 deletes service.bin; the session ends on a worker
		// thread, hence the wait below.
		SendSpaceService current = (SendSpaceService) ObjectFile.fileToObject("service.bin", p);
		p.onItemClick(null, null, 5, 0);
		StandIn.confirm();
		assertFalse(p.getFileStreamPath("service.bin").exists());
		StandIn.await(() -> !current.isSessionValid());
		assertEquals("Privacy Policy", title(p, 5));
		// Log Out is replaced by Privacy Policy, not removed, so the count stays at six.
		assertEquals(6, p.getListAdapter().getCount());
		p.onItemClick(null, null, 5, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(p).getNextStartedActivity().getAction());

		// leaving by Up hands the ended session back, as Back does
		p.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Delivers the Preferences result to main under the intent StandIn.next recorded, as the
		// system would after Up.
		shadowOf(main).receiveResult(StandIn.lastIntent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		StandIn.await(() -> main.findViewById(R.id.Button01).getVisibility() == View.VISIBLE);
	}
}
