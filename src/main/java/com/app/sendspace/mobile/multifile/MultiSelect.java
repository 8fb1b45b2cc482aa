/*
 * Lets the user walk the external storage tree, pick files to upload and return them to the
 * calling activity. browseTo lists a directory through fill into directoryEntries and the
 * IconifiedTextListAdapter, and stores it in the "upload_from" preference so onCreate reopens it.
 * A tapped file goes to FileOptions instead. That dialog adds the file to the files list, previews
 * it, renames it or deletes it. Rename and the final result travel as RENAME and NAME messages
 * through the Handler built in makeHandler. The selected field carries the tapped row index from
 * onItemClick to the rename and delete callbacks, which edit that row in place.
 */
package com.app.sendspace.mobile.multifile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.Launcher;
import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.filechooser.IconifiedText;
import com.app.sendspace.mobile.filechooser.IconifiedTextListAdapter;
import com.framework.fm.util.ActionBarListActivity;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiSelect extends ActionBarListActivity implements AdapterView.OnItemClickListener{
	/**
	 * Preferences file holding only the "upload_from" key, the last directory shown.
	 */
	private static final String PREFS_NAME = "folders_preferences";
	private Context context = this;
	/**
	 * Files the user has added for upload, in the order added; sent back as the "data" extra and
	 * listed by selectedDialog.
	 */
	private ArrayList<File> files;
	/**
	 * Assigned only in makeHandler; FileOptions and done post RENAME and NAME messages to it.
	 */
	private Handler handler;
	
	/**
	 * Recreated on every fill; update and the Delete callback notify it after editing
	 * directoryEntries in place.
	 */
	private IconifiedTextListAdapter itla;
	/**
	 * Message codes: RENAME opens the rename dialog, NAME builds the result and finishes.
	 */
	private final int RENAME = 0, NAME = 1;
	/**
	 * Final and RELATIVE, so only the RELATIVE branches in fill and onItemClick ever run.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
	
	/**
	 * Rows shown in the list: an optional up-one-level row, then folders, then files, each group
	 * sorted.
	 */
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	private File currentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
	
	/**
	 * Position of the last tapped row, set in onItemClick; update and Delete edit this row, so it
	 * must still match the file being acted on.
	 */
	private int selected = 0;
	
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.setContentView(R.layout.multiitem_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        getListView().setOnItemClickListener(this);
		this.setTitle("Select files to upload");

    	files = new ArrayList<File>();
    	
    	// An empty default means no folder was saved yet, which sends the list to the storage
    	// root.
    	String upload_folder = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("upload_from", "");
    	
    	if(StringHelper.isStringEmpty(upload_folder)){
    		this.browseToRoot();
    	}else{
    		File uploadFrom = new File(upload_folder);
    		// A saved folder that is gone or no longer a directory falls back to the root, so
    		// browseTo does not open the file options for it.
    		if(uploadFrom.isDirectory())
    			this.browseTo(uploadFrom);
    		else
    			this.browseToRoot();
    	}
    	
    	// handler stays null until here; it is only read in dialog and button callbacks that post
    	// RENAME or NAME.
    	makeHandler();
		 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId())
        {
            // The action bar up arrow, enabled in onCreate, closes the picker without setting a
            // result.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
 
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    private void browseToRoot() {
    	this.browseTo(Environment.getExternalStorageDirectory());
    }
    
    
    /**
     * Back goes up one folder while the list starts with the parent row, and closes the activity
     * otherwise; every key returns false and no key is passed to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		if(directoryEntries.isEmpty())
    			this.finish();
    		else{
    			// Only the parent row is built with "Parent Directory" as its size text, which
    			// matches here regardless of case; that row is absent when the current folder's
    			// parent is "/".
    			if(((IconifiedText)directoryEntries.get(0)).getSize().equalsIgnoreCase("parent directory"))
    				this.upOneLevel();
    			else{
    				this.finish();
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Points the row at selected to the renamed file f, keeping its position; the list is not
     * re-sorted, so the new name may sit out of order until the next fill.
     */
    public void update(File f){
    	((IconifiedText)directoryEntries.get(selected)).setText(f.getName());
    	((IconifiedText)directoryEntries.get(selected)).path = f.getAbsolutePath();
    	itla.notifyDataSetChanged();
    	
    }
    
    
   	/**
   	 * Creates the Handler that runs RENAME and NAME messages; it must run before any of them is
   	 * posted.
   	 */
   	public void makeHandler(){
		handler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
					case RENAME:{
						Bundle b  = msg.getData();
						String ext = "";
						// The extension is everything from the last "." of the file's name. With
						// no dot, substring(-1) throws and ext stays "", so the name gets no
						// extension.
						String name = new File(b.getString("name")).getName();
						try{ext = name.substring(name.lastIndexOf("."));}
						catch(Exception e){}
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
								
						alert.setTitle("Rename File");
						alert.setMessage("Note: File extension automatically added!");
								
						// The user types only the base name; ext2 carries the extension into the
						// click callback.
						final EditText input = new EditText(context); 
						final String ext2 = ext;
						input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						input.setSingleLine(true);	      
						alert.setView(input);
								
						
								 
						alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  String value = input.getText().toString();
						  // A blank name re-posts RENAME with the same bundle, which opens a fresh
						  // dialog for another try.
						  if(value.length() == 0){
							  Toast.makeText(context,"File name cannot be left blank!",Toast.LENGTH_SHORT).show();
							  Message m = new Message();
							  m.what = RENAME;
							  m.setData(b);
							  handler.sendMessage(m);
						  }else{
							  // For "photo.jpg" in "/sdcard/DCIM/" and input "beach", this is
							  // "/sdcard/DCIM/beach.jpg"; the "dir" value already ends in "/".
							  File file = new File(b.getString("dir")+value+ext2);
								// An existing target re-posts RENAME rather than renaming onto it.
								if(file.exists()){
									 Toast.makeText(context,"File by that name already exists!",Toast.LENGTH_SHORT).show();
									 Message m = new Message();
									 m.what = RENAME;
									 m.setData(b);
									 handler.sendMessage(m);
								}
								else{
									File ff = new File(b.getString("dir") +value+ext2);
									// The row at `selected` takes the new name and path once the
									// file itself is renamed.
									if (new File(b.getString("name")).renameTo(ff))
										update(ff);
								}
						  }
						  }
						 });

						// Cancel just closes the dialog and leaves the file unchanged.
						alert.setNegativeButton("Cancel", null);
								  
						alert.show();
					  
					  break;
					}
					
					case NAME:{
						long size = 0;
						Intent resultIntent = new Intent();
                		Bundle b = new Bundle();
                		// The whole files list goes back as a serializable extra; the caller reads
                		// it under "data".
                		b.putSerializable("data", files);
                		// Total size is the sum of File.length values: two files of 1,000 and
                		// 3,000 bytes give 4,000 bytes, formatted for display. A file missing by
                		// now counts as 0.
                		for(File f:files)
                			size += f.length();

                		b.putString("size", Formatter.formatFileSize(context, size));
                		resultIntent.putExtras(b);
                		// Hands the list and size to the calling activity and closes; done only
                		// posts NAME when at least one file is selected.
                		setResult(RESULT_OK, resultIntent);
                		finish();
						break;
					}
				}
			}
		};
	}
    
    
	/**
	 * Does nothing at a path with no parent.
	 */
	private void upOneLevel(){
		if(this.currentDirectory.getParent() != null)
			this.browseTo(this.currentDirectory.getParentFile());
	}

	/**
	 * A directory becomes the listing and the saved upload folder. A plain file opens the options
	 * dialog unless it is already in files, judged by File.equals on the path.
	 */
	private void browseTo(final File aDirectory){
		if(this.displayMode == DISPLAYMODE.RELATIVE) {
			if (aDirectory.isDirectory()){
				this.currentDirectory = aDirectory;
				this.setTitle(aDirectory.getAbsolutePath());
				// listFiles can return null, which fill handles by showing only the parent row.
				fill(aDirectory.listFiles());
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("upload_from", aDirectory.getAbsolutePath());
				// commit writes the preference synchronously before returning.
				editor.commit();
				
			}
			else{
				if(!files.contains(aDirectory))
					FileOptions(aDirectory);
				else
					Toast.makeText(context, "File already selected!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Rebuilds directoryEntries from one directory's listing; the files parameter is that listing
	 * and hides the selection field of the same name here.
	 */
	private void fill(File[] files)	{
        this.directoryEntries.clear();
        List<IconifiedText> ff = new ArrayList<IconifiedText>();     
        List<IconifiedText> dir = new ArrayList<IconifiedText>();

               
        // In /storage/emulated/0 the parent is /storage/emulated, so the row is added; in /storage
        // the parent is "/" and the row is left out.
        if(!this.currentDirectory.getParent().equals("/"))
        	this.directoryEntries.add(new IconifiedText(getString(R.string.up_one_level), "Parent Directory", getResources().getDrawable(R.drawable.uponelevel)));
        
        Drawable currentIcon = null;
        // The first pass takes folders only, so their size text is always "Folder" and they carry
        // no path.
        if(files != null){
	        for (File currentFile : files){
	        	if (currentFile.isDirectory()){
	        		currentIcon = getResources().getDrawable(R.drawable.folder);
	                switch(this.displayMode) {
		               	 case ABSOLUTE:
		                        String data;
		                        
		                        if (currentFile.isDirectory())
		                        	data = "Folder";
		                        else
		                        	data = Formatter.formatFileSize(context, currentFile.length());
		                       	
		                        dir.add(new IconifiedText(currentFile.getName(), data, currentIcon));
		                        break;
		                   case RELATIVE:
		                        String data2;
		                        
		                        if (currentFile.isDirectory())
		                        	data2 = "Folder";
		                        else
		                        	data2 = Formatter.formatFileSize(context, currentFile.length());
		                       	
		                       	dir.add(new IconifiedText(currentFile.getName(), data2, currentIcon));
		                        break;
	                	}
	        	}               	
	        }
        
    	   	
		      	// The second pass takes the non-folders, records each absolute path and shows the
		      	// size from Formatter.formatFileSize.
		      	for (File currentFile : files){  
			        if (!currentFile.isDirectory()){
	                    switch(this.displayMode){
	               	 		case ABSOLUTE:
	                        String data;
	                        if (currentFile.isDirectory())
	                        	data = "Folder";
	                        else
	                        	data = Formatter.formatFileSize(context, currentFile.length());
	                       	
	                        IconifiedText it = new IconifiedText(currentFile.getName(), data, currentIcon);
	                   		it.addPath(currentFile.getAbsolutePath());
	                        ff.add(it);
	                        break;
	                   	case RELATIVE:
	                        String data2;
	                        if (currentFile.isDirectory())
	                        	data2 = "Folder";
	                        else
	                        	data2 = Formatter.formatFileSize(context, currentFile.length());

	                       	
	                       	IconifiedText it2 = new IconifiedText(currentFile.getName(), data2, currentIcon);
	                		it2.addPath(currentFile.getAbsolutePath());
	                        ff.add(it2);
	                        break;
	                        
	                    }
			        }
		      	}
        }
      	// Each group is sorted by IconifiedText's own ordering, then folders are appended before
      	// files.
      	Collections.sort(dir);
      	Collections.sort(ff);
        this.directoryEntries.addAll(dir);
        this.directoryEntries.addAll(ff);
       
        // A fresh adapter each time; update and Delete rely on itla being the adapter for the
        // current directoryEntries.
        itla = new IconifiedTextListAdapter(this);   
        
        // Set the data for the ListView adapter
        itla.setListItems(this.directoryEntries);
        
        this.setListAdapter(itla);
    }
	
	@Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// Stored before acting so rename and delete know which row to change.
		selected = position;
		
        // Get the selected file name
        String selectedFileString = this.directoryEntries.get(position).getText();
            
        // Rows are told apart by their text: the refresh and up-one-level labels come from string
        // resources, and every other row is a name in currentDirectory.
        if (selectedFileString.equals(getString(R.string.current_dir))) {
        	//Refresh
            this.browseTo(this.currentDirectory);
        } else if(selectedFileString.equals(getString(R.string.up_one_level))) {
        	this.upOneLevel();
        } else {
            File clickedFile = null;
            switch(this.displayMode) {
	            case RELATIVE:
	            	// The path is rebuilt from the row name: row "notes.txt" in
	            	// /storage/emulated/0 becomes /storage/emulated/0/notes.txt.
	            	clickedFile = new File(this.currentDirectory.getAbsolutePath() + "/" + this.directoryEntries.get(position).getText());
	            	break;
	            case ABSOLUTE:
	            	clickedFile = new File(this.directoryEntries.get(position).getText());
	            	break;
            }
            if(clickedFile != null) this.browseTo(clickedFile);
        }
    }
	
	 /**
	  * Closes with RESULT_CANCELED and an intent with no extras, so the caller gets no file list.
	  */
	 public void back(View view){
      	Intent resultIntent = new Intent();
      	setResult(RESULT_CANCELED, resultIntent);
      	finish();
   }
	/**
	 * Refuses to finish with an empty selection; otherwise NAME builds the result.
	 */
	public void done(View view){
		
		if(files.size() == 0)
			new AlertDialog.Builder(this)
           .setTitle("Error")
           .setMessage("No file have been chosen to be uploaded!")
           .setPositiveButton("Ok", null)
           .setIcon(context.getResources().getDrawable(R.drawable.alert))
           .show();
		else
			handler.sendEmptyMessage(NAME);
   	}
   
	 /**
	  * View click target that opens the dialog of selected files.
	  */
	 public void selected(View view){
		
		selectedDialog();
  	}
   
   public void selectedDialog(){
	   // One entry per selected file plus a trailing "Cancel"; with two files the array has three
	   // entries and index 2 is Cancel.
	   CharSequence[] items = new CharSequence[files.size()+1]; 
	   for(int i=0;i<files.size();i++){
		   items[i] = ((File)files.get(i)).getName();
	   }
	   items[files.size()] = "Cancel";
	   
   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
   	   builder.setTitle("Selected Files(s)");
   	   builder.setIcon(context.getResources().getDrawable(R.drawable.noico));
	   builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Only file entries open the removal prompt; the last index is Cancel and just
		    	// closes the dialog.
		    	if(item < items.length - 1){
		    		// Holds the dialog index and hides the selected field, so the removal targets
		    		// the files list and not a list row.
		    		final int selected = item;
		        	new AlertDialog.Builder(context)
		            .setTitle("Remove?")
		            .setMessage("Would you like to remove \""+((File)files.get(selected)).getName()+"\" from selected files?")
		            .setIcon(context.getResources().getDrawable(R.drawable.page_white_delete))
		            .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int item) {
		                  	// Removes by index, then shows the new count on the Selected button.
		                  	files.remove(selected);
		                    ((Button)findViewById(R.id.Button02)).setText("Selected("+files.size()+")");
		                 }
		            })
		            .setNegativeButton("Cancel", null)
		            .show();
		    	}
		    }
	   });
	   AlertDialog alert = builder.create();
	   alert.show();
   }
   
   /**
    * Shows the per-file actions; the item index picked matches the order of the rows built in
    * loadFileOptions.
    */
   public void FileOptions(final File f){
	   AlertDialog.Builder builder = new AlertDialog.Builder(context);
	   builder.setTitle("File: "+f.getName());
	   builder.setIcon(context.getResources().getDrawable(R.drawable.page_white_wrench));
	   builder.setAdapter(loadFileOptions(), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		      switch(item){
		       	case 0:
		       		// 4294967295 is 2^32 − 1 bytes, the 4GB ceiling named in the message below;
		       		// files longer than that are refused.
		       		long max_device_size = 4294967295L;
		  			if(f.length() > max_device_size){
		  				new AlertDialog.Builder(context)
				           .setTitle("File is too big")
				           .setIcon(context.getResources().getDrawable(R.drawable.alert))
				           .setMessage("Currently, the sendspace android application can only upload files up to 4GB in size.")
				           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				            	@Override
				            	public void onClick(android.content.DialogInterface arg0, int arg1) {
				            	}
				           })
				           .show();
		  			}else{
		  					// An accepted file goes into the selection and the Selected button
		  					// shows the new count.
		  					files.add(f);
		  					((Button)findViewById(R.id.Button02)).setText("Selected("+files.size()+")");
		  			}
		       		break;
		       	case 1:
		       		// Any exception from Launcher.launch is caught and shown as a toast.
		       		try{
	        			Launcher.launch(MultiSelect.this.context, f);
	        		}catch (Exception e) {
	        			Toast.makeText(context, "Unable to find a external application to preview this file!", Toast.LENGTH_LONG).show();
	        		}
	        		
		       		break;
		       	
				case 2:{
					// Carries the file's absolute path and its folder with a trailing "/"; the
					// RENAME case builds the new path from these.
					Message m = new Message();
					m.what = RENAME;
					Bundle b = new Bundle();
					b.putString("name", f.getAbsolutePath());
					b.putString("dir", f.getParent()+"/");
					m.setData(b);
					handler.sendMessage(m);
					
					break;
				}
				   case 3:{
					   new AlertDialog.Builder(context)
			            .setTitle("Delete?")
			            .setIcon(context.getResources().getDrawable(R.drawable.question))
			            .setMessage("Are you sure you want to delete\""+f.getName()+"\"?")
			            .setNegativeButton("No", null)
			            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			            	
			            	 public void onClick(DialogInterface arg0, int arg1) {
									// Removes the row at selected, the tapped file's row, and
									// tells the adapter to redraw.
									f.delete();
									directoryEntries.remove(selected);
									itla.notifyDataSetChanged();
									
								}
						})
			            .show();
					break;
				   }
		           // Cancel needs no action; the dialog closes on any pick.
		           case 4:
		       		break;
		     }
		   }
		 });
	   AlertDialog alert = builder.create();
	   alert.show();
	}
	
   /**
    * The order here defines the item indices FileOptions switches on: 0 Add, 1 Preview, 2 Rename,
    * 3 Delete, 4 Cancel.
    */
   public FilesAdapter loadFileOptions(){
		ArrayList<option> o = new ArrayList<option>();
		o.add(new option("Add", "Add this file to be uploaded.", context.getResources().getDrawable(R.drawable.page_white_add)));
		o.add(new option("Preview", "View this file.", context.getResources().getDrawable(R.drawable.page_white_go)));
		o.add(new option("Rename", "Change the name of this file.", context.getResources().getDrawable(R.drawable.page_white_edit)));
		o.add(new option("Delete", "Delete this file.", context.getResources().getDrawable(R.drawable.page_white_delete)));
		o.add(new option("Cancel", "Close file options dialog.", context.getResources().getDrawable(R.drawable.cross)));

		return new FilesAdapter(o);
	}
	
	/**
	 * Feeds option rows to the file options dialog.
	 */
	public class FilesAdapter extends BaseAdapter{
		
		private List<option> items;

		public FilesAdapter(List<option> d){
			items = d;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 View v = convertView;
		     // Recycled views are reused; only a missing one is inflated.
		     if (v == null) {
		         LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		         
		         v = vi.inflate(R.layout.uploadedfilesview2, null);
		     }
		     
		     option o = items.get(position);
		     if (o != null) {
		    	 TextView tt = (TextView) v.findViewById(R.id.toptext);
		    	 TextView bt = (TextView) v.findViewById(R.id.bottomtext);
		    	 ImageView ico = (ImageView)v.findViewById(R.id.icon);
		    	 
		            if (tt != null) {
		                  tt.setText(o.name);                            
		            }
		            if (bt != null) {
		          	  bt.setText(o.data);
		            }
		          
		            if(ico != null)
		            	ico.setImageDrawable(o.ico);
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
			// Every row reports id 0; FileOptions works from the position passed to its click
			// listener.
			return 0;
		}
		
	}
   
	/**
	 * One dialog row: a label, a description shown under it, and an icon.
	 */
	public class option{
		public String name;
		public String data;
		public Drawable ico;
		public option(String n,String d, Drawable i){
			name = n;
			data = d;
			ico = i;
		}
		
	}
	
	
	
	/**
	 * Chooses how row names map to files; only RELATIVE is used, as displayMode is fixed.
	 */
	private enum DISPLAYMODE{ABSOLUTE, RELATIVE;}
    
}
