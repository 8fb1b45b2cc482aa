/*
 * Activity that lets the user browse the folder tree of a remote file-sharing account and pick one
 * folder. Browsing starts at folder "0". Each browse call shows a progress dialog and loads the
 * folder's details and subfolders on a background thread. The returnRes runnable then fills the
 * list and the path label on the UI thread. Tapping a folder row, the ".." row or the back key
 * moves down or up the tree and browses again. choose returns the current folder's id and name to
 * the caller.
 */
package com.app.sendspace.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.framework.fm.util.ActionBarListActivity;
import com.framework.fm.util.StringHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FolderContentsEntry;
import welvovan.Data.FolderEntry;
import welvovan.Folders.Folders;

public class AccountFolders extends ActionBarListActivity implements AdapterView.OnItemClickListener{
	
	private Context context;
	private String currentFolder;
	private AccountFolders main;
	private String folderName;
	private SendSpaceService service;
	private ProgressDialog prj = null;
	 private FilesAdapter m_adapter;
	    private Runnable viewOrders;
	    private ArrayList<EntryFile> m_orders = null;
		/**
		 * Names of the folders entered so far, used only to build the path label. A name is added
		 * on each descent and the last one is removed on each step up, so entering "docs/" then
		 * "img/" shows "/docs/img/".
		 */
		List<String> folderPathList = new ArrayList<String>();
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browsefolders);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
        
        Bundle bundle = getIntent().getExtras();

        // A title is set only when the launching intent carries extras; an empty "viewtitle" falls
        // back to "Select a folder".
        if(bundle != null) {
            String text = bundle.getString("viewtitle");
            if(!(StringHelper.isStringEmpty(text)))
                setTitle(text);
            else
                setTitle("Select a folder");
        }
        
        getListView().setOnItemClickListener(this);
        
		context = this;
		m_orders = new ArrayList<EntryFile>();
		
        // The account service object is taken from the launching intent's extras under "service";
        // browse reads it from there again on every call.
        service = (SendSpaceService)this.getIntent().getExtras().getSerializable("service");
        
        this.m_adapter = new FilesAdapter(this, R.layout.uploadedfilesview, m_orders);
        setListAdapter(this.m_adapter);
        
        main = this;
		// "0" is treated as the root id: getFolders adds no parent row for it.
		browse("0");
       
    }
    
    
    private void updateFolderLabel(){
    	// Folder names already end in "/", so plain concatenation after the leading "/" gives a
    	// readable path.
    	String foldershierarchy = "/";
			
			for (String x : folderPathList ){
				foldershierarchy += x;
			}
  
		//show the current folder path
		TextView folder = (TextView)findViewById(R.id.current_folder_text);
		if(folder!=null){
				folder.setText(foldershierarchy);
		}	
}
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.newfoldermnu, menu);
		return true;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	    	// A parent row exists only below the root, and it is always the first row, so its
	    	// presence decides between going up a level and leaving the activity.
	    	if (m_orders == null || m_orders.isEmpty()) finish();
	    	try{
		        if(m_orders.get(0).data.equalsIgnoreCase("parent directory"))
		        {
		        	// Pop the last name so the label matches the folder being returned to.
		        	if (folderPathList.size()>0) folderPathList.remove(folderPathList.size()-1);
		        	browse(m_orders.get(0).folder_id);
		        }
		        else finish();
	    	} catch(Exception e ){
	    		finish();
	    	}
	    }

	    return false;
	}   
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
    	
        switch (item.getItemId()) {
            case R.id.newfolder_action:
            	newFolder(null);
                break;
                
            case android.R.id.home:
				finish();
				break;
                
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
    
	private void browse(String id){

		// Each call replaces the row list and the adapter, so rows from the previous folder are
		// dropped; the new adapter starts empty and is filled later by returnRes.
		currentFolder  = id;
		m_orders = new ArrayList<AccountFolders.EntryFile>();
		
        service = (SendSpaceService)getIntent().getExtras().getSerializable("service");
        
        m_adapter = new FilesAdapter(this, R.layout.uploadedfilesview, m_orders);
        setListAdapter(m_adapter);
       
		// The lookups run off the UI thread; folderName is saved here so choose can return it with
		// the id.
		viewOrders = new Runnable(){
	    	 public void run() {
	             try{
	            	 FolderEntry e = Folders.getFolderInfo(context, service, id);
		            	folderName = e.getName();
	            	 getFolders(e);
	    		 }catch (Exception e) {
					e.printStackTrace();
					// The folder stays empty, and the progress dialog is still dismissed.
					runOnUiThread(returnRes);
				}
	            } 
	        };
	     
	     // returnRes dismisses this dialog when loading ends, whether it succeeded or failed.
	     Thread thread =  new Thread(null, viewOrders, "MagentoBackground");
	     thread.start(); 
	     prj = new ProgressDialog(context);
         prj.setIndeterminate(true);
	     prj.setTitle("Please Wait...");
        prj.setMessage("Getting Folders...");
        prj.setIcon(context.getResources().getDrawable(R.drawable.info));
        prj.show();
	      
	}
		
	/**
	 * Hands the currently browsed folder back to the caller with RESULT_OK, under the keys
	 * "folder" (id) and "name".
	 */
	public void choose(View view){
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("folder", currentFolder);
		b.putString("name", folderName);
		i.putExtras(b);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
    public void newFolder(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage("Enter Folder Name");

        // Set an EditText view to get user input 
        final EditText input = new EditText(this);
        alert.setView(input);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        alert.setPositiveButton("Create", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String value = input.getText().toString();
          try {
			// The new folder is created inside the currently browsed folder, and the view then
			// moves into the new folder. If creation fails, the error is only printed and the view
			// stays where it is.
			FolderEntry e = Folders.createNewFolder(context, service, value, true,
					currentFolder);
			browse(e.folderID());
		} catch (Exception e) {
			e.printStackTrace();
		}
        }
        });

        alert.setNegativeButton("Cancel",null);
        alert.show();
    }
    
    public void cancel(View view){
    	finish();
    }

	
	
	private void  getFolders(FolderEntry e){

		try{
			m_orders = new ArrayList<AccountFolders.EntryFile>();
			//add parent ..
			if(!e.folderID().equalsIgnoreCase("0")){
				EntryFile fe = new EntryFile();
				fe.name = "..";
				fe.data = "Parent Directory";
				fe.folder_id = e.getParentFolderID();
				m_orders.add(fe);
			}
			
			// Only subfolders are listed; nothing else in the folder contents is shown.
			FolderContentsEntry me = Folders.getFolderContents(context, service, e);
			for (FolderEntry f : me.getFolders()){
				EntryFile fe = new EntryFile();
				// The trailing "/" marks the row as a folder and separates levels in the path
				// label.
				fe.name = f.getName()+"/";
				fe.data = "Folder";
				fe.isFolder = true;
				fe.folder_id = f.folderID();
				fe.folder = f;
				m_orders.add(fe);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
		
		// This runs even after an exception, so the dialog is still dismissed, with whatever rows
		// were built before the failure.
		runOnUiThread(returnRes);
	}
	
	  private Runnable returnRes = new Runnable() {

          @Override
          public void run() {
              
        	 
              updateFolderLabel();
              
        	  // The adapter wraps the list that browse created, while getFolders built a separate
        	  // list, so each row is copied into the adapter with add.
        	  if(m_orders != null && m_orders.size() > 0){
                  m_adapter.notifyDataSetChanged();
                  for(int i=0;i<m_orders.size();i++)
                      m_adapter.add(m_orders.get(i));
              }
              
              try{
                  // Dismissal is guarded and any exception is only printed, so a failure here does
                  // not stop the final refresh.
                  if(prj.isShowing())
                      prj.dismiss();
              }catch (Exception e) {
            	  e.printStackTrace();
              }
              m_adapter.notifyDataSetChanged();
          }
      };

	
	
	 private class FilesAdapter extends ArrayAdapter<EntryFile> {

	        private ArrayList<EntryFile> items;

	        public FilesAdapter(Context context, int textViewResourceId, ArrayList<EntryFile> items) {
	                super(context, textViewResourceId, items);
	                this.items = items;
	        }
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                if (v == null) {
	                    // A row view is inflated only when the list gives no recycled view to
	                    // reuse.
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.uploadedfilesview, null);
	                }
	                final EntryFile o = items.get(position);
	                if (o != null) {
	                        final TextView tt = (TextView) v.findViewById(R.id.toptext);
	                        final TextView  bt = (TextView) v.findViewById(R.id.bottomtext);
	                        final ImageView ico = (ImageView) v.findViewById(R.id.icon);
	                        if (tt != null) {
	                              tt.setText(o.name);                     
	                        }
	                        if(bt != null){
	                              bt.setText(o.data);
	                        }
	                        if(ico != null)
	                        {
	                              // The parent row has no FolderEntry, so it reaches setIcon with
	                              // a null folder.
	                              setIcon(ico,o.name,o.folder);
	                        }
	                        
	                }
	                return v;
	        }
	}
     private class EntryFile implements Serializable{
     	public String name;
     	public String data;
     	public String folder_id;
     	public boolean isFolder;
     	public FolderEntry folder;
     }
	
     public void setIcon(ImageView v, String s,FolderEntry folder){
    	 Drawable ico;
  	   	// The ".." check comes first, so a null folder on the parent row is never read. Both
  	   	// sharing flags together are tested before either flag alone, otherwise the combined icon
  	   	// could never be chosen.
  	   	if(s.endsWith("..")){
  	   		ico= (Drawable) getResources().getDrawable(R.drawable.uponelevel);
  	   	} else if(folder.isBusinessShared() && folder.isShared()){
  	   		ico = (Drawable) getResources().getDrawable(R.drawable.folder_shared_both);
 		} else if(folder.isShared()){
 			ico= (Drawable) getResources().getDrawable(R.drawable.folder_shared);	
 		} else if(folder.isBusinessShared()){
 			ico= (Drawable) getResources().getDrawable(R.drawable.folder_business_shared);
 		}
 		else 
 			ico= (Drawable) getResources().getDrawable(R.drawable.folder);
  		v.setImageDrawable(ico);
   }


	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// Folder rows push their name and descend. The ".." row has isFolder false, so it is
		// handled by the second branch, which pops the last name and browses the parent id.
		EntryFile f = (EntryFile)getListView().getItemAtPosition(position);
		if(f.isFolder){
			folderPathList.add(f.name);
			browse(f.folder_id);
		}
		
		else if(f.name.equalsIgnoreCase("..")){
			if(folderPathList.size()>0)folderPathList.remove(folderPathList.size()-1);
			browse(f.folder_id);
			}
		}
	
}
