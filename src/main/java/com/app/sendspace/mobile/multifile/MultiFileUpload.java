/*
 * Uploads a list of files one at a time on a background thread, showing progress on screen or,
 * while the screen is hidden, in a status notification. onCreate reads the upload options and file
 * list, sums the file sizes, loads the saved service, and starts uploading if the total is above
 * zero. The worker thread moves the shared index i forward. It reaches the UI only through
 * SSMessageHandler messages: new file, progress, file finished, error and done. An error ends the
 * thread, and reportError restarts it at the same file or at the next one. When every file has
 * been handled, doAllDone passes the FileEntry list to MultiFileResults.
 */
package com.app.sendspace.mobile.multifile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Database.DBUploadedFilesAdapter;
import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.filechooser.IconifiedText;
import com.app.sendspace.mobile.filechooser.IconifiedTextListAdapter;
import com.app.sendspace.mobile.status.Status;
import com.framework.fm.network.ProgressDataManager;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FileEntry;
import welvovan.Upload.CommonUploadObject;

/**
 * The activity that actually uploads the files and shows progress.
 * 
 */
public class MultiFileUpload extends ThemedActivityBase {

	private Context context;

	/** Whether we are done with the uploads or not. */
	private boolean done = false;

	/**
	 * Set only when the user confirms the cancel dialog; the worker loop and the error path both
	 * check it.
	 */
	private boolean cancelled = false;

	/** Is this window obscured by a backgrounded application. */
	private boolean isHidden = false;

	/** The total size of all files to be uploaded. */
	private long totalSize = 0;

	/** The total number of bytes uploaded so far. */
	private long readSize = 0;

	/** The total size of the files already finished. */
	private long lastSize = 0;

	/** The time the upload screen was started. */
	private long startTime = 0;

	/** The type of message to send. */
	private static final int TOAST = 4;
	/**
	 * Message codes for SSMessageHandler; it also handles the literal codes 300, 101 and 9997.
	 */
	private static final int SET_FILENAME_AND_N = 3;
	private static final int DONE = 7;

	/** The list of files to upload. */
	private ArrayList<File> files;

	/** The list of uploads we've successfully completed. */
	private ArrayList<FileEntry> fe;

	/** The current file we're working on uploading. */
	private int i = 0;

	/**
	 * The handler to tell the screen that the file has been uploaded or the file name has changed.
	 */
	private SSMessageHandler handler;

	/** The user's service. */
	private SendSpaceService service;

	/** The description and other parameters for each upload. */
	private String pass;
	private String desc;
	private String emails;
	private String folder;
	private String date;
	private boolean notify;
	/**
	 * Recreated for each file; reportError reuses its start time when it starts a new upload
	 * thread.
	 */
	private ProgressDataManager progressManager = null;

	/** The object that can stop uploads. */
	private CommonUploadObject uploadObject;

	private Status stat;

