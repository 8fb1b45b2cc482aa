/*
 * Drives the app's main screen: it restores a saved SendSpaceService session from the private file
 * "service.bin", sets the buttons by whether one exists, and opens login, registration, account,
 * preferences, browsing and transfer screens. Field service is the shared state, and null means
 * logged out. Each assignment that can make it non-null is followed by a LOGIN message, and logout
 * goes through a LOGOUT message, so doHandleMessage refreshes the buttons on the main thread.
 * Results come back through onActivityResult, which either replaces the session or builds an
 * Uploader bundle, sometimes going through a RENAME message first. Flags isTask and isTask2 tell
 * onResume that a return was expected.
 */
package com.app.sendspace.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.multifile.MultiFilePreUpload;
import com.app.sendspace.mobile.uploading.Uploader;
import com.app.sendspace.mobile.util.Helper;

import java.io.File;
import java.lang.ref.WeakReference;

import welvovan.Authentication.SendSpaceService;

/**
 * 
 * @note Main View Class
 *
 */
public class sendspace extends ThemedActivityBase
{
	/**
	 * Named preferences file "updatesPref", assigned only by firstRunPreferences. getFirstRun and
	 * setRunned dereference it, so they must run after that call, which is the order onCreate
	 * uses.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Message codes sent to handler, whose what value picks the branch in doHandleMessage. They
	 * are a separate set of numbers from the request codes 1 to 7 that onActivityResult switches
	 * on.
	 */
	private final int LOGIN = 11; 
	/**
	 * Sent by the logout worker thread on both success and failure; the handler clears service
	 * when it arrives.
	 */
	private final int LOGOUT = 22;
	/**
	 * Carries a bundle whose "data" is the current file path and whose "dir" is that file's folder
	 * ending in "/". The handler re-sends it to itself to reopen the rename dialog after unusable
	 * input.
	 */
	private final int RENAME = 33;
	/**
	 * Passed under "key" to Login, Register and Preferences and in every Uploader bundle built in
	 * this class.
	 */
	public static final String key = "YOUR_API_KEY";
	/**
	 * Current session, null when logged out. Restored from "service.bin" in onCreate, replaced
	 * from returned extras in onActivityResult and cleared on LOGOUT. It goes into outgoing
	 * bundles with putSerializable, so receivers can get null there too.
	 */
	private SendSpaceService service;
	/**
	 * Same object as this, set in onCreate; the anonymous listeners and the logout Runnable use it
	 * for dialogs, toasts, intents and file deletion.
	 */
	private Context context;
	/**
	 * Progress dialog for logout; logOut builds a new one on each call, and the worker thread
	 * dismisses it.
	 */
	private ProgressDialog prj;
	/**
	 * Built on the thread running onCreate, so its messages are handled there; background work
	 * such as logout reaches the UI only through it.
	 */
	private Handler handler;
	/**
	 * Starts true so the first onResume after launch does not restart the app. onClick sets it
	 * true again when it opens another screen, and the next onResume clears it.
	 */
	public boolean isTask = true;
	/**
	 * Same role as isTask for the upload and rename flows started from onActivityResult and
	 * doHandleMessage; onResume only looks at it when isTask is already false.
	 */
	public boolean isTask2 = false;

	/**
	 * -1 means onConfigurationChanged has not chosen a layout yet, so its first call always sets
	 * one.
	 */
	int currentLayout = -1;
	/**
	 * Path of a camera capture target. A non-null value is what makes request code 4 treat its
	 * result as a capture rather than a gallery pick. setStorageImagePath mirrors it into activity
	 * preferences, and onLoad reads it back, so it survives the activity being recreated while
	 * another app is in front.
	 */
	String imageFilePath = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Both the landscape and the portrait layout ids go to the base class;
		// onConfigurationChanged later switches between the same two.
		super.onCreate(savedInstanceState, R.layout.main_landscape, R.layout.main);
		context = this;
		// Try reading from bin file and deserialize
		// the SendSpace Service
		try
		{
			// Any failure to read or cast the saved session, including a missing file, leaves
			// service null, which the rest of the screen treats as logged out.
			service = (SendSpaceService) ObjectFile
					.fileToObject("service.bin", context);
		} catch (Exception e)
		{
			service = null;
		}
		// Button01 is hidden at once. The remaining logged-in button state is applied when the
		// LOGIN message posted by onLoad is processed, which happens only after onCreate returns,
		// because the handler posts to the main thread's queue.
		if (service != null)
			((Button) findViewById(R.id.Button01)).setVisibility(View.GONE);

		// The handler must exist before onLoad runs, because onLoad sends a LOGIN message through
		// it.
		handler = new SSMessageHandler(this);

