/*
 * Lets the user pick a writable folder on external storage and returns its path to the caller.
 * onCreate reopens the folder last saved under download_to, or else the storage root. Each
 * navigation goes through browseTo, which checks access, updates the label, rebuilds the list
 * through fill and saves the folder back to preferences. Row clicks, the back key and the up row
 * all lead to browseTo or upOneLevel, which keeps currentDirectory in step with the listed folder.
 * choose hands that folder back under RESULT_OK.
 */
package com.app.sendspace.mobile.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.app.sendspace.mobile.R;
import com.framework.fm.util.ActionBarListActivity;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder chooser
 * 
 * This is the Activity for choosing a folder.
 * 
 */
public class DirChooser extends ActionBarListActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Fixed at RELATIVE, so list rows hold bare folder names, clicks are resolved against
	 * currentDirectory, and browseTo writes the full path to the folder label.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;

	/**
	 * Rows of the current listing, rebuilt by fill. onItemClick indexes it by list position, so it
	 * must stay the list that backs the installed adapter.
	 */
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	/**
	 * Starting value only, the same folder browseToRoot opens; browseTo replaces it once a folder
	 * passes its access checks.
	 */
	private File currentDirectory = new File(Environment
			.getExternalStorageDirectory().getAbsolutePath());
	Context context = null;
	/**
	 * FileChooser uses the same preference file and keeps its own folder in it under upload_from.
	 */
	private static final String PREFS_NAME = "folders_preferences";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// setup view
		context = this;
		setContentView(R.layout.browsefolders);
		// add the back arrow to the action bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// get the extras, set the title if there is anything in the bundle for
		// it
		final Bundle extras = getIntent().getExtras();
		// Without extras the activity's default title stays; with extras but an empty or absent
		// viewtitle, the fixed prompt is used.
		if (extras != null) {
			final String title = extras.getString("viewtitle"); //$NON-NLS-1$
			if (!StringHelper.isStringEmpty(title))
				this.setTitle(title);
			else
				this.setTitle("Select a folder");
		}

		// assign the listener to this object for when someone clicks a list
		// row.
		this.getListView().setOnItemClickListener(this);
		// Reopens the last folder browsed. A saved path that is no longer a readable, searchable
		// directory falls back to the storage root instead of going through browseTo's
		// access-denied dialog.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final String download_folder = settings.getString("download_to", "");
		if (StringHelper.isStringEmpty(download_folder))
			browseToRoot();
		else {
			final File downloadTo = new File(download_folder);
			if (downloadTo.isDirectory() && downloadTo.canRead() && downloadTo.canExecute())
				browseTo(downloadTo);
			else
				browseToRoot();
		}
	}

	private void updateFolderLabel(String label) {
		TextView folderView = (TextView) findViewById(R.id.current_folder_text);
		if (folderView != null) {
			folderView.setText(label);
		}
	}

	// ********** Action Bar Section ***********
	@Override
	public boolean onCreateOptionsMenu(Menu Mnu) {
		getMenuInflater().inflate(R.menu.newfoldermnu, Mnu);
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// This listens for the Back button to be pushed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first row counts as the up row when its getSize() matches the "Parent Directory"
			// text that fill passes, ignoring case; back then moves up one level, otherwise the
			// chooser closes.
			if (directoryEntries.size() > 0) {
				if (directoryEntries.get(0).getSize()
						.equalsIgnoreCase("parent directory"))
					upOneLevel();
				else
					finish();
			} else
				finish();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// go back
			finish();
			break;
		// Opens the same dialog as the newFolder click handler; the view argument is not read.
		case R.id.newfolder_action:
			newFolder(null);
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}	
	/**
	 * Closes the chooser without returning a folder.
	 * 
	 * @param v
	 *            View
	 */
	public void cancel(View v) {
		finish();
	}

	/**
	 * Return the selected folder when the Choose button is clicked.
	 * 
	 * @param v
	 *            View
	 */
	public void choose(View v) {
		// Only a writable folder can be returned. Example: current /storage/emulated/0/Download is
		// sent as "/storage/emulated/0/Download/" under the key "data".
		if (currentDirectory.isDirectory() && currentDirectory.canWrite()) {
			Intent data_Intent = new Intent();
			Bundle Inf = new Bundle();
			// just send the folder back
			Inf.putString("data", currentDirectory.getAbsolutePath() + "/");
			data_Intent.putExtras(Inf);
			setResult(RESULT_OK, data_Intent);
			finish();
		} else
			new AlertDialog.Builder(this)
					.setTitle("No write permissions")
					.setMessage("You have no write permissions on the "
							+ "selected folder.  Please choose a different one.")
					.setIcon(context.getResources().getDrawable(R.drawable.alert))
					.setPositiveButton("OK", null).show();
	}
	
	private enum DISPLAYMODE {
		ABSOLUTE, RELATIVE;
	}

	private void browseToRoot() {
		browseTo(Environment.getExternalStorageDirectory());
	}

	/**
	 * getParent() returns null for a path with no parent, such as "/", and then nothing happens.
	 */
	private void upOneLevel() {
		if (this.currentDirectory.getParent() != null)
			this.browseTo(this.currentDirectory.getParentFile());

	}

	private void browseTo(final File aDirectory) {
		// Listing a folder needs both read and execute access, so a folder lacking either is
		// refused. The alert offers OK, which leaves the current listing as it is, or Main
		// storage, which runs browseToRoot.
		if (aDirectory.isDirectory() && aDirectory.canRead() && aDirectory.canExecute()) {
			if (this.displayMode == DISPLAYMODE.RELATIVE)
				this.updateFolderLabel(aDirectory.getAbsolutePath());
			// Only a folder that passed the checks is shown, becomes current and is persisted. commit()
			// writes synchronously.
			this.currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
			final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putString("download_to", aDirectory.getAbsolutePath());
			editor.commit();
		} else {
			new AlertDialog.Builder(this)
					.setTitle("Access Denied")
					.setMessage("Android has denied access to the folder you're trying to access. Please "
							+ "select \"OK\" to choose a different one or \"Main Storage\" to browse "
							+ "to the main storage folder.")
					.setIcon(context.getResources().getDrawable(R.drawable.alert))
					.setPositiveButton("OK", null).setNegativeButton("Main storage", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							browseToRoot();
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Builds the rows for currentDirectory, so browseTo must set that field before calling. Only
	 * subdirectories are listed. The up row is added unless the parent is "/": /storage/emulated/0
	 * (parent /storage/emulated) gets one, /storage does not. A null array, which listFiles
	 * returns on an I/O error, leaves at most the up row. A new adapter is installed on every
	 * call.
	 */
	private void fill(File[] files) {
		this.directoryEntries.clear();
		// Add the ".." == 'Up one level'

		if (!this.currentDirectory.getParent().equals("/"))
			this.directoryEntries.add(new IconifiedText(
					getString(R.string.up_one_level), "Parent Directory",
					getResources().getDrawable(R.drawable.uponelevel)));

		Drawable currentIcon = null;
		if (files != null)
			for (final File currentFile : files)
				if (currentFile.isDirectory()) {
					currentIcon = getResources().getDrawable(R.drawable.folder);
					switch (this.displayMode) {
					case ABSOLUTE:
						this.directoryEntries.add(new IconifiedText(
								currentFile.getName(), "Folder", currentIcon));
						break;
					case RELATIVE:
						this.directoryEntries.add(new IconifiedText(
								currentFile.getName(), "Folder", currentIcon));
						break;
					}
				}

		Collections.sort(this.directoryEntries);

		final IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
		itla.setListItems(this.directoryEntries);
		this.setListAdapter(itla);
	}

	/**
	 * Creates a subfolder of currentDirectory from the typed name and opens it. If mkdir returns
	 * false, for example because that name already exists, the dialog closes and the listing stays
	 * unchanged.
	 */
	public void newFolder(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage("Enter Folder Name");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);
		input.setSingleLine(true);
		input.setInputType(524288);

		alert.setPositiveButton("Create",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						File f = new File(currentDirectory.getAbsolutePath() + "/" + value);
						if (f.mkdir())
							browseTo(f);
					}
				});

		alert.setNegativeButton("Cancel", null);

		alert.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows are matched by their text. The current_dir and up_one_level strings act as
		// commands, and anything else is a folder name. Example: in /storage/emulated/0, tapping
		// "Music" browses to /storage/emulated/0/Music.
		final String selectedFileString = this.directoryEntries.get(position)
				.getText();
		if (selectedFileString.equals(getString(R.string.current_dir))) {
			this.browseTo(this.currentDirectory);
		} else if (selectedFileString.equals(getString(R.string.up_one_level))) {
			this.upOneLevel();
		} else {
			File clickedFile = null;
			switch (this.displayMode) {
			case RELATIVE:
				clickedFile = new File(this.currentDirectory.getAbsolutePath()
						+ "/"
						+ this.directoryEntries.get(position).getText());
				break;
			case ABSOLUTE:
				clickedFile = new File(this.directoryEntries.get(position)
						.getText());
				break;
			}
			if (clickedFile != null)
				this.browseTo(clickedFile);
		}
	}

}