	/**
	 * Holds an error that arrived while the screen was hidden; onResume shows it.
	 */
	private Bundle errorBundle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.multi_file_upload);

		context = this;

		stat = new Status(this);

		Bundle b = this.getIntent().getExtras();
		desc = b.getString("desc");
		notify = b.getBoolean("notify");
		emails = b.getString("other_email");
		pass = b.getString("pass");
		folder = b.getString("folder");
		date = b.getString("time");
		try {
			// A null service makes upload() show a toast and finish.
			service = (SendSpaceService) ObjectFile.fileToObject("service.bin", context);
		} catch (Exception e) {
			service = null;
		}

		files = (ArrayList<File>) b.getSerializable("data");
		fe = new ArrayList<FileEntry>();

		// totalSize is the divisor for every overall percentage, so a zero total ends the screen
		// below instead of uploading; for example, files of 2 MB and 3 MB give 5 MB.
		for (File f : files) {
			totalSize += f.length();
		}

		if (totalSize > 0) {
			checkVals();
			handler = new SSMessageHandler(this);
			// Start time in epoch seconds; the elapsed time shown later is now minus this value.
			startTime = (new Date()).getTime() / 1000;
			// The first ProgressDataManager is given 0 as its base start time.
			upload(0);
		} else {
			Toast.makeText(this, "Error: No files to upload (total size is 0 bytes)!", 1).show();
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens the cancel confirmation instead of leaving directly.
			cancel(null);
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!done) {
			// The notification counts from one; for example, i = 1 with three files reads
			// "Uploading 2 of 3 files." isHidden then sends progress to the notification too.
			stat.startMutiFileUploadNotification("Uploading " + (i + 1) + " of " + files.size() + " files.");
			isHidden = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// remove the notification
		stat.cancelMultiFile();
		isHidden = false;

		// Shows an error that reportError stored while the screen was hidden.
		if(errorBundle != null) { //we have a message to show.
			reportError(errorBundle);
			errorBundle = null;
		}
	}

	/**
	 * Sets up a pop-up window that shows the list of files to upload.
	 * */
	public void viewFiles(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Files");
		builder.setPositiveButton("Done", null);

		List<IconifiedText> data = new ArrayList<IconifiedText>();
		for (File f : files) {
			IconifiedText it = new IconifiedText(f.getName(), Formatter.formatFileSize(context, f.length()), this.getWallpaper());
			it.addPath(f.getAbsolutePath());
			data.add(it);
		}
		IconifiedTextListAdapter la = new IconifiedTextListAdapter(this);
		la.setListItems(data);

		builder.setAdapter(la, null);
		builder.show();
	}

	/** Cancel the upload process. */
	public void cancel(View v) {
		// Prevents a second dialog once a cancel has been confirmed or the activity is closing.
		if (!this.isFinishing() && !cancelled) {
			DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isHidden = false;
					stat.cancelMultiFile();
					// Setting done and cancelled stops the worker loop and suppresses its final
					// messages. Any exception from stop is ignored, including one thrown when no
					// upload object exists yet.
					done = true;
					cancelled = true;
					try {
						uploadObject.stop();
					} catch (Exception e) {
					}
					finish();
				}
			};

			new AlertDialog.Builder(this).setTitle("Cancel Upload?").setMessage("Are you sure you want to cancel this upload?")
					.setIcon(this.getResources().getDrawable(R.drawable.question)).setPositiveButton("Ok", onclick).setNegativeButton(
							"Cancel", null).show();
		}
	}

	public void showError(View v, String error) {
		if (!this.isFinishing()) {
			DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// This sets done but not cancelled, so the worker's later messages are not
					// suppressed.
					done = true;
					try {
						uploadObject.stop();
					} catch (Exception e) {
					}
					finish();
				}
			};

			new AlertDialog.Builder(this).setTitle("Upload error").setMessage("The upload cannot be completed because " + error).setIcon(
					this.getResources().getDrawable(R.drawable.alert)).setPositiveButton("Ok", onclick).show();
		}
	}

	/** Replaces missing upload parameters with empty strings. */
	private void checkVals() {
		// Nulls become empty strings before they are passed to the upload call and the database.
		if (desc == null) {
			desc = "";
		}
		if (emails == null) {
			emails = "";
		}
		if (pass == null) {
			pass = "";
		}
	}

	/**
	 * Adds a file to the uploaded files database.
	 */
	private void addToDatabase(FileEntry e) {
		if (e != null) {
			// Each finished file opens, inserts and closes the database once. The description,
			// password and date come from the form, not the entry.
			DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(getBaseContext());

			db.open();
			db.insertFile(StringHelper.SafeString(e.fileName()), StringHelper.SafeString(e.fileID()), StringHelper.SafeString(desc),
					StringHelper.SafeString(Formatter.formatFileSize(context, e.fileSize())), StringHelper.SafeString(date),
					StringHelper.SafeString(e.folderID()), StringHelper.SafeString(pass), StringHelper.SafeString(e.directDownloadURL()),
					StringHelper.SafeString(e.downloadPageURL()), StringHelper.SafeString(e.deletePageURL()));
			db.close();
		}
	}

	/** Starts the upload of file number i. */
	private void upload(final long baseStartTime) {
		if (service == null) {
			Toast.makeText(this, "Error: Must be logged in to upload!", 1).show();
			this.finish();
		} else {
			// uploads run on a background thread
			Thread uploadThread = new Thread(new Runnable() {
				public void run() {
					// The loop ends when cancelled or done; done is set once i reaches the list
					// size.
					while (!cancelled && !done) {
						if (i >= files.size()) {
							done = true;
						} else {
							File f = files.get(i);
							// A new progress manager and upload object are made for each file.
							// They are stored in fields so cancel can stop the current transfer
							// and a retry can reuse the start time.
							progressManager = new ProgressDataManager(handler, f.length(), context, baseStartTime);
							uploadObject = new CommonUploadObject(service, service.getSessionKey(), progressManager);

							Message m = new Message();
							m.what = SET_FILENAME_AND_N;
							Bundle b = new Bundle();
							b.putString("file", f.getName());
							b.putString("num", (i + 1) + "");
							m.setData(b);
							// Sent before the blocking upload so the screen shows which file is in
							// progress.
							handler.sendMessage(m);
							try {
								FileEntry e = uploadObject.sessionUploadFile(context, f, emails, desc, notify, pass, folder, "SSPreferences",
										"saved_session_multiupload");
								if (e != null) {
									addToDatabase(e);
									fe.add(e);
								} else { // stop the process
									// A null result is treated as a failure and goes to the error
									// path with i unchanged, so a retry repeats the same file.
									throw new Exception("Error uploading file");
								}
								if (!cancelled) {
									// update filesize,
									lastSize += f.length();
									// Code 101 sets the file bar to 100% and recomputes the
									// overall bar from lastSize.
									handler.sendEmptyMessage(101);
								}
								i++;
							} catch (Exception e) {
								if (!cancelled) {
									Message m1 = new Message();
									Bundle b1 = new Bundle();
									b1.putString("messageTitle", "Upload error");
									b1.putString("messageText", "An error happened while uploading \"" + f.getName() + "\" : "
											+ e.getLocalizedMessage());
									b1.putBoolean("critical", true);
									// Code 9997 makes the handler call reportError on the UI
									// thread.
									m1.what = 9997;
									m1.setData(b1);
									handler.sendMessage(m1);
								}
								// The thread ends here; only the buttons of reportError's dialog
								// start a new one.
								return;
							}
						}
					}
					// done
					if (!cancelled) {
						if (isHidden) {
							stat.multiUploadDone(files.size());
						}
						// DONE is sent only after the index has passed every file.
						if (i == files.size()) {
							handler.sendEmptyMessage(DONE);
						}
					}
				}
			});
			uploadThread.start();
		}
	}

	static class SSMessageHandler extends Handler {

		/**
		 * A weak reference, so pending messages do not keep the activity alive; messages that
		 * arrive after it has been collected are dropped.
		 */
		WeakReference<MultiFileUpload> mAct;

		SSMessageHandler(MultiFileUpload act) {
			mAct = new WeakReference<MultiFileUpload>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			MultiFileUpload innerAct = mAct.get();
			if (innerAct != null) {
				Bundle b;
				switch (msg.what) {
					// Code 300 carries per-file speed text, a percent and the bytes transferred so
					// far.
					case 300:
						b = msg.getData();
						innerAct.updateProgressData(b.getString("speed"), b.getInt("percent"), b.getLong("transferred"));
						break;
					case 101:
						innerAct.updateProgressData(null, 100, null);
						break;
					case SET_FILENAME_AND_N:
						b = msg.getData();
						innerAct.setFilenameAndN(b.getString("file"), b.getString("num"));
						break;
					case DONE:
						innerAct.doAllDone();
						break;
					case TOAST:
						Toast.makeText(innerAct, msg.getData().getString("data"), Toast.LENGTH_LONG).show();
						break;
					case 9997:
						b = msg.getData();
						innerAct.reportError(b);
						break;
				}
			}
		}
	}

	/** Update the screen's progress bars with up to date info. */
	private void updateProgressData(String speed, int percent, Long transferred) {
		// Code 101 passes a null speed, so the last speed text stays on screen.
		if (speed != null) {
			((TextView) findViewById(R.id.speed)).setText(speed);
		}
		((TextView) findViewById(R.id.percent)).setText(percent + "%");
		((ProgressBar) findViewById(R.id.ProgressBar01)).setProgress(percent);
		if (transferred != null) {
			// The overall progress adds the finished files to the current file's transferred
			// bytes.
			readSize = lastSize + transferred;
			((TextView) findViewById(R.id.TextView08)).setText((readSize * 100 / totalSize) + "%");
			((ProgressBar) findViewById(R.id.ProgressBar02)).setProgress((int) (readSize * 100 / totalSize));

			long now = (new Date()).getTime() / 1000;
			((TextView) findViewById(R.id.elapsed)).setText(DateUtils.formatElapsedTime(now - startTime));
			if (isHidden) {
				stat.updateMulti((int) (readSize * 100 / totalSize), i + 1, files.size());
			}
		} else {
			// With no byte count, overall progress counts finished files only; for example, 2 MB
			// of 5 MB is 40%.
			int totalProgress = (int) (lastSize * 100 / totalSize);
			((TextView) findViewById(R.id.TextView08)).setText(totalProgress + "%");
			((ProgressBar) findViewById(R.id.ProgressBar02)).setProgress(totalProgress);
		}
	}

	/** Update the screen to show we are now uploading have file x of y. */
	private void setFilenameAndN(String name, String num) {
		((TextView) findViewById(R.id.nofile)).setText(name);
		((TextView) findViewById(R.id.textView1)).setText("File " + num + " of " + files.size());
		((TextView) findViewById(R.id.percent)).setText("0%");
		((ProgressBar) findViewById(R.id.ProgressBar01)).setProgress(0);
		// While hidden, the notification also moves to the new file number.
		if (isHidden) {
			stat.updateMulti((int) (readSize * 100 / totalSize), i + 1, files.size());
		}
	}

	/** Be done with the entire upload process. */
	private void doAllDone() {
		Intent i = new Intent(this, MultiFileResults.class);
		// fe is passed whole as a serializable extra.
		i.putExtra("data", fe);
		startActivity(i);
		finish();
	}

	/**
	 * Reports an error message, if the window is backgrounded sends a notification as well
	 */
	void reportError(Bundle b) {
		DialogInterface.OnClickListener onErrorDismiss = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "No" skips the failed file. If it was the last one, the new thread finds i equal
				// to the size and sends DONE, and that file is not in the results list.
				i++;
				upload(progressManager == null ? 0 : progressManager.getStartTime());
			}
		};
		DialogInterface.OnClickListener onErrorRetry = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "Yes" restarts the thread at the same index.
				upload(progressManager == null ? 0 : progressManager.getStartTime());
			}
		};

		// A dialog needs the visible screen; otherwise the error is stored for onResume and a
		// notification is posted.
		if (!isHidden && !isFinishing()) {
			errorBundle = null;
			new AlertDialog.Builder(context).setTitle(b.getString("messageTitle"))
					.setMessage(b.getString("messageText") + "\nWould you like to try uploading this file again?").setIcon(
							getResources().getDrawable(b.getBoolean("critical") ? R.drawable.alert : R.drawable.info)).setPositiveButton(
							"Yes", onErrorRetry).setNegativeButton("No", onErrorDismiss).show();
		} else {
			errorBundle = b;
			stat.multiUploadErrorMessage(b);
		}
	}

}
