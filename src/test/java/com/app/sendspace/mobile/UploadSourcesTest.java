/*
 * Tests each route other than the plain single-file pick by which a file reaches the upload form:
 * zipping one or several files, selecting several for a batch upload, capturing an image with the
 * native or built-in camera, recording video or audio in other apps, an external chooser, and
 * files shared from other apps. Each test starts from the logged-in main screen that loggedInMain
 * builds, taps the Upload button, picks a menu row by index with StandIn.choose and follows each
 * started activity with StandIn.next. Results of child activities are handed back with
 * receiveResult, as the system would. Most tests end by checking the data extra of the Uploader
 * intent, the path of the file the form will send.
 */
package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import com.app.sendspace.mobile.camera.ImageCapture;
import com.app.sendspace.mobile.filechooser.FileChooser;
import com.app.sendspace.mobile.multifile.MultiFilePreUpload;
import com.app.sendspace.mobile.multifile.MultiFileResults;
import com.app.sendspace.mobile.multifile.MultiFileUpload;
import com.app.sendspace.mobile.multifile.MultiSelect;
import com.app.sendspace.mobile.uploading.SendWith;
import com.app.sendspace.mobile.uploading.Uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The other ways a file reaches the upload form. */
@RunWith(RobolectricTestRunner.class)
public class UploadSourcesTest {
	private sendspace main;

	/**
	 * Order matters: the session file exists before the main screen is built, so it comes up
	 * logged in. ContentStandIn is registered under the media authority, so content URIs the tests
	 * put in ContentStandIn.paths resolve to files. starter is only constructed, not created, and
	 * its onStartResources is called directly. Resetting the dialog shadow last keeps a dialog
	 * shown while main started from being taken as the newest one by choose and confirm.
	 */
	@Before
	public void loggedInMain() throws Exception {
		StandIn.loggedIn("sources@example.com", false);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(ContentStandIn.class, "media");
		Robolectric.buildActivity(starter.class).get().onStartResources();
		main = Robolectric.buildActivity(sendspace.class).setup().get();
		ShadowAlertDialog.reset();
	}