		onLoad();
		// firstRunPreferences sets mPrefs and must come before getFirstRun, which would otherwise
		// dereference null.
		firstRunPreferences();
		if (getFirstRun())
		{
			// Shown only when getFirstRun reports a new or changed version. The same text can also
			// be opened at any time from the options menu.
			new AlertDialog.Builder(context)
			.setTitle("Change Log")
			.setMessage(
					Html.fromHtml("<b>SendSpace</b><br><br>"+
							"<u>Version 2.3.1:</u><br>"+
							"* Added privacy policy.<br>"+
							"* Fixed compatibility for Android 6+ storage APIs.<br>"+
							"* Error message improvements for easier troubleshooting.<br>"+
							"* Other minor improvements.<br>"+
							"* Several crashes and ANRs fixed.<br>"+
							"<u>Version 2.3.0:</u><br>"+
							"* Show proper icons for shared folders and business shared folders.<br>"+
							"* Remove unavailable options for files not owned by the logged in user (delete, move, rename).<br>"+
							"* Upgraded communication with sendspace servers to the latest API version.<br>"+
							"* Other minor improvements.<br>"+
							"<u>Version 2.2.7:</u><br>"+
							"* Improved compatibility with recent Android updates<br>"+
							"* Registering a new account does not require an username anymore and will instead use your email.<br>"+
							"<u>Version 2.2.6:</u><br>"+
							"* Improved compatibility with recent Android updates<br>"+
							"<u>Version 2.2.5:</u><br>"+
							"* Improved support for external file browsers<br>"+
							"<u>Version 2.2.4:</u><br>"+
							"* Added support for sendspace:// links<br>"+
							"<u>Version 2.2.0 / 2.2.1 / 2.2.2 / 2.2.3:</u><br>"+
							"* The app now uses HTTPS to communicate with the SendSpace servers.<br>"+
							"* Uploads and downloads are now performed via HTTPS.<br>"+
							"* Touching a transfer progress/finished/error notification now takes you to the transfer page.<br>"+
							"* Uploads and downloads now resume automatically on network changes, and allow to retry manually on errors.<br>"+
							"* The Search option in the account files now searches all files in the account instead of just the open folder.<br>"+
							"* After a successful download, the download dialog is now left open with the download stats.<br>"+
							"* Added a new interface for sharing your files using the SendSpace email service.<br>"+
							"* All file/dir browsers now use standard android UI.<br>"+
							"* Remote dir browser now shows the remote path being browsed.<br>"+
							"* Selecting contacts is now done with the standard contact picker if available.<br>"+
							"* Fixed a problem where a transfer would restart when the device was rotated on new Android versions.<br>"+
							"* Included 'Other' option when sharing a file link to share to any compatible app in the device.<br>"+
							"* The Download view now remembers the last folder used to download a file.<br>"+
							"* Added a log out option to the main page's menu.<br>"+
							"* Added confirmation dialog when deleting local cached data.<br>"+
							"* Zip files now have a default anme of Archive_ followed by the current date/time.<br>"+
							"* Fixed a problem sending SMS/MMS links on new Android releases.<br>"+
							"* Improved the loading and display of folders to reduce memory and CPU usage.<br>"+
							"* Fixed a force crash when listing files on an account with no remote files.<br>"+
							"* Fixed a possible force crash when trying to determine the default handler to preview a file.<br>"+
							"* Fixed a possible force crash when the default camera is in an invalid state.<br>"+
							"* Fixed a UI problem triggered by clearing the thumbnail cache.<br>"+
							"* Fixed a UI problem where the app display would blink on resume.<br>"+
							"* Many display fixes for newer Android versions.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.1.1:</u><br>"+
							"* Fixed an upload problem caused by spaces on the description or password fields.<br>"+
							"* Fixed a possible force close error when moving a remote file to a different folder.<br>"+
							"* Fixed a possible force close error when clearing the cache before it was created.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.1.0:</u><br>"+
							"* Added support for uploading files up to 4GB in size (depending on user plan).<br>"+
							"* Added option for using the native camera application (default for devices with Android 4.0+).<br>"+
							"* Added support for file delete links.<br>"+
							"* Improved download speed.<br>"+
							"* Improved memory usage.<br>"+
							"* Added file size to upload progress screen.<br>"+
							"* Searching files is now case insensitive.<br>"+
							"* Fixed layout problems in some devices.<br>"+
							"* File zip dialog can now be cancelled.<br>"+
							"* Addressed accessibility problems in some parts of the application.<br>"+
							"* Fixed a possible force close error when autofocus fails.<br>"+
							"* Fixed a possible force close error while uploading files.<br>"+
							"* Fixed a possible force close error when starting a file upload from the Send With option.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.0.7:</u><br>"+
							"* Fixed screen not resizing and allowing to scroll correctly on devices with small screens.<br>"+
							"* Fixed a possible force close error during the login process.<br>"+
							"* Fixed a possible force close error while previewing camera images before upload in some devices.<br><br>"+
							"<u>Version 2.0.6:</u><br>"+
							"* Fixed login for some user/password combinations.<br>"+
							"* Fixed a rare force close error when login fails.<br><br>"+
							"<u>Version 2.0.5:</u><br>"+
							"* Fixed a force close error when a transfer fails.<br>"+
							"* Fixed a force close error when browsing local files.<br>"+
							"* Fixed a 'null' error when the user is not logged in but tries to download a file from an external application.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.0.4:</u><br>"+
							"* Fixed a problem where the app could fail to determine free storage space correctly in some devices.<br>"+
							"* Fixed a force close error when pressing the 'back' button while the application is contacting the sendspace server.<br>"+
							"* Fixed a force close error when stopping the application and resuming it while it's accessing the database.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.0.3:</u><br>"+
							"* Fixed a problem where a file download could be reported as too large if application couldn't determine the free space at the destination.<br><br>"+
							"<u>Version 2.0.2:</u><br>"+
							"* Added a message about file size limits when trying to upload files that are too big for the users' account type.<br>"+
							"* Fixed some errors that could cause uploaded zip files to be corrupted.<br>"+
							"* The application now remembers the last folder used for downloads and for uploads.<br>"+
							"* Adjusted progressbar look to avoid overlapping.<br>"+
							"* Added the number of times a file has been downloaded to the file info display.<br>"+
							"* Removed \"Not logged in!\" text display for users without an account.<br>"+
							"* Fixed some layout problems on tablets and other devices.<br>"+
							"* Fixed force close when trying to record audio on devices lacking a microphone.<br>"+
							"* Fixed force close when trying send sms messages on devices without phone capabilities.<br>"+
							"* Fixed force close when previewing camera input while taking a picture.<br>"+
							"* Fixed force close when a transfer fails and the application is not showing.<br>"+
							"* Fixed force close when browsing local and remote folders.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.0.1:</u><br>"+
							"* New users are now directly logged in after registration.<br>"+
							"* Improved compatibility with devices that don't have a camera.<br>"+
							"* Added new progressbar look.<br>"+
							"* Fixed main screen layout when started in landscape mode.<br>"+
							"* Fixed rare force close bug on login.<br><br>"+
							"<u>Version 2.0.0:</u><br>"+
							"* New fast and friendly user interface.<br>"+
							"* Improved speed, reliability and responsiveness of uploads.<br>"+
							"* Improved average speed calculation for both downloads and uploads.<br>"+
							"* Greatly improved responsiveness of the user interface by reducing the number of requests to the sendspace servers.<br>"+
							"* Added error messages when a file is too large for the user's account type limits.<br>"+
							"* Improved session verification system for a faster startup.<br>"+
							"* Improved support for landscape orientation.<br>"+
							"* Improved speed while loading contacts.<br>"+
							"* Reduced battery and memory usage.<br>"+
							"* Reduced application size.<br>"+
							"* Fixed several force close bugs.<br><br>"+
							"<u>Version 1.5.6:</u><br>"+
							"* Fixed bug that when cancel was pressed in Files another file chooser activity was started.<br>"+
							"* Fixed a bug that prevent users from renewing session.<br><br>"+
							"<br><u>Version 1.5.5:</u><br>"+
							"* Added the option to use external file chooser under Upload.<br>"+
							"* Added quick scroll to Files on Account.<br>"+
							"* Added option to allow users to now upload multiple file simultaneously. User must be logged in to use it!<br>"+
							"* Added Sendspace email option to share on file info.<br>"+
							"* Fixed UI bug in Files on Account.<br>"+
							"* Fixed bug in Download File that would show 0b/s for download speed when file was actually being downloaded.<br>"+
							"* When a session error occurs in Files on Account the app will try to re-login before displaying error!<br><br>"+
							"<br><u>Version 1.5.4:</u><br>"+
							"* Various bug Fixes.<br><br>"+
							"<br><u>Version 1.5.3:</u><br>"+
							"* Various bug Fixes.<br><br>"+
							"<br><u>Version 1.5.2:</u><br>"+
							"* Added more icons for more file types.<br>"+
							"* Fixed various bugs.<br>"+
							"* Clicking My Files button on main screen now shows popup screen to choose action instead of going to a separate screen.<br><br>"+
							"<br><u>Version 1.5.1:</u><br>"+
							"* Fixed force close error in searching for files on account.<br>"+
							"* Added feature that now allows files to be uploaded through 'Share Via' from Gallery. Many other apps can also share files using SendSpace app too.<br><br>"+
							"<br><u>Version 1.5.0:</u><br>"+
							"* Added search tab to Files On Account.<br>"+
							"* SendSpace download links can now be downloaded through the app when click on from Email, SMS, and default system browser.<br><br>"+
							"<br><u>Version 1.4.8:</u><br>"+
							"* Fixed various bugs.<br><br>"+
							"<br><u>Version 1.4.7:</u><br>"+
							"* Fixed various bugs.<br><br>"+
							"<br><u>Version 1.4.6:</u><br>"+
							"* Fixed force close bug in download from url.<br><br>"+
							"<br><u>Version 1.4.5:</u><br>"+
							"* Fixed bug in camera app.<br>"+
							"* Files On Account now shows number of downloads for each file.<br><br>"+
							"<br><u>Version 1.4.4:</u><br>"+
							"* Various bug fixes.<br>"+
							"* Code improvements.<br><br>"+
							"<br><u>Version 1.4.3:</u><br>"+
							"* Fix various bugs.<br>"+
							"* Reverting back to camera activity due to incompatibility with stock camera app.<br>"+
							"* Log out button now moved to preferences.<br><br>"+
							"<br><u>Version 1.4.2:</u><br>"+
							"* Fixed bug that prevent users from registering.<br><br>"+
							"<br><u>Version 1.4.1:</u><br>"+
							"* Fixed bug that prevented users from logging into their accounts.<br>"+
							"* Files on account can now be renamed.<br>"+
							"* Added search tab to file chooser.<br>"+
							"* Added audio capture and upload.<br>"+
							"* Now using stock camera app to capture images.<br>"+
							"* Captured images can now be named before they are uploaded.<br><br>"+
							"<br><u>Version 1.4:</u><br>"+
							"* App now shows change log on first run or update.<br>"+
							"* Title bar removed in some views.<br>"+
							"* Files can now be deleted from sdcard.<br>"+
							"* Files on sdcard can now be renamed.<br>"+
							"* Files in cache folder are now removed after upload is done.<br>"+
							"* Multi Zip zip file can now be named.<br>"+
							"* Videos can now be captured and uploaded.<br>"+
							"* User can now set name of video.<br>"+
							"* Image thumbnails now load faster.<br>"+
							"* Fixed various bugs that caused force close.<br><br>"+
							"<br><u>Version: 1.3.1:</u><br>"+
							"* Added Multi File Zip<br><br>"+
							"<br><u>Version 1.3:</u><br>"
							+ "* Fixed various spelling mistakes.<br>"
							+ "* Fixed zip problem where zipping file would include path directories in the zip file.<br>"
							+ "* If file is zipped and user selects \"zip and upload\" zipping is skipped and user is prompted with a Toast message saying file already zipped.<br>"
							+ "* Pressing home now in uploads / downloads now pushes the operation to the background.<br>"
							+ "* Some views now support landscape mode.<br>"
							+ "* App now check if session is valid before downloading and uploading files.<br>"
							+ "* Added menu to main view.<br>" 
							+ "* Added Change Log.<br><br>"
							+ "<br><u>Version 1.2:</u><br>"
							+ "* The app is now compatible with android 1.6 - 2.2.<br><br>"
							+ "<br><u>Version 1.1:</u><br>"
							+ "* App now supports move to sd card.<br>"
							+ "* Preferences menu has now been changed to a list view.<br>"
							+ "* Links can now be shared via sms.<br>"
							+ "* Files can now be compressed (zip) and uploaded.<br>"
							+ "* Added a \"share\" button to file upload results and file info.<br><br>"
							+ "<br><u>Version 1.0:</u><br>"
							+ "* Inital Release.")
			)
							.setIcon(
									context.getResources().getDrawable(
											R.drawable.icon))
											.setNegativeButton("Done", null).show();
			// Storing the current version right after the dialog is shown makes getFirstRun return
			// false on later launches until R.string.app_version changes.
			setRunned();
		}
	}

	/**
	 * Compares the stored "version" string with R.string.app_version, ignoring case. When nothing
	 * is stored, the default "na" makes it return true. A stored string that differs from
	 * app_version also gives true, so the change log reappears after an update. Equal strings give
	 * false. mPrefs must already be set.
	 */
	public boolean getFirstRun()
	{
		String ranBefore = mPrefs.getString("version", "na");
		if (ranBefore.equalsIgnoreCase("na"))
		{
			return true;
		} else if (!ranBefore.equalsIgnoreCase(getString(R.string.app_version)))
		{
			// A different version ran before.
			return true;
		}
		return false;
	}

	/**
	 * Stores the current app_version under "version"; commit writes synchronously, so the value is
	 * saved before the method returns.
	 */
	public void setRunned()
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("version", getString(R.string.app_version));
		editor.commit();
	}

	/**
	 * Opens the private (mode 0) preferences file "updatesPref" through the application context.
	 * This file is separate from the activity-scoped preferences that hold "imagePath".
	 */
	public void firstRunPreferences()
	{
		mPrefs = getApplicationContext().getSharedPreferences(
				"updatesPref", 0);
	}

	/**
	 * Returning true makes the inflated main menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Every item, including an unknown id, is reported as handled by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.logout_item:
			// Logout runs only after the user confirms with Yes; No just closes the dialog and
			// nothing changes.
			DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					logOut();
				}
			};
			new AlertDialog.Builder(context)
			.setTitle("Log Out?")
			.setMessage("Are you sure you want to log out?")
			.setIcon(context.getResources().getDrawable(R.drawable.question))
			.setPositiveButton("Yes", yes).setNegativeButton("No", null)
			.show();
			break;
		case R.id.changelog_action:
			// Shows the same change log as the first-run dialog whenever this menu item is chosen,
			// without touching the stored version.
			new AlertDialog.Builder(context)
			.setTitle("Change Log")
			.setMessage(
					Html.fromHtml("<b>SendSpace</b><br><br>"+
                            "<u>Version 2.3.1:</u><br>"+
                            "* Added privacy policy.<br>"+
                            "* Fixed compatibility for Android 6+ storage APIs.<br>"+
                            "* Error message improvements for easier troubleshooting.<br>"+
                            "* Other minor improvements.<br>"+
                            "* Several crashes and ANRs fixed.<br>"+
							"<u>Version 2.3.0:</u><br>"+
                            "* Show proper icons for shared folders and business shared folders.<br>"+
                            "* Remove unavailable options for files not owned by the logged in user (delete, move, rename).<br>"+
                            "* Upgraded communication with sendspace servers to the latest API version.<br>"+
                            "* Other minor improvements.<br>"+
							"<u>Version 2.2.7:</u><br>"+
                            "* Improved compatibility with recent Android updates<br>"+
                            "* Registering a new account does not require an username anymore and will instead use your email.<br>"+
							"<u>Version 2.2.6:</u><br>"+
                            "* Improved compatibility with recent Android updates<br>"+
							"<u>Version 2.2.5:</u><br>"+
                            "* Improved support for external file browsers<br>"+
							"<u>Version 2.2.4:</u><br>"+
                            "* Added support for sendspace:// links<br>"+
							"<u>Version 2.2.0 / 2.2.1 / 2.2.2 / 2.2.3:</u><br>"+
							"* The app now uses HTTPS to communicate with the SendSpace servers.<br>"+
							"* Uploads and downloads are now performed via HTTPS.<br>"+
							"* Touching a transfer progress/finished/error notification now takes you to the transfer page.<br>"+
							"* Uploads and downloads now resume automatically on network changes, and allow to retry manually on errors.<br>"+
							"* The Search option in the account files now searches all files in the account instead of just the open folder.<br>"+
							"* After a successful download, the download dialog is now left open with the download stats.<br>"+
							"* Added a new interface for sharing your files using the SendSpace email service.<br>"+
							"* All file/dir browsers now use standard android UI.<br>"+
							"* Remote dir browser now shows the remote path being browsed.<br>"+
							"* Selecting contacts is now done with the standard contact picker if available.<br>"+
							"* Fixed a problem where a transfer would restart when the device was rotated on new Android versions.<br>"+
							"* Included 'Other' option when sharing a file link to share to any compatible app in the device.<br>"+
							"* The Download view now remembers the last folder used to download a file.<br>"+
							"* Added a log out option to the main page's menu.<br>"+
							"* Added confirmation dialog when deleting local cached data.<br>"+
							"* Zip files now have a default anme of Archive_ followed by the current date/time.<br>"+
							"* Fixed a problem sending SMS/MMS links on new Android releases.<br>"+
							"* Improved the loading and display of folders to reduce memory and CPU usage.<br>"+
							"* Fixed a force crash when listing files on an account with no remote files.<br>"+
							"* Fixed a possible force crash when trying to determine the default handler to preview a file.<br>"+
							"* Fixed a possible force crash when the default camera is in an invalid state.<br>"+
							"* Fixed a UI problem triggered by clearing the thumbnail cache.<br>"+
							"* Fixed a UI problem where the app display would blink on resume.<br>"+
							"* Many display fixes for newer Android versions.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.1.1:</u><br>"+
							"* Fixed an upload problem caused by spaces on the description or password fields.<br>"+
							"* Fixed a possible force close error when moving a remote file to a different folder.<br>"+
							"* Fixed a possible force close error when clearing the cache before it was created.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.1.0:</u><br>"+
							"* Added support for uploading files up to 4GB in size (depending on user plan).<br>"+
							"* Added option for using the native camera application (default for devices with Android 4.0+).<br>"+
							"* Added support for file delete links.<br>"+
							"* Improved download speed.<br>"+
							"* Improved memory usage.<br>"+
							"* Added file size to upload progress screen.<br>"+
							"* Searching files is now case insensitive.<br>"+
							"* Fixed layout problems in some devices.<br>"+
							"* File zip dialog can now be cancelled.<br>"+
							"* Addressed accessibility problems in some parts of the application.<br>"+
							"* Fixed a possible force close error when autofocus fails.<br>"+
							"* Fixed a possible force close error while uploading files.<br>"+
							"* Fixed a possible force close error when starting a file upload from the Send With option.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.0.7:</u><br>"+
							"* Fixed screen not resizing and allowing to scroll correctly on devices with small screens.<br>"+
							"* Fixed a possible force close error during the login process.<br>"+
							"* Fixed a possible force close error while previewing camera images before upload in some devices.<br><br>"+
							"<u>Version 2.0.6:</u><br>"+
							"* Fixed login for some user/password combinations.<br>"+
							"* Fixed a rare force close error when login fails.<br><br>"+
							"<u>Version 2.0.5:</u><br>"+
							"* Fixed a force close error when a transfer fails.<br>"+
							"* Fixed a force close error when browsing local files.<br>"+
							"* Fixed a 'null' error when the user is not logged in but tries to download a file from an external application.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.0.4:</u><br>"+
							"* Fixed a problem where the app could fail to determine free storage space correctly in some devices.<br>"+
							"* Fixed a force close error when pressing the 'back' button while the application is contacting the sendspace server.<br>"+
							"* Fixed a force close error when stopping the application and resuming it while it's accessing the database.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.0.3:</u><br>"+
							"* Fixed a problem where a file download could be reported as too large if application couldn't determine the free space at the destination.<br><br>"+
							"<u>Version 2.0.2:</u><br>"+
							"* Added a message about file size limits when trying to upload files that are too big for the users' account type.<br>"+
							"* Fixed some errors that could cause uploaded zip files to be corrupted.<br>"+
							"* The application now remembers the last folder used for downloads and for uploads.<br>"+
							"* Adjusted progressbar look to avoid overlapping.<br>"+
							"* Added the number of times a file has been downloaded to the file info display.<br>"+
							"* Removed \"Not logged in!\" text display for users without an account.<br>"+
							"* Fixed some layout problems on tablets and other devices.<br>"+
							"* Fixed force close when trying to record audio on devices lacking a microphone.<br>"+
							"* Fixed force close when trying send sms messages on devices without phone capabilities.<br>"+
							"* Fixed force close when previewing camera input while taking a picture.<br>"+
							"* Fixed force close when a transfer fails and the application is not showing.<br>"+
							"* Fixed force close when browsing local and remote folders.<br>"+
							"* Fixed other misc force close errors.<br><br>"+
							"<u>Version 2.0.1:</u><br>"+
							"* New users are now directly logged in after registration.<br>"+
							"* Improved compatibility with devices that don't have a camera.<br>"+
							"* Added new progressbar look.<br>"+
							"* Fixed main screen layout when started in landscape mode.<br>"+
							"* Fixed rare force close bug on login.<br><br>"+
                            "<u>Version 2.0.0:</u><br>"+
                            "* New fast and friendly user interface.<br>"+
                            "* Improved speed, reliability and responsiveness of uploads.<br>"+
                            "* Improved average speed calculation for both downloads and uploads.<br>"+
                            "* Greatly improved responsiveness of the user interface by reducing the number of requests to the sendspace servers.<br>"+
                            "* Added error messages when a file is too large for the user's account type limits.<br>"+
                            "* Improved session verification system for a faster startup.<br>"+
                            "* Improved support for landscape orientation.<br>"+
                            "* Improved speed while loading contacts.<br>"+
                            "* Reduced battery and memory usage.<br>"+
                            "* Reduced application size.<br>"+
                            "* Fixed several force close bugs.<br><br>"	+						
							"<u>Version 1.5.6:</u><br>"	+						
							"* Fixed bug that when cancel was pressed in Files another file chooser activity was started.<br>" +						
							"* Fixed a bug that prevent users from renewing session.<br><br>" +					
							"<br><u>Version 1.5.5:</u><br>"+
							"* Added the option to use external file chooser under Upload.<br>" +
							"* Added quick scroll to Files on Account.<br>" +
							"* Added option to allow users to now upload multiple file simultaneously. User must be logged in to use it!<br>" +
							"* Added Sendspace email option to share on file info.<br>" +
							"* Fixed UI bug in Files on Account.<br>" +
							"* Fixed bug in Download File that would show 0b/s for download speed when file was actually being downloaded.<br>" +
							"* When a session error occurs in Files on Account the app will try to re-login before displaying error!<br><br>" +						
							"<br><u>Version 1.5.4:</u><br>"+
							"* Various bug Fixes.<br><br>" +							
							"<br><u>Version 1.5.3:</u><br>"+
							"* Various bug Fixes.<br><br>" +
							"<br><u>Version 1.5.2:</u><br>" +
							"* Added more icons for more file types.<br>" +
							"* Fixed various bugs.<br>" +
							"* Clicking My Files button on main screen now shows popup screen to choose action instead of going to a separate screen.<br><br>" +
							"<br><u>Version 1.5.1:</u><br>" +
							"* Fixed force close error in searching for files on account.<br>" +
							"* Added feature that now allows files to be uploaded through 'Share Via' from Gallery. Many other apps can also share files using SendSpace app too.<br><br>" +
							"<br><u>Version 1.5.0:</u><br>" +
							"* Added search tab to Files On Account.<br>" +
							"* SendSpace download links can now be downloaded through the app when click on from Email, SMS, and default system browser.<br><br>" +							
							"<br><u>Version 1.4.8:</u><br>" +
							"* Fixed various bugs.<br><br>" +							
							"<br><u>Version 1.4.7:</u><br>" +
							"* Fixed various bugs.<br><br>" +						
							"<br><u>Version 1.4.6:</u><br>" +
							"* Fixed force close bug in download from url.<br><br>" +						
							"<br><u>Version 1.4.5:</u><br>" +
							"* Fixed bug in camera app.<br>" +
							"* Files On Account now shows number of downloads for each file.<br><br>" +				
							"<br><u>Version 1.4.4:</u><br>" +
							"* Various bug fixes.<br>" +
							"* Code improvements.<br><br>" +					
							"<br><u>Version 1.4.3:</u><br>" +
							"* Fix various bugs.<br>" +
							"* Reverting back to camera activity due to incompatibility with stock camera app.<br>" +
							"* Log out button now moved to preferences.<br><br>" +							
							"<br><u>Version 1.4.2:</u><br>" +
							"* Fixed bug that prevent users from registering.<br><br>" +							
							"<br><u>Version 1.4.1:</u><br>" +
							"* Fixed bug that prevented users from logging into their accounts.<br>" +
							"* Files on account can now be renamed.<br>" +
							"* Added search tab to file chooser.<br>" +
							"* Added audio capture and upload.<br>" +
							"* Now using stock camera app to capture images.<br>" +
							"* Captured images can now be named before they are uploaded.<br><br>" +
							"<br><u>Version 1.4:</u><br>" +
							"* App now shows change log on first run or update.<br>" +
							"* Title bar removed in some views.<br>" +
							"* Files can now be deleted from sdcard.<br>" +
							"* Files on sdcard can now be renamed.<br>" +
							"* Files in cache folder are now removed after upload is done.<br>" +
							"* Multi Zip zip file can now be named.<br>" +
							"* Videos can now be captured and uploaded.<br>" + 
							"* User can now set name of video.<br>" +
							"* Image thumbnails now load faster.<br>" +
							"* Fixed various bugs that caused force close.<br><br>" +
							"<br><u>Version: 1.3.1:</u><br>" +
							"* Added Multi File Zip<br><br>" +
							"<br><u>Version 1.3:</u><br>" + "* Fixed various spelling mistakes.<br>"
							+ "* Fixed zip problem where zipping file would include path directories in the zip file.<br>"
							+ "* If file is zipped and user selects \"zip and upload\" zipping is skipped and user is prompted with a Toast message saying file already zipped.<br>"
							+ "* Pressing home now in uploads / downloads now pushes the operation to the background.<br>"
							+ "* Some views now support landscape mode.<br>"
							+ "* App now check if session is valid before downloading and uploading files.<br>"
							+ "* Added menu to main view.<br>"
							+ "* Added Change Log.<br><br>"
							+ "<br><u>Version 1.2:</u><br>"
							+ "* The app is now compatible with android 1.6 - 2.2.<br><br>"
							+ "<br><u>Version 1.1:</u><br>"
							+ "* App now supports move to sd card.<br>"
							+ "* Preferences menu has now been changed to a list view.<br>"
							+ "* Links can now be shared via sms.<br>"
							+ "* Files can now be compressed (zip) and uploaded.<br>"
							+ "* Added a \"share\" button to file upload results and file info.<br><br>"
							+ "<br><u>Version 1.0:</u><br>"
							+ "* Inital Release.")
			)
							.setIcon(
									context.getResources().getDrawable(
											R.drawable.icon))
											.setNegativeButton("Done", null).show();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Resumes are told apart by the two flags. At launch isTask starts true, so the first resume
	 * only clears it. After returning from a screen opened in onClick, isTask is true and is
	 * cleared. After an upload or rename flow, isTask2 is cleared. Any other resume, such as
	 * coming back after pressing Home, finds both false and relaunches through starter. If both
	 * flags are true, only isTask is cleared now, and isTask2 is consumed on the following resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (isTask)
		{
			isTask = false;
		} else if (isTask2)
		{
			isTask2 = false;
		} else
		{
			// Restart through starter.class.
			startActivity(new Intent(this, starter.class));
			// finish() closes this instance after handing control to starter.
			finish();
		}
	}

	/**
	 * Queues a LOGIN message when a session was restored, then reloads a camera path that may have
	 * been saved before the activity was recreated.
	 */
	public void onLoad()
	{
		if (service != null)
		{
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("name", service.getUsername());
			m.what = LOGIN;
			m.setData(b);
			handler.sendMessage(m);
		}
		// getPreferences(0) is this activity's own private preferences file, the one written by
		// setStorageImagePath.
		imageFilePath = getPreferences(0).getString("imagePath", null);
	}

	/**
	 * Keeps the field and the stored "imagePath" in step. A path is saved, and null removes the
	 * key, so onLoad later restores null rather than an old path.
	 */
	public void setStorageImagePath(String imagePath)
	{
		imageFilePath = imagePath;
		SharedPreferences tempStorage = getPreferences(0);
		SharedPreferences.Editor e = tempStorage.edit();
		if (imageFilePath != null) {
			e.putString("imagePath", imageFilePath);
		} else {
			e.remove("imagePath");
		}
		e.commit();
	}

	/**
	 * The server logout runs on a background thread behind an indeterminate progress dialog, and
	 * its outcome reaches the main thread only as a LOGOUT message.
	 */
	private void logOut()
	{
		// Perform logout.
		Runnable r = new Runnable()
		{
			public void run()
			{
				// The saved session file is deleted before the network call, so even if the logout
				// request fails, the next onCreate finds no session to restore.
				context.deleteFile("service.bin");
				try
				{
					// If service is null or logout throws, the catch still dismisses the dialog
					// and sends LOGOUT, so the screen ends up logged out either way.
					service.logout();
					Message m = new Message();
					m.what = LOGOUT;
					handler.sendMessage(m);
					prj.dismiss();
				} catch (Exception e)
				{
					prj.dismiss();
					Message m = new Message();
					m.what = LOGOUT;
					handler.sendMessage(m);
					e.printStackTrace();
				}
			}
		};

		Thread t = new Thread(null, r, "MagentoBackground");

		// prj is assigned and shown before t.start(), because the Runnable reads the field when it
		// runs and dismisses whatever dialog it holds at that moment.
		prj = new ProgressDialog(context);
		prj.setIndeterminate(true);
		prj.setTitle("Please Wait...");
		prj.setMessage("Logging out...");
		prj.setIcon(context.getResources().getDrawable(R.drawable.info));
		prj.show();
		t.start();
	}

	/**
	 * Dispatches on the clicked view's id. Branches that open another screen set isTask so that
	 * onResume treats the return as expected rather than restarting.
	 */
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.Button01:
			// The branch is chosen by the button's text, so these strings must match what
			// setLoggedIn writes. It writes "Login" when logged out and hides the button when
			// logged in.
			if (((Button) findViewById(R.id.Button01)).getText().toString()
					.equalsIgnoreCase("Logout"))
				logOut();
			else
			{
				// This switches the view to login
				Intent intent = new Intent(view.getContext(), Login.class);
				Bundle b = new Bundle();
				b.putString("key", key);
				intent.putExtras(b);
				// Request code 1 returns through onActivityResult, which takes the new session
				// from the result extras or from "service.bin".
				startActivityForResult(intent, 1);
				isTask = true;
			}
			break;
		case R.id.Button03:
			// This switches the view uploaded files or my files.
			if (service != null)
			{
				new Dialogs(context).myFilesMenu(service, this);
			} else
			{
				Intent i = new Intent(this, ViewUploadedFiles.class);
				Bundle b = new Bundle();
				b.putString("viewtitle", "Files uploaded from this device");
				b.putSerializable("service", service);
				i.putExtras(b);
				startActivity(i);
				isTask = true;
			}
			break;
		case R.id.Button02:
			// Clearing the stored camera path first means a later request-code-4 result is read as
			// a gallery pick unless a new capture path has been stored by then.
			setStorageImagePath(null);
			new Dialogs(context).upload(this);
			break;
		case R.id.Button04:
			// service is passed as is, so the download menu receives null when logged out.
			new Dialogs(context).download_menu(service, this);
			break;
		case R.id.Button05:
			// Same text-driven choice as Button01: setLoggedIn writes "My Account" when a session
			// exists and "Register" otherwise.
			if (((Button) findViewById(R.id.Button05)).getText().toString()
					.equalsIgnoreCase("My Account"))
			{
				Intent intent = new Intent(view.getContext(), MyAccount.class);
				Bundle b = new Bundle();
				b.putSerializable("service", service);
				intent.putExtras(b);
				startActivity(intent);
				isTask = true;
			} else
			{
				// Registration also uses request code 1, so its result is handled exactly like a
				// login.
				Intent intent = new Intent(view.getContext(), Register.class);
				Bundle b = new Bundle();
				b.putString("key", key);
				intent.putExtras(b);
				startActivityForResult(intent, 1);
				isTask = true;
			}
			break;
		case R.id.Button06:
			Intent intent = new Intent(view.getContext(), Preferences.class);
			Bundle b = new Bundle();
			b.putString("key", key);
			b.putSerializable("service", service);
			intent.putExtras(b);
			// Request code 2 lets Preferences hand back a changed session, or none, through its
			// result extras.
			startActivityForResult(intent, 2);
			isTask = true;
			break;
		}
	}

	/**
	 * Reapplies all session-dependent button state from service. It is called for LOGIN and LOGOUT
	 * and after every layout change, because a newly set layout brings back the buttons' default
	 * state.
	 */
	private void setLoggedIn() {
		updateLoggedIn(service);
		if(service != null)
		{
			((Button) findViewById(R.id.Button02)).setText("Upload");
			((Button) findViewById(R.id.Button04)).setEnabled(true);
			((Button) findViewById(R.id.Button05)).setText("My Account");
			((Button) findViewById(R.id.Button01)).setVisibility(View.GONE);
		}else{
			((Button) findViewById(R.id.Button01))
					.setText("Login");
			((Button) findViewById(R.id.Button02)).setText("Quick Upload");
			((Button) findViewById(R.id.Button05))
					.setText("Register");
			((Button) findViewById(R.id.Button01)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the handler's thread, reached only through SSMessageHandler while the activity is
	 * still referenced.
	 */
	void doHandleMessage(Message msg)
	{
		switch (msg.what)
		{
			case LOGIN:
				setLoggedIn();
				break;
			case LOGOUT:
				// Clearing service before the refresh makes setLoggedIn take its logged-out
				// branch.
				service = null;
				setLoggedIn();
				break;
			case RENAME:
				final Bundle b = msg.getData();
				String tmp = "";
				try {
					// The extension is taken from the last dot in the file's name, for example
					// "/sdcard/DCIM/IMG_1.jpg" gives ".jpg". With no dot, lastIndexOf returns -1
					// and substring throws. A missing "data" also throws. In both cases ext stays
					// "", and the new name gets no extension.
					String name = new File(b.getString("data")).getName();
					tmp = name.substring(name.lastIndexOf("."));
				} catch (Exception e) {}
				final String ext = tmp;
				// The new path is "dir" + typed name + ext. For example, with "dir"
				// "/sdcard/DCIM/", ext ".jpg" and typed "beach", the target is
				// "/sdcard/DCIM/beach.jpg".
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Rename File");
				alert.setMessage("Note: File extension automatically added!");
					// Set an EditText view to get user input
				final EditText input = new EditText(context);
				input.setInputType(524288);
				input.setSingleLine(true);
				alert.setView(input);
				alert.setPositiveButton("Accept",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								String value = input.getText().toString();
								// A blank name shows a toast and re-posts RENAME with the same
								// bundle, which builds a fresh dialog. The user leaves only by
								// giving a usable name or choosing Cancel.
								if (value.length() == 0) {
									Toast.makeText(context,
											"File name cannot be left blank!",
											Toast.LENGTH_SHORT).show();
									Message m = new Message();
									m.what = RENAME;
									m.setData(b);
									handler.sendMessage(m);
								} else {
									// The target is built by plain string concatenation, so "dir"
									// must end with "/", as both callers in onActivityResult
									// ensure. A name that already exists re-opens the dialog in
									// the same way as a blank one.
									if (new File(b.getString("dir") + value + ext)
											.exists()) {
										Toast.makeText(context,
												"File by that name already exists!",
												Toast.LENGTH_SHORT).show();
												Message m = new Message();
												m.what = RENAME;
												m.setData(b);
												handler.sendMessage(m);
									} else {
										File ff = new File(b.getString("dir")
												+ value + ext);
										// "data" is set to the new path before the bundle goes to
										// Uploader, unless the file could not be renamed. The bundle
										// also still holds "dir", which Uploader receives along with
										// the rest.
										if (new File(b.getString("data")).renameTo(ff))
											b.putString("data", ff.getAbsolutePath());
										// isTask2 is set before Uploader starts so the resume
										// after returning from it does not restart the app.
										isTask2 = true;
										Intent intent = new Intent(context,
												Uploader.class);
										intent.putExtras(b);
										startActivity(intent);
									}
								}
							}
						});
				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// Cancel skips renaming but still uploads the file under its
								// current path with the same bundle.
								isTask2 = true;
								Intent intent = new Intent(context,
										Uploader.class);
								intent.putExtras(b);
								startActivity(intent);
							}
						});
				// Back and outside touches cannot close the dialog, so every exit goes through
				// Accept or Cancel and leads to Uploader or a re-posted RENAME.
				alert.setCancelable(false);
				alert.show();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 1 login or register, 2 preferences, 3 single file, 4 camera or gallery, 5
		// video, 6 multiple files, 7 external picker. Results other than RESULT_OK are ignored,
		// except that case 4 always clears the stored camera path.
		switch (requestCode)
		{
			case 1:
				// Login or register result.
				if (resultCode == RESULT_OK)
				{
					// Extras without a "service" entry make getSerializable return null, so the
					// screen shows as logged out. Only when there are no extras at all is the
					// session reread from "service.bin".
					Bundle b = data.getExtras();
					if (b != null)
					{
						service = (SendSpaceService) b.getSerializable("service");
					} else
					{
						service = (SendSpaceService) ObjectFile.fileToObject(
								"service.bin", context);
					}
					// LOGIN is sent even when service ended up null; setLoggedIn then simply shows
					// the logged-out state.
					handler.sendEmptyMessage(LOGIN);
				}
				break;
			case 2:
				// Preferences result.
				if (resultCode == RESULT_OK)
				{
					// Handled the same way as case 1: the session comes from the extras when
					// present, otherwise from the saved file, followed by a refresh.
					Bundle b = data.getExtras();
					if (b != null) {
						service = (SendSpaceService) b.getSerializable("service");
					} else {
						service = (SendSpaceService) ObjectFile.fileToObject(
								"service.bin", context);
					}
					handler.sendEmptyMessage(LOGIN);
				}
				break;
			case 3:
				// File selection result.
				if (resultCode == RESULT_OK)
				{
					// Only "data" and "size" are copied from the picker's extras; key and the
					// current service are added here before Uploader starts.
					isTask2 = true;
					Bundle bb = data.getExtras();
					Intent intent = new Intent(context, Uploader.class);
					Bundle b = new Bundle();
					b.putString("key", key);
					b.putSerializable("service", service);
					b.putString("data", bb.getString("data"));
					b.putString("size", bb.getString("size"));
					intent.putExtras(b);
					startActivity(intent);
				}
				break;
			case 4:
				// User completed camera request (capture or photo gallery)
				if (resultCode == RESULT_OK)
				{
					Intent intent = new Intent(context, Uploader.class);
					Bundle b = new Bundle();
					b.putString("key", key);
					b.putSerializable("service", service);
					isTask2 = true;
					boolean validData = false;
					if (imageFilePath != null) {  // camera capture style result
						File tester = new File(imageFilePath);
						// File.length() is 0 for a missing file as well as an empty one, so the
						// check below rejects both a capture that was never written and one that
						// is empty.
						long testerlen = tester.length();
						if (tester.exists() && testerlen > 0) {
							validData = true;
							b.putString("data", imageFilePath);
							// Formatter.formatFileSize turns the byte count into a short,
							// locale-aware text, which goes into the bundle as "size".
							b.putString("size", Formatter.formatFileSize(this, testerlen));
						}
					}
					else {  // photo selection style result
						Bundle bb = data.getExtras();
						if (bb != null && bb.containsKey("data")) {
							validData = true;
							b.putString("data", bb.getString("data"));
							b.putString("size", bb.getString("size"));
						}
					}
					// Both answers end at Uploader. Yes first goes through RENAME, and No uploads
					// right away.
					if (validData) {
						new AlertDialog.Builder(this)
								.setTitle("Rename?")
								.setMessage("Would you like to set file name?")
								.setIcon(getResources().getDrawable(R.drawable.question))
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												isTask2 = true;
												// The parent plus "/" is the folder that
												// doHandleMessage joins with the new name; for
												// "/storage/Pictures/cap.jpg" it gives
												// "/storage/Pictures/".
												b.putString("dir", new File(b.getString("data"))
														.getParent() + "/");
												Message m = new Message();
												m.what = RENAME;
												m.setData(b);
												handler.sendMessage(m);
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												isTask2 = true;
												// The No path uploads with the bundle as collected,
												// which has no "dir" entry.
												intent.putExtras(b);
												startActivity(intent);
											}
										}).setCancelable(false).show();
					} else {
						// Reached when the capture file is missing or empty, or when a gallery
						// result carries no "data".
						Toast.makeText(context, "An error occured reading the camera output.", Toast.LENGTH_LONG).show();
					}
				}
				// Runs for every case-4 result, including cancelled ones. The dialog listeners
				// read b rather than imageFilePath, so clearing the path now does not affect them.
				setStorageImagePath(null);
				break;
			case 5:
				// Record video result
				if (resultCode == RESULT_OK)
				{
					try {
						// The returned content Uri is resolved to a file path through the first
						// row of its MediaStore DATA column. A null Uri, an empty cursor or a null
						// path throws, and the catch below shows a toast.
						ContentResolver cr = getContentResolver();
						String s[] = {MediaStore.Video.VideoColumns.DATA};
						Cursor c = MediaStore.Video.query(cr, data.getData(), s);
						c.moveToFirst();
						File ff = new File(c.getString(0));
						c.close();
						final File f = ff;
						new AlertDialog.Builder(this)
								.setTitle("Rename?")
								.setMessage("Would you like to set file name?")
								.setIcon(getResources().getDrawable(R.drawable.question))
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int which) {
												isTask2 = true;
												// The bundle is built only when Yes is chosen, with
												// "dir" ending in "/" as doHandleMessage's
												// concatenation requires.
												final Bundle b = new Bundle();
												b.putString("key", key);
												b.putSerializable("service", service);
												b.putString("data", f.getAbsolutePath());
												// The size is read from the file at the moment of
												// the click, not when the result arrived.
												b.putString("size", Formatter.formatFileSize(context, f.length()));
												b.putString("dir", f.getParent() + "/");
												Message m = new Message();
												m.what = RENAME;
												m.setData(b);
												handler.sendMessage(m);
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int which) {
												isTask2 = true;
												Intent intent = new Intent(context,
														Uploader.class);
												// No builds the same bundle without "dir" and
												// uploads the video under the name it was recorded
												// with.
												Bundle b = new Bundle();
												b.putString("key", key);
												b.putSerializable("service", service);
												b.putString("data", f.getAbsolutePath());
												b.putString("size", Formatter.formatFileSize(context, f.length()));
												intent.putExtras(b);
												startActivity(intent);
											}
										}).setCancelable(false).show();
					} catch (Exception e1) {
						Toast.makeText(context, "An error occured while trying to retrieve content! Please try again.", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				// Multiple file selection result.
				if (resultCode == RESULT_OK)
				{
					isTask2 = true;
					// The picker's extras go to MultiFilePreUpload unchanged; this screen adds
					// neither key nor service to them.
					Bundle b = data.getExtras();
					Intent i = new Intent(context, MultiFilePreUpload.class);
					i.putExtras(b);
					startActivity(i);
				}
				break;
			case 7:
				// External file picker result
				if (resultCode == RESULT_OK) {
					// Helper converts the returned Uri into a filesystem path. A null result means
					// no path could be obtained, and the user is pointed to the built-in browser
					// instead.
					String s = Helper.getDataPathFromUri(this, Uri.parse(data.getDataString()));
					if (s != null) {
						final File f = new File(s);
						isTask2 = true;
						Intent intent1 = new Intent(context, Uploader.class);
						final Bundle b = new Bundle();
						b.putString("key", key);
						b.putSerializable("service", service);
						b.putString("data", f.getAbsolutePath());
						// The size comes from the file itself, because this picker hands back only
						// a Uri.
						b.putString("size", Formatter.formatFileSize(context, f.length()));
						intent1.putExtras(b);
						startActivity(intent1);
					} else {
						Toast.makeText(this, "Unable to read the returned file, please try the app's file browser.", Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}

	/**
	 * Called for orientation changes that this activity handles itself instead of being recreated.
	 * The content is replaced only when the new orientation needs the other layout, and
	 * currentLayout starting at -1 makes the first call always set one.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (currentLayout != R.layout.main_landscape) {
				setContentView(R.layout.main_landscape);
				currentLayout = R.layout.main_landscape;
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (currentLayout != R.layout.main) {
				setContentView(R.layout.main);
				currentLayout = R.layout.main;
			}
		}

		// setContentView creates new buttons with their layout defaults, so the session-dependent
		// labels and visibility have to be applied again.
		setLoggedIn();
	}

	// Holds the activity weakly so pending messages don't leak it.
	static class SSMessageHandler extends Handler {
		/**
		 * The only link to the activity; being static, the class holds no hidden reference to its
		 * outer instance.
		 */
		WeakReference<sendspace> mAct;

		SSMessageHandler(sendspace act) {
			mAct = new WeakReference<sendspace>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped silently and
			// nothing is updated.
			sendspace innerAct = mAct.get();
			if (innerAct != null) {
				innerAct.doHandleMessage(msg);
			}
		}
	}
}
