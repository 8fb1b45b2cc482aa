/*
 * Searches the account's files for the query carried by a search intent and lists the matches.
 * onCreate restores the service object from a stored file and, for ACTION_SEARCH intents, calls
 * search. search rejects short queries, shows a cancellable progress dialog and starts a
 * background thread. That thread fills fls through getMatch, then posts ERROR or DONE to the
 * weak-referenced handler, whose doHandleMessage runs on the main thread to show a toast or
 * install the list adapter. Row taps and the results of the dialogs they open are passed to
 * ViewAccountFiles, so ViewAccountFiles.context must hold a ViewAccountFiles instance.
 */
package com.app.sendspace.mobile.onaccount;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.R;
import com.framework.fm.util.ActionBarListActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FileEntry;
import welvovan.Data.FolderContentsEntry;
import welvovan.Files.Files;

public class AccountFileSearch extends ActionBarListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * What codes posted from the search thread to the handler: ERROR when no file matched, DONE
	 * when fls holds at least one entry.
	 */
	private final int ERROR = 0, DONE = 1;
	/**
	 * Results of the latest search, replaced with a new list at the start of each run and read on
	 * the main thread once DONE arrives.
	 */
	private List<ViewAccountFiles.EntryFile> fls;
	private Context context;
	private ProgressDialog prj;
	private SSMessageHandler handler;
	private SendSpaceService service = null;
	
	/**
	 * Holds the activity weakly, so a message still queued after the activity is destroyed is
	 * dropped instead of keeping the activity alive.
	 */
	static class SSMessageHandler extends Handler {
		
		WeakReference<AccountFileSearch> mAct;
		
		SSMessageHandler(AccountFileSearch act) {
			mAct = new WeakReference<AccountFileSearch>(act);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AccountFileSearch innerAct = mAct.get();
			if (innerAct != null) {
				innerAct.doHandleMessage(msg);
			}
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filesearch);
        context = this;
        handler = new SSMessageHandler(this);
        
        // Deserialized from the stored file each time the screen opens; getMatch passes it
        // unchanged to the search call.
        service = (SendSpaceService) ObjectFile.fileToObject("service.bin", context);
        
        ActionBar b = getSupportActionBar();
        b.setDisplayHomeAsUpEnabled(true);
        
        getListView().setOnItemClickListener(this);
        
        final Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(
                    SearchManager.QUERY);
            search(query);
        } else {
            Toast.makeText(this, "No search term specified!",Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bool = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                bool = super.onOptionsItemSelected(item);
        }
        return bool;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		finish();
    	}
		return false;
	}
    
    /**
     * Runs on the main thread, where the list may be touched. The cast of fls is sound because run
     * always assigns an ArrayList before DONE can be sent.
     */
    public void doHandleMessage(Message msg)
	{
		switch(msg.what)
		{
			case ERROR:
				Toast.makeText(this, "No Results Found!", Toast.LENGTH_LONG).show();
				break;
			case DONE:
				setListAdapter(new ViewAccountFiles.FilesAdapter(getBaseContext(),R.layout.uploadedfilesview,(ArrayList<ViewAccountFiles.EntryFile>) fls));
				break;
		}
	}
	
    /**
     * A null query or one under three characters gets a toast and no thread; for example "ab" is
     * refused and "abc" starts a search.
     */
    public void search(final String query)
    {
        if(query != null && query.length() >= 3)
        {
	        Runnable doSearching = new Runnable() {
	                public void run() {
	                	fls = new ArrayList<ViewAccountFiles.EntryFile>();
	                	getMatch(query);
	                	if (prj != null)prj.dismiss();
	                	if(!isFinishing()){
	                		if(!Thread.currentThread().isInterrupted())
	                		{
	                			// Cancelling sets searchThread to null and a later search replaces
	                			// it, so a run that is no longer current posts nothing.
	                			if(Thread.currentThread() == searchThread)
	                			{
	                				if(fls.size() == 0)
	                					handler.sendEmptyMessage(ERROR);
	                				else
	                					handler.sendEmptyMessage(DONE);
	                			}
	                		}
	                	}
	                }
	            };
	            
	        searchThread = new Thread(null, doSearching, "SSAcountFileSearch");
	        
	        // The thread starts once the dialog is shown. run() tests prj for null because
	        // cancelling clears it.
	        prj = new ProgressDialog(this);
	        prj.setIndeterminate(true);
	        prj.setTitle("Searching...");
	        prj.setMessage("Please wait! Searching for \""+query+"\".");
	        prj.setCancelable(true);
	        prj.setOnCancelListener(new android.content.DialogInterface.OnCancelListener(){
	
				@Override
				public void onCancel(DialogInterface dialog) {
					
					// The run checks the interrupt flag only after getMatch returns, and then it
					// posts no message.
					if(searchThread != null)
					{
						searchThread.interrupt();
						searchThread = null;
					}
					if (prj != null) {
						prj.dismiss();
						prj = null;
					}
					// Cancelling the dialog also closes this screen.
					finish();
				}
	        	
	        });
	        prj.setIcon(getResources().getDrawable(R.drawable.info));
	        prj.show();
	        searchThread.start();
        }
        else Toast.makeText(this, "Search text cannot be left blank and must be at least 3 characters long!",Toast.LENGTH_LONG).show();
    }
    Thread searchThread = null;

    /**
     * Turns each FileEntry of the search result into a non-folder, non-shared row whose detail
     * line is "Size: " plus the platform-formatted byte count. A null result leaves fls empty. An
     * exception mid-loop keeps the rows added so far, so a partial list can still be shown.
     */
    public boolean getMatch(String query) {
		boolean b = false;
		
		try 
		{
			FolderContentsEntry gtlst = Files.searchFile(this, service, query);
			if(gtlst != null)
			{
				for (FileEntry message : gtlst.getFiles())
				{
					ViewAccountFiles.EntryFile ef = new ViewAccountFiles.EntryFile();
					ef.isFolder = false;
					ef.isOwned = message.isOwned();
					ef.isShared = false;
					ef.isBusinessShared = message.isBusinessShared();
					ef.name = message.fileName();
					ef.data = "Size: " + Formatter.formatFileSize(context, message.fileSize());
					ef.fe = message;
					fls.add(ef);
				}
			}
		} 
		catch (Exception e) {
			b = false;
		}
		return b;
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Hands the tapped position and this screen's list to ViewAccountFiles, which builds the
		// options dialog for that row.
		ViewAccountFiles.createDialog(position, getListView(), this);
	}

	/**
	 * The save location (request 0) and the target folder (request 3) that the options dialog
	 * asks for come back here; the file list this search was opened from downloads or moves.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		((ViewAccountFiles) ViewAccountFiles.context).onActivityResult(requestCode, resultCode, data);
	}
}