	/**
	 * Entry names in the order they appear in the archive, so the equality checks also check
	 * order.
	 */
	private static List<String> zipEntries(String path) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(path));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			names.add(e.getName());
		in.close();
		return names;
	}

	/**
	 * Taps the row naming f in a multi-file browser, which must implement OnItemClickListener,
	 * then picks the first item of the list dialog that the tap opens.
	 */
	private static void add(Activity browser, ListView list, File f) {
		((android.widget.AdapterView.OnItemClickListener) browser).onItemClick(null, null, UploadTest.row(list, f.getName()), 0);
		StandIn.choose(0);
	}

	@Test
	public void zipOneFileThenUpload() throws Exception {
		File f = StandIn.file("notes.txt", 3000);
		main.onClick(main.findViewById(R.id.Button02));
		StandIn.choose(0);
		FileChooser chooser = StandIn.next(main, FileChooser.class);
		chooser.onItemClick(null, null, UploadTest.row(chooser.getListView(), "notes.txt"), 0);
		// Item 2 of the file's dialog zips it: the form gets Sendspace/notes.txt.zip, holding just
		// notes.txt.
		StandIn.choose(2);
		Uploader form = StandIn.next(chooser, Uploader.class);
		String zip = form.getIntent().getStringExtra("data");
		assertTrue(zip, zip.endsWith("Sendspace/notes.txt.zip"));
		assertEquals(List.of("notes.txt"), zipEntries(zip));
	}

	@Test
	public void zipSeveralFilesThenUpload() throws Exception {
		File a = StandIn.file("one.txt", 100), b = StandIn.file("two.txt", 200);
		main.onClick(main.findViewById(R.id.Button02));
		StandIn.choose(2);
		MultiZip zip = StandIn.next(main, MultiZip.class);
		add(zip, zip.getListView(), a);
		add(zip, zip.getListView(), b);
		// done only queues the naming prompt, so the looper is idled before the dialog is read;
		// the first dialog is kept to show that a blank name opens a new one.
		zip.done(null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		StandIn.answer(""); // a blank name asks again
		assertNotSame(naming, ShadowAlertDialog.getLatestAlertDialog());
		StandIn.answer("bundle");
		// MultiZip finishes once the archive is built; its result then goes to main, which opens
		// the form. Entries follow the order the files were added.
		StandIn.await(zip::isFinishing);
		shadowOf(main).receiveResult(StandIn.lastIntent, Activity.RESULT_OK, shadowOf(zip).getResultIntent());
		Uploader form = StandIn.next(main, Uploader.class);
		assertEquals(List.of("one.txt", "two.txt"), zipEntries(form.getIntent().getStringExtra("data")));
	}

	@Test
	public void uploadSeveralFiles() throws Exception {
		File a = StandIn.file("m1.bin", 1000), b = StandIn.file("m2.bin", 2000);
		main.onClick(main.findViewById(R.id.Button02));
		// Menu item 1 opens MultiSelect for a batch upload of separate files.
		StandIn.choose(1);
		MultiSelect select = StandIn.next(main, MultiSelect.class);
		add(select, select.getListView(), a);
		add(select, select.getListView(), b);
		select.done(null);
		StandIn.await(select::isFinishing);
		shadowOf(main).receiveResult(StandIn.lastIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		MultiFilePreUpload pre = StandIn.next(main, MultiFilePreUpload.class);
		// upload gets the filepass view as its argument, as a click would; the batch then passes
		// through MultiFileUpload to MultiFileResults.
		pre.upload(pre.findViewById(R.id.filepass));
		MultiFileResults results = StandIn.next(StandIn.next(pre, MultiFileUpload.class), MultiFileResults.class);
		assertArrayEquals(Files.readAllBytes(a.toPath()), StandIn.server().storedFile("m1.bin"));
		assertArrayEquals(Files.readAllBytes(b.toPath()), StandIn.server().storedFile("m2.bin"));
		ListView list = (ListView) results.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		// Rows keep the selection order: position 1 is m2.bin, whose details open in
		// UploadResults.
		list.performItemClick(null, 1, 0);
		assertEquals("m2.bin", StandIn.next(results, UploadResults.class).getIntent().getStringExtra("name"));
	}

	@Test
	public void captureImageWithNativeAndCustomCamera() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "Capture";
		// Registering an app for ACTION_IMAGE_CAPTURE lets menu item 3 hand off to the native
		// camera.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		main.onClick(main.findViewById(R.id.Button02));
		StandIn.choose(3);
		Intent capture = StandIn.nextIntent(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output URI maps through ContentStandIn.paths to a file; writing three bytes there
		// plays the camera app's part, and the 3-byte check below follows them to the renamed
		// file.
		new FileOutputStream(ContentStandIn.paths.get(out.toString())).write(new byte[] { 1, 2, 3 }); // the camera app
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
		StandIn.confirm(); // Rename? Yes
		StandIn.answer("holiday");
		Uploader form = StandIn.next(main, Uploader.class);
		File renamed = new File(form.getIntent().getStringExtra("data"));
		// Saying yes to renaming and answering holiday keeps the .jpg extension: holiday.jpg.
		assertEquals("holiday.jpg", renamed.getName());
		assertEquals(3, renamed.length());

		// Turning useNativeCamera off sends item 3 to the app's own ImageCapture screen instead.
		main.getSharedPreferences(Preferences.SHARED_PREFS, 0).edit().putBoolean("useNativeCamera", false).commit();
		main.onClick(main.findViewById(R.id.Button02));
		StandIn.choose(3);
		ImageCapture own = StandIn.next(main, ImageCapture.class);
		own.surfaceCreated(((SurfaceView) own.findViewById(R.id.camera_preview)).getHolder());
		own.capture(null);
		assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
		shadowOf(main).receiveResult(StandIn.lastIntent, Activity.RESULT_OK, shadowOf(own).getResultIntent());
		// No to renaming keeps the captured file at its own path.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Rename? No
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(new File(StandIn.next(main, Uploader.class).getIntent().getStringExtra("data")).exists());
	}

	@Test
	public void captureVideoOrAudioThroughOtherApps() throws Exception {
		File video = StandIn.file("clip.mp4", 4000);
		ContentStandIn.paths.put("content://media/external/video/media/7", video.getAbsolutePath());
		main.onClick(main.findViewById(R.id.Button02));
		// Item 5 only starts the sound recorder; the test checks its action and goes on.
		StandIn.choose(5);
		assertEquals("android.provider.MediaStore.RECORD_SOUND", StandIn.nextIntent(main).getAction());
		main.onClick(main.findViewById(R.id.Button02));
		StandIn.choose(4);
		Intent record = StandIn.nextIntent(main);
		assertEquals("android.media.action.VIDEO_CAPTURE", record.getAction());
		// The recorder's result is a content URI that ContentStandIn maps to clip.mp4, so the form
		// receives the real file path.
		shadowOf(main).receiveResult(record, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(video.getAbsolutePath(), StandIn.next(main, Uploader.class).getIntent().getStringExtra("data"));
	}

	@Test
	public void externalFileChooser() throws Exception {
		File f = StandIn.file("picked.pdf", 500);
		main.onClick(main.findViewById(R.id.Button02));
		StandIn.choose(6);
		Intent chooser = StandIn.nextIntent(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A file URI comes back from the chooser, and the form gets its absolute path unchanged.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(f.getAbsolutePath(), StandIn.next(main, Uploader.class).getIntent().getStringExtra("data"));
	}

	@Test
	public void sendWithFromOtherApps() throws Exception {
		File f = StandIn.file("shared photo.jpg", 700);
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		SendWith loggedIn = Robolectric.buildActivity(SendWith.class, send).setup().get();
		// With service.bin present, a shared file goes straight to the form.
		assertEquals(f.getAbsolutePath(), StandIn.next(loggedIn, Uploader.class).getIntent().getStringExtra("data"));

		// Without service.bin the share is logged out; the neutral button of the prompt that
		// appears goes on anonymously, and the form hides the folder choice.
		main.deleteFile("service.bin");
		ContentStandIn.paths.put("content://media/external/images/media/9", f.getAbsolutePath());
		send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
		SendWith anonymous = Robolectric.buildActivity(SendWith.class, send).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Uploader form = StandIn.next(anonymous, Uploader.class);
		assertEquals(f.getAbsolutePath(), form.getIntent().getStringExtra("data"));
		assertEquals(android.view.View.GONE, form.findViewById(R.id.upload_folder).getVisibility());

		// a file over 4GB (sparse, so it takes no room) is refused: no way to upload it is offered
		File big = new File(f.getParent(), "big.iso");
		RandomAccessFile sparse = new RandomAccessFile(big, "rw");
		// Sets the length to 2^32 = 4294967296 bytes without writing any.
		sparse.setLength(4294967296L);
		sparse.close();
		SendWith tooBig = Robolectric.buildActivity(SendWith.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(big))).setup().get();
		assertEquals("File is too big", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		StandIn.confirm();
		// Confirming the alert finishes SendWith.
		assertTrue(tooBig.isFinishing());
		big.delete();
	}
}
