/*
 * Lists the files recorded in a local database as uploaded from this device, and offers per-file
 * actions: download, email, share, view info and delete the record. onCreate restores the saved
 * service session and starts getFiles on a background thread. getFiles reads and sorts the rows,
 * then returnRes pushes them into the adapter on the UI thread. Tapping a row stores it in f and
 * opens an options dialog. Download goes through a folder chooser, and its result drives the
 * handler through DOWNLOAD_INFO, DOWNLOAD_INFO_FINISHED and possibly repeated RENAME steps before
 * DownloadFile is started and this screen finishes.
 */
package com.app.sendspace.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Database.DBUploadedFilesAdapter;
import com.app.sendspace.mobile.email.EmailActivity;
import com.app.sendspace.mobile.filechooser.DirChooser;
import com.app.sendspace.mobile.util.Helper;
import com.framework.fm.ipc.IPCMessage;
import com.framework.fm.util.ActionBarListActivity;
import com.framework.fm.util.StringHelper;
import com.framework.fm.util.SystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.SimpleFileInfo;
import welvovan.Download.DownloadInfo;

public class ViewUploadedFiles extends ActionBarListActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Row model built from one database row. Rows sort by case-insensitive name in the default
	 * locale, so "apple" comes before "Banana". A null name on this side throws
	 * IllegalArgumentException, and a null name on the other side fails inside toLowerCase.
	 */
	private class EntryFile implements Comparable<EntryFile> 
	{
		public String date;
		public int id;
		public String name;
		@Override
		public int compareTo(EntryFile ef) 
		{
	        if(this.name != null)
	            return this.name.toLowerCase(Locale.getDefault()).compareTo(ef.name.toLowerCase(Locale.getDefault())); 
	        else 
	            throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Binds EntryFile rows to the uploadedfilesview layout. It keeps the same list it hands to
	 * ArrayAdapter, so entries added or removed through the adapter are the ones getView reads.
	 */
	private class FilesAdapter extends ArrayAdapter<EntryFile> 
	{
		private ArrayList<EntryFile> items;
		public FilesAdapter(Context context, int textViewResourceId, ArrayList<EntryFile> items) 
		{
                super(context, textViewResourceId, items);
                this.items = items;
		}
		
		@Override
        	public View getView(int position, View convertView, ViewGroup parent) 
		{
                View v = convertView;
                // A recycled row view is reused when the list supplies one; a new row is inflated
                // only when none is given.
                if (v == null) 
                {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.uploadedfilesview, null);
	        }
	        EntryFile o = items.get(position);
	        if (o != null) 
	        {
	                TextView tt = (TextView) v.findViewById(R.id.toptext);
	                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
	                ImageView ico = (ImageView)v.findViewById(R.id.icon);
	                if (tt != null)
	                {
	                	tt.setText("File: "+ o.name);
	                }
	                if(bt != null)
	                {
	                	bt.setText(o.date);
	                }
	                if(ico != null)
	                {
	                	// The icon is picked from the file name, using the activity's context
	                	// field.
	                	Icons.setIcon(ico, o.name, context);
	                }
	        }
	        return v;
        }
	}

	private FilesAdapter m_adapter;
	private Context context;
	/**
	 * Only calls getFiles; onCreate runs it once on a background thread.
	 */
	private Runnable viewOrders;
    /**
     * One progress dialog reference is shared by the initial list load and by each download-info
     * fetch. Each of those replaces it and dismisses it when it finishes.
     */
    private ProgressDialog prj;
    /**
     * getFiles replaces this with a fresh list, but the adapter keeps the list created in
     * onCreate. Rows therefore reach the screen only when returnRes copies them across.
     */
    private ArrayList<EntryFile> m_orders = null;
    /**
     * Session restored from "service.bin"; a null value is treated as not logged in when Download
     * is chosen.
     */
    private SendSpaceService service;
    private Handler handler;
    /**
     * Entry last tapped. The DOWNLOAD_INFO worker reads its id only after the folder chooser
     * returns, so it must still hold that entry at that point.
     */
    private EntryFile f;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browsefiles);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        Bundle extras = getIntent().getExtras();
        // The title is set only when extras exist; without extras the activity keeps its default
        // title. A missing or empty "viewtitle" falls back to the fixed text.
        if( extras != null )
        {
        	String title = extras.getString("viewtitle");
        	if( StringHelper.isStringEmpty(title) == false )
        	{
        		this.setTitle(title);
        	}
        	else
        	{
        		this.setTitle("Files uploaded from this device");
        	}
        }
        	
        // The browsefiles layout has a current-folder header. This list has no folders, so the
        // header and its divider line are hidden.
        TextView folderView = (TextView)findViewById(R.id.current_folder_text);
        if( folderView != null )
        {
        	folderView.setVisibility( View.GONE );
        	View folderViewLine = findViewById(R.id.current_folder_line);
        	if( folderViewLine != null )
        	{
        		folderViewLine.setVisibility( View.GONE );
        	}
        }
        getListView().setOnItemClickListener(this);
        
        m_orders = new ArrayList<EntryFile>();
        service = (SendSpaceService) ObjectFile.fileToObject("service.bin", this);
        m_adapter = new FilesAdapter(this, R.layout.uploadedfilesview, m_orders);
        makeHandler();
        setListAdapter(m_adapter);
        context = this;
        
        viewOrders = new Runnable()
        {
			@Override
			public void run() 
			{
	           getFiles();
			}
        };  
        // returnRes is posted to the UI thread from the worker, so it cannot run before this
        // onCreate returns, and by then the dialog below is already showing.
        Thread thread = new Thread(null, viewOrders, "MagentoBackground");
        thread.start();
        
        prj = new ProgressDialog(context);
        prj.setIndeterminate(true);
        prj.setTitle("Please Wait...");
        prj.setMessage("Getting file list");
        // The dialog is not cancelable, so the screen stays blocked until returnRes dismisses it.
        prj.setCancelable(false);
    	prj.setIcon(context.getResources().getDrawable(R.drawable.info));
        prj.show();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result;
        switch(item.getItemId())
        {
            // The up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
            {
                finish();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;   
    }
    
    /**
     * Message codes for the handler; they only need to differ from one another.
     */
    private final int TOAST = 99;
    private final int DOWNLOAD_INFO = 2;
    private final int DOWNLOAD_INFO_FINISHED = 202;
    private final int NOT_LOGGED_IN = 1;
    private final int DOWNLOAD_ERROR = 9997;
    private final int RENAME = 88;
    public void makeHandler()
    {
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
			    switch (msg.what) 
			    {
			    // Posted from a worker thread by the Download option when service is null, so the
			    // toast appears on the UI thread.
			    case NOT_LOGGED_IN:
			    	Toast.makeText(context, "You must be logged in to download!", Toast.LENGTH_LONG).show();
			    	break;
			    // The bundle comes from DOWNLOAD_INFO_FINISHED and carries name, dir, url and
			    // size.
			    case RENAME:
			    	// Set an EditText view to get user input 
			    	Bundle b = msg.getData();
			    	// ext keeps the last dot and everything after it, so "report.final.pdf" gives
			    	// ".pdf". A name with no dot makes substring(-1) throw, the catch swallows it
			    	// and ext stays "".
			    	String tmp = "";
			    	try
			    	{
			    		tmp = b.getString("name").substring(b.getString("name").lastIndexOf("."));
			    	}
			    	catch(Exception e)
			    	{
			    		// name has no extension
			    	}
			    	final String ext = tmp;
			    	AlertDialog.Builder alert = new AlertDialog.Builder(context);
			    	alert.setTitle("Rename File");
			    	alert.setMessage("Note: File extension automatically added!");
			    	final EditText input = new EditText(context);
			    	input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			    	input.setSingleLine(true);
			    	alert.setView(input);
			    	alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() 
			    	{
			    		public void onClick(DialogInterface dialog, int whichButton) 
			    		{
			    			String value = input.getText().toString();
			    			// Blank input or an existing target re-posts RENAME with the same
			    			// bundle, which reopens this dialog. The loop ends only on a free name
			    			// or on Cancel.
			    			if( value.length() == 0 )
			    			{
			    				Toast.makeText(context, "File name cannot be left blank!", Toast.LENGTH_SHORT).show();
			    				Message m = new Message();
			    				m.what = RENAME;
			    				m.setData(b);
			    				handler.sendMessage(m);
			    			}
			    			else
			    			{
				    			// The path is plain concatenation, so dir "/sdcard/Download/",
				    			// input "summary" and ext ".pdf" give
				    			// "/sdcard/Download/summary.pdf".
				    			File file = new File(b.getString("dir")+value+ext);
				    			if( file.exists() )
				    			{
				    				Toast.makeText(context, "File by that name already exists!", Toast.LENGTH_SHORT).show();
				    				Message m = new Message();
				    				m.what = RENAME;
				    				m.setData(b);
				    				handler.sendMessage(m);
				    			}
				    			else
				    			{
					    			// Only "name" changes. DownloadFile receives the same dir, url
					    			// and size, and this list screen is closed.
					    			b.putString("name", value+ext);
					    		    Intent i = new Intent(context, DownloadFile.class);
					    		    i.putExtras(b);
					    		    startActivity(i);
					    		    finish();
				    			}
			    			}
			    		}
					});
			    	alert.setNegativeButton("Cancel",null);
			    	alert.show();
			    	break;
			    case DOWNLOAD_ERROR:
			    	Bundle b2 = msg.getData();
			    	AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
					alert2.setTitle("Download Error!");
					// The error text comes from the "data" key set by the DOWNLOAD_INFO worker.
					alert2.setMessage(b2.getString("data"));
					alert2.setIcon(context.getResources().getDrawable(R.drawable.alert));
					alert2.setPositiveButton("OK", null);
					alert2.show();
					break;
			    // Arrives from onActivityResult with the folder chooser's extras, where "data"
			    // holds the chosen folder. The database is opened here on the UI thread and read
			    // on the worker.
			    case DOWNLOAD_INFO:
			    	final DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(context);
			    	db.open();
					final Bundle b3 = msg.getData();
					Runnable r = new Runnable()
					{
						public void run()
						{
							String dd = "";
							SimpleFileInfo e = null;
							try
							{
								dd = b3.getString("data");
								// The row is looked up through f, the entry tapped before the
								// chooser opened.
								final Cursor c = db.getFile(f.id);
								String pass = c.getString(c.getColumnIndex("password"));
								// An empty or "N/A" password means the file has none, and it is
								// sent as "".
								if( StringHelper.isStringEmpty(pass) || pass.compareTo("N/A") == 0 )
								{
									pass = "";
								}
								// Fetches size, URL and name for the stored file_id over the
								// service, which is why this runs off the UI thread.
								e = DownloadInfo.getDownloadInfo(context, service, c.getString(c.getColumnIndex("file_id")), pass);
								
								try 
								{
								    if ((prj!=null)&&prj.isShowing()) 
								    {
									   prj.dismiss();
								    }
								} 
								catch (Exception ex) 
								{
									ex.printStackTrace();
								}
								db.close();
								c.close();
								
								// Packs size, url, name and dir for DOWNLOAD_INFO_FINISHED. If
								// getDownloadInfo returned null, the first call on e throws and
								// the error branch below runs instead.
								Bundle b2 = new Bundle();
								b2.putLong("size", e.fileSize());
								b2.putString("url", e.url());
								b2.putString("name", e.name());
								b2.putString("dir", dd);
								IPCMessage.Send(handler, DOWNLOAD_INFO_FINISHED, b2);
							}
							catch(Exception ex)
							{
								// Any failure in the fetch dismisses the dialog and posts
								// DOWNLOAD_ERROR, with the exception message quoted in "data".
								db.close();
								ex.printStackTrace();
								if (prj != null) 
					            {
					                prj.dismiss();
					            }
					            final Message m = new Message();
					            final Bundle b1 = new Bundle();
					            m.what = DOWNLOAD_ERROR;
					            b1.putString("data", "An error occurred while getting download info: \""+ex.getMessage()+"\"");
					            m.setData(b1);
					            handler.sendMessage(m);
							}
						}
					};
					// The dialog is assigned and shown before the thread starts, so the worker's
					// dismiss finds this dialog.
					Thread httpThread = new Thread(null, r, "MagentoBackground");
					prj = new ProgressDialog(context);
			        prj.setIndeterminate(true);
			        prj.setTitle("Please Wait...");
			        prj.setMessage("Getting download info...");
			        prj.setIcon(context.getResources().getDrawable(R.drawable.info));
			        prj.show();
			        httpThread.start();
			    	break;
			    case DOWNLOAD_INFO_FINISHED:
			    	Bundle b4 = msg.getData();
			    	String dir = b4.getString("dir");
			    	final Long size = b4.getLong("size");
			    	// A negative free-space value skips the check. Otherwise, a 5000-byte file
			    	// with 4000 bytes free shows the not-enough-space notice and stops here.
			    	Long freeSize = Helper.getFreeSpaceAt(dir);
			    	if( freeSize >= 0 && size > freeSize )
			    	{
    					Helper.notEnoughSpace(context, null);
    					return;
			    	}
			    	final String name = b4.getString("name");
			    	File file = new File(dir + name);
			    	// On a name clash, Rename re-posts this bundle as RENAME, Overwrite starts
			    	// DownloadFile with the bundle unchanged, and Cancel does nothing.
			    	if( file.exists() )
			    	{
			    		DialogInterface.OnClickListener rename = new DialogInterface.OnClickListener()
		    			{
		    				public void onClick(DialogInterface arg0, int arg1) 
		    				{
		    					Message m = new Message();
		    					m.what = RENAME;
		    					m.setData(b4);
		    					handler.sendMessage(m);
		    				}
		    			};
		    			DialogInterface.OnClickListener cont = new DialogInterface.OnClickListener()
		    			{
		    				public void onClick(DialogInterface arg0, int arg1) 
		    				{
		    					Intent i = new Intent(context, DownloadFile.class);
		    				    i.putExtras(b4);
		    				    startActivity(i);
		    				    finish();
		    				}
		    			};
		    			new AlertDialog.Builder(context).setTitle("File Already Exists!").
		    			setMessage("\""+name+"\" already exists! Would you like to rename file?").
		    			setIcon(context.getResources().getDrawable(R.drawable.alert)).
		    			setPositiveButton("Rename", rename).setNegativeButton("Cancel",null).
		    			setNeutralButton("Overwrite", cont).show();
			    	}
			    	else
			    	{
			    		Intent i = new Intent(context, DownloadFile.class);
					    i.putExtras(b4);
					    startActivity(i);
					    finish();
			    	}
			    	break;
			    // Despite the code name, no toast is shown. The progress dialog's message is
			    // replaced with "msg", which requires prj to have been created already.
			    case TOAST:
			    	Bundle b1 = msg.getData();
			    	prj.setMessage(b1.getString("msg"));
			    	break;
			    }
		    }
		};
    }
    /**
     * Closes the screen; the View parameter lets it serve as a click handler.
     */
    public void back(View view)
    {
    	finish();
    }
    //shows the loaded files in the list
    private Runnable returnRes = new Runnable() 
    {
        @Override
        public void run() 
        {
            // Copies each loaded entry into the adapter, which appends to the list from onCreate.
            // An empty result adds nothing, but the dialog is still dismissed below.
            if(m_orders != null && m_orders.size() > 0)
            {
                m_adapter.notifyDataSetChanged();
                for(int i=0;i<m_orders.size();i++)
                {
                	 m_adapter.add(m_orders.get(i));
                }
            }
            try 
            {
                if ((prj!=null)&&prj.isShowing()) 
                {
                    prj.dismiss();
                }
            } 
            catch (Exception e) 
            {
            	e.printStackTrace();
            }
            m_adapter.notifyDataSetChanged();
        }
    };
    //thread to get files
    private void getFiles() 
    {
        try
        {
            // Built as a separate list on the worker thread; the adapter's own list is changed
            // only later, in returnRes on the UI thread.
            m_orders = new ArrayList<EntryFile>();
            final DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(this.getBaseContext());
            db.open();
            final Cursor c = db.getAllFiles();
            // The cursor is registered with the activity while rows are read and is unregistered
            // before it is closed.
            startManagingCursor(c);
            while(c.moveToNext())
            {
            	EntryFile f = new EntryFile();
            	f.name = c.getString(c.getColumnIndex("file_name"));
            	f.date = c.getString(c.getColumnIndex("upload_time"));
            	f.id = c.getInt(c.getColumnIndex("_id"));
            	m_orders.add(f);
            }
            // If any name is null, compareTo throws. The catch then skips the remaining steps, and
            // the entries already read still go to returnRes unsorted.
            Collections.sort(m_orders);
            // Fixed half-second pause before the database and cursor are closed and the results
            // are posted.
            Thread.sleep(500);
            stopManagingCursor(c);
            db.close();
            c.close();
        } 
  	  	catch (Exception e) 
        {
  		  e.printStackTrace();
        }
        // Placed after the catch, so it runs on success and on failure, and the progress dialog is
        // always dismissed.
        runOnUiThread(returnRes);
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) 
	{
		// Kept in a field because the download path needs this entry after the folder chooser
		// returns.
		f = (EntryFile)this.getListView().getItemAtPosition(position);
	    createDialog(position,this.getListView());
	}
	
	public void createDialog(final int i, final ListView l) 
    {
		// The dialog's item index drives the switch below: 0 Download, 1 Email, 2 Share, 3 View
		// Info, 4 Delete Entry. Cancel (5) has no case, so it only opens and closes the database.
		final CharSequence[] items = {"Download", "Email via SendSpace", "Share", "View Info", "Delete Entry", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle("File Options");
        builder.setIcon(context.getResources().getDrawable(R.drawable.question));
        builder.setItems(items, new DialogInterface.OnClickListener() 
        {
           public void onClick(DialogInterface dialog, int item) 
           {
        	   // The database is opened before the switch and closed after it, for every option.
        	   final DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(context);
	    	   db.open();
               switch(item)
               {
                    case 1:
                    {
                    	final EntryFile f = (EntryFile)l.getItemAtPosition(i);
                 	    final Cursor c = db.getFile(f.id);
                 	    Intent emailIntent = new Intent(context, EmailActivity.class);
                 	    emailIntent.putExtra("com.app.sendspace.mobile.FILENAME", c.getString(c.getColumnIndex("file_name")));
                 	    emailIntent.putExtra("com.app.sendspace.mobile.FILEID", c.getString(c.getColumnIndex("file_id")));
                 	    c.close();
                 	    context.startActivity(emailIntent);
                 	    break;
                    }
                    case 2:
                    {
                    	final EntryFile f = (EntryFile)l.getItemAtPosition(i);
                    	final Cursor c = db.getFile(f.id);
                    	String data = null;
                    	int urlColumn = c.getColumnIndex("file_url");
            	        // getColumnIndex returns -1 when the row has no file_url column. data then
            	        // stays null, and the user gets a toast instead of a share sheet.
            	        if( urlColumn != -1 )
            	        {
            	            data = c.getString(urlColumn);
            	        }
            	        c.close();
            	        
            	        if( data != null )
            	        {
                			SystemHelper.StartTextShareActivity(context, data);
            	        }
            	        else
            	        {
            	        	Toast.makeText(context, "Unable to access file link to share.", Toast.LENGTH_SHORT).show();
            	        }
                		break;
                    }
                    case 3:
                    {
                 	    final EntryFile f = (EntryFile)l.getItemAtPosition(i);
                	    final Cursor c = db.getFile(f.id);
                	    Intent i = new Intent(context, UploadResults.class);
                	    Bundle b = new Bundle();
                	    b.putInt("downloads", -1);
                	    b.putString("name", c.getString(c.getColumnIndex("file_name")));
                	    b.putString("des", c.getString(c.getColumnIndex("description")));
                	    b.putString("size", c.getString(c.getColumnIndex("file_size")));
                	    b.putString("time", c.getString(c.getColumnIndex("upload_time")));
                	    b.putString("folder", c.getString(c.getColumnIndex("folder")));
                	    b.putString("com.app.sendspace.mobile.FILEID", c.getString(c.getColumnIndex("file_id")));
                	    // The same password normalisation as the download path: an empty value or
                	    // "N/A" becomes "".
                	    String pass = c.getString(c.getColumnIndex("password"));
		    	        if( StringHelper.isStringEmpty(pass) || pass.compareTo("N/A") == 0 )
		    	        {
		    	        	pass = "";
		    	        }
                	    b.putString("pass", pass);
                	    b.putString("dd", c.getString(c.getColumnIndex("direct_url")));
                	    b.putString("download", c.getString(c.getColumnIndex("file_url")));
                	    b.putString("delete", c.getString(c.getColumnIndex("delete_url")));
                	    i.putExtras(b);
                	    startActivity(i);
                	    c.close();
                        break;
                    }
                    case 4:
                    {
                 	    final EntryFile f = (EntryFile)l.getItemAtPosition(i);
                 	    // The entry leaves the list at once, and its database row is then deleted
                 	    // by id; f and the removed item are the same entry.
                 	    m_adapter.remove((EntryFile)l.getItemAtPosition(i));
                 	    m_adapter.notifyDataSetChanged();
                 	    db.deleteTitle(f.id);
                       	break;
                    }
                    case 0:
                    {
                    	//Download file...
                    	if( service == null )
                    	{
                    		// Rather than toasting directly, NOT_LOGGED_IN is posted to the
                    		// handler from a short-lived thread, so it is shown on the UI thread.
                    		Runnable rr= new Runnable()
                    		{
                    			public void run ()
                				{
                					Message m = new Message();
                		            m.what = NOT_LOGGED_IN;
                		            handler.sendMessage(m);
                				}
                    		};
                    	Thread t = new Thread(rr);
                    	t.start();
                    	}
                    	else
                    	{
               			 	// Request code 0 is the one onActivityResult matches to continue the
               			 	// download.
               			 	Intent i = new Intent(context, DirChooser.class);
                     	    Bundle b = new Bundle();
                     	    b.putString("viewtitle", "Save location");
                     	    i.putExtras(b);
                     	    startActivityForResult(i, 0);
                   	}
               	break;
            }
         }
           db.close();
        }
        });
    AlertDialog alert = builder.create();
    alert.show();
   }
	
	@Override
	public void onActivityResult(int req, int res, Intent data) 
	{
	    super.onActivityResult(req, res, data);
	    switch(req) 
	    { 
	        case (0):
	        	// Only an accepted folder choice continues; a cancelled chooser ends the download
	        	// silently. The chooser's extras become the DOWNLOAD_INFO bundle, whose "data" key
	        	// is read as the target folder.
	        	if (res == Activity.RESULT_OK) 
	        	{
	        		Message m = new Message();
	        		m.what = DOWNLOAD_INFO;
	        		m.setData(data.getExtras());
	        		handler.sendMessage(m);
	        	}
	        break;
	    }
	}
}
