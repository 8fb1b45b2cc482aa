/*
 * Tests of downloading by link or id into a folder picked with DirChooser. They cover a folder
 * that vanishes while listed, a name clash settled by renaming, and a retry that resumes a partial
 * file. They also cover the login prompt when no session exists, and the notifications a hidden
 * transfer posts. Screen results are fed back by hand with receiveResult, using the intent
 * captured as StandIn.lastIntent. Holding the server's monitor keeps a transfer from running until
 * the test has paused its screen.
 */
package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.sendspace.mobile.filechooser.DirChooser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FileEntry;

/** Download by link or id into a folder picked in DirChooser, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void downloadByLinkIntoNewFolderWithNameClashRename() throws Exception {
		SendSpaceService service = StandIn.loggedIn("down@example.com", false);
		File source = StandIn.file("photo.jpg", 300 * 1024);
		// Uploaded under the password "pw", so the first download attempt without it is refused.
		FileEntry entry = StandIn.uploaded(service, source, "pw", "0");

		sendspace main = Robolectric.buildActivity(sendspace.class).setup().get();
		main.onClick(main.findViewById(R.id.Button04));
		// Item 0 of the shown choice leads to DownloadFileChooser.
		StandIn.choose(0);
		DownloadFileChooser chooser = StandIn.next(main, DownloadFileChooser.class);

		// "Gone" is made before browsing so that it appears in the listing.
		File gone = new File(Environment.getExternalStorageDirectory(), "Gone");
		gone.mkdir();
		chooser.browse(null);
		DirChooser dirs = StandIn.next(chooser, DirChooser.class);
		String root = ((TextView) dirs.findViewById(R.id.current_folder_text)).getText().toString();
		gone.delete(); // removed by another app while listed
		// UploadTest.row finds the list position of an entry by its name.
		dirs.onItemClick(null, null, UploadTest.row(dirs.getListView(), "Gone"), 0);
		assertEquals("Access Denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		StandIn.confirm(); // OK: the chooser stays in the folder it shows
		assertEquals(root, ((TextView) dirs.findViewById(R.id.current_folder_text)).getText().toString());
		// newFolder asks for a name, and the answer "Saved" both creates the folder and makes it
		// the chosen one.
		dirs.newFolder(null);
		StandIn.answer("Saved");
		dirs.choose(null);
		// The result goes back under the intent that started DirChooser.
		shadowOf(chooser).receiveResult(StandIn.lastIntent, Activity.RESULT_OK, shadowOf(dirs).getResultIntent());
		File saved = new File(Environment.getExternalStorageDirectory(), "Saved");
		// The chosen folder is shown with a trailing slash.
		assertEquals(saved.getAbsolutePath() + "/", ((EditText) chooser.findViewById(R.id.dirpath)).getText().toString());

		View v = chooser.findViewById(R.id.dirpath);
		// Text that is neither a link nor an id is refused at once with a toast.
		type(chooser, R.id.downloadview_fileurl, "not a link");
		chooser.download(v);
		assertEquals("Download ID is not a sendspace URL or valid file ID.", ShadowToast.getTextOfLatestToast());
		type(chooser, R.id.downloadview_fileurl, "https://www.sendspace.com/file/" + entry.fileID());
		// A valid link without the password reaches the server, which answers with an error alert.
		chooser.download(v);
		StandIn.await(() -> StandIn.alert().contains("Bad password"));
		type(chooser, R.id.downloadview_password, "pw");
		chooser.download(v);
		DownloadFile download = StandIn.next(chooser, DownloadFile.class);
		StandIn.await(() -> download.findViewById(R.id.button_download_done).getVisibility() == View.VISIBLE);
		// The downloaded bytes must match the upload exactly.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(saved, "photo.jpg").toPath()));

		// the same file again: it exists, so rename it
		DownloadFileChooser again = Robolectric.buildActivity(DownloadFileChooser.class, new Intent().putExtra("file", entry.fileID()).putExtra("pass", "pw")).setup().get();
		// A new chooser opens with the folder of the last download already filled in.
		assertEquals(saved.getAbsolutePath() + "/", ((EditText) again.findViewById(R.id.dirpath)).getText().toString());
		// Any view serves as the argument, even one from the earlier screen.
		again.download(v);
		// Confirming the dialog asks for a new name; the answer "copy" keeps the original ending,
		// giving copy.jpg.
		StandIn.await(() -> "File Already Exists!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		StandIn.confirm();
		StandIn.answer("copy");
		DownloadFile second = StandIn.next(again, DownloadFile.class);
		StandIn.await(() -> second.findViewById(R.id.button_download_done).getVisibility() == View.VISIBLE);
		assertEquals(source.length(), new File(saved, "copy.jpg").length());

		// after an error, Retry resumes from what is on disk with a ranged request
		File copy = new File(saved, "copy.jpg");
		byte[] whole = Files.readAllBytes(copy.toPath());
		// Only the first 100000 bytes are left, so Retry has a partial file to continue.
		Files.write(copy.toPath(), java.util.Arrays.copyOf(whole, 100000));
		android.os.Bundle error = new android.os.Bundle();
		error.putString("messageTitle", "Download error");
		error.putString("messageText", "connection lost");
		// The bundle keys carry the title and text, and the alert shows that text with the retry
		// question added.
		second.reportError(error);
		assertEquals("connection lost\nWould you like to retry the download?", StandIn.alert());
		StandIn.confirm();
		StandIn.await(() -> copy.length() == whole.length);
		// The full, identical bytes show the rest was appended at the right offset, not written
		// from the start.
		assertArrayEquals(whole, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void downloadAsksToLogInFirst() throws Exception {
		// No session is set up, so opening a link starts Login first.
		StandIn.server();
		Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.sendspace.com/file/abc123"));
		DownloadFileChooser chooser = Robolectric.buildActivity(DownloadFileChooser.class, link).setup().get();
		assertEquals(Login.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		// Cancelling the login finishes the chooser.
		shadowOf(chooser).receiveResult(new Intent(chooser, Login.class), Activity.RESULT_CANCELED, null);
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void hiddenDownloadShowsNotificationsThatLeadBack() throws Exception {
		SendSpaceService service = StandIn.loggedIn("hidden@example.com", false);
		File source = StandIn.file("movie.avi", 100 * 1024);
		FileEntry entry = StandIn.uploaded(service, source, "", "0");
		File dir = new File(Environment.getExternalStorageDirectory(), "Hidden");
		dir.mkdirs();
		// The transfer needs the file url, its size, the file name and a target folder ending in a
		// slash.
		Intent start = new Intent().putExtra("url", welvovan.Download.DownloadInfo.getDownloadInfo(null, service, entry.fileID(), "").url())
				.putExtra("size", source.length()).putExtra("name", "movie.avi").putExtra("dir", dir.getAbsolutePath() + "/");
		ActivityController<DownloadFile> c;
		synchronized (StandIn.server()) { // holds the transfer back until the screen is hidden
			c = Robolectric.buildActivity(DownloadFile.class, start).setup();
			c.pause();
		}
		NotificationManager nm = (NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 3 is posted while the hidden transfer runs, and tapping it reopens
		// DownloadFile.
		Notification running = shadowOf(nm).getNotification(3);
		assertEquals(DownloadFile.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
		// Notification 4 appears when the transfer ends, and it also leads to DownloadFile.
		StandIn.await(() -> shadowOf(nm).getNotification(4) != null);
		Intent tapped = shadowOf(shadowOf(nm).getNotification(4).contentIntent).getSavedIntent();
		assertEquals(DownloadFile.class.getName(), tapped.getComponent().getClassName());
		synchronized (StandIn.server()) { // as after the screen was gone: shows the finished state, downloads nothing
			DownloadFile reopened = Robolectric.buildActivity(DownloadFile.class, tapped).setup().get();
			// The reopened screen shows the done button at once.
			assertEquals(View.VISIBLE, reopened.findViewById(R.id.button_download_done).getVisibility());
		}
		c.resume(); // the tap brings the transfer screen back
		// Resuming the transfer screen removes the running notification.
		assertNull(shadowOf(nm).getNotification(3));
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.button_download_done).getVisibility());
		assertEquals(source.length(), new File(dir, "movie.avi").length());
	}
}
