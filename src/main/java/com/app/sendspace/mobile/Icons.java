/*
 * Supplies icons for list rows: image files get 48-pixel PNG thumbnails cached under
 * Sendspace/thumbnails on external storage, and other entries get an icon chosen by extension or
 * folder flags. addRequest uses a cached thumbnail when it exists; otherwise it queues an
 * IconLoader and starts Runner if no pass is active. Runner decodes the queued loaders one after
 * another on a single background thread. Each loader then posts DRAW to its own handler, which
 * sets the row image and refreshes the shared adapter. The static setIcon overloads work without
 * any queue.
 */
package com.app.sendspace.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.ImageView;

import com.app.sendspace.mobile.filechooser.IconifiedText;
import com.app.sendspace.mobile.filechooser.IconifiedTextListAdapter;
import com.framework.fm.util.BitmapHelper;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Icons {
private final int DRAW = 0;
/**
 * Cache names are the source file's byte length, then its display name, then ".png", e.g. a
 * 20480-byte "cat.jpg" becomes "20480cat.jpg.png".
 */
private final String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sendspace/thumbnails/";
/**
 * Set by the worker thread so addRequest does not start a second pass while one is running.
 */
private boolean isRunning = false;
IconifiedTextListAdapter itla;

public Icons(IconifiedTextListAdapter itla) {
	this.itla = itla;
}

private class IconLoader {
	public String data;
	public String name = "";
	private Context context = null;
	public ImageView ico; 
	public String url;
	/** Each loader has its own handler, so its DRAW updates its own row. */
	private Handler handler;
	
	public IconLoader(ImageView ico,String url,String name,Context c) {
		this.ico = ico;
		this.url = url;
		this.name = name;
		this.context = c;
		this.makeHandler();
	}
	
	/**
	 * DRAW is sent only after a decode attempt; when the cached file already exists only data is
	 * set. An empty data makes DRAW fall back to the generic image icon.
	 */
	public void run() {
		String file = new File(this.url).length() + this.name + ".png";
	    if ((new File(path + file)).exists()) {
	    	data = path + file;
	    } else {
			data = "";
			Bitmap bm = BitmapHelper.decodeSampledBitmapFromFile(this.url, 48, 48);
	        if (bm != null) {
	        	try {
	        		FileOutputStream fileOutputStream = new FileOutputStream(path + file);
	        		bm.compress(Bitmap.CompressFormat.PNG, 75, fileOutputStream);
	        		fileOutputStream.close();
	        	} catch(FileNotFoundException e) {
	    			data = "";
	    		} catch(IOException e) {
	    			data = "";
	    		}
	        } else data = "";
	        handler.sendEmptyMessage(DRAW);
	    }
    }
	
	private void makeHandler() {
		handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	      switch (msg.what) {
			case (DRAW) : 
				Drawable d = null;
				if (!StringHelper.isStringEmpty(data)) {
					d = Drawable.createFromPath(data);
	              }
	              if (d == null) {
	                d = context.getResources().getDrawable(R.drawable.image);
				  }
	              ico.setImageDrawable(d);
				  ico.setMinimumHeight(48);
				  ico.setMinimumWidth(48);
				  ico.setMaxWidth(48);
				  ico.setMaxHeight(48);
				  ico.setAdjustViewBounds(true);
				  itla.notifyDataSetChanged();
			break;
	      }
	    }
	  };
	}
	}

private List<IconLoader> il = new ArrayList<IconLoader>();

public void addRequest(ImageView icon,IconifiedText it,Context c) {
	// The placeholder icon shows until a thumbnail is found or drawn.
	icon.setImageDrawable(c.getResources().getDrawable(R.drawable.image));
    String parent = new File(it.path).getParent();
    if (parent == null) parent = it.path;
    // Files already inside the thumbnails folder are drawn directly instead of being thumbnailed
    // again.
    if (parent.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sendspace/thumbnails")) {
      Drawable d = Drawable.createFromPath(it.path);	
      icon.setImageDrawable(d);
    }else {
      String name = new File(it.path).length() + it.getText() + ".png";
      if ((new File(path + name)).exists()) {
    	  Drawable d = Drawable.createFromPath(path + name);	
    	  icon.setImageDrawable(d);
    	  icon.setMinimumHeight(48);
    	  icon.setMinimumWidth(48);
      } else {
		IconLoader ni = new IconLoader(icon,it.path,it.getText(),c);
		// Entries stay in il after they run, so a later pass runs earlier loaders again; already
		// cached ones only set data.
		il.add(ni);
		if (!isRunning) Runner();
      }
    }
}

private void Runner() {
	Thread tt = new Thread() {
		public void run() {
			isRunning = true;
			// size() is read on every loop, so loaders added during a pass are picked up by the
			// same thread.
			for (int i=0;i<il.size();i++) il.get(i).run();
			isRunning = false;
		}
	};
	tt.start();
}

public static void setIcon(ImageView icon, String name,Context c) {
	Drawable ico = null;
	// Type is the text after the last dot, or the whole name when there is no dot.
	String type = name.substring(name.lastIndexOf(".")+1);
	try {
		InputStream in = c.getAssets().open("ico/file_extension_"+type+".png");
		ico = Drawable.createFromResourceStream(c.getResources(), new TypedValue(), in,"png");
		in.close();
	} catch (Exception e) {
		// Used when no asset exists for the extension; endsWith is case-sensitive, so ".MP3" falls
		// through to the generic icon.
		if (name.endsWith(".mp3")) 
			ico = c.getResources().getDrawable(R.drawable.audio);
		else if (name.endsWith(".avi")) 
			ico = c.getResources().getDrawable(R.drawable.film);
		else 
			ico = c.getResources().getDrawable(R.drawable.noico);
	}
	icon.setMinimumHeight(48);
	icon.setMinimumWidth(48);
	icon.setImageDrawable(ico);
}

public static void setIcon(ImageView icon,String name,String size,Context c) {
	setIcon(icon,name,size,false,false,c);
}

public static void setIcon(ImageView icon,String name,String size,boolean share,boolean bshare,Context c) {
	Drawable ico = null;
	// A size string of "Folder" marks a directory row; share and bshare choose between shared,
	// business-shared, both or plain folder icons.
	if (size.equalsIgnoreCase("Folder")) {
		if (share && bshare) ico = c.getResources().getDrawable(R.drawable.folder_shared_both);
		else if (share) ico = c.getResources().getDrawable(R.drawable.folder_shared);
		else if (bshare) ico = c.getResources().getDrawable(R.drawable.folder_business_shared);
		else ico = c.getResources().getDrawable(R.drawable.folder);
	}
	else {
		// ".." is the parent-directory entry and gets the up-one-level icon.
		if (name.equalsIgnoreCase("..")) ico = c.getResources().getDrawable(R.drawable.uponelevel);
	    else {
	      String type = name.substring(name.lastIndexOf(".")+1);
	      try {
		    InputStream in = c.getAssets().open("ico/file_extension_"+type+".png");
		    ico = Drawable.createFromResourceStream(c.getResources(), new TypedValue(), in,"png");
		    in.close();
	      } catch (Exception e) {
	    	if (name.endsWith(".mp3")) 
					ico = c.getResources().getDrawable(R.drawable.audio);
			else if (name.endsWith(".avi")) 
					ico = c.getResources().getDrawable(R.drawable.film);
			else 
					ico = c.getResources().getDrawable(R.drawable.noico);
		           }
		} 
	}
	icon.setImageDrawable(ico);
	}

}
