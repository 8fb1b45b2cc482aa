/*
 * Splash screen that decides how the app starts. It prepares a folder on external storage, then
 * resumes a saved SendSpaceService session, logs in again with the stored user, or opens the
 * sendspace screen directly. Network work runs on background threads, which report status to the
 * splash text through a handler with codes 10 and 11. The session and the user live in private
 * files read through ObjectFile. isLoad stays true until a start-up path has opened the next
 * screen, and onResume repeats the start-up logic only after that.
 */
package com.app.sendspace.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.Data.User;
import com.app.sendspace.mobile.base.ThemedActivityBase;
import com.framework.fm.ipc.IPCMessage;

import java.io.File;

import welvovan.Authentication.SendSpaceService;
import welvovan.Shared.BadRequestException;

public class starter extends ThemedActivityBase {
	private Context context=this;
	private Handler handler;
	private SendSpaceService service;
	private final String key="YOUR_API_KEY";
	private boolean isLoad=true;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.splash,false);
        try{
			onStartResources();
		}catch(Exception e){}
        // The handler must exist before checkValid starts its thread, because that thread posts
        // status codes to it.
        makeHandler();
        try{
        	 File f=context.getFileStreamPath("service.bin");
             if(f.exists())
             {
            	 // A saved session goes through checkValid before the next screen opens, and its
            	 // app version is refreshed from resources first.
            	 service=(SendSpaceService)ObjectFile.fileToObject("service.bin", context);
            	 service.setAppVersion(context.getString(R.string.app_version));
            	 checkValid();
             }
             else
             {
            	// With no user file, fileToObject returns null and u.auto throws a
            	// NullPointerException. The outer catch turns that into a plain jump to the
            	// sendspace screen.
            	User u=(User) ObjectFile.fileToObject("user", context);
           		if(u.auto)
           		{
            		Runnable r=new Runnable(){
        				public void run() {
    						try{
    							// If building the service throws, no session file is written, and
    							// the sendspace screen still opens below.
    							service = new SendSpaceService(u.username,u.password,key,context.getString(R.string.app_version),null,null);
        		        		ObjectFile.objectToFile("service.bin", service, context);
    						}catch(Exception e){ }
    					
    						Intent i=new Intent(context,sendspace.class);
                			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        		    		startActivity(i);
        		    		isLoad=false;
        		    		finish();
        				}
        			};
        			
        			Thread t=new Thread(null,r,"MagentoBackground");
        			t.start();
            	}
            	else
            	{
            		Intent i=new Intent(context,sendspace.class);
        			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    		startActivity(i);
		    		isLoad=false;
		    		finish();
            	}
             }
        }catch(Exception e)
        {
        	Intent i=new Intent(context,sendspace.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(i);
    		isLoad=false;
    		finish();
        }   		
    }
    
    public void onStartResources()
    {
    	// The parent folder is made before thumbnails, because mkdir creates only one level. On
    	// failure it returns false rather than throwing.
    	File f=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sendspace");
        if(!f.exists())
        	f.mkdir();
        
        File f1=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sendspace/thumbnails");
        if(!f1.exists())
        	f1.mkdir();
        
        // Errors from cleanup are swallowed, so a missing or unreadable folder does not stop
        // start-up.
        try{ cleanup(); }catch(Exception e){}
    }
    
    public void cleanup()
    {    	
    	File f=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sendspace");
    	// listFiles returns null when the path is not a readable directory, which makes the loop
    	// throw. onStartResources catches that.
    	File files[]=f.listFiles();
    	
    	for(File ff : files)
    	{
    		// Only plain files are deleted, so the thumbnails subfolder and its contents survive
    		// each start.
    		if(ff.isFile())
    			ff.delete();
    	}
    }
    
    public void checkValid()
    {
    	((TextView)findViewById(R.id.TextView01)).setText("Resuming session! Please Wait...");
    	Runnable r=new Runnable(){
			public void run() {
				try{
					// Code 10 switches the splash text to the session-expired message before the
					// new login begins.
					if(!service.isSessionValid())
	    	    	{
	    	    		IPCMessage.Send(handler, 10);   		
	    	    		try{
	    	    				// After a successful login, the refreshed service overwrites
	    	    				// service.bin so the next start resumes it.
	    	    				if(!service.doLogin(context)){
		        		    		service=null;
		        		    		// Removing the expired service keeps the next start from reusing
		        		    		// it, so that start logs in with the stored user again.
		        		    		context.deleteFile("service.bin");
		        		    		throw new BadRequestException("Unable to login!");
	    	            		}
	        		    		ObjectFile.objectToFile("service.bin", service, context);
	        		    		Intent i=new Intent(context,sendspace.class);
	        		    		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        		    		startActivity(i);
	        		    		finish();
	    	            }catch(Exception e)
	    	            {
	    	            	// Whatever the outcome, this run ends by opening the sendspace screen.
	    	            	// Code 11 only shows the login-failed text first.
	    	            	IPCMessage.Send(handler, 11);
	    	            	Intent i=new Intent(context,sendspace.class);
	    		    		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    		    		startActivity(i);
	    		    		finish();
	    		    		return;
	    	            }
	    	    	}else
	    	    	{
	        	    	Intent i=new Intent(context,sendspace.class);
	        			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	    		startActivity(i);
	    	    		finish();
	    	    	}
				}catch(Exception e)
				{
					Intent i=new Intent(context,sendspace.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    		startActivity(i);
		    		finish();
				}
				// The early return after a failed login skips this, so isLoad stays true in that
				// case only.
				isLoad=false;
			}
		};
		
		Thread t=new Thread(null,r,"MagentoBackground");
		t.start();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Runs only once isLoad has been cleared, which keeps a resume during onCreate's start-up
    	// from launching a second flow.
    	if(!isLoad)
    	{
	   	    File f=context.getFileStreamPath("service.bin");
	        if(f.exists())
	        	service=(SendSpaceService)ObjectFile.fileToObject("service.bin", context);
	        else
	        	service=null;
	        
	    	if(service!=null)
	        {
	    		checkValid();
	    	}
	    	else
	    	{
	    		try{
                	User u=(User) ObjectFile.fileToObject("user", context);
                	if(u.auto)
                	{
	                		((TextView)findViewById(R.id.TextView01)).setText("Logging in! Please Wait...");
	            		
	                		Runnable r=new Runnable(){
	            				public void run() {
	        						try{
	        							service = new SendSpaceService(u.username,u.password,key,context.getString(R.string.app_version),null,null);
	            		        		ObjectFile.objectToFile("service.bin", service, context);
	            		        		
	            		        		Bundle b=new Bundle();
				                        // The service is also passed to the next screen as a
				                        // serializable extra under the key "service". In the catch
				                        // below it may still be null.
				                        b.putSerializable("service", service);
				                        Intent i=new Intent(context,sendspace.class);
				                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				                        i.putExtras(b);
				                        startActivity(i);	            		        		
	        						}catch(Exception e){
	        							IPCMessage.Send(handler, 11);  
	        							
	        							Bundle b=new Bundle();
	        	                        b.putSerializable("service", service);
	        	                        Intent i=new Intent(context,sendspace.class);
	        	                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	                        i.putExtras(b);
	        	                        startActivity(i);
	        						}
	        				    }
	        	        };
	        	        
	        	        Thread t=new Thread(null,r,"MagentoBackground");
	                	t.start();
                	}
                	else
                	{
		    	        // In this branch service is null, so the extra carries no session.
		    	        Bundle b=new Bundle();
				        b.putSerializable("service", service);
				        Intent i=new Intent(context,sendspace.class);
				        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				        i.putExtras(b);
				        startActivity(i);
                	}
                }catch(Exception e)
                {
		    	    Bundle b=new Bundle();
				    b.putSerializable("service", service);
				    Intent i=new Intent(context,sendspace.class);
				    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				    i.putExtras(b);
				    startActivity(i);
                }
	    	}
    	}
    }
    
    public void makeHandler()
	{
		// The handler is created on the main thread and bound to it, so the background threads
		// above change the TextView only through these codes.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
					case 10:		
						((TextView)findViewById(R.id.TextView01)).setText("Session Expired! Starting new session...");
						break;
					case 11:
						((TextView)findViewById(R.id.TextView01)).setText("Login failed!");
						break;
				}
			}
		};
	}
}
