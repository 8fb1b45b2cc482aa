/*
 * Settings screen that lists option rows and acts on a tap by the row's position. createText
 * builds the Item list and wraps it in OptionsAdapter. onItemClick maps positions 0 to 6 onto
 * these actions: clearing the uploaded-files database, toggling the camera preference, forgetting
 * or editing the stored login, clearing the thumbnail folder, logging out and opening the privacy
 * page. A login edit goes through handler, which runs the new login on a background thread and
 * posts failure back to itself. cancel hands the service received in the launching intent back in
 * the result, so a log out or new login made here reaches the caller.
 */
package com.app.sendspace.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Data.User;
import com.app.sendspace.mobile.util.Helper;
import com.framework.fm.util.ActionBarListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import welvovan.Authentication.SendSpaceService;

public class Preferences extends ActionBarListActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Adapter over txt; createText rebuilds it, and clearCache and logOut refresh it in place.
	 */
	private OptionsAdapter adp;
	private Context context;
	/**
	 * API key from the launching intent, passed unchanged into a new SendSpaceService when the
	 * login is edited.
	 */
	private String key;
	/**
	 * Current session, null when the intent carries none or after logOut. Whether it is set
	 * decides if a Log Out row exists, which changes what position 5 means.
	 */
	private SendSpaceService service;
	private Handler handler;
	/**
	 * Progress dialog shown by the CHECK case and dismissed by the background login thread on
	 * either outcome.
	 */
	private ProgressDialog prj;
	/**
	 * Rows in display order. The indexes are tied to onItemClick positions, to txt.get(4) in
	 * clearCache and to txt.remove(5) in logOut.
	 */
	private List<Item> txt;

	/**
	 * Message codes for handler: CHECK starts a login with bundled credentials, and ERROR shows
	 * the failure toast.
	 */
	private final int ERROR = 11;
	private final int CHECK = 22;

	/**
	 * Name of the preferences file holding useNativeCamera; nativeCamera reads it statically with
	 * any Context.
	 */
	public static final String SHARED_PREFS = "SSPreferences";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.preferences);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getListView().setOnItemClickListener(this);
		actionBar.setTitle("Preferences");
		context = this;
		Bundle b = getIntent().getExtras();
		// The launching intent must carry extras with key and, optionally, a serializable service.
		key = b.getString("key");
		service = (SendSpaceService) b.getSerializable("service");
		// The handler must exist before any row tap can send CHECK to it.
		makeHandler();

		createText();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow leaves the same way as Back, returning the service to the caller.
			cancel();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Below API 9 the result is always false. From API 14 the default is true, a stored
	 * useNativeCamera value overrides the default, and true is dropped when no activity handles
	 * image capture. Example: API 15 with nothing stored and a capture app gives true; API 12 with
	 * true stored but no capture app gives false.
	 */
	static boolean nativeCamera(Context c) {
		boolean useNativeCamera = false;
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			// on by default if API >= 14, off by default if API < 14
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				useNativeCamera = true;
			}

			// if preference exists, we always use that regardless of
			// SDK level
			SharedPreferences settings = c.getSharedPreferences(
					Preferences.SHARED_PREFS, 0);
			if (settings.contains("useNativeCamera")) {
				useNativeCamera = settings
						.getBoolean("useNativeCamera", false);
			}

			// if the intent is not available do not use native camera
			if (useNativeCamera) {
				if (!Helper.isIntentAvailable(c,
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE)) {
					useNativeCamera = false;
				}
			}
		}
		return useNativeCamera;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the order in which createText adds the rows.
		switch (position) {
		case 0:
			clearData();
			break;
		case 1:
			SharedPreferences settings = getSharedPreferences(SHARED_PREFS, 0);
			SharedPreferences.Editor e = settings.edit();
			// Stores the opposite of the effective choice, not of the stored value, so the first
			// tap on API 14 or later with nothing stored writes false. Below API 9 the write does
			// not change nativeCamera, which ignores the preference there.
			e.putBoolean("useNativeCamera", !nativeCamera(this));
			e.commit();
			// Rebuilds every row so the camera title and description reflect the new setting.
			createText();
			break;
		case 2:
			clearInfo();
			break;
		case 3:
			editInfo();
			break;
		case 4:
			clearCache();
			break;
		case 5:
			// The break sits inside the if, so only the case with a service stops here.
			if (service != null) {
				logOut();
				break;
			}
			// without a service there is no log out row, so this row is the privacy policy
		case 6:
			this.showPrivacy();
			break;
		}
	}
	private void showPrivacy() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.filedrop.example/privacy_policy.html")));
	}
	

	/**
	 * Rebuilds the row list from scratch: the fixed rows, then a cache row whose size is summed at
	 * this moment, then the optional Log Out row and the privacy row.
	 */
	public void createText() {
		txt = new ArrayList<Item>();
		txt.add(new Item("Clear Uploaded Files Data",
				"Clears all the files from uploaded files.", context
						.getResources().getDrawable(R.drawable.database_delete)));
		final boolean useNativeCamera = nativeCamera(this);
		String cameraStringTitle;
		String cameraStringDescription;

		if (useNativeCamera) {
			cameraStringTitle = "Using native camera";
			cameraStringDescription = "Select to switch to the custom camera implementation.";
		} else {
			cameraStringTitle = "Using custom camera";
			// Switching is offered only from SDK 9, matching the SDK gate in nativeCamera.
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				cameraStringDescription = "Select to switch to the native camera implementation.";
			} else {
				cameraStringDescription = "Sorry, your device does not support using the native camera";
			}
		}

		txt.add(new Item(cameraStringTitle, cameraStringDescription, context
				.getResources().getDrawable(R.drawable.camera)));	
		
		txt.add(new Item("Forget Login Info", "Clears login info.", context
				.getResources().getDrawable(R.drawable.user_delete)));
		txt.add(new Item("Edit Login Info",
				"Edit login info if login info exists.", context
						.getResources().getDrawable(R.drawable.user_edit)));
		
		// Only direct entries of the folder are summed; listFiles returns null for a missing
		// folder, which leaves the size at 0.
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sendspace/thumbnails");
		long total = 0;
		try{
			File [] fls = f.listFiles();
			if (fls != null){
				for (File ff : fls){
					total += ff.length();
				}
			}
		}
		catch(Exception ex){}
		
		// Formatter turns the byte total into a human-readable size string.
		txt.add(new Item("Clear Thumbnail Cache", "Cache Size: " + Formatter.formatFileSize(context, total), context
				.getResources().getDrawable(R.drawable.picture_delete)));
		
		// The adapter keeps a reference to txt, so the rows added below still appear.
		adp = new OptionsAdapter(txt);
		this.setListAdapter(adp);
		
		if (service != null) {
			txt.add(new Item("Log Out", "Log out of sendspace account.",
					context.getResources().getDrawable(R.drawable.user_gray)));
		}

		txt.add(new Item("Privacy Policy", "Select to view our privacy policy",
        		context.getResources().getDrawable(R.drawable.user_privacy)));
	}

	/**
	 * After confirmation, deletes each file directly inside the thumbnails folder and sets the
	 * cache row text without measuring again.
	 */
	public void clearCache() {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sendspace/thumbnails");
				try{
					File [] fls = f.listFiles();
					if (fls != null){
						for (File ff : fls){
							ff.delete();
						}
					}
				}
				catch(Exception ex){}
				
				// Index 4 is the cache row, which depends on the row order in createText.
				txt.get(4).data = "Cache Size: 0 Bytes";
				adp.notifyDataSetChanged();
				
				Toast.makeText(context, "Cache data cleared!", Toast.LENGTH_SHORT).show();
			}
		}; 
		new AlertDialog.Builder(context)
		.setTitle("Delete Info?")
		.setMessage("Are you sure you want to clear all thumbnail cache data?")
		.setIcon(context.getResources().getDrawable(R.drawable.question))
		.setPositiveButton("Yes", yes)
		.setNegativeButton("No", null)
		.show();
	}

	/**
	 * Returns RESULT_OK with the current service, which is null after a log out, then closes the
	 * screen.
	 */
	public void cancel() {
		Intent resultIntent = new Intent();

		Bundle b = new Bundle();
		b.putSerializable("service", service);
		resultIntent.putExtras(b);
		this.setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also goes through cancel, so the caller gets the service back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}

		return false;
	}

	/**
	 * Binds each Item to an uploadedfilesview row, reusing convertView when one is given.
	 */
	private class OptionsAdapter extends BaseAdapter {
		private List<Item> items;

		public OptionsAdapter(List<Item> d) {
			items = d;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.uploadedfilesview, null);
			}
			Item o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				ImageView ico = (ImageView) v.findViewById(R.id.icon);
				if (tt != null) {
					tt.setText(o.name);
				}
				if (bt != null) {
					bt.setText(o.data);
				}
				if (ico != null) {
					ico.setImageDrawable(o.ico);
				}
			}
			return v;
		}

	}

	/**
	 * One row: title, description and icon. data is mutable so clearCache can change the text in
	 * place.
	 */
	private class Item {
		public String name;
		public String data;
		public Drawable ico;

		public Item(String n, String d, Drawable dd) {
			name = n;
			data = d;
			ico = dd;
		}
	}

	/**
	 * After confirmation, deletes the ss_files database that backs the uploaded-files list.
	 */
	public void clearData() {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				context.deleteDatabase("ss_files");
				Toast.makeText(context, "Files data cleared!", Toast.LENGTH_SHORT).show();
			}
		}; 
		new AlertDialog.Builder(context)
		.setTitle("Delete Data?")
		.setMessage("Are you sure you want to delete uploaded files data?")
		.setIcon(context.getResources().getDrawable(R.drawable.question))
		.setPositiveButton("Yes", yes)
		.setNegativeButton("No", null)
		.show();
	}

	/**
	 * After confirmation, deletes the stored user file, after which editInfo reports that no login
	 * info exists.
	 */
	public void clearInfo() {

		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				context.deleteFile("user");
				Toast.makeText(context, "Files data cleared!", Toast.LENGTH_SHORT).show();
			}
		}; 
		new AlertDialog.Builder(context)
		.setTitle("Delete Info?")
		.setMessage("Are you sure you want to delete login info?")
		.setIcon(context.getResources().getDrawable(R.drawable.question))
		.setPositiveButton("Yes", yes)
		.setNegativeButton("No", null)
		.show();
	}

	/**
	 * Shows a dialog prefilled from the stored user object, or only a toast when the user file
	 * does not exist.
	 */
	public void editInfo() {

		File f = context.getFileStreamPath("user");
		if (!f.exists()) {
			Toast.makeText(context, "No Login Info Exists!",
					Toast.LENGTH_SHORT).show();
		} else {

			final Dialog dialog = new Dialog(context);
			EditText user = (EditText) dialog.findViewById(R.id.EditText01);
			EditText pass = (EditText) dialog.findViewById(R.id.EditText02);
			dialog.setContentView(R.layout.pref_info);
			dialog.setTitle("Login Info");
			// Any failure while reading the user object or filling the form is ignored, leaving
			// the fields empty.
			try {
				User u = (User) ObjectFile.fileToObject("user", context);
				((EditText) dialog.findViewById(R.id.EditText01))
						.setText(u.username);
				((EditText) dialog.findViewById(R.id.EditText02))
						.setText(u.password);
				((CheckBox) dialog.findViewById(R.id.CheckBox02))
						.setChecked(u.auto);
			} catch (Exception e) {
				
			}

			(dialog.findViewById(R.id.Button01))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							User nu = new User();
							User ou = (User) ObjectFile.fileToObject("user",
									context);
							nu.username = ((EditText) dialog
									.findViewById(R.id.EditText01)).getText()
									.toString();
							nu.password = ((EditText) dialog
									.findViewById(R.id.EditText02)).getText()
									.toString();
							nu.auto = ((CheckBox) dialog
									.findViewById(R.id.CheckBox02)).isChecked();

							// A changed username or password needs a new login, so the credentials
							// go to handler as CHECK. Otherwise the object is saved directly.
							// Example: the same name and password with auto unticked only rewrites
							// the file.
							if (!(nu.username.equals(ou.username) && nu.password
									.equals(ou.password))) {
								Message m = new Message();
								m.what = CHECK;
								Bundle b = new Bundle();
								b.putString("user", nu.username);
								b.putString("pass", nu.password);
								b.putBoolean("auto", nu.auto);
								m.setData(b);
								handler.sendMessage(m);
							} else {
								ObjectFile.objectToFile("user", nu, context);

							}

							// The dialog closes at once; the login result arrives later through
							// handler.
							dialog.dismiss();
						}
					});
			((Button) dialog.findViewById(R.id.Button02))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});

			dialog.show();

		}
	}

	/**
	 * After confirmation this ends the session on the service, clears the in-memory service, deletes
	 * "service.bin" and drops the Log Out row. With no service, position 5 then opens the privacy
	 * policy.
	 */
	public void logOut() {
		
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// The session is captured before service is cleared, so the background logout
				// still has it.
				final SendSpaceService ended = service;
				// The network logout runs off the main thread; a failure there is only printed and
				// does not stop the local cleanup.
				new Thread(new Runnable() {
					public void run() {
						try {
							ended.logout();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, "MagentoBackground").start();
				service = null;
				context.deleteFile("service.bin");
				// Index 5 is the Log Out row, which exists only while service was non-null.
				txt.remove(5);
				OptionsAdapter adp = (OptionsAdapter) Preferences.this
						.getListAdapter();
				adp.notifyDataSetChanged();
				Toast.makeText(context, "Logged out from SendSpace!", Toast.LENGTH_SHORT).show();
			}
		}; 
		new AlertDialog.Builder(context)
		.setTitle("Log Out?")
		.setMessage("Are you sure you want to log out?")
		.setIcon(context.getResources().getDrawable(R.drawable.question))
		.setPositiveButton("Yes", yes)
		.setNegativeButton("No", null)
		.show();
	}

	/**
	 * The handler binds to the thread that creates it, here the main thread from onCreate, so its
	 * toasts and dialogs run on the UI thread.
	 */
	public void makeHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case ERROR:
					Toast.makeText(context, "Could not loggin with new info!",
							Toast.LENGTH_LONG).show();
					break;
				case CHECK:
					Bundle b = msg.getData();
					final String user = b.getString("user");
					final String pass = b.getString("pass");
					final boolean auto = b.getBoolean("auto");
					// Creates a session with the edited credentials. On success it replaces
					// service and saves both the session and the user object, so the saved user
					// file changes only when the login works.
					Runnable r = new Runnable() {
						public void run() {

							try {
								service = new SendSpaceService(user, pass, key,
										context.getString(R.string.app_version),
										null, null);
								ObjectFile.objectToFile("service.bin", service,
										context);
								User u = new User();
								u.username = user;
								u.password = pass;
								u.auto = auto;
								ObjectFile.objectToFile("user", u, context);

								prj.dismiss();

							} catch (Exception e) {
								// The progress dialog is dismissed on both paths; the error is
								// posted back so the toast is shown from handler.
								prj.dismiss();
								Message m = new Message();
								m.what = ERROR;
								handler.sendMessage(m);

							}

						}
					};
					Thread t = new Thread(null, r, "MagentoBackground");
					// The dialog is shown before the thread starts, since the thread is what
					// dismisses it.
					prj = new ProgressDialog(context);
					prj.setIndeterminate(true);
					prj.setTitle("Please Wait...");
					prj.setMessage("Logging in with new info...");
					prj.setIcon(context.getResources().getDrawable(R.drawable.info));
					prj.show();
					t.start();

					break;
				}
			}

		};
	}

}
