/*
 * Zips one or more local files into a single archive in a Sendspace folder on external storage, on
 * a background thread, while a progress dialog is shown. Both public entry points lead to
 * mergedCompressZip. It sums the input sizes, shows the dialog on the calling thread, then starts
 * a worker that streams each file into its own zip entry. The worker talks to the dialog only
 * through SSMessageHandler messages, and doHandleMessage applies them to the views on the
 * handler's thread. The dialog's button or a dialog cancel set transferCancelled, which the worker
 * checks. At the end a bundle with "result", plus "data" and "size" on success, goes to
 * parentHandler as ZIP_RESULT.
 */
package com.app.sendspace.mobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.sendspace.mobile.R;
import com.framework.fm.ipc.IPCMessage;
import com.framework.fm.network.ProgressDataManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtility {

	/**
	 * Combined byte count of all inputs and bytes written so far across all of them; the ratio
	 * drives the overall bar. Both are reset per run.
	 */
	private long FULL_TOTAL = 0;
	private long CURRENT_TOTAL = 0;
	
	
	/**
	 * Per-file size and bytes written, reset for each file and passed to that file's
	 * ProgressDataManager.
	 */
	private long LOCAL_TOTAL = 0;
	private long LOCAL_CURRENT = 0;
	
	private AlertDialog d;
	private View v;
	
	
	/**
	 * Set on the UI thread by the dialog and read by the worker between reads and between files.
	 */
	private boolean transferCancelled = false;
	
	
	private SSMessageHandler handler;
	
	/**
	 * May be null, in which case the outcome is only logged.
	 */
	private Handler parentHandler = null;
	private Context context;
	
	public ZipUtility(Context c, Handler finalHandler){
		
		this.context = c;
		this.parentHandler = finalHandler;
		
		// The no-argument Handler constructor binds to the calling thread's Looper, so the
		// constructor must run on a thread that has one.
		handler = new SSMessageHandler(this);
		
		transferCancelled = false;
		
	}
	
	
	
	public void compressZip(String file){
		
		 try  {         
			
			List<File> files = new ArrayList<File>();
			files.add(new File(file));
			
			// The archive is named after the file plus ".zip", e.g. "photo.jpg" becomes
			// "photo.jpg.zip". false hides the overall progress bar.
			mergedCompressZip(files,new File(file).getName() + ".zip",false);
            
        } catch(Exception e) {
            
        	e.printStackTrace();
        }
			
	}
	
	public void compressMultiZip(List<File> files,String name){
		mergedCompressZip(files,name,true);	
	}
	
	
	/**
	 * "a.zip" maps to <external storage>/Sendspace/a.zip. If that folder does not exist,
	 * FileOutputStream throws and the run ends with result false.
	 */
	private String constructPathFromName(String name){
		return Environment.getExternalStorageDirectory().getAbsolutePath() + 
				File.separatorChar + "Sendspace" + File.separatorChar + name;
	}
	
	
	private void mergedCompressZip(final List<File> files,final String name,final boolean showTotal){
		
		// Resetting here lets one instance be reused after a cancelled run.
		transferCancelled = false;
		
		//Add the Full Total
		this.FULL_TOTAL = 0;
		this.CURRENT_TOTAL = 0;
		for(File f : files){
			this.FULL_TOTAL += f.length();
		}
		
		// The dialog is built before the worker starts, so the worker's messages always find v and
		// d set.
		makeDialog(showTotal);
		
		Thread th = new Thread(){
			@Override
			public void run(){
				boolean success = false;
				Bundle resultBundle = new Bundle();
			try  {
            
				
				String destinationPath = constructPathFromName(name);						
	            
				FileOutputStream dest = new FileOutputStream(destinationPath);
	            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
				
				byte data[] = new byte[BUFFER_SIZE];
				
				//Loop Files
				for(File f : files){
					
					
					//Check if transfer was cancelled
					if(transferCancelled){
						break;
					}
					
					//Change Text
					IPCMessage.Send(handler,SSMessageHandler.ZIP_NEWNAME,"name",f.getName());
					
	                LOCAL_TOTAL = f.length();
	                LOCAL_CURRENT = 0;
	                
	                FileInputStream fi = new FileInputStream(f);
	                
	                ProgressDataManager progressManager = new ProgressDataManager(handler,LOCAL_TOTAL,context,0);
					
	                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
	                
	                // Entries use only the base name. Two inputs with the same name make
	                // putNextEntry throw, which ends in the catch with result false.
	                ZipEntry entry = new ZipEntry(f.getName());
	                out.putNextEntry(entry);
	                
	                int count;
					// Cancellation is checked before each read, so at most one more buffer is
					// written after the flag is set.
					while(!transferCancelled && (count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
						CURRENT_TOTAL += count;
						LOCAL_CURRENT += count;
						progressManager.transferred(LOCAL_CURRENT);
					}
					
						
					origin.close();
					out.closeEntry();
				}
				
				// finish() and close() run even when cancelled, so the partial archive is closed
				// before it is deleted.
				out.finish();
				out.close();
	            
	            File f = new File(destinationPath);
	            
	            if(transferCancelled){
	            	//Delete file and return nothing
	            	f.delete();
	            	
	            	
	            } else {
	            	
	            	resultBundle.putString("data", f.getAbsolutePath());
	            	resultBundle.putString("size", Formatter.formatFileSize(context, f.length()));
	            	
	            	success = true;
	            }
				
	        } catch(Exception e) {
	        	Log.e("Sendspace", "Error creating zip file: " + e.getLocalizedMessage());
	        	e.printStackTrace();
	        }
			
			//Close the dialog
			IPCMessage.Send(handler,SSMessageHandler.ZIP_CANCEL);
			
			resultBundle.putBoolean("result", success);
			
			if(parentHandler != null){
				IPCMessage.Send(parentHandler,SSMessageHandler.ZIP_RESULT,resultBundle);
			}else {
				Log.w("Sendspace","Unable to set zip result: null handler");
			}
			
			}
		};
		th.start();
	}
	
	
	 static class SSMessageHandler extends Handler {
		 	 
		  public static final int ZIP_PROGRESS = 300;
		  public static final int ZIP_NEWNAME = 400;
		  public static final int ZIP_CANCEL  = 9999;
		  public static final int ZIP_RESULT  = 401;
		  
		  
		 
		  
		  /**
		   * The weak reference keeps a pending message from holding the ZipUtility alive; messages
		   * that arrive after it is collected are dropped.
		   */
		  WeakReference<ZipUtility> mAct;
		  
		  
		    SSMessageHandler(ZipUtility act) { 
		        mAct = new WeakReference<ZipUtility>(act); 
		    }
		  
		    @Override public void handleMessage(Message msg) {
		    
		    ZipUtility innerAct = mAct.get();
		        if (innerAct != null) {
		        	innerAct.doHandleMessage(msg);
		        }
		    }
	};
	
	
	public void doHandleMessage(Message msg) {

		switch (msg.what) {
		case (SSMessageHandler.ZIP_PROGRESS): {
			Bundle b = msg.getData();
			int percent = b.getInt("percent");
			ProgressBar p = (ProgressBar) v.findViewById(R.id.ProgressBar01);
			p.setProgress(percent);
			
			//Global zip
			p = (ProgressBar) v.findViewById(R.id.ProgressBar02);
			//Check if visable
			if(p != null && p.getVisibility() != View.GONE){
				// Overall percent: with inputs of 300 and 700 bytes, after the first file and 200
				// bytes of the second, this gives 500*100/1000 = 50.
				p.setProgress((int)(this.CURRENT_TOTAL * 100/this.FULL_TOTAL));
			}
			
			break;
		}
		
		case(SSMessageHandler.ZIP_NEWNAME):{
			Bundle b = msg.getData();
			TextView tv = (TextView) v.findViewById(R.id.TextView01);
			tv.setText(b.getString("name"));
			break;
		}
		
		// ZIP_RESULT is not handled here because it goes to parentHandler instead.
		case(SSMessageHandler.ZIP_CANCEL):{
			
			//Close the dialog
			d.dismiss();
			break;
		}
		
		}
	}
	
	private void makeDialog(final boolean multidialog){
		
		 LayoutInflater li = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		 v = li.inflate(R.layout.zip_progress,
		null);

		AlertDialog.Builder dd = new AlertDialog.Builder(context);

		dd.setTitle(multidialog ?  "Multi File Zip" :  "File zip").setView(v)
		.setIcon(context.getResources().getDrawable(R.drawable.page_white_compress));
		
		
		// Single-file runs hide the overall bar and its label; doHandleMessage checks the bar's
		// visibility before updating it.
		if(!multidialog){
			ProgressBar p2 = (ProgressBar) v.findViewById(R.id.ProgressBar02);
			p2.setVisibility(View.GONE);
			
			TextView tv = (TextView) v.findViewById(R.id.zipprogress_totallabel);
			tv.setVisibility(View.GONE);
		}
		
		Button b = (Button) v.findViewById(R.id.zipCancelButton);
		// The button only raises the flag; the worker finishes its current read, cleans up and
		// sends ZIP_CANCEL to dismiss the dialog.
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				//Cancel Transfer; the worker thread closes the dialog
				transferCancelled = true;
			}
		});

		
		
		dd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				
				//Cancel Transfer
				transferCancelled = true;
			}
		});
		
		dd.setCancelable(true);

		
		
		d = dd.create();
		
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

		    lp.copyFrom(d.getWindow().getAttributes());

		    lp.width = WindowManager.LayoutParams.FILL_PARENT;
		    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		d.show();
		 
		// Applied after show() so the full-width layout replaces the dialog's default window size.
		d.getWindow().setAttributes(lp);
		
		
		
	}
	
	// Static final constants
	static final int BUFFER_SIZE = 2048;
}
