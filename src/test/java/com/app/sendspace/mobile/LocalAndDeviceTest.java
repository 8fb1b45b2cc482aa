/*
 * Tests of work on the device itself: searching local files, acting on files in FileChooser, and
 * the list of files uploaded from the device kept in DBUploadedFilesAdapter. Other tests cover the
 * notifications from hidden uploads and login through a provider page in OpenIDAuthorizator. Menus
 * are driven with StandIn.choose by item index and text prompts with StandIn.answer. Transfers are
 * held back by the server's monitor until their screen is paused, and the notification ids
 * asserted here tell running, finished and failed transfers apart.
 */
package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Database.DBUploadedFilesAdapter;
import com.app.sendspace.mobile.email.EmailActivity;
import com.app.sendspace.mobile.filechooser.DirChooser;
import com.app.sendspace.mobile.filechooser.FileChooser;
import com.app.sendspace.mobile.filechooser.FileSearch;
import com.app.sendspace.mobile.filechooser.IconifiedText;
import com.app.sendspace.mobile.multifile.MultiFileUpload;
import com.app.sendspace.mobile.uploading.UploadView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FileEntry;
import welvovan.Data.ProviderEntry;

/** Local search and files, uploaded files, notifications, provider login. */
@RunWith(RobolectricTestRunner.class)
public class LocalAndDeviceTest {
	@Test
	public void searchLocalFiles() throws Exception {
		// The file sits two folders deep, so the search has to descend into folders.
		File dir = new File(Environment.getExternalStorageDirectory(), "deep/er");
		dir.mkdirs();
		// The name differs in case from the query "needle" yet matches, while other.txt does not,
		// giving one result.
		new FileOutputStream(new File(dir, "My-Needle.txt")).close();
		StandIn.file("other.txt", 1);
		FileSearch s = Robolectric.buildActivity(FileSearch.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "needle")).setup().get();
		// The results are set later, so the adapter is awaited before it is read.
		StandIn.await(() -> s.getListAdapter() != null);
		assertEquals(1, s.getListAdapter().getCount());
		assertEquals("My-Needle.txt", ((IconifiedText) s.getListAdapter().getItem(0)).getText());
		// Clicking a result opens a dialog titled with the file's name.
		s.onItemClick(null, null, 0, 0);
		assertEquals("File: My-Needle.txt", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void localFileActionsPreviewRenameDeleteAndThumbnails() throws Exception {
		// Only onStartResources runs here; the activity is built but not created.
		Robolectric.buildActivity(starter.class).get().onStartResources();
		File picture = new File(Environment.getExternalStorageDirectory(), "cat.png");
		// A real PNG is written so that a thumbnail can be decoded from it.
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
		File doc = StandIn.file("doc.pdf", 10);
		File dotted = new File(Environment.getExternalStorageDirectory(), "my.docs");
		dotted.mkdir();
		new FileOutputStream(new File(dotted, "notes")).close();
		FileChooser c = Robolectric.buildActivity(FileChooser.class, new Intent()).setup().get();
		ListView list = c.getListView();

		// Asking the adapter for this row's view is what starts the thumbnail, which is written
		// under Sendspace/thumbnails.
		list.getAdapter().getView(UploadTest.row(list, "cat.png"), null, list); // shows the row: its thumbnail is made
		File thumbs = new File(Environment.getExternalStorageDirectory(), "Sendspace/thumbnails");
		StandIn.await(() -> thumbs.list().length == 1);

		c.onItemClick(null, null, UploadTest.row(list, "cat.png"), 0);
		StandIn.choose(1); // Preview
		Intent preview = shadowOf(c).getNextStartedActivity();
		assertEquals("image/*", preview.getType());

		c.onItemClick(null, null, UploadTest.row(list, "doc.pdf"), 0);
		StandIn.choose(3); // Rename
		// The name is entered without an ending, and the .pdf ending is kept.
		StandIn.answer("paper");
		assertTrue(new File(doc.getParent(), "paper.pdf").exists());
		assertEquals("paper.pdf", ((IconifiedText) list.getAdapter().getItem(UploadTest.row(list, "paper.pdf"))).getText());

		c.onItemClick(null, null, UploadTest.row(list, "paper.pdf"), 0);
		StandIn.choose(4); // Delete
		StandIn.confirm();
		assertFalse(new File(doc.getParent(), "paper.pdf").exists());
		// The deleted file's row must also be gone from the list.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertNotEquals("paper.pdf", ((IconifiedText) list.getAdapter().getItem(i)).getText());

		// a name without an ending, in a folder whose name has a dot, keeps no ending
		c.onItemClick(null, null, UploadTest.row(list, "my.docs"), 0);
		// Clicking the folder row opens it, so this row lies inside my.docs.
		c.onItemClick(null, null, UploadTest.row(list, "notes"), 0);
		StandIn.choose(3); // Rename
		StandIn.answer("memo");
		assertTrue(new File(dotted, "memo").exists());
		// The list shows the new name without reloading the folder.
		assertEquals("memo", ((IconifiedText) list.getAdapter().getItem(UploadTest.row(list, "memo"))).getText());
	}

	@Test
	public void filesUploadedFromThisDevice() throws Exception {
		SendSpaceService service = StandIn.loggedIn("device@example.com", false);
		FileEntry e = StandIn.uploaded(service, StandIn.file("kept.zip", 2048), "", "0");
		DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(Robolectric.buildActivity(Activity.class).get()).open();
		// The row is put straight into the database with an empty delete url, as the screen reads
		// it.
		db.insertFile(e.fileName(), e.fileID(), "d", "2 kB", "today", "0", "", e.directDownloadURL(), e.downloadPageURL(), "");
		db.close();

		// The "viewtitle" extra is the screen's title.
		ViewUploadedFiles v = Robolectric.buildActivity(ViewUploadedFiles.class, new Intent().putExtra("viewtitle", "Uploaded")).setup().get();
		StandIn.await(() -> v.getListView().getCount() == 1);
		v.onItemClick(null, null, 0, 0);
		StandIn.choose(1); // Email via SendSpace
		// The file id reaches the email screen under this extra key.
		assertEquals(e.fileID(), StandIn.next(v, EmailActivity.class).getIntent().getStringExtra("com.app.sendspace.mobile.FILEID"));
		v.onItemClick(null, null, 0, 0);
		StandIn.choose(2); // Share
		// Share starts a chooser, and the link travels in the text of the intent it wraps.
		assertEquals(e.downloadPageURL(), shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
		v.onItemClick(null, null, 0, 0);
		StandIn.choose(3); // View Info
		assertEquals("kept.zip", StandIn.next(v, UploadResults.class).getIntent().getStringExtra("name"));

		v.onItemClick(null, null, 0, 0);
		StandIn.choose(0); // Download
		// Download first asks for a folder; once its result comes back, DownloadFile starts.
		DirChooser dirs = StandIn.next(v, DirChooser.class);
		dirs.newFolder(null);
		StandIn.answer("Again");
		dirs.choose(null);
		shadowOf(v).receiveResult(StandIn.lastIntent, Activity.RESULT_OK, shadowOf(dirs).getResultIntent());
		DownloadFile d = StandIn.next(v, DownloadFile.class);
		// The download is done when the whole 2048 bytes are in the new folder.
		StandIn.await(() -> new File(Environment.getExternalStorageDirectory(), "Again/kept.zip").length() == 2048);

		// A new screen without extras still lists the row stored in the database.
		ViewUploadedFiles again = Robolectric.buildActivity(ViewUploadedFiles.class).setup().get();
		StandIn.await(() -> again.getListView().getCount() == 1);
		again.onItemClick(null, null, 0, 0);
		StandIn.choose(4); // Delete Entry
		assertEquals(0, again.getListView().getCount());
		db.open();
		// Deleting the entry removes it from the database too, not just from the list.
		assertEquals(0, db.getAllFiles().getCount());
		db.close();
	}

	@Test
	public void transferNotificationsWhileHiddenLeadBackToTheirScreens() throws Exception {
		SendSpaceService service = StandIn.loggedIn("notify@example.com", false);
		File f = StandIn.file("hidden.bin", 4096);
		// An upload gets the api key, the local path as "url", and the target folder "0".
		Intent start = new Intent().putExtra("key", "YOUR_API_KEY").putExtra("url", f.getAbsolutePath()).putExtra("folder", "0");
		NotificationManager nm = (NotificationManager) Robolectric.buildActivity(Activity.class).get().getSystemService(Context.NOTIFICATION_SERVICE);
		synchronized (StandIn.server()) { // holds the transfer back until the screen is hidden
			ActivityController<UploadView> c = Robolectric.buildActivity(UploadView.class, start).setup();
			c.pause();
		}
		// Notification 1 is posted while the upload runs, and it leads back to UploadView.
		assertEquals(UploadView.class.getName(), shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());
		// Notification 2 marks a finished upload and opens UploadResults for that file.
		StandIn.await(() -> shadowOf(nm).getNotification(2) != null);
		Intent done = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(UploadResults.class.getName(), done.getComponent().getClassName());
		assertEquals("hidden.bin", done.getStringExtra("name"));
		File second = StandIn.file("second.bin", 2048);
		synchronized (StandIn.server()) {
			// A second hidden upload reuses id 2, so that notice now names second.bin.
			Robolectric.buildActivity(UploadView.class, new Intent(start).putExtra("url", second.getAbsolutePath())).setup().pause();
		}
		StandIn.await(() -> "second.bin".equals(shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent().getStringExtra("name")));

		ArrayList<File> files = new ArrayList<File>();
		files.add(f);
		// A multi-file upload takes its files as a list in the "data" extra.
		Intent multi = new Intent().putExtra("data", files).putExtra("folder", "0");
		synchronized (StandIn.server()) {
			Robolectric.buildActivity(MultiFileUpload.class, multi).setup().pause();
		}
		// Notification 5 leads to DummyActivity, which finishes as soon as it is created.
		Intent tapped = shadowOf(shadowOf(nm).getNotification(5).contentIntent).getSavedIntent();
		assertEquals(DummyActivity.class.getName(), tapped.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(DummyActivity.class, tapped).setup().get().isFinishing());

		// a multi-file upload that fails while hidden (the session ended, the password changed):
		// the notice leads back, and the screen shows the error
		StandIn.await(() -> shadowOf(nm).getNotification(6) != null);
		ActivityController<MultiFileUpload> failing;
		synchronized (StandIn.server()) {
			failing = Robolectric.buildActivity(MultiFileUpload.class, multi).setup().pause();
			// Both happen while the transfer is held, so the session is already invalid when it
			// runs and the changed password makes it fail.
			StandIn.server().expireSessions();
			StandIn.server().addAccount("notify@example.com", "changed", false);
		}
		// Notification 9 is posted for the failed upload.
		StandIn.await(() -> shadowOf(nm).getNotification(9) != null);
		Intent failed = shadowOf(shadowOf(nm).getNotification(9).contentIntent).getSavedIntent();
		// The screen named by the notice is started from its own intent.
		Robolectric.buildActivity(Class.forName(failed.getComponent().getClassName()).asSubclass(Activity.class), failed).setup();
		failing.resume();
		// On resume, the paused screen shows the error, with the file name in quotes.
		assertTrue(StandIn.alert(), StandIn.alert().startsWith("An error happened while uploading \"hidden.bin\""));
	}

	@Test
	public void providerLoginThroughTheProviderPage() throws Exception {
		StandIn.server().addAccount("provider@example.com", "unused", false);
		// The first provider from the list, fetched with the api key and a version string, is
		// used.
		ProviderEntry provider = SendSpaceService.getProviders("YOUR_API_KEY", "2.3.1").get(0);
		Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("key", "YOUR_API_KEY")).setup().get();
		login.loginWithOpenID(provider.getName(), provider.getAuthURL());
		OpenIDAuthorizator auth = StandIn.next(login, OpenIDAuthorizator.class);
		// The authorizer's web view loads the provider's auth URL first.
		assertEquals(provider.getAuthURL(), shadowOf(auth.webview).getLastLoadedUrl());

		// the browser shows the provider's page; the user follows the link of their account
		String page = new Scanner(new URL(provider.getAuthURL()).openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher link = Pattern.compile("href=\"([^\"]+)\">Continue as provider@example.com").matcher(page);
		assertTrue(page, link.find());
		WebViewClient client = shadowOf(auth.webview).getWebViewClient();
		// The link is taken from HTML, so &amp; must be turned back into & before it is used as a
		// URL.
		String callback = link.group(1).replace("&amp;", "&");
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Console output is captured so it can be searched after the callback.
		System.setOut(new PrintStream(log, true));
		try {
			assertTrue(client.shouldOverrideUrlLoading(auth.webview, callback));
		} finally {
			// Restored in finally so later output goes to the console even if the assertion fails.
			System.setOut(out);
		}
		assertFalse(log.toString(), log.toString().contains(callback.substring(callback.indexOf('?')))); // the grant stays out of the log
		StandIn.await(auth::isFinishing);
		// The authorizer's result is passed to Login by hand with request code 603.
		login.onActivityResult(603, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		StandIn.await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The session Login saved belongs to the provider's account.
		assertEquals("provider@example.com", ((SendSpaceService) ObjectFile.fileToObject("service.bin", login)).getEmail());

		// the user denies access: the provider comes back with an error, which is no login
		OpenIDAuthorizator denied = Robolectric.buildActivity(OpenIDAuthorizator.class, StandIn.lastIntent).setup().get();
		shadowOf(denied.webview).getWebViewClient().shouldOverrideUrlLoading(denied.webview, callback.substring(0, callback.indexOf('?')) + "?error=access_denied");
		StandIn.await(denied::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
		// The error value comes back in the OAuthData extra with a cancelled result.
		assertEquals("access_denied", shadowOf(denied).getResultIntent().getStringExtra("OAuthData"));
	}
}
