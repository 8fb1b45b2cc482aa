/*
 * Builds the app's popup dialogs: a file's action menu, the download, upload and "My Files" menus,
 * and a rename prompt. Each menu fills a list of option rows, shows it through FilesAdapter in an
 * AlertDialog, and switches on the tapped position. Each chosen action starts another Activity
 * with a Bundle of extras. The "service" extra is the logged-in service object (passed in, or read
 * from "service.bin"), and "key" is the shared key constant. Work that must finish later is posted
 * as Message objects to one Handler made in the constructor, and ZipUtility is given that Handler.
 * FileOptions stores the list adapter and row index in fields so that the rename branch of the
 * Handler can update that row afterwards.
 */
package com.app.sendspace.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.Launcher;
import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.camera.ImageCapture;
import com.app.sendspace.mobile.filechooser.FileChooser;
import com.app.sendspace.mobile.filechooser.IconifiedTextListAdapter;
import com.app.sendspace.mobile.multifile.MultiSelect;
import com.app.sendspace.mobile.onaccount.ViewAccountFiles;
import com.app.sendspace.mobile.uploading.Uploader;
import com.app.sendspace.mobile.util.ZipUtility;
import com.framework.fm.ipc.IPCMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import welvovan.Authentication.SendSpaceService;

/**
 * An object which handles popup menu(s) and other generic popup dialogs.<br>
 * 
 */
public class Dialogs {
	
	//ipc things
	private final int TOAST = 0;
	/**
	 * Message codes switched on in handleMessage. Code 401 is also handled there and is posted by
	 * the zip branch of FileOptions.
	 */
	private final int ERROR_SIZE = 1;
	private final int RENAME = 4;
	
	/**
	 * Dismissed when a TOAST message arrives, just before its text is shown.
	 */
	private ProgressDialog prj;
	private Context context;
	
	/**
	 * The adapter and row of the last FileOptions call; the rename handler updates this row, so
	 * they must still refer to the list shown when the rename is accepted.
	 */
	private IconifiedTextListAdapter act;
	private int itemLoc;
	
