/*
 * Shows the details of one uploaded file, passed in through intent extras, and lets the user copy
 * its link, share it, or close the screen. onCreate copies the extras into fields, tries to load a
 * saved SendSpaceService from "service.bin", then calls setText to fill in or hide each view
 * depending on which values are present. When the "critical" extra is true, a dialog built from
 * the messageTitle and messageText extras appears, and pressing Ok finishes the activity. Both
 * copy1 and share read the link back from the result_downloadpage field, so they use whichever URL
 * setText placed there.
 */
package com.app.sendspace.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.app.sendspace.mobile.email.EmailActivity;
import com.framework.fm.util.StringHelper;
import com.framework.fm.util.SystemHelper;

import welvovan.Authentication.SendSpaceService;

public class UploadResults extends ThemedActivityBase {
	
	private String fileName;
	private String description;
	private String fileSize;
	private String download_page_url;
	private String direct_download_url;
	private String upload_time;
	private String delete_page_url;
	/**
	 * setText hides the download count when this is negative; onCreate reads it with a default of
	 * 0, so a missing extra shows "0" rather than hiding the row.
	 */
	private int    downloads         = -1;
	private boolean isOwned;
 	private String link;
 	private Context context;
 	private String fileId;
 	private SendSpaceService service;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.uploadresults);
		// Set before the extras are read; the ISOWNED extra also defaults to true, so the delete
		// link is shown unless the caller passes false.
		isOwned = true;
		context  = this;
		
		Bundle extras = getIntent().getExtras();
		
		// finish() does not end onCreate on its own; the else branch is what keeps the rest of the
		// method from reading a null bundle.
		if(extras == null)
			finish();
		else {			
			fileName = extras.getString("name");
			description = extras.getString("des");
			fileSize = extras.getString("size");
			upload_time = extras.getString("time");
			direct_download_url = extras.getString("dd");
			download_page_url = extras.getString("download");
			delete_page_url = extras.getString("delete");
			downloads = extras.getInt("downloads", 0);
			fileId = extras.getString("com.app.sendspace.mobile.FILEID");
			isOwned = extras.getBoolean("com.app.sendspace.mobile.ISOWNED", true);
			
			// Any exception while reading the file leaves service as null instead of crashing the
			// screen.
			try{
			service = (SendSpaceService) ObjectFile.fileToObject("service.bin", context);
			}catch(Exception e){
				service = null;
			}
			setText();
			
			// getBoolean defaults to false, so the dialog only appears when the caller sets this
			// extra.
			boolean critical = extras.getBoolean("critical");
			if(critical){
				
				DialogInterface.OnClickListener ErrorDialogClick = new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		finish(); }	    	
			    };
				
			    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setTitle(extras.getString("messageTitle"))
			    .setMessage(extras.getString("messageText"))
			    .setIcon(getResources().getDrawable(critical ? R.drawable.alert : R.drawable.info))
			    .setPositiveButton("Ok", ErrorDialogClick).show();
			}
			
			
			
		}
		
	}
	
	/**
	 * Copies what the field currently holds, not a stored URL, so it matches the direct link or
	 * page link that setText chose.
	 */
	public void copy1(View v){
        
		createDialog(((EditText) findViewById(R.id.result_downloadpage)).getText().toString());	
		
	}
	
	public void setText(){
		
		if(fileName != null)
		((TextView) findViewById(R.id.filename)).setText(fileName);
		
		// A null or empty description hides both the value and its label, TextView04.
		if(!StringHelper.isStringEmpty(description))
		((TextView) findViewById(R.id.result_des)).setText(description);
		else{
		 	((TextView) findViewById(R.id.result_des)).setVisibility(View.GONE);
		 	((TextView) findViewById(R.id.TextView04)).setVisibility(View.GONE);
		}
		
		if(fileSize != null)
		((TextView) findViewById(R.id.result_filesize)).setText(fileSize);
		
		if(upload_time != null)
		((TextView) findViewById(R.id.result_uptime)).setText(upload_time);
		
		// Prefer the direct download link, fall back to the download page
		if(!StringHelper.isStringEmpty(direct_download_url)&& !direct_download_url.equals("N/A"))
		((EditText) findViewById(R.id.result_downloadpage)).setText(direct_download_url);
		else if(download_page_url != null)
		((EditText) findViewById(R.id.result_downloadpage)).setText(download_page_url);
		
		// For example, 0 downloads displays "0", while -1 hides both the header and the number.
		if(downloads>=0)
		((TextView) findViewById(R.id.file_downloads_number)).setText(Integer.toString(downloads));
		else{
			((TextView) findViewById(R.id.file_downloads_header)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.file_downloads_number)).setVisibility(View.GONE);
		}
		
		// The delete link and its label, TextView15, show only when the URL is non-empty and the
		// file is owned; if either condition fails, both are hidden.
		boolean hasDeletePage = !StringHelper.isStringEmpty(delete_page_url);
		if(hasDeletePage && isOwned){
		((TextView) findViewById(R.id.TextView15)).setVisibility(View.VISIBLE);
		((EditText) findViewById(R.id.result_deletepage)).setVisibility(View.VISIBLE);
		((EditText) findViewById(R.id.result_deletepage)).setText(delete_page_url);
		}else{
			((TextView) findViewById(R.id.TextView15)).setVisibility(View.GONE);
			((EditText) findViewById(R.id.result_deletepage)).setVisibility(View.GONE);
		}
		
	}
	
	public void share(View v){
			
		final CharSequence[] items = {"SendSpace Email", "Other"};
        
        // The link is captured when the dialog opens, so "Other" shares the text as it was at that
        // moment.
        link = ((EditText) findViewById(R.id.result_downloadpage)).getText().toString();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Share Options");
            builder.setIcon(getResources().getDrawable(R.drawable.group));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	switch(item){
                	case 0:
                		
                        // The service is reloaded from the file each time; a null result shows a
                        // toast and breaks out of the switch without opening the email screen.
                        SendSpaceService service = (SendSpaceService)ObjectFile.fileToObject("service.bin", context);
        				
                        if(service == null){
        				Toast.makeText(context, "Must be logged in to use SendSpace email.", Toast.LENGTH_SHORT).show();
        				break;
                        }
        				// EmailActivity receives only the file name and id, not the link.
        				Intent emailIntent = new Intent(context, EmailActivity.class);				       			
                		emailIntent.putExtra("com.app.sendspace.mobile.FILENAME", fileName);
                		emailIntent.putExtra("com.app.sendspace.mobile.FILEID", fileId);
                		context.startActivity(emailIntent);
                		
                		break;
                	case 1:
                		SystemHelper.StartTextShareActivity(context, link);
                		break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
		       
			
	}
	
	/**
	 * linkText is final so the click listener can use it; only index 0 acts, and choosing Cancel
	 * just lets the list dialog dismiss.
	 */
	public void createDialog(final String linkText){
	     
		final CharSequence[] items = {"Copy Link", "Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Link Options");
	        builder.setIcon(getResources().getDrawable(R.drawable.link));
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	                switch(item){
	            	case 0:
	            		SystemHelper.copyToClipboard(context, linkText, "File link");
	            		break;
	                }
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
		
	}
	
	public void close(View v){
		finish();
	}
 
}
