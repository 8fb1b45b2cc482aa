/*
 * Drives a login screen that fills its form from a stored user record, checks the input and signs
 * in on a background thread by building a SendSpaceService, then hands the session details back to
 * its caller through setResult and finishes. A Handler on the UI thread takes message codes from
 * worker threads: 600 checks which OpenID provider icons are already stored on external storage
 * and downloads the missing ones, 601 shows the provider row once downloads end, and 9997 shows a
 * login error. A provider tap opens OpenIDAuthorizator with request code 603, and its result goes
 * back through the same login path. The prj progress dialog is shared between the UI thread and
 * both worker threads.
 */
package com.app.sendspace.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Data.User;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.framework.fm.ipc.IPCMessage;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.ProviderEntry;

public class Login extends ThemedActivityBase {
	private Context context;
	private EditText user;
	private EditText pass;
	private CheckBox rem;
	private Handler handler;
	/**
	 * One progress dialog serves both the login and icon-loading flows; each flow replaces it
	 * before starting work, and its worker or handler dismisses it.
	 */
	private ProgressDialog prj;
	
	final boolean include_providers = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.login, false);
		context = this;
		makeHandler();
		loadInfo();
	}
	
	/**
	 * Reads the serialized User stored under "user"; null fields leave the widgets as the layout
	 * set them, and the auto box is only ever set to checked here. Any exception is printed and
	 * leaves the form partly filled.
	 */
	public void loadInfo() {
		try {
			User u = (User)ObjectFile.fileToObject("user", context);
			if (u != null) {
				if (u.username != null) {
					((EditText)findViewById(R.id.EditText01)).setText(u.username);
				}
				if (u.password != null) {
					((EditText)findViewById(R.id.EditText02)).setText(u.password);
				}
				if (u.auto) {
					((CheckBox)findViewById(R.id.CheckBox02)).setChecked(u.auto);
				}
			}
			((CheckBox)findViewById(R.id.CheckBox01)).setChecked(true);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void register(View view){
		Intent i = new Intent(view.getContext(), Register.class);
		Bundle b = new Bundle();
		b.putString("key", "YOUR_API_KEY");
		i.putExtras(b); 
		i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);	// Register's result goes to Login's caller
		startActivity(i);
		// Finishing right after the start, together with the forward flag, lets Register's result
		// skip Login and reach the activity that opened Login.
		finish();
	}
	

	
	public void cancel(View view){
		finish();
	}
	
	/**
	 * The dialog is shown before the thread starts, so prj is already set when the worker reaches
	 * its dismiss calls. For OpenID, user and pass are null and the two OAuth arguments carry the
	 * provider's result.
	 */
	public void doLoginRunnable(boolean foreign, String user, String pass, String OAuthURL, String OAuthData){
		Runnable r = new Runnable() {
			public void run() {
				SendSpaceService sss;
				try {
					sss = new SendSpaceService(user, pass, "YOUR_API_KEY", context.getString(R.string.app_version), OAuthURL, OAuthData);
					sss.save(context);
				} catch (Exception e) {
					if (prj != null) { prj.dismiss(); }
					e.printStackTrace();
					IPCMessage.Send(handler, 9997, "msg", e.getMessage());
					return;
				}			
				
							
				// When remember is unchecked, a User with empty strings and auto false replaces
				// the stored record, so the next loadInfo fills in blank fields.
				if (((CheckBox)findViewById(R.id.CheckBox01)).isChecked()) {
					saveUser(user, pass);
				} else {
					User u = new User();
					u.username = ""; u.password = ""; u.auto = false;
					ObjectFile.objectToFile("user", u, context);
				}

				// The caller gets the user name, session key, email and the service object itself
				// as a Serializable extra; setResult must come before finish to be delivered.
				Intent resultIntent = new Intent(Login.this, sendspace.class);
				Bundle b = new Bundle();
				b.putString("user", user);
				b.putString("id", sss.getSessionKey());
				b.putString("email", sss.getEmail());
				b.putSerializable("service", sss);
				resultIntent.putExtras(b);
				setResult(Activity.RESULT_OK, resultIntent);
				
				prj.dismiss();
				finish();
				
			}
		};

		prj = new ProgressDialog(context);
		prj.setIndeterminate(true);
		prj.setTitle("Please Wait...");
		prj.setMessage("Logging in...");
		prj.setCancelable(false);
		prj.setIcon(context.getResources().getDrawable(R.drawable.info));
		prj.show();
		
		Thread t = new Thread(null, r, "LoginThread");
		t.start();	
	}
	
	public void login(View view){
		
		user = (EditText)findViewById(R.id.EditText01);
		pass = (EditText)findViewById(R.id.EditText02);
		rem = (CheckBox)findViewById(R.id.CheckBox01);	
		
		// Only the first empty field gets an alert; login starts only when both fields have text.
		if (user.getText().toString().length() == 0){
			AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
			ad.setTitle("Error!").setMessage("User Name cannot be blank!")
			.setIcon(context.getResources().getDrawable(R.drawable.alert))
			.setNegativeButton("Ok", null).show();
		} else if (pass.getText().toString().length() == 0){
			AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
			ad.setTitle("Error!").setMessage("Password cannot be blank!")
			.setIcon(context.getResources().getDrawable(R.drawable.alert))
			.setNegativeButton("Ok", null).show();
		} else { // Normal user-pass login
			doLoginRunnable(false, user.getText().toString(),pass.getText().toString(), null, null);
		}
		
	
	}
	
	/**
	 * The stored auto flag comes from the second check box at the moment of saving.
	 */
	public void saveUser(String user, String pass){
		User u = new User();
		u.username = user; u.password = pass;
		u.auto = ((CheckBox)findViewById(R.id.CheckBox02)).isChecked();
		ObjectFile.objectToFile("user", u, context);
	}

	private List<ProviderEntry> providerList = null;

	void showProviderList(boolean show) {
		//TODO: Check how many columns the screen can support and layout providers accordingly
		final LinearLayout externalLayout = (LinearLayout) findViewById(R.id.layout_oid_providers_main);
		// With show set, providerList must not be null; both callers that pass true are reached
		// only after case 600 has found it non-null.
		if (show && !providerList.isEmpty()) {
			LinearLayout internalLayout = (LinearLayout) findViewById(R.id.layout_oid_providers_list);
			internalLayout.removeAllViews(); // In case it was shown before
			// Show the list
			final String providerPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sendspace/Providers/";
			// Zero width with weight 1 gives each icon an equal share of the row, so three
			// providers each get a third of its width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1);
			params.setMargins(5, 5, 5, 5);
			params.gravity = Gravity.CENTER_VERTICAL;
			for (final ProviderEntry provider: providerList) {
				ImageView newProvider = new ImageView(this);
				newProvider.setAdjustViewBounds(true);
				newProvider.setClickable(true);
				// The file name follows the same "openid_<name>.png" rule that case 600 uses when
				// caching icons.
				newProvider.setImageURI(Uri.fromFile(new File(providerPath, ("openid_" + provider.getName() + ".png"))));
				newProvider.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loginWithOpenID(provider.getName(), provider.getAuthURL());
					}
				});
				newProvider.setContentDescription("Login with " + provider.getName());
				internalLayout.addView(newProvider);
				newProvider.setLayoutParams(params);
			}
			externalLayout.setVisibility(LinearLayout.VISIBLE);
		} else { // Hide if empty
			externalLayout.setVisibility(LinearLayout.GONE);
		}
	}	
	
	public void makeHandler() {
		handler = new Handler(){
		  @Override
		  public void handleMessage(Message msg) {
			  switch(msg.what) {
			  	
				case 600:
					if (prj != null) {
						prj.dismiss();
						prj = null;
					}
					// Providers with a cached icon stay in providerList; the rest are removed
					// through the iterator, which avoids a concurrent-modification error, and are
					// queued for download.
					if (providerList != null && providerList.size() > 0) {
						// Check if file exists
						final ArrayList<ProviderEntry> iconsToLoad = new ArrayList<ProviderEntry>();
						final File providerPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sendspace/Providers/");
						if (!providerPath.exists()) {
							providerPath.mkdirs();
						}
						Iterator<ProviderEntry> i = providerList.iterator();
						while (i.hasNext()) {
							ProviderEntry provider = i.next();
							File icon_file = new File(providerPath.getAbsoluteFile(), "openid_" + provider.getName() + ".png");
							// A zero-length file counts as missing, such as one left behind by an
							// earlier download that wrote nothing.
							if (!(icon_file.exists() && icon_file.length() != 0)) {
								i.remove();
								iconsToLoad.add(provider);
							}
						}
						if (iconsToLoad.isEmpty()) {
							showProviderList(true);
						} else {
							// Each queued icon is downloaded in turn; a non-empty file puts its
							// provider back into providerList, so the list shown later holds only
							// providers with icons, while any failure deletes the file and leaves
							// that provider out.
							Runnable r = new Runnable() {
								public void run() {
									for(ProviderEntry provider: iconsToLoad) {
										File icon_file = new File(providerPath.getAbsolutePath(), "openid_" + provider.getName() + ".png");
										try {
											URL url = new URL(provider.getIconURL());
											
											HttpURLConnection connection = (HttpURLConnection) url.openConnection();
											connection.setRequestMethod("GET");
											connection.connect();
											FileOutputStream f = new FileOutputStream(icon_file);
											
											InputStream in = connection.getInputStream();

											byte[] buffer = new byte[1024];
											int len1 = 0;
											// Copies the response in 1024-byte chunks until read
											// returns -1 at end of stream.
											while ( (len1 = in.read(buffer)) > 0 ) {
												f.write(buffer,0, len1);
											}
											f.close();
											if (icon_file.length() == 0) {
												icon_file.delete();
											} else {
												providerList.add(provider); // icon is available now
											}
										} catch (MalformedURLException e) {
											e.printStackTrace();
											//TODO: swap with broken image icon
											icon_file.delete();
										} catch (IOException e) {
											e.printStackTrace();
											//TODO: swap with broken image icon
											icon_file.delete();
										}
									}
									// Code 601 is sent once the loop ends, whatever the result of
									// each download, so the dialog always closes and the row is
									// shown.
									IPCMessage.Send(handler, 601);
								}
							};
							prj = new ProgressDialog(context);
							prj.setIndeterminate(true);
							prj.setTitle("Please Wait...");
							prj.setMessage("Looading provider info...");
							prj.setCancelable(false);
							prj.setIcon(context.getResources().getDrawable(R.drawable.info));
							prj.show();
							// The icon dialog is shown on the UI thread before the worker starts,
							// and case 601 closes it.
							Thread t = new Thread(null, r, "MagentoBackground");
							t.start();
						}
					} else {
						showProviderList(false);
					}
					break;
				case 601:
					if (prj != null) {
						prj.dismiss();
						prj = null;
					}
					showProviderList(true);
					break;
				case 9997:
					// The alert is skipped while the activity is finishing, because a dialog on a
					// closing window can fail to show, for example after a successful login that
					// called finish.
					if (!isFinishing()) {
						AlertDialog.Builder ad = new AlertDialog.Builder(context);
						ad.setTitle("Error!").setMessage("The following error has occured: " + msg.getData().getString("msg"))
						.setIcon(context.getResources().getDrawable(R.drawable.alert))
						.setNegativeButton("Ok", null).show();
					}
					break;
			  }
		  }
		};
	}
	
	public void loginWithOpenID(String provider, String loginURL) {
		// A null login URL does nothing; request code 603 links the returned result to
		// onActivityResult.
		if (loginURL != null) {
			Intent startIntent = new Intent(context, OpenIDAuthorizator.class);
			Bundle extrasBundle = new Bundle();
			extrasBundle.putString("authURL", loginURL);
			extrasBundle.putString("provider", provider);
			startIntent.putExtras(extrasBundle);
			startActivityForResult(startIntent, 603);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    switch(requestCode) { 
	    	case 603://Login with OpenID
		        Bundle result = data.getExtras();
		        // authResult comes from OAuthData with "Unknown error" passed as SafeValue's
		        // second argument; on success it is the OAuth data passed to login, otherwise it
		        // is the text shown in the error alert.
		        String authResult = StringHelper.SafeValue(result.getString("OAuthData"), "Unknown error");
		        if (resultCode == Activity.RESULT_OK) {
		        	doLoginRunnable(true, null, null, result.getString("OAuthURL"), authResult);
		        } else {
					AlertDialog.Builder ad = new AlertDialog.Builder(context);
					ad.setTitle("Login Error").setMessage("The following error has occured: " + authResult)
					.setIcon(context.getResources().getDrawable(R.drawable.alert))
					.setNegativeButton("Ok", null).show();
		        }
		        break;
	    }
	}
	
	
}
