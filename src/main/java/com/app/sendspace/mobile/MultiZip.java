/*
 * An activity that lets the user browse external storage, collect files into a list and zip them
 * into one archive with a name the user gives. browseTo does one of two things. For a directory it
 * rebuilds directoryEntries through fill and saves the path under upload_from, so onCreate reopens
 * there. For a plain file it opens the options dialog, whose Add action appends to files. The
 * archive-name and rename dialogs are opened by posting NAME or RENAME to SSMessageHandler, so
 * either can be posted again after a blank or clashing entry. The handler is handed to ZipUtility
 * with the chosen files, and a message with what 401 makes doZipFinished return its bundle as the
 * result and finish.
 */
package com.app.sendspace.mobile;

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
import com.app.sendspace.mobile.filechooser.IconifiedText;
import com.app.sendspace.mobile.filechooser.IconifiedTextListAdapter;
import com.app.sendspace.mobile.util.ZipUtility;
import com.framework.fm.util.ActionBarListActivity;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MultiZip extends ActionBarListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Message codes handled by SSMessageHandler: RENAME opens the rename dialog and NAME opens the
	 * archive-name dialog.
	 */
	private static final int RENAME = 0;
	private static final int NAME = 1;
	/**
	 * SharedPreferences file holding the last browsed folder under the key upload_from.
	 */
	private static final String PREFS_NAME = "folders_preferences";
	private Context context = this;
	
	private enum DISPLAYMODE {
		ABSOLUTE, RELATIVE;
	}

	/**
	 * Final and set to RELATIVE, so browseTo and onItemClick always take their RELATIVE branches,
	 * where rows hold bare names resolved against currentDirectory.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;

	/**
	 * Files chosen for the archive, in the order added; the Button02 label shows its size, and
	 * browseTo will not offer a file already in it.
	 */
	private ArrayList<File> files;

	/**
	 * Rows of the list view: the optional parent row first, then folders, then files. Indexes
	 * match list positions, which selected relies on.
	 */
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	private File currentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
	private IconifiedTextListAdapter itla;
	
	private SSMessageHandler handler;

	/**
	 * Position of the last clicked row; update and the delete action change the row at this index.
	 */
	private int selected = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiitem_list);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getListView().setOnItemClickListener(this);
		this.setTitle("Select files to upload");
		files = new ArrayList<File>();
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
		String upload_folder = settings.getString("upload_from", "");
		
		// Reopens the folder last stored by browseTo, or falls back to the storage root when
		// nothing is stored or the stored path is no longer a directory.
		if (StringHelper.isStringEmpty(upload_folder))
		{
			browseToRoot();
		}
		else
		{
			File uploadFrom = new File(upload_folder);
			if (uploadFrom.isDirectory())
				browseTo(uploadFrom);
			else
				browseToRoot();
		}
		
		handler = new SSMessageHandler(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    
	    case android.R.id.home:
	        // app icon in action bar clicked; go home	    	
            finish();
	        return true;
	       	    
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	

	private void browseToRoot() {
		browseTo(Environment.getExternalStorageDirectory());
	}

	/**
	 * Back moves up one level while the first row is the parent entry, matched on its size text
	 * "parent directory" ignoring case; otherwise it closes the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Standard KeyEvent.KEYCODE_BACK behavior
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back key pressed
			if (directoryEntries.isEmpty())
				finish();
			else {
				if (directoryEntries.get(0).getSize().equalsIgnoreCase("parent directory"))
					upOneLevel();
				else
					finish();
			}
		}

		return false;
	}

	/**
	 * Relabels the selected row after a rename, changing its name and path without reading the
	 * directory again.
	 */
	public void update(File f) {
		directoryEntries.get(selected).setText(f.getName());
		directoryEntries.get(selected).path = f.getAbsolutePath();
		itla.notifyDataSetChanged();
	}

	void showNameAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("Muli File Zip");
		alert.setMessage("Enter name of zip archive.");

		// Set an EditText view to get user input
		final EditText input = new EditText(context);
		
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The default name is Archive_ followed by the local time in yyyyMMdd_HHmmss form;
		// Locale.US fixes the digit format whatever the device locale.
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		input.setText("Archive_" + s.format(new Date()));

		input.setSingleLine(true);

		alert.setView(input);

		alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				// A blank name posts NAME again so the dialog reopens instead of zipping.
				if (value.length() == 0) {
					Toast.makeText(context, "File name cannot be left blank!", Toast.LENGTH_SHORT).show();

					handler.sendEmptyMessage(NAME);
				} else {
					// Initiate zip utility
					ZipUtility zip = new ZipUtility(MultiZip.this, handler);
					// .zip is appended here, so the user types the name without an extension.
					zip.compressMultiZip(files, value + ".zip");
				}
			}
		});

		alert.setNegativeButton("Cancel", null);

		alert.show();
	}
	
	/**
	 * Maps the zip outcome to the activity result: RESULT_OK only when the bundle's result flag is
	 * true, with the whole bundle passed on as extras. A null bundle gives RESULT_CANCELED with
	 * empty extras.
	 */
	void doZipFinished(Bundle data)
	{
		boolean success = false;
		
		Intent resultIntent = new Intent();
		if (data != null)
		{
			success = data.getBoolean("result", false);
			resultIntent.putExtras(data);
			
		}
		
		setResult(success ? RESULT_OK : RESULT_CANCELED, resultIntent);
		finish();
	}

	/**
	 * The bundle carries name, the file's absolute path, and dir, its parent path ending in /, as
	 * FileOptions builds them.
	 */
	void doRenameFile(final Bundle b) {
		String tmp = "";

		try {
			String name = new File(b.getString("name")).getName();
			// Takes the extension with its dot, so photo.jpg gives .jpg. With no dot, lastIndexOf
			// gives -1, substring throws, and the catch leaves the extension empty.
			tmp = name.substring(name.lastIndexOf("."));
		} catch (Exception e) {
		}

		final String ext = tmp;

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("Rename File");
		alert.setMessage("Note: File extension automatically added!");

		// Set an EditText view to get user input
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setSingleLine(true);

		alert.setView(input);

		alert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();

				if (value.length() == 0) {
					Toast.makeText(context, "File name cannot be left blank!", Toast.LENGTH_SHORT).show();

					Message m = new Message();
					m.what = RENAME;
					m.setData(b);

					handler.sendMessage(m);
				} else if (new File(b.getString("dir") + value + ext).exists()) {
					Toast.makeText(context, "File by that name already exists!", Toast.LENGTH_SHORT).show();

					Message m = new Message();
					m.what = RENAME;
					m.setData(b);

					handler.sendMessage(m);
				} else {
					File ff = new File(b.getString("dir") + value + ext);
					// The row is relabelled only when renameTo reports success.
					if (new File(b.getString("name")).renameTo(ff))
						update(ff);
				}
			}
		});

		alert.setNegativeButton("Cancel", null);

		alert.show();
	}

	/**
	 * At the filesystem root getParent is null and nothing happens.
	 */
	private void upOneLevel() {
		if (currentDirectory.getParent() != null)
			this.browseTo(currentDirectory.getParentFile());
	}

	private void browseTo(final File aDirectory) {
		// A directory replaces the listing and is saved as the next start folder; a plain file
		// opens the options dialog unless it is already chosen.
		if (displayMode == DISPLAYMODE.RELATIVE) {
			if (aDirectory.isDirectory()) {
				this.currentDirectory = aDirectory;
				this.setTitle(aDirectory.getAbsolutePath());
				fill(aDirectory.listFiles());
				
				SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("upload_from", aDirectory.getAbsolutePath());
				editor.commit();
			} else {
				// contains compares File objects by path, so the same file reached twice is
				// caught.
				if (!files.contains(aDirectory))
					FileOptions(aDirectory);
				else
					Toast.makeText(context, "File already selected!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Rebuilds directoryEntries and sets a new adapter on every call. Folder rows get the folder
	 * icon and the text Folder with no path; file rows get their formatted size and their absolute
	 * path through addPath.
	 */
	private void fill(File[] files) {
		this.directoryEntries.clear();

		// Add the 'Up one level' entry unless the parent is the root
		List<IconifiedText> ff = new ArrayList<IconifiedText>();
		List<IconifiedText> dir = new ArrayList<IconifiedText>();

		if (!currentDirectory.getParent().equals("/"))
			directoryEntries.add(new IconifiedText(getString(R.string.up_one_level), "Parent Directory", getResources().getDrawable(R.drawable.uponelevel)));

		// currentIcon is assigned only in the folder loop; file rows take whatever it holds
		// afterwards, which is null when there are no subfolders.
		Drawable currentIcon = null;

		// listFiles returns null when the directory cannot be read; the list then holds at most
		// the parent row.
		if (files != null) {
			for (File currentFile : files) {
				if (currentFile.isDirectory()) {
					currentIcon = getResources().getDrawable(R.drawable.folder);

					switch (displayMode) {
					case ABSOLUTE:
						String data = "";

						if (currentFile.isDirectory())
							data = "Folder";
						else
							data = Formatter.formatFileSize(context, currentFile.length());

						dir.add(new IconifiedText(currentFile.getName(), data, currentIcon));

						break;
					case RELATIVE:
						String data2 = "";

						if (currentFile.isDirectory())
							data2 = "Folder";
						else
							data2 = Formatter.formatFileSize(context, currentFile.length());

						dir.add(new IconifiedText(currentFile.getName(), data2, currentIcon));

						break;
					}
				}
			}

			for (File currentFile : files) {
				if (!currentFile.isDirectory()) {
					// Convert into file path
					switch (displayMode) {
					case ABSOLUTE:
						String data = "";

						if (currentFile.isDirectory())
							data = "Folder";
						else
							data = Formatter.formatFileSize(context, currentFile.length());

						IconifiedText it = new IconifiedText(currentFile.getName(), data, currentIcon);
						it.addPath(currentFile.getAbsolutePath());

						ff.add(it);
						break;
					case RELATIVE:
						String data2 = "";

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

		// Each group is sorted by IconifiedText's own ordering, separately, so folders stay ahead
		// of files.
		Collections.sort(dir);
		Collections.sort(ff);

		directoryEntries.addAll(dir);
		directoryEntries.addAll(ff);

		itla = new IconifiedTextListAdapter(this);

		// Set the data for this ListView
		itla.setListItems(directoryEntries);

		// Initialize the ListView
		setListAdapter(itla);
	}

	/**
	 * Rows are matched by their text. The current_dir and up_one_level strings act as commands;
	 * any other text is joined to currentDirectory, so /sdcard + / + Music gives the clicked path.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selected = position;

		String selectedFileString = directoryEntries.get(position).getText();

		if (selectedFileString.equals(getString(R.string.current_dir)))
			this.browseTo(currentDirectory);
		else if (selectedFileString.equals(getString(R.string.up_one_level)))
			this.upOneLevel();
		else {
			File clickedFile = null;

			switch (this.displayMode) {
			case ABSOLUTE:
				clickedFile = new File(this.directoryEntries.get(position).getText());
				break;
			case RELATIVE:
				clickedFile = new File(this.currentDirectory.getAbsolutePath() + "/" + this.directoryEntries.get(position).getText());
				break;
			}
			if (clickedFile != null)
				this.browseTo(clickedFile);
		}
	}
	
	/**
	 * Leaves with RESULT_CANCELED and an intent with no extras.
	 */
	public void back(View view)
	{
		Intent resultIntent = new Intent();

		setResult(RESULT_CANCELED, resultIntent);
		finish();		
	}

	/**
	 * Naming the archive starts through the handler only when at least one file is chosen;
	 * otherwise an error dialog is shown.
	 */
	public void done(View v) {
		if (files.size() == 0)
			new AlertDialog.Builder(this).setTitle("Error").setMessage("No file have been chosen to be zipped!").setPositiveButton("Ok", null).setIcon(context.getResources().getDrawable(R.drawable.alert)).show();
		else
			handler.sendEmptyMessage(NAME);
	}

	public void selected(View v) {
		selectedDialog();
	}

	/**
	 * Lists the chosen file names plus a trailing Cancel entry. Tapping a name asks whether to
	 * remove it; tapping Cancel, the last index, does nothing.
	 */
	public void selectedDialog() {
		final CharSequence[] items = new CharSequence[files.size() + 1];

		for (int i = 0; i < files.size(); i++)
			items[i] = files.get(i).getName();

		items[files.size()] = "Cancel";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Selected Files(s)");
		builder.setIcon(context.getResources().getDrawable(R.drawable.noico));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item < items.length - 1) {
					// Copies the tapped index into a final local so the nested confirm listener
					// can use it.
					final int selected = item;
					new AlertDialog.Builder(context).setTitle("Remove?").setMessage("Would you like to remove \"" + files.get(selected).getName() + "\" from selected files?")
							.setIcon(context.getResources().getDrawable(R.drawable.page_white_delete)).setPositiveButton("Remove", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									// Removal by index keeps the rest in order, and the button
									// label is refreshed with the new count.
									files.remove(selected);
									
									((Button) findViewById(R.id.Button02)).setText("Selected(" + files.size() + ")");
								}
							}).setNegativeButton("Cancel", null).show();
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The switch cases follow the row order in loadFileOptions: 0 Add, 1 Preview, 2 Rename, 3
	 * Delete, 4 Cancel. Reordering that list changes which action runs.
	 */
	public void FileOptions(final File f) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("File: " + f.getName());
		builder.setIcon(context.getResources().getDrawable(R.drawable.page_white_wrench));

		builder.setAdapter(loadFileOptions(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item){
				case 0:
					// 2^32 - 1 bytes; longer files are refused instead of added.
					long max_device_size = 4294967295L;

					if (f.length() > max_device_size) {
						new AlertDialog.Builder(context).setTitle("File is too big").setIcon(context.getResources().getDrawable(R.drawable.alert)).setMessage("Currently, the sendspace android application can only upload files up to 4GB in size.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					} else {
						files.add(f);

						((Button) findViewById(R.id.Button02)).setText("Selected(" + files.size() + ")");
					}
					break;
				case 1:
					// Preview
					try{
						Launcher.launch(context, f);
					}
					catch(Exception e)
					{
						Toast.makeText(context, "Unable to find a external application to preview this file!", Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					// Rename
					Message m = new Message();
					// Rename goes through the handler, the same path doRenameFile uses to reopen
					// itself after bad input.
					m.what = RENAME;

					Bundle b = new Bundle();
					b.putString("name", f.getAbsolutePath());
					// dir ends in / so doRenameFile can append the new name directly.
					b.putString("dir", f.getParent() + "/");
					m.setData(b);

					handler.sendMessage(m);
					break;
				case 3:
					// Delete		
					new AlertDialog.Builder(context).setTitle("Delete?")
					.setIcon(context.getResources().getDrawable(R.drawable.question))
					.setMessage("Are you sure you want to delete\"" + f.getName() + "\"?")
					.setNegativeButton("No", null)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The row at selected is removed only when delete reports success.
							if (f.delete()) {
								directoryEntries.remove(selected);
								itla.notifyDataSetChanged();
							}
						}
					}).show();
					break;
				case 4:
					// Cancel
					break;	
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds the five option rows; their order sets the item indexes that FileOptions switches on.
	 */
	public FilesAdapter loadFileOptions() {
		List<option> o = new ArrayList<option>();

		o.add(new option("Add", "Choose this file to add to zip file.", context.getResources().getDrawable(R.drawable.page_white_add)));
		o.add(new option("Preview", "View this file.", context.getResources().getDrawable(R.drawable.page_white_go)));
		o.add(new option("Rename", "Change the name of this file.", context.getResources().getDrawable(R.drawable.page_white_edit)));
		o.add(new option("Delete", "Delete this file.", context.getResources().getDrawable(R.drawable.page_white_delete)));
		o.add(new option("Cancel", "Close file options dialog.", context.getResources().getDrawable(R.drawable.cross)));

		return new FilesAdapter(o);
	}

	/**
	 * Holds one option row: title, description and icon.
	 */
	public class option {
		public String name;
		public String data;
		public Drawable ico;

		public option(String title, String text, Drawable icon) {
			name = title;
			data = text;
			ico = icon;
		}
	}

	/**
	 * Adapter for the options dialog. It reuses convertView and inflates uploadedfilesview2 only
	 * when none is given, then fills the top text, bottom text and icon when those views exist.
	 */
	public class FilesAdapter extends BaseAdapter {

		private List<option> items = new ArrayList<option>();

		public FilesAdapter(List<option> list) {
			items = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.uploadedfilesview2, null);
			}
			
			option o = items.get(position);
			
			if (o != null) {
				
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				ImageView ico = (ImageView) v.findViewById(R.id.icon);


				if (tt != null) {
					tt.setText(o.name);
				}

				if (bt != null) {
					bt.setText(o.data);
				}

				if (ico != null) {
					ico.setImageDrawable(o.ico);
				}
			}
			
			return v;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Every item reports id 0; the dialog listener works from the position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

	}
	
	/***** IPC Message Handler ******/

	static class SSMessageHandler extends Handler {
		/**
		 * Weak reference so a queued message does not keep a finished activity alive; messages
		 * that arrive after it is collected are dropped.
		 */
		WeakReference<MultiZip> mAct;

		SSMessageHandler(MultiZip act) {
			mAct = new WeakReference<MultiZip>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			MultiZip innerAct = mAct.get();

			if (innerAct != null)
				switch (msg.what) {
				case NAME:
					innerAct.showNameAlert();
					break;
				
				// 401 carries a result bundle to doZipFinished.
				case 401:
					innerAct.doZipFinished(msg.getData());
					break;
					
				case RENAME:
					innerAct.doRenameFile(msg.getData());
					break;
				}
		}
	}
}
