/*
 * Sign-up screen. register checks the four fields in order, then runs the registration on a
 * background thread behind a progress dialog. The thread registers the account, logs in with the
 * email as the user name, saves the session and posts one of four codes to handler. handler, on
 * the main thread, shows the matching dialog unless the activity is finishing. SUCCESS and ERROR3
 * both end the activity with RESULT_OK once the user taps Ok.
 */
package com.app.sendspace.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.app.sendspace.mobile.base.ThemedActivityBase;

import welvovan.Authentication.SendSpaceService;
import welvovan.Shared.BadRequestException;

public class Register extends ThemedActivityBase {
	private Context context;
	private ProgressDialog prj;
	private String pass;
	private String pass2;
	private String name;
	private String email;
	/**
	 * API key passed in the launching intent; getExtras is read without a check, so the extras
	 * must be present.
	 */
	private String key;
	private Handler handler;

	/**
	 * Codes posted to handler: ERROR for an unexpected failure, ERROR2 when registration is
	 * refused, SUCCESS when registration and login both work, and ERROR3 when the login after
	 * registration fails.
	 */
	private final int ERROR = 99;
	private final int ERROR2 = 88;
	private final int SUCCESS = 77;
	private final int ERROR3 = 66;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.register, false);
		
		key = getIntent().getExtras().getString("key");
		context = this;
		makeHandler();
		
	}

	/**
	 * Bound from the layout; closes without setting a result.
	 */
	public void cancel(View view) {

		finish();
	}

	/**
	 * The checks run in order, and the first one that fails shows its alert. Example: the password
	 * abc typed twice passes the match check, then fails the 4 to 20 length check.
	 */
	public void register(View view) {
		pass = ((EditText) findViewById(R.id.register_password)).getText()
				.toString();
		pass2 = ((EditText) findViewById(R.id.register_pass2)).getText()
				.toString();
		name = ((EditText) findViewById(R.id.register_name)).getText()
				.toString();
		email = ((EditText) findViewById(R.id.register_email)).getText()
				.toString();
		
		if (!pass.equals(pass2)) {
			new AlertDialog.Builder(view.getContext())
					.setTitle("Error!")
					.setMessage("Password do not match!")
					.setIcon(context.getResources().getDrawable(R.drawable.alert))
					.setNegativeButton("Ok", null).show();
		} else if (pass == null || pass.length() < 4 || pass.length() > 20) {
			new AlertDialog.Builder(view.getContext())
					.setTitle("Error!")
					.setMessage("Invalid Password!")
					.setIcon(context.getResources().getDrawable(R.drawable.alert))
					.setNegativeButton("Ok", null).show();
		} else if (name == null || name.length() < 3 || name.length() > 20) {
			new AlertDialog.Builder(view.getContext())
					.setTitle("Error!")
					.setMessage("Invalid Full Name!")
					.setIcon(context.getResources().getDrawable(R.drawable.alert))
					.setNegativeButton("Ok", null).show();
		} else if (email == null || email.length() == 0) {
			// The email is only checked for being non-empty.
			new AlertDialog.Builder(view.getContext())
					.setTitle("Error!")
					.setMessage("Invalid Email!")
					.setIcon(context.getResources().getDrawable(R.drawable.alert))
					.setNegativeButton("Ok", null).show();
		} else {
			Runnable r = new Runnable() {
				public void run() {
					try {
						// Kept when register returns false without throwing; a BadRequestException
						// replaces it with the exception's message.
						String errorMessage = "Unknown error, please contact SendSpace support";
						boolean registered = false;
						try {
							registered = SendSpaceService.register(key, pass, email, name);
						} catch (BadRequestException e) {
							errorMessage = e.getLocalizedMessage();
						}
						
						// Dismissed before the message is built, so the dialog is gone whichever
						// code is posted.
						prj.dismiss();
						
						Message m = new Message();
						Bundle b = new Bundle();
						if (!registered) {
							// the registration failed
							m.what = ERROR2;
							b.putString("error", errorMessage);
						} else {
							// try to log in
							try {
								// The email serves as the login name.
								SendSpaceService service = new SendSpaceService(
										email,
										pass,
										key,
										context.getString(R.string.app_version), null, null);
								service.save(context);
								// logged in
								b.putSerializable("service", service);
								m.what = SUCCESS;
							} catch (Exception e) {
								// logging in failed
								m.what = ERROR3;
								b.putString("error", e.getLocalizedMessage());
							}

						}
						m.setData(b);
						handler.sendMessage(m);
					} catch (Exception e) {
						e.printStackTrace();
						prj.dismiss();
						Message m = new Message();
						m.what = ERROR;
						handler.sendMessage(m);
					}

				}
			};

			// The progress dialog is shown before the thread starts, because the thread dismisses
			// it.
			Thread t = new Thread(null, r, "MagentoBackground");
			prj = new ProgressDialog(context);
			prj.setIndeterminate(true);
			prj.setTitle("Please Wait...");
			prj.setMessage("Registering...");
			prj.setIcon(context.getResources().getDrawable(R.drawable.info));
			prj.show();
			t.start();

		}
	}

	public void makeHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Any exception while building or showing a dialog is swallowed.
				try {
					switch (msg.what) {
					case ERROR:
						// Dialogs are shown only while the activity is not finishing, since the
						// user may have left while the request ran.
						if (!isFinishing()) {
							AlertDialog ad = new AlertDialog.Builder(Register.this)
									.setTitle("Error!")
									.setMessage(
											"An unknow error occured while trying to register!")
									.setIcon(context.getResources().getDrawable(R.drawable.alert))
									.setNegativeButton("Ok", null).create();
							ad.show();
						}
						break;
					case SUCCESS:
						if (!isFinishing()) {
							// Ok ends the screen with RESULT_OK and an empty result intent.
							DialogInterface.OnClickListener listenok = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									((Activity)context).setResult(Activity.RESULT_OK, new Intent());
									((Activity)context).finish();
								}
							};
							AlertDialog ad = new AlertDialog.Builder(
									Register.this)
									.setTitle("Registration complete")
									.setMessage(
											"You have registered successfully! You can now use all the features available to free registered users.")
									.setIcon(context.getResources().getDrawable(R.drawable.info))
									.setNegativeButton("Ok", listenok).create();
							ad.show();
						}
						break;
					case ERROR3:
						if (!isFinishing()) {
							DialogInterface.OnClickListener listenok = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									((Activity)context).setResult(Activity.RESULT_OK, new Intent());
									((Activity)context).finish();
								}
							};
							AlertDialog ad = new AlertDialog.Builder(Register.this)
									.setTitle("Error!")
									.setMessage(
											"An error occurred while logging "
													+ "you in after registration. Please try to log in again manually "
													+ "after some minutes.")
									.setIcon(context.getResources().getDrawable(R.drawable.alert))
									.setNegativeButton("Ok", listenok).create();
							ad.show();
						}
						break;
					case ERROR2:
						if (!isFinishing()) {
							// Shows the message carried in the bundle: the exception's text, or
							// the default string when register returned false.
							Bundle b = msg.getData();
							AlertDialog ad = new AlertDialog.Builder(Register.this)
									.setTitle("Error!")
									.setMessage(
											"The Following Error occured: "
													+ b.getString("error"))
									.setIcon(context.getResources().getDrawable(R.drawable.alert))
									.setNegativeButton("Ok", null).create();
							ad.show();
						}
						break;
					}
				} catch (Exception e) {

				}
			}
		};
	}

}