	/**
	 * Main handler used to IPC messages sent from helper threads.
	 */
	private Handler handler;
	
	
	/**
	 * The Context is used for every dialog, toast and intent, and is cast to Activity before
	 * starting activities for a result or finishing, so it must be an Activity.
	 */
	public Dialogs(Context c){
		context=c;
		makeHandler();
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the calling thread, so this must run on the
	 * UI thread for the dialogs and toasts it shows.
	 */
	public void makeHandler()
	{
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					// The Bundle holds "name", the file's absolute path, and "dir", its parent
					// folder with a trailing slash; it is reused unchanged when the prompt is
					// shown again.
					case RENAME:
					{
						final Bundle b = msg.getData();
						String tmp="";
						try
						{
							 // The extension is taken from the last "." in the file's name and
							 // includes the dot, e.g. "/sdcard/a/photo.jpg" gives ".jpg". With no
							 // dot, lastIndexOf returns -1, substring(-1) throws, and ext stays
							 // "".
							 String name = new File(b.getString("name")).getName();
							 tmp = name.substring(name.lastIndexOf("."));
						}
						catch(Exception e)
						{
							
						}
						// Copied into a final local so the button listener below can read it.
						final String ext = tmp;
						
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle("Rename File");
						alert.setMessage("Note: File extension automatically added!");
						
						final EditText input = new EditText(context);
						// A single-line field without suggestions; the user types only the base
						// name, and ext is appended on accept.
						input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						input.setSingleLine(true);
						alert.setView(input);
						
						alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() 
				    	{
				    		public void onClick(DialogInterface dialog, int whichButton) 
				    		{
				    			String value = input.getText().toString();
				    			// A blank name shows a toast and posts the same RENAME message
				    			// again, so the prompt reopens until a valid name is given or
				    			// Cancel is pressed.
				    			if(value.length()==0)
				    			{
				    				Toast.makeText(context,"File name cannot be left blank!",Toast.LENGTH_SHORT).show();
				    				Message m = new Message();
				    				m.what=RENAME;
				    				m.setData(b);
				    				handler.sendMessage(m);
				    			}
				    			else
				    			{
				    				System.out.println(new File(b.getString("dir")+value+ext).getAbsolutePath());
			    					// The target is dir + value + ext; for example, dir
			    					// "/sdcard/a/", value "trip" and ext ".jpg" give
			    					// "/sdcard/a/trip.jpg". If that file exists, the prompt
			    					// reopens as for a blank name.
			    					if(new File(b.getString("dir")+value+ext).exists())
			    					{
			    						Toast.makeText(context,"File by that name already exists!",Toast.LENGTH_SHORT).show();
			    						Message m = new Message();
					    				m.what=RENAME;
					    				m.setData(b);
					    				handler.sendMessage(m);
			    					}
			    					else
			    					{
			    						File ff = new File(b.getString("dir")+value+ext);
			    						// The list row is updated only when renameTo reports
			    						// success; on failure nothing is shown and the row keeps
			    						// the old file.
			    						if (new File(b.getString("name")).renameTo(ff))
			    							act.updateItem(itemLoc, ff);
			    					}
				    			}
				    		}
				    	});
				    	// A null listener just closes the dialog, so the file keeps its name.
				    	alert.setNegativeButton("Cancel", null);
				    	alert.show();
					}
					break;
					case TOAST:
						
						prj.dismiss();
						// Shows the "text" string of the message's Bundle for a long duration.
						Toast.makeText(context,msg.getData().getString("text"),Toast.LENGTH_LONG).show();
					break;
					case ERROR_SIZE:
						Toast.makeText(context,"Email(s) cannot be blank!",Toast.LENGTH_LONG).show();
					break;
					// Code 401 starts the upload of a finished file; the Bundle must carry a
					// "result" flag, and when it is false or the Bundle is null nothing happens.
					case 401:
						SendSpaceService service=null;
						Intent i=null;
						Bundle b = msg.getData();
						if(b==null)
						{
							break;
						}
						if(b.getBoolean("result"))
						{
							try
							{
								// Any failure reading the saved service leaves service null, and
								// the upload still starts with a null "service" extra.
								service = (SendSpaceService) ObjectFile.fileToObject("service.bin",context);
							}
							catch(Exception e)
							{
								
							}
							i = new Intent(context,Uploader.class);
							// The received Bundle already carries "data" and "size"; the key and
							// service are added to it before it becomes the Uploader intent's
							// extras.
							b.putString("key",key);
							
							b.putSerializable("service", service);
							i.putExtras(b);
							context.startActivity(i);
							((Activity)context).finish();
						}
					break;
				}
			}
		};
	}
	
	/**
	 * Option dialog when selecting a file from the file chooser.
	 * @param f
	 * @param fc
	 */
	public void FileOptions(final File f, final IconifiedTextListAdapter fc, final int loc)
	{
		// Saved for the rename handler, which runs after this method returns.
		act = fc;
		itemLoc = loc;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("File: " + f.getName());
        builder.setIcon(context.getResources().getDrawable(R.drawable.page_white_wrench));
        // Positions follow the order built in loadFileOptions: 0 Select, 1 Preview, 2 Zip &
        // Upload, 3 Rename, 4 Delete; position 5, Cancel, has no case, so tapping it only closes
        // the menu.
        builder.setAdapter(loadFileOptions(), new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int item)
            {
        		switch(item)
        		{
        			case 0://upload selected file.
        				// 4294967295 is 2^32 - 1 bytes; a file of exactly that length is accepted,
        				// and one byte longer gets the "too big" dialog.
        				long max_device_size = 4294967295L;
        				if(f.length() > max_device_size) 
	        			{
        					new AlertDialog.Builder(context).setTitle("File is too big")
							.setIcon(context.getResources().getDrawable(R.drawable.alert))
        					.setMessage("Currently, the sendspace android application can only upload files up to 4GB in size.")
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
									// The Ok button only closes the alert; no upload starts.
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
							})
							.show();
	        			}
        				else
        				{
        					//upload file with application settings.
        					SendSpaceService service=null;
        					
        					try
        					{
        						service = (SendSpaceService) ObjectFile.fileToObject("service.bin",context);
        					}
        					catch(Exception e)
        					{
        						
        					}
        					// Uploader gets the absolute path as "data", a human-readable size
        					// from Formatter as "size", plus the key and the service; the current
        					// Activity then finishes.
        					Intent i = new Intent(context,Uploader.class);
        					Bundle b = new Bundle();
        					b.putString("data", f.getAbsolutePath());
        					b.putString("size",Formatter.formatFileSize(context,f.length()));
        					b.putString("key",key);
        					b.putSerializable("service", service);
        					i.putExtras(b);
        					context.startActivity(i);
        					((Activity)context).finish();
        				}
        				
        			break;
	        		case 1://preview selected file.
	        			try
	        			{//Open the file with a external application.
	            			// Any exception from Launcher, such as no app able to open the file,
	            			// becomes a toast.
	            			Launcher.launch(context, f);
	            		}
	            		catch(Exception e)
	            		{
	            			Toast.makeText(context,"Unable to find a external application to preview this file!",Toast.LENGTH_LONG).show();
	            		}
	        		break;
	        		case 2://zip selected file.
	        			// The ".zip" check is case-sensitive, so "a.ZIP" is compressed again;
	        			// ZipUtility gets this handler so it can post its results back here.
	        			if(!f.getName().endsWith(".zip"))
	        			{
	        				new ZipUtility(context,handler).compressZip(f.getAbsolutePath());
	        			}
	        			else
	        			{
	        				Toast.makeText(context,"File is already zipped!",Toast.LENGTH_LONG).show();
	        				// An already zipped file skips compression: a 401 message with result
	        				// true and the file's path and size is posted, so the handler starts
	        				// Uploader directly.
	        				Bundle b = new Bundle();
	        				b.putBoolean("result", true);
    	        			b.putString("data", f.getAbsolutePath());
    	        			b.putString("size",Formatter.formatFileSize(context,f.length()));
    	        			IPCMessage.Send(handler,401,b);
	        			}
	        		break;
	        		case 3://rename
	        			// The prompt is shown through the handler rather than here; the RENAME
	        			// case builds it from this Bundle.
	        			Message m = new Message();
	    				m.what=RENAME;
	    				Bundle b = new Bundle();
	    				b.putString("name", f.getAbsolutePath());
	    				// The trailing slash lets the rename handler join dir and the new name by
	    				// plain concatenation.
	    				b.putString("dir", f.getParent()+"/");
	    				m.setData(b);
	    				handler.sendMessage(m);
	        			
	        		break;
	        		case 4://deletes selected file.
	        			new AlertDialog.Builder(context).setTitle("Delete?")
	        			.setIcon(context.getResources().getDrawable(R.drawable.question))
						.setMessage("Are you sure you want to delete \""+f.getName()+"\"? Selecting Yes will permanently remove file from sdcard!")
						.setNegativeButton("No",null)
						.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									// The row is removed from the list after the delete call,
									// whatever that call returns.
									f.delete();
									fc.remove(loc);
								}
						}).show();
	        		break;
        		}
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Load file options.
	 * @return
	 */
	private FilesAdapter loadFileOptions()
	{
		// The order of these rows fixes the positions that FileOptions switches on, so reordering
		// them means changing its cases too.
		List<option> o = new ArrayList<option>();
		o.add(new option("Select","Choose this file to upload."
				,context.getResources().getDrawable(R.drawable.page_white_add)));
		o.add(new option("Preview","View this file."
				,context.getResources().getDrawable(R.drawable.page_white_go)));
		o.add(new option("Zip & Upload","Compress file and upload it."
				,context.getResources().getDrawable(R.drawable.page_white_compress)));
		o.add(new option("Rename","Change the name of this file."
				,context.getResources().getDrawable(R.drawable.page_white_edit)));
		o.add(new option("Delete","Delete this file."
				,context.getResources().getDrawable(R.drawable.page_white_delete)));
		o.add(new option("Cancel","Close file options dialog."
				,context.getResources().getDrawable(R.drawable.cross)));
		return new FilesAdapter(o);
	}
	
	/**
	 * Simple option data structure.
	 * 
	 */
	public class option
	{
		public String name;
		public String data;
		public Drawable ico;
		public option(String n,String d,Drawable i)
		{
			name=n;
			data=d;
			ico=i;
		}
	}

	/**
	 * Adapter for custom view.
	 * 
	 */
	public class FilesAdapter extends BaseAdapter
	{
		private List<option> items;
		public FilesAdapter(List<option> d)
		{
			items=d;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused, and a new one is inflated only when none is given.
			if(v == null) 
	        {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.uploadedfilesview2, null);
	        }
			option o = items.get(position);
			// Each of the three views is set only if the layout has it, so a missing view is
			// skipped rather than failing.
			if (o != null) 
			{
				//icon top text bottom text
	            TextView tt = (TextView) v.findViewById(R.id.toptext);
	            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
	            ImageView ico = (ImageView) v.findViewById(R.id.icon);
	                
	            if (tt != null){
	            	tt.setText(o.name);}
	            if(bt != null){
	            	bt.setText(o.data);
	            }
	            if(ico != null){
	                ico.setImageDrawable(o.ico);
	            }
	        }
			return v;
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0; the dialogs here use only the tapped position.
			return 0;
		}
	}
	
	/**
	 * Sent as the "key" extra to Uploader, Login and Register.
	 */
	public static final String key="YOUR_API_KEY";

	/**
	 * Downloading menu. Determines if to use account or guest download.
	 * @param service
	 * @param ss
	 */
	public void download_menu(final SendSpaceService service,final sendspace ss)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		List<option> o = new ArrayList<option>();
		
		// With a service, positions 0 and 1 mean URL download and account download; without one
		// they mean Login and Register. The listener below checks service again to tell which.
		if(service!=null)
		{
			builder.setTitle("Download");
			
			o.add(new option("Download","Download file from sendspace URL.",
					context.getResources().getDrawable(R.drawable.page_white_put)));
			
			o.add(new option("Download From Account","Download file from account.",
					context.getResources().getDrawable(R.drawable.page_white_put)));
		}
		else
		{
			builder.setTitle("You need a sendspace account to download files!");
			
			o.add(new option("Login","Login with your existing account.",
					context.getResources().getDrawable(R.drawable.page_white_put)));
			
			o.add(new option("Register","Get a free account!",
					context.getResources().getDrawable(R.drawable.page_white_put)));
		}
		
		builder.setAdapter(new FilesAdapter(o),
		new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {
		    		Intent i;
		            switch(item)
		            {
		            	case 0:

		            		//download from a sendspace URL.
		            		if(service!=null)//using an existing account.
		            		{
		            			i = new Intent(context,DownloadFileChooser.class);
		            			Bundle b = new Bundle();
		            			b.putSerializable("service", service);
		            			i.putExtras(b);
		            			context.startActivity(i);
		            		}
		            		else//log in first.
		            		{
		            			i = new Intent(context,Login.class);
		            			Bundle b = new Bundle();
		            			b.putString("key", key);
		            			i.putExtras(b);
		            			// Login and Register are started for a result with request code 1
		            			// on ss, not on context.
		            			ss.startActivityForResult(i, 1);
		            		}
		            		// Set in both branches once the activity has been started.
		            		ss.isTask=true;
		            	break;
		            	case 1:
		            		
		            		//download from the account.
		            		if(service!=null)//using an existing account.
		            		{
		            			i = new Intent(context,ViewAccountFiles.class);
		            			Bundle b = new Bundle();
		            			b.putSerializable("service", service);
		            			b.putString("viewtitle", "Choose a file to download");
		            			i.putExtras(b);
		            			context.startActivity(i);
		            		}
		            		else//need to register.
		            		{
		            			i = new Intent(context,Register.class);
		            			Bundle b = new Bundle();
		            			b.putString("key", key);
		            			i.putExtras(b);
		            			ss.startActivityForResult(i,1);
		            		}
		            		ss.isTask=true;
		            		
		            		
		            	break;
		            }
		    	}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Upload dialog to choose what file type to select to upload.
	 * @param ss
	 */
	public void upload(final sendspace ss)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Upload");
		builder.setAdapter(loadOptions(), new DialogInterface.OnClickListener() 
		{
	    	public void onClick(DialogInterface dialog, int item)
	    	{
	    		// without a camera the capture image/video entries are missing, so shift later items
	    		item = !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && item > 2 ? item+2 : item;
	    		switch(item)
	    		{
	    			case 0:
	    				//upload files option.
	    				Intent i = new Intent(context,FileChooser.class);
            			Bundle b = new Bundle();
            			b.putString("viewtitle", "Select a file to upload");
            			// FileChooser and MultiZip both use request code 3; MultiSelect uses 6,
            			// image capture 4, video and sound 5, the external chooser 7.
            			i.putExtras(b);
            			((Activity)context).startActivityForResult(i,3);
            			
            			ss.isTask=true;
	    			break;
	    			case 1:
    					SendSpaceService service = (SendSpaceService) ObjectFile.fileToObject("service.bin",context);
    					// A null service read from "service.bin" is taken to mean the user is not
    					// logged in, so multi-file upload is refused with a toast.
    					if(service==null)
    					{
    						Toast.makeText(context,"You must be logged in to use this feature!",Toast.LENGTH_LONG).show();
    					}
    					else
    					{
    						i = new Intent(context,MultiSelect.class);
    						((Activity)context).startActivityForResult(i, 6);
    						ss.isTask=true;
    					}
	    			break;
	    			case 2:
	    				//zip and upload multiple files option.
	    				dialog.dismiss();
    					
		            	i = new Intent(context,MultiZip.class);
		            	((Activity)context).startActivityForResult(i,3);
		            	ss.isTask=true;
	    			break;
	    			case 3:
	    				//capture images.
	    				dialog.dismiss();
	    				
	    				Intent intent = null;
	    				// With the native camera preference, a generated path is stored on ss
	    				// before the capture intent asks the camera app to write there, so the
	    				// result can find the image.
	    				if(Preferences.nativeCamera(context))
	    				{
	    					try
	    					{
	    						String filename = ImageCapture.generateImagePath();
	    						ss.setStorageImagePath(filename);
	    						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filename)));
	    					}
	    					catch(Exception e)
	    					{
	    						intent = null;
	    					}
	    				}
	    				if(intent == null)
	    				{
	    					// If building the native intent failed, or the preference is off, the
	    					// stored path is cleared and the app's own ImageCapture activity is
	    					// used instead.
	    					ss.setStorageImagePath(null);
	    					intent = new Intent(context,ImageCapture.class);
	    				}
	    				
	    				try
	    				{
			    			((Activity)context).startActivityForResult(intent,4);
			    			ss.isTask=true;
	    				}
	    				catch(ActivityNotFoundException ex)
	    				{
	    					Toast.makeText(context, "No image capture device was found!", Toast.LENGTH_LONG).show();
	    				}
	    			break;
	    			case 4:
	    				//capture video.
	    				dialog.dismiss();
	    				
	    				// If no app handles the video capture action, a toast is shown and isTask
	    				// stays unchanged.
	    				i = new Intent("android.media.action.VIDEO_CAPTURE");
	    				try
	    				{
			    			((Activity)context).startActivityForResult(i,5);
			    			ss.isTask=true;
	    				}
	    				catch(ActivityNotFoundException ex)
	    				{
	    					Toast.makeText(context, "No video recording device was found!", Toast.LENGTH_LONG).show();
	    				}
	    			break;
	    			case 5:
	    				//capture sound.
	    				dialog.dismiss();
	    				
	    				// The sound recorder shares request code 5 with video capture.
	    				i = new Intent("android.provider.MediaStore.RECORD_SOUND");
	    				try
	    				{
	    					((Activity)context).startActivityForResult(i,5);
	    					ss.isTask=true;
	    				}
	    				catch(ActivityNotFoundException ex)
	    				{
	    					Toast.makeText(context, "No recording device was found!", Toast.LENGTH_LONG).show();
	    				}
	    			break;
	    			case 6:
	    				//external file chooser option.
	    				Intent target = new Intent(Intent.ACTION_GET_CONTENT);
	    				target.addCategory(Intent.CATEGORY_OPENABLE);
	    				target.setType("*/*");

	    				try
	    				{
	    					Intent intent2 = Intent.createChooser(target, "External File Choosers");
	    					((Activity)context).startActivityForResult(intent2,7);
	    					ss.isTask=true;
	    				}
	    				catch(ActivityNotFoundException ex)
	    				{
	    					Toast.makeText(context, "Unable to start any external file choosers!", Toast.LENGTH_LONG).show();
	    				}
	    			break;
	    			// Positions that match no case are ignored.
	    			default:
	    			break;
	    		}
        	}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Load upload options to select.
	 * @return
	 */
	private FilesAdapter loadOptions()
	{
		List<option> o = new ArrayList<option>();
		o.add(new option("File","Upload file from phone / SD Card."
				,context.getResources().getDrawable(R.drawable.noico)));
		o.add(new option("Multi File Upload","Upload multiple files simultaneously."
				,context.getResources().getDrawable(R.drawable.page_white_stack)));
		o.add(new option("Multi File Zip & Upload","Zip multiple files and upload them."
				,context.getResources().getDrawable(R.drawable.page_white_compress)));
		// Both camera rows depend on the same feature check as the index shift in upload, and the
		// two must stay in sync.
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			o.add(new option("Capture Image","Take picture and upload it."
				,context.getResources().getDrawable(R.drawable.camera)));
			o.add(new option("Capture Video","Capture video and upload it."
					,context.getResources().getDrawable(R.drawable.film)));
		}
		o.add(new option("Capture Audio","Capture audio and upload it."
				,context.getResources().getDrawable(R.drawable.sound)));
		o.add(new option("External File Chooser","Use an external file chooser."
				,context.getResources().getDrawable(R.drawable.page_white_lightning)));
		return new FilesAdapter(o);
	}
	
	/**
	 * Menu which displays information on files uploaded from this device and links to the account file manager page.
	 * @param service
	 * @param ss
	 */
	public void myFilesMenu(final SendSpaceService service,final sendspace ss)
	{
		// "Uploaded" is always position 0; "Account files" is added as position 1 only when a
		// service is present.
		List<option> o = new ArrayList<option>();
		
		o.add(new option("Uploaded","Files uploaded from this device."
				,context.getResources().getDrawable(R.drawable.noico)));
		
		
		if(service!=null)
		{
			o.add(new option("Account files","Files on your account."
					,context.getResources().getDrawable(R.drawable.noico)));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("My Files");
		builder.setAdapter(new FilesAdapter(o),
		new DialogInterface.OnClickListener()	{
		    	public void onClick(DialogInterface dialog, int item) {
		            switch(item)
		            {
		            	case 0:
		            		//view uploaded files
		            		Intent i = new Intent(ss,ViewUploadedFiles.class);
	            			Bundle b = new Bundle();
	            			b.putSerializable("service", service);
	            			b.putString("viewtitle", "Files uploaded from this device");
	            			i.putExtras(b);
	            			ss.startActivity(i);
	            			ss.isTask=true;
		            	break;
		            	case 1:
		            		//view account files
		            		i = new Intent(ss,ViewAccountFiles.class);
	            			b = new Bundle();
	            			b.putSerializable("service", service);
	            			b.putString("viewtitle", "Files in this account");
	            			i.putExtras(b);
	            			ss.startActivity(i);
	            			ss.isTask=true;
		            	break;
		            }
		    	}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
