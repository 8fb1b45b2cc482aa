/*
 * Downloads one file from the URL in the launching intent to dir + name on a background thread,
 * showing progress on screen or, while the activity is hidden, in a status notification. onCreate
 * either starts the worker or, when the extras carry "done", shows the finished state only. The
 * worker issues ranged GET requests and retries with resume after failures, then posts message 201
 * on success or 9997 on error to SSMessageHandler. The handler calls updateTransfer,
 * finishDownload or reportError on the UI thread. The isDone, isHidden and isCanceled flags are
 * shared between the UI thread and the worker and decide where progress and errors are shown.
 */
package com.app.sendspace.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.status.Status;
import com.framework.fm.network.ProgressDataManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class DownloadFile extends ThemedActivityBase {
	/**
	 * Carries messages from the worker thread back to the UI thread; created in onCreate only when
	 * extras are present.
	 */
	private SSMessageHandler handler;
	private String url = "";
	private String name;
	private String dir;
	private long size;
	private Status stat;
	/**
	 * Request in flight, written by the worker and aborted and cleared in its finally block; the
	 * error-dismiss handler also aborts it.
	 */
	HttpGet httpreq = null;
	private boolean isDone = false;
	private boolean isHidden = false;
	/**
	 * Read by the worker's read and retry loops, so a confirmed cancel stops the transfer without
	 * sending a finish or error message.
	 */
	private boolean isCanceled = false;
	private Context context;
	/**
	 * An error that arrived while the activity was hidden, held so onResume can show the dialog
	 * later.
	 */
	private Bundle errorBundle = null;
	/**
	 * Replaced on each worker run; its start time is passed to a retried download so elapsed-time
	 * figures continue from the first attempt.
	 */
	private ProgressDataManager progressManager = null;

	/**
	 * Number of consecutive failed attempts allowed before the download is reported as an error.
	 */
	private static final int DOWNLOAD_RETRIES = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.downloadfile);

		context = this;

		Button bc = (Button) findViewById(R.id.button_cancel);
		bc.setVisibility(View.VISIBLE);

		Button bd = (Button) findViewById(R.id.button_download_done);
		bd.setVisibility(View.INVISIBLE);

		Bundle b = getIntent().getExtras();

		if (b == null) {
			Status.cancelrunningNotificationWithId(this, Status.DOWNLOAD_ID);
			Status.cancelrunningNotificationWithId(this, Status.DOWNLOAD_FAILED);
			finish();
		} else {
			url = b.getString("url");
			size = b.getLong("size");
			name = b.getString("name");
			dir = b.getString("dir");
			stat = new Status(this);
			handler = new SSMessageHandler(this);

			// The "done" extra is added by finishDownload to the bundle given to the done
			// notification, so reopening from that notification shows the result without
			// downloading again.
			if (b.containsKey("done")) {
				isHidden = false;
				isDone = true;
				TextView download_speed = (TextView) findViewById(R.id.download_speed);
				download_speed.setText("-");

				TextView e = (TextView) findViewById(R.id.TextView07);
				e.setText("-");

				finishDownload();
			} else {
				TextView fn = (TextView) findViewById(R.id.download_file);
				fn.setText(name);

				TextView pv = (TextView) findViewById(R.id.download_downloaded);
				pv.setText("0 of " + Formatter.formatFileSize(context, size));

				TextView t = (TextView) findViewById(R.id.download_speed);
				t.setText("N/A");
				// A fresh download starts with no resume and a base start time of 0.
				download(false, 0);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			if (!isDone)
				cancel(null);
			else
				finish();
		return false;
	}

	public void cancel(View view) {
		DialogInterface.OnClickListener confirm = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isCanceled = true;
				// The path is built by plain concatenation, so dir must already end with a
				// separator; the partial file is removed on cancel.
				File file = new File(dir + name);
				file.delete();
				isHidden = false;
				stat.cancelDownload();
				finish();
			}
		};

		new AlertDialog.Builder(context)
				.setTitle("Cancel Download?")
				.setMessage("Are you sure you want to cancel this download?")
				.setIcon(
						context.getResources().getDrawable(
								R.drawable.question))
				.setPositiveButton("Ok", confirm)
				.setNegativeButton("Cancel", null).show();
	}

	protected void onPause() {
		super.onPause();
		// Leaving the screen mid-download moves progress to a notification; isHidden then routes
		// updates and errors there.
		if (!isCanceled && !isDone) {
			stat
					.startDownloadNotification(name, getIntent()
							.getExtras());
			if (!isDone)
				isHidden = true;
		}
	}

	protected void onResume() {
		super.onResume();
		// Coming back removes that notification and shows any error deferred while hidden.
		stat.cancelDownload();
		isHidden = false;

		if (errorBundle != null) {
			reportError(errorBundle);
			errorBundle = null;
		}
	}

	public void download(final boolean doresume, final long baseStartTime) {

		Runnable download = new Runnable() {
			// Shared with resumableDownload, which resets it after every chunk read, so it counts
			// consecutive failures with no progress in between.
			int retries = 0;

			private boolean resumableDownload(final DefaultHttpClient httpclient,
					final File file, final String url, boolean resume,
					ProgressDataManager progressManager) {
				BufferedOutputStream output = null;
				BufferedInputStream buffin = null;
				boolean result = true;

				String range_str = null;

				try {
					long base = 0;
					// On resume the bytes already on disk become the offset; for example a
					// 1,048,576-byte partial file gives "bytes=1048576-". An empty or missing file
					// falls back to "bytes=0-".
					if (resume) {
						base = file.length();

						if (base > 0)
							range_str = "bytes="+base+"-";
					}

					httpreq = new HttpGet(url);

					if (range_str != null)
						httpreq.setHeader("Range", range_str);
					else
						httpreq.setHeader("Range", "bytes=0-");

					httpreq.setHeader("X-NOERROR-9", "true");
					
					HttpResponse response = httpclient.execute(httpreq);

					int httpcode = response.getStatusLine().getStatusCode();
					
					// Only accept 206 Partial Content
					if (httpcode != 206) {
						Log.d("SSDownload", "Invalid HTTP response code: " + httpcode);
						throw new IOException("HTTP response code is " + httpcode);
					}

					// Appends only when resuming from a non-zero offset; otherwise the file is
					// truncated and rewritten.
					output = new BufferedOutputStream(new FileOutputStream(
								file, (base > 0)));
					buffin = new BufferedInputStream(response.getEntity()
								.getContent());

					byte[] buffer = new byte[8192];
					int bytesRead = 0;
					long totalRead = 0;

					// Ends at end of stream or on cancel; a cancel ends with result still true,
					// and run then suppresses the finish message.
					while ((bytesRead = buffin.read(buffer)) > 0 && !isCanceled) {
						output.write(buffer, 0, bytesRead);
						totalRead += bytesRead;
						// Reports the absolute position, offset included, so progress stays
						// correct across resumed attempts.
						progressManager.transferred(totalRead + base);
						retries = 0;
					}
					
				} catch (IOException ioe) {
					result = false;
				} finally {
					if (output != null) {
						try {
							output.flush();
						} catch (IOException ex) {
						}
						try {
							output.close();
						} catch (IOException ex) {
						}
					}

					if (buffin != null) {
						try {
							buffin.close();
						} catch (IOException ex) {
						}
					}
				
					// Aborting releases the connection even after a normal finish, and clearing
					// the field lets reportError skip an abort.
					if (httpreq != null) {
						httpreq.abort();
						httpreq = null;
					}
				}
				
				return result;
			}

			@Override
			public void run() {
				// Local copy because every attempt after a failure must resume from the partial
				// file.
				boolean resume = doresume;
				
				boolean result = false;
				File file = new File(dir + name);
				try {
					progressManager = new ProgressDataManager(handler, size, context, baseStartTime);

					DefaultHttpClient httpclient = new DefaultHttpClient();
					httpclient
							.getParams()
							.setParameter(
									"http.useragent",
									"SendSpace for Android v"
											+ context
													.getString(R.string.app_version));
					httpclient.getParams().setParameter(
							CoreProtocolPNames.PROTOCOL_VERSION,
							HttpVersion.HTTP_1_1);
					
					// retries is advanced only on failure; the third consecutive failure throws
					// before sleeping. The waits are (retries+1)*5 s, which is 10 s after the
					// first failure and 15 s after the second.
					for(retries=0; retries<DOWNLOAD_RETRIES && !isCanceled; ) {
						result = resumableDownload(httpclient, file, url, resume, progressManager);

						// A failure caused by cancelling exits through the else branch without
						// retrying.
						if (!result && !isCanceled) {
							retries++;
							
							if (retries >= DOWNLOAD_RETRIES)
								throw new IOException("Network error while downloading");
						
							resume = true;
							
							try {
								Thread.sleep((retries+1)*5*1000);
							} catch(InterruptedException ie2) {}	
						} else { // FINISHED
							break;
						}
					}
					
				} catch (Exception e) {
					// Any exception becomes a critical error bundle and is shown through
					// reportError, which offers a resumed retry.
					e.printStackTrace();
					Message msg = new Message();
					Bundle errorBundle = new Bundle();
					errorBundle.putString("messageTitle", "Download error");
					errorBundle.putString("messageText",
							"An error happened during download: "
									+ e.getLocalizedMessage());
					errorBundle.putBoolean("critical", true);
					// display error message
					msg.what = 9997;
					msg.setData(errorBundle);
					handler.sendMessage(msg);
				} finally {
					// Sent only when the last attempt succeeded and the user did not cancel.
					if (!isCanceled && result == true) {
						Message msg = new Message();
						// download finished
						msg.what = 201;
						handler.sendMessage(msg);
					}
				}
			}
		};
		Thread t1 = new Thread(null, download, "MagentoBackground");
		t1.start();
	}

	void updateTransfer(Bundle b) {
		// While hidden, the same percentage also updates the download notification.
		if (isHidden && !isDone) {
			stat.updateDownloadNotification(name, b.getInt("percent"),
					getIntent().getExtras());
		}

		TextView percentTxt = (TextView) findViewById(R.id.download_percent);
		percentTxt.setText(b.getInt("percent") + "%");

		ProgressBar pb = (ProgressBar) findViewById(R.id.download_progress);
		pb.setProgress(b.getInt("percent"));

		TextView pb2 = (TextView) findViewById(R.id.download_downloaded);
		pb2.setText(Formatter.formatFileSize(context, b.getLong("transferred"))
				+ " of " + Formatter.formatFileSize(context, size));

		TextView speed = (TextView) findViewById(R.id.download_speed);
		speed.setText(b.getString("speed"));

		TextView elapsed = (TextView) findViewById(R.id.TextView07);
		elapsed.setText(b.getString("elapsed"));

		TextView timeleft = (TextView) findViewById(R.id.TextView09);
		timeleft.setText(b.getString("timeleft"));
	}

	void finishDownload() {
		isDone = true;

		// When hidden, the progress notification is replaced by a done notification whose extras
		// carry "done" for onCreate.
		if (isHidden) {
			Bundle doneBundle = getIntent().getExtras();
			doneBundle.putBoolean("done", true);

			stat.downloadDone(name, doneBundle);
		}

		stat.cancelDownload();

		TextView percentTxt = (TextView) findViewById(R.id.download_percent);
		percentTxt.setText("100%");

		ProgressBar pb = (ProgressBar) findViewById(R.id.download_progress);
		pb.setProgress(100);
		File file = new File(dir + name);
		TextView pb2 = (TextView) findViewById(R.id.download_downloaded);
		// The size shown comes from the file on disk, not the expected size.
		pb2.setText(Formatter.formatFileSize(context, file.length()));

		TextView timeleft = (TextView) findViewById(R.id.TextView09);
		timeleft.setText("Done");

		Button bc = (Button) findViewById(R.id.button_cancel);
		bc.setVisibility(View.INVISIBLE);

		Button bd = (Button) findViewById(R.id.button_download_done);
		bd.setVisibility(View.VISIBLE);
	}

	public void downloadDone(View view) {
		finish();
	}

	void reportError(Bundle b) {
		DialogInterface.OnClickListener onErrorDismiss = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				isHidden = false;
				stat.cancelDownload();
				isDone = true;
				if (httpreq != null)
					httpreq.abort();
				File file = new File(dir + name);
				file.delete();
				finish();
			}
		};
		DialogInterface.OnClickListener onErrorRetry = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Retry resumes from the existing partial file and keeps the original start time
				// when a progress manager exists.
				download(true, (progressManager == null) ? (0) : (progressManager.getStartTime()));
			}
		};

		// When hidden or finishing, no dialog can be shown, so the error goes to a notification
		// and is kept for onResume.
		if (isHidden || isFinishing() == true) {
			errorBundle = b;
			stat.downloadErrorMessage(name, b);
		} else {
			errorBundle = null;
			new AlertDialog.Builder(context).setTitle(
					b.getString("messageTitle")).setMessage(
					b.getString("messageText")
							+ "\nWould you like to retry the download?")
					.setIcon(
							getResources().getDrawable(
									b.getBoolean("critical") ? R.drawable.alert
											: R.drawable.info))
					.setPositiveButton("Yes", onErrorRetry).setNegativeButton(
							"No", onErrorDismiss).show();
		}
	}

	/* Holds the activity through a WeakReference to prevent leaking it */
	static class SSMessageHandler extends Handler {
		WeakReference<DownloadFile> mAct;

		SSMessageHandler(DownloadFile act) {
			mAct = new WeakReference<DownloadFile>(act);
		}

		public void handleMessage(Message msg) {
			// A collected activity means late messages from the worker are silently dropped.
			DownloadFile innerAct = mAct.get();
			if (null != innerAct) {
				// Message codes other than these three are ignored.
				switch (msg.what) {
				case 300: // transfer status
					innerAct.updateTransfer(msg.getData());
					break;
				case 201: // download finished
					innerAct.finishDownload();
					break;
				case 9997: // display message
					innerAct.reportError(msg.getData());
					break;
				}
			}
		}
	}

}
