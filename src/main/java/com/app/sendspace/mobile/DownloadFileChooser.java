/*
 * Activity that takes a sendspace file URL or ID, an optional password and a save folder, then
 * looks up the file and hands off to DownloadFile. onCreate fills the fields from the launching
 * intent and the remembered folder, then checkLogin loads the saved service or sends the user to
 * Login. download() validates input, stores the folder and fetches download info on a worker
 * thread behind a progress dialog. The worker posts the result to the handler built by
 * makeHandler, which checks free space and name clashes, may loop through a rename dialog, and
 * finally starts DownloadFile with the bundle.
 */
package com.app.sendspace.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.filechooser.DirChooser;
import com.app.sendspace.mobile.util.Helper;
import com.framework.fm.ipc.IPCMessage;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.SimpleFileInfo;
import welvovan.Download.DownloadInfo;

@SuppressWarnings("static-access")
public class DownloadFileChooser extends ThemedActivityBase {
private Context context;
private String uri;
/**
 * Message codes read by the handler; a successful lookup is posted under the literal 202 instead
 * of a named constant.
 */
private final int ERROR = 99;
private final int RENAME = 88;
private final int TOAST = 66;
/**
 * Created and shown by download() on the UI thread, dismissed from the worker thread when the
 * lookup ends.
 */
private ProgressDialog pj;
private Handler handler;
public final static String key = "YOUR_API_KEY";
/**
 * Null means not logged in; set from service.bin and passed to DownloadInfo for every lookup.
 */
private SendSpaceService service;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.downloadfilechooser);
		context = this;
		makeHandler();
    	// A data URI such as an opened link takes priority over the "file" and "pass" extras.
    	uri = getIntent().getDataString();
    	if (uri!=null) {
    		((EditText)findViewById(R.id.downloadview_fileurl)).setText(uri);
    	} else {
    		Bundle b = getIntent().getExtras();
    		String file = b.getString("file");
    		if (file != null){
    			((EditText)findViewById(R.id.downloadview_fileurl)).setText(file);
    			((EditText)findViewById(R.id.downloadview_password)).setText(b.getString("pass"));
    		}
    	}
		// Restores the folder that download() saves on each accepted request.
		SharedPreferences settings = context.getSharedPreferences("SSPreferences", Context.MODE_PRIVATE);
		if (settings.contains("LastDownloadFolder")) {
			String lastDownloadFolder = settings.getString("LastDownloadFolder", "");
			if (!StringHelper.isStringEmpty(lastDownloadFolder)) {
				((EditText)findViewById(R.id.dirpath)).setText(lastDownloadFolder);
			}
		}
		checkLogin(true);
	}
	
	/**
	 * With b true a missing service opens Login as request 15, whose result calls this again with
	 * false, so a second failure shows a toast and closes the activity instead of reopening Login.
	 */
	public boolean checkLogin(boolean b) {
		boolean k = false;
		try {
			// Any failure reading or casting the stored object is treated the same as no login.
			service = (SendSpaceService) ObjectFile.fileToObject("service.bin",context);
		} catch (Exception e) {
			service = null;
		}
 		if (service == null) {
			 if (b) {
				 Intent intent = new Intent(context, Login.class);
				 Bundle b1 = new Bundle();
				 b1.putString("key", key);
		    	 intent.putExtras(b1);
				 startActivityForResult(intent, 15);
			 } else {
				 Toast.makeText(context,"You must be logged in to download files!",Toast.LENGTH_LONG).show();
				 finish();
			 }
		}
		return k;
	}
	
	public void browse(View v) {
		Intent i = new Intent(this,DirChooser.class);
		Bundle b = new Bundle();
		b.putString("viewtitle", "Save location");
		i.putExtras(b);
		// Request 4; onActivityResult reads the chosen path from the "data" extra.
		startActivityForResult(i,4);
	}
	
	public void cancel(View v) {
		finish();
	}
	
	public void download(View v) {
		final String dir = ((EditText)findViewById(R.id.dirpath)).getText().toString();
		String file = ((EditText)findViewById(R.id.downloadview_fileurl)).getText().toString();
		final String pass = ((EditText)findViewById(R.id.downloadview_password)).getText().toString();
		if (dir != null && dir.length() != 0) {
			// Six is the shortest ID form, so shorter text cannot match either pattern.
			if (file != null && file.length() >= 6) {
				// Accepts a sendspace file URL or a bare 6 or 8 character file ID
				Pattern p = Pattern.compile("^(http(s)?://)?(www\\.)?sendspace.com/(file|pro|pro/dl)/(([a-zA-Z0-9]{8})|([a-zA-Z0-9]{6}))");
		        Matcher m = p.matcher(file);
		        String last = "";
				// Group 5 is the ID after the path, its 8 character form tried first. find() has no
				// end anchor, so text after the ID is ignored.
				if (m.find()) {
			        last = m.group(5);
			    } else {
			    	// Anchored at both ends, so only the whole input of exactly 6 or 8 letters and
			    	// digits passes; "abc1234" (7 characters) is rejected.
			    	p = Pattern.compile("^(([a-zA-Z0-9]{6})|([a-zA-Z0-9]{8}))$");
			    	m = p.matcher(file);
			    	if (m.find()) {
			    		last = m.group();
			    	} else {
			    		Toast.makeText(context, "Download ID is not a sendspace URL or valid file ID.",Toast.LENGTH_LONG).show();
			    		return;
			    	}
			    }
				// The folder is saved before the lookup, so it is remembered even if the lookup
				// then fails.
				SharedPreferences settings = getSharedPreferences("SSPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = settings.edit();
				e.putString("LastDownloadFolder", dir);
				e.commit();
				final String ff = last;
				Runnable runnable = new Runnable() {
		  			public void run() {
		  				try {
			  				// Network lookup runs off the UI thread; any exception here, including
			  				// a null result, goes to the ERROR branch with its message.
			  				SimpleFileInfo sfi = DownloadInfo.getDownloadInfo(context, service, ff, pass);
			  				try {
			  					// Wrapped separately so a dismiss failure does not turn a
			  					// successful lookup into an error.
			  					if (pj.isShowing()) pj.dismiss();
			  				} catch (Exception e) {
			  					e.printStackTrace();
			  				}
							Bundle b = new Bundle();
							b.putLong("size", sfi.fileSize());
							b.putString	("url", sfi.url());
							b.putString("name", sfi.name());
							b.putString("dir", dir);
		  					// Case 202 in the handler reads exactly these keys: size, url, name
		  					// and dir.
		  					IPCMessage.Send(handler, 202, b);
		  				} catch (Exception e) {
		  					if(pj != null) pj.dismiss();
		  					Message m = new Message();	
		  					Bundle b = new Bundle();
		  					m.what = ERROR;
		  					b.putString("data", e.getMessage());
		  					m.setData(b);
		  					handler.sendMessage(m);
		  				}
		  		    }
		  		};
		  		Thread thread =  new Thread(null, runnable, "MagentoBackground");
				// The dialog is assigned and shown before thread.start(), so pj is already set
				// when the worker dismisses it.
				pj = new ProgressDialog(context);
				pj.setIndeterminate(true);
				pj.setTitle("Please Wait...");
				pj.setMessage("Getting download info...");
				pj.setIcon(context.getResources().getDrawable(R.drawable.info));
				pj.show();
				thread.start();
			} else {
				new AlertDialog.Builder(v.getContext())
				   .setTitle("Error!")
				   .setMessage("File URL / ID must be at least 6 characters long.")
				   .setIcon(context.getResources().getDrawable(R.drawable.alert))
			       .setNegativeButton("Ok", null)
			       .show();
			}
		} else {
			new AlertDialog.Builder(v.getContext())
		       .setTitle("Error!")
		       .setMessage("No Save Directory Chosen!")
		       .setIcon(context.getResources().getDrawable(R.drawable.alert))
		       .setNegativeButton("Ok", null)
		       .show();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case (15) :
				// Request 15 returns from Login; checking again with false ends the activity if
				// login still failed.
				checkLogin(false);
			break;
			case (1) :
				if (resultCode == Activity.RESULT_OK) {
					// Reloads the service written by the login screen when it reports success.
					service = (SendSpaceService) ObjectFile.fileToObject("service.bin", context);
				} else {
					Toast.makeText(context,"You must be logged in to download files!",Toast.LENGTH_LONG).show();
					finish();
				}
			break;
			case (4)	:
		    	if (resultCode == Activity.RESULT_OK) {
		    		// DirChooser returns the chosen path under "data".
		    		Bundle b = data.getExtras();
		    		((EditText)findViewById(R.id.dirpath)).setText(b.getString("data"));
		    	}			
		    break;
		}
	}
	
	/**
	 * Called from onCreate on the UI thread, so handleMessage runs there and can show dialogs and
	 * start activities.
	 */
	public void makeHandler() {
		handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	    switch (msg.what) {
			case (TOAST) :
				// Replaces the progress dialog text with the "msg" string from the message.
				pj.setMessage(msg.getData().getString("msg"));
			break;
			case (ERROR) : {
				Bundle b = msg.getData();
	            try {
					// Errors raised while building or showing this alert are ignored.
					new AlertDialog.Builder(context)
				       .setTitle("Error!")
				       .setMessage("Could not retrieve file! The following error has occured: " + b.getString("data"))
				       .setIcon(context.getResources().getDrawable(R.drawable.alert))
				       .setNegativeButton("Ok", null)
				       .show();
	            } catch (Exception e) {
	            	
	            }				
			break;
			}
			case (RENAME) : {
				final Bundle b = msg.getData();
				String tmp = "";
				try {
					// Extension is taken from the last dot, e.g. "report.pdf" gives ".pdf"; a name
					// with no dot throws and leaves it empty.
					tmp = b.getString("name").substring(b.getString("name").lastIndexOf("."));
				} catch (Exception e) {}
				final String ext = tmp;
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Rename File");
				alert.setMessage("Note: File extension automatically added!");
				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				input.setSingleLine(true);
				alert.setView(input);
				alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			      String value = input.getText().toString();
			      // A blank or already taken name reposts RENAME with the same bundle, which
			      // reopens this dialog.
			      if (value.length() == 0) {
			    	  Toast.makeText(context, "File name cannot be left blank!", Toast.LENGTH_SHORT).show();
			    	  Message m = new Message();	
	  					m.what = RENAME;
	  					m.setData(b);
	  					handler.sendMessage(m);
			      } else if ((new File(b.getString("dir") + value + ext)).exists()) {
			    	  Toast.makeText(context, "File by that name already exists!", Toast.LENGTH_SHORT).show();
			    	  Message m = new Message();	
	  					m.what = RENAME;
	  					m.setData(b);
	  					handler.sendMessage(m);
			      } else if ((new File(b.getString("dir") + value + ext)).exists()) {
			    	  Toast.makeText(context, "File by that name already exists!", Toast.LENGTH_SHORT).show();
			    	  Message m = new Message();	
	  					m.what = RENAME;
	  					m.setData(b);
	  					handler.sendMessage(m);
			      } else {
			    	  // The new name replaces "name" in the bundle that goes to DownloadFile.
			    	  b.putString("name", value + ext);
			    	  Intent i = new Intent(context,DownloadFile.class);
			    	  i.putExtras(b);
			    	  startActivity(i);
			    	  finish();
			      }
			    }
			  });
			  alert.setNegativeButton("Cancel", null);
			  alert.show();
			break;
			}
			case 202: {
				final Bundle b = msg.getData();
				String destination = b.getString("dir");
				Long size = b.getLong("size");
				Long freeSpace = Helper.getFreeSpaceAt(destination);
				// A negative free-space value skips the check; e.g. size 5000000 with 3000000 free
				// shows the not-enough-space notice and stops here.
				if (freeSpace >= 0 && size > freeSpace) {
					Helper.notEnoughSpace(context, null);
					return;
				}
				final String name = b.getString("name");
				// Path is dir and name joined as given; on a clash the user can rename, overwrite,
				// or cancel and stay on this screen.
				if ((new File(destination + name)).exists()) {
					DialogInterface.OnClickListener rename = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						Message m = new Message();	
  						m.what = RENAME;
  						m.setData(b);
  						handler.sendMessage(m);
					} };
					DialogInterface.OnClickListener cont = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					  Intent i = new Intent(context,DownloadFile.class);
					  i.putExtras(b);
					  startActivity(i);
					  finish();
				    } };
					new AlertDialog.Builder(context)
					   .setTitle("File Already Exists!")
					   .setMessage("\"" + name + "\" already exists! Would you like to rename file?")
				       .setIcon(context.getResources().getDrawable(R.drawable.alert))
				       .setPositiveButton("Rename", rename)
				       .setNegativeButton("Cancel", null)
				       .setNeutralButton("Overwrite",cont)
				       .show();
				} else {
				  // No clash, so the download starts at once and this chooser closes.
				  Intent i = new Intent(context,DownloadFile.class);
				  i.putExtras(b);
				  startActivity(i);
				  finish();
				}
			break;
			}
	    }
	  }
	};
}
	
}
