/*
 * Opens a local file in another app by choosing a MIME type from the end of its name and sending a
 * view intent with a file URI. Endings are tested in order: image, video, audio, PDF, HTML, then
 * package archive. Any other name shows a short toast instead.
 */
package com.app.sendspace.mobile.Data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public class Launcher {
	/**
	 * Suffix tests are case-sensitive, so "photo.JPG" matches no branch and gets the
	 * unable-to-preview toast. Any exception while building or starting the intent, such as no
	 * installed app accepting the type, is caught below and shown as the error toast instead of
	 * reaching the caller.
	 */
	public static void launch(Context context,File f)
	{
		try{
        	
     		if(f.getName().endsWith(".jpg")||f.getName().endsWith(".gif")||f.getName().endsWith(".png")||f.getName().endsWith(".bmp"))
           	{ 
           		Intent i=new Intent(Intent.ACTION_VIEW); 
           		// The wildcard type lets any image viewer claim the file, whatever its exact
           		// format.
           		i.setDataAndType(Uri.fromFile(f), "image/*"); 
           		context.startActivity(i); 
           	}
           	else if(f.getName().endsWith(".mp4")||f.getName().endsWith(".3gp")||f.getName().endsWith(".avi")||f.getName().endsWith(".wmv")||f.getName().endsWith(".divx"))
           	{
           		Intent i=new Intent(Intent.ACTION_VIEW); 
           		i.setDataAndType(Uri.fromFile(f), "video/*"); 
           		context.startActivity(i);
           	}
           	else if(f.getName().endsWith(".mp3")||f.getName().endsWith(".m4a")||f.getName().endsWith(".mid")||f.getName().endsWith(".ogg")||f.getName().endsWith(".wav")||f.getName().endsWith(".amr"))
           	{
           		Intent i=new Intent(Intent.ACTION_VIEW);
           		i.setDataAndType(Uri.fromFile(f), "audio/*"); 
           		context.startActivity(i);
           	}
           	else if(f.getName().endsWith(".pdf"))
           	{
           		Intent i=new Intent(Intent.ACTION_VIEW); 
           		i.setDataAndType(Uri.fromFile(f), "application/pdf"); 
           		context.startActivity(i); 
           	}
           	else if(f.getName().endsWith(".html")||f.getName().endsWith(".htm"))
           	{
           		Intent i=new Intent(Intent.ACTION_VIEW); 
           		i.setDataAndType(Uri.fromFile(f), "text/html"); 
           		context.startActivity(i);
           	}
           	else if(f.getName().endsWith(".apk"))
           	{
           		Intent i=new Intent(Intent.ACTION_VIEW); 
           		i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive"); 
           		context.startActivity(i);
           	}
           	else
           	{
           		Toast.makeText(context, "Unable to preview file!", Toast.LENGTH_SHORT).show();
           	}
		}catch(Exception e)
		{
			Toast.makeText(context, "Error trying to preview file", Toast.LENGTH_SHORT).show();
		}
	}
}
