package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import welvovan.Authentication.SendSpaceService;

/** The splash's session resume or automatic login, and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static Intent startAndAwaitMain() throws Exception {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // what earlier screens started
		// created only: once its check has handed off, its onResume would check a second time, and that late start
		// would be taken for the next one's
		final starter s = Robolectric.buildActivity(starter.class).create().get();
		final Intent[] next = new Intent[1];
		StandIn.await(() -> (next[0] = shadowOf(s).getNextStartedActivity()) != null);
		assertEquals(sendspace.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static SendSpaceService saved() {
		return (SendSpaceService) ObjectFile.fileToObject("service.bin", RuntimeEnvironment.getApplication());
	}

	private static void saveAutoLoginUser(String email, String password) {
		User u = new User();
		u.username = email;
		u.password = password;
		u.auto = true;
		ObjectFile.objectToFile("user", u, RuntimeEnvironment.getApplication());
	}

	@Test
	public void splashResumesSavedSessionAndLogsInAgainWhenExpired() throws Exception {
		String key = StandIn.loggedIn("resume@example.com", false).getSessionKey();
		startAndAwaitMain();
		assertEquals(key, saved().getSessionKey());

		StandIn.server().expireSessions();
		startAndAwaitMain();
		assertNotEquals(key, saved().getSessionKey());
		assertTrue(saved().isSessionValid());

		// the password changed elsewhere: logging in again fails, and the next start logs in with the stored user
		StandIn.server().expireSessions();
		StandIn.server().addAccount("resume@example.com", "changed", false);
		startAndAwaitMain();
		saveAutoLoginUser("resume@example.com", "changed");
		startAndAwaitMain();
		assertTrue(saved().isSessionValid());
	}

	@Test
	public void splashLogsInWithSavedUser() throws Exception {
		StandIn.server().addAccount("auto@example.com", "pw1234", false);
		saveAutoLoginUser("auto@example.com", "pw1234");
		startAndAwaitMain();
		assertEquals("auto@example.com", saved().getEmail());
	}

	@Test
	public void mainScreenFollowsLoginStateAndLogsOut() throws Exception {
		SendSpaceService service = StandIn.loggedIn("main@example.com", false);
		sendspace main = Robolectric.buildActivity(sendspace.class).setup().get();
		StandIn.await(() -> ((Button) main.findViewById(R.id.Button01)).getVisibility() == View.GONE);
		assertEquals("Upload", ((Button) main.findViewById(R.id.Button02)).getText().toString());
		assertEquals("My Account", ((Button) main.findViewById(R.id.Button05)).getText().toString());
		// first run shows the change log, once
		assertEquals("Change Log", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(sendspace.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// orientation change keeps the logged-in buttons
		Configuration land = new Configuration(main.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.onConfigurationChanged(land);
		assertEquals("Upload", ((Button) main.findViewById(R.id.Button02)).getText().toString());

		// menu: log out, confirmed; a session the service has already ended logs out on this device too
		StandIn.server().expireSessions();
		shadowOf(main).clickMenuItem(R.id.logout_item);
		StandIn.confirm();
		StandIn.await(() -> ((Button) main.findViewById(R.id.Button01)).getVisibility() == View.VISIBLE);
		assertEquals("Quick Upload", ((Button) main.findViewById(R.id.Button02)).getText().toString());
		assertFalse(main.getFileStreamPath("service.bin").exists());
		assertFalse(service.isSessionValid());
	}
}
