/*
 * Robolectric tests drive the login, registration and account screens through their public click
 * handlers. They check the alert, activity result or saved file that each step produces.
 * StandIn.server() is called before any screen is built, either to add accounts or only for its
 * effect. Field checks show their alert at once and are asserted right after the call. Server
 * answers arrive later and are polled with StandIn.await.
 */
package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import welvovan.Authentication.SendSpaceService;

/** Log in, register and the account screen, with their field checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The cast requires that the id names an EditText in that screen's layout.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * setup() runs create, start and resume, so the views exist on return; the "key" extra goes in
	 * with the starting intent.
	 */
	private static Activity withKey(Class<? extends Activity> c) {
		return Robolectric.buildActivity(c, new Intent().putExtra("key", "YOUR_API_KEY")).setup().get();
	}

	@Test
	public void loginRefusesBlankFieldsShowsServerErrorsAndRemembersUser() throws Exception {
		// The password holds a non-ASCII letter, so the later successful login depends on it
		// arriving unchanged.
		StandIn.server().addAccount("login@example.com", "g\u00f6odpass", false);
		Login login = (Login) withKey(Login.class);
		// Any view serves as the click argument; the user-name field itself is passed here and
		// below.
		View button = login.findViewById(R.id.EditText01);
		// With both fields empty, the user-name check comes first, so only its message shows.
		login.login(button);
		assertEquals("User Name cannot be blank!", StandIn.alert());
		type(login, R.id.EditText01, "login@example.com");
		login.login(button);
		assertEquals("Password cannot be blank!", StandIn.alert());

		// A wrong password passes the local checks and is refused by the server, asynchronously,
		// which is why this step awaits instead of asserting at once.
		type(login, R.id.EditText02, "wrongpass");
		login.login(button);
		StandIn.await(() -> StandIn.alert().startsWith("The following error has occured: Authentication failure"));

		type(login, R.id.EditText02, "g\u00f6odpass");
		((CheckBox) login.findViewById(R.id.CheckBox02)).setChecked(true);
		// With the remember box ticked, the screen finishes with RESULT_OK, returns a valid
		// session in the "service" extra and writes a "user" file whose auto flag is set.
		login.login(button);
		StandIn.await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		SendSpaceService service = (SendSpaceService) shadowOf(login).getResultIntent().getSerializableExtra("service");
		assertTrue(service.isSessionValid());
		User u = (User) ObjectFile.fileToObject("user", login);
		assertEquals("login@example.com", u.username);
		assertTrue(u.auto);
	}

	@Test
	public void registerChecksFieldsThenCreatesAccountAndLogsIn() throws Exception {
		// Called only for its effect: no account is added, so the new email is free to register.
		StandIn.server();
		sendspace main = Robolectric.buildActivity(sendspace.class).setup().get();
		main.onClick(main.findViewById(R.id.Button01));
		// lastIntent is copied now because each later screen start replaces it, and the result
		// must go back with the request that started Login.
		Login login = StandIn.next(main, Login.class);
		Intent loginRequest = StandIn.lastIntent;
		login.register(login.findViewById(R.id.EditText01));
		Register reg = StandIn.next(login, Register.class);
		// Android hands the result of a screen started with this flag to the caller of the one that started it
		assertTrue((StandIn.lastIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		View v = reg.findViewById(R.id.register_name);
		// The checks run in order: passwords must match, then be long enough ("abc", three
		// letters, is refused; "abcd" passes), then the full name ("Al" is refused), then the
		// email, still empty here.
		type(reg, R.id.register_password, "abcd");
		type(reg, R.id.register_pass2, "abce");
		reg.register(v);
		assertEquals("Password do not match!", StandIn.alert());
		type(reg, R.id.register_password, "abc");
		type(reg, R.id.register_pass2, "abc");
		reg.register(v);
		assertEquals("Invalid Password!", StandIn.alert());
		type(reg, R.id.register_password, "abcd");
		type(reg, R.id.register_pass2, "abcd");
		type(reg, R.id.register_name, "Al");
		reg.register(v);
		assertEquals("Invalid Full Name!", StandIn.alert());
		type(reg, R.id.register_name, "Alice Doe");
		reg.register(v);
		assertEquals("Invalid Email!", StandIn.alert());

		type(reg, R.id.register_email, "new@example.com");
		reg.register(v);
		// Success shows as a dialog titled "Registration complete", and the new session is saved
		// to service.bin.
		StandIn.await(() -> "Registration complete".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		SendSpaceService saved = (SendSpaceService) ObjectFile.fileToObject("service.bin", reg);
		assertEquals("new@example.com", saved.getEmail());
		// The dialog is kept because the next register call shows a newer alert.
		AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();

		reg.register(v); // the same email again: the service refuses it
		StandIn.await(() -> StandIn.alert().startsWith("The Following Error occured: Registration error"));

		// Its negative button finishes Register, so its result can be handed on.
		complete.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StandIn.await(reg::isFinishing);
		// Because of the forward flag, Register's result comes back to main under the request that
		// started Login; main then hides Button01.
		shadowOf(main).receiveResult(loginRequest, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		StandIn.await(() -> main.findViewById(R.id.Button01).getVisibility() == View.GONE);
	}

	@Test
	public void myAccountShowsLimitsAndUpgradeOnlyForLite() throws Exception {
		// The boolean picks the account type: false gives a lite account here and true gives pro
		// below.
		SendSpaceService lite = StandIn.loggedIn("lite@example.com", false);
		MyAccount a = Robolectric.buildActivity(MyAccount.class, new Intent().putExtra("service", lite)).setup().get();
		assertEquals("lite@example.com", ((TextView) a.findViewById(R.id.account_email)).getText().toString());
		assertEquals("lite", ((TextView) a.findViewById(R.id.account_memtype)).getText().toString());
		assertEquals("Never", ((TextView) a.findViewById(R.id.account_memends)).getText().toString());
		assertEquals("10.74 GB", ((TextView) a.findViewById(R.id.account_diskspace)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ButtonMyAccountUpgrade).getVisibility());
		// upgrade ignores its view argument and starts an ACTION_VIEW intent.
		a.upgrade(null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

		SendSpaceService paid = StandIn.loggedIn("paid@example.com", true);
		MyAccount p = Robolectric.buildActivity(MyAccount.class, new Intent().putExtra("service", paid)).setup().get();
		assertEquals("pro", ((TextView) p.findViewById(R.id.account_memtype)).getText().toString());
		// For a pro account the upgrade button is removed from the layout, not just disabled.
		assertEquals(View.GONE, p.findViewById(R.id.ButtonMyAccountUpgrade).getVisibility());
	}
}
