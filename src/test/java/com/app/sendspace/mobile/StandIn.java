package com.app.sendspace.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FileEntry;
import welvovan.Upload.CommonUploadObject;

import standin.WebServiceStandIn;

/**
 * Test helper: the stand-in of the web service, started once per test JVM on a free port with the
 * app's base-URL setting pointed at it, and a wait that keeps the main looper running.
 */
public final class StandIn {
	private static WebServiceStandIn server;

	public static synchronized WebServiceStandIn server() throws Exception {
		if (server == null) {
			server = new WebServiceStandIn(0);
			System.setProperty("sendspace.api.url", server.apiUrl());
		}
		return server;
	}

	/** A new account on the stand-in, logged in through the app's client and saved as service.bin. */
	public static SendSpaceService loggedIn(String email, boolean paid) throws Exception {
		server().addAccount(email, "secret", paid);
		SendSpaceService service = new SendSpaceService(email, "secret", "YOUR_API_KEY", "2.3.1", null, null);
		service.save(RuntimeEnvironment.getApplication());
		return service;
	}

	/** Puts a local file on the stand-in through the app's upload client, into the given folder. */
	public static FileEntry uploaded(SendSpaceService service, File f, String password, String folder) throws Exception {
		CommonUploadObject up = new CommonUploadObject(service, service.getSessionKey(), bytes -> {
		});
		return up.sessionUploadFile(RuntimeEnvironment.getApplication(), f, "", "test file", false, password, folder, "test", f.getName());
	}

	/** Types into the text field of the newest dialog and presses its positive button. */
	public static void answer(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		confirm();
	}

	/** Presses the positive button of the newest alert dialog and lets its listener run. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps item i of the newest list dialog. */
	public static void choose(int i) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the newest alert dialog. */
	public static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** A file of random bytes in the root of external storage. */
	public static File file(String name, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** The intent of the activity that next() opened last, for handing it a result. */
	public static Intent lastIntent;

	/** The next activity that from starts, which must be of class c, opened as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> c) throws Exception {
		final Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(c.getName(), next[0].getComponent().getClassName());
		lastIntent = next[0];
		return Robolectric.buildActivity(c, next[0]).setup().get();
	}

	/** The next intent that from starts for another app (a camera, a recorder, a chooser). */
	public static Intent nextIntent(Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Runs the main looper until the condition holds (worker threads post to it), at most 30 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out waiting", condition.call());
	}
}
