/*
 * Browses external storage so the user can pick a file, which is then passed to the FileOptions
 * dialog in Dialogs together with the list adapter and the row position. onCreate reopens the
 * folder last saved under upload_from, or else the storage root. browseTo is where the paths
 * split: a directory becomes current, is listed through fill and saved back to preferences, while
 * anything else goes to the dialog. onItemClick stores the clicked position before calling
 * browseTo, so the dialog receives that row. The action bar's search view sends queries to
 * FileSearch.
 */
package com.app.sendspace.mobile.filechooser;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.app.sendspace.mobile.Dialogs;
import com.app.sendspace.mobile.R;
import com.framework.fm.util.ActionBarListActivity;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A file chooser
 * 
 * This is the Activity for choosing a file.
 * 
 * 
 */
public class FileChooser extends ActionBarListActivity implements AdapterView.OnItemClickListener {

	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
	/**
	 * Adapter from the latest fill. It is handed to the file dialog, so it must match the rows on
	 * screen.
	 */
	private IconifiedTextListAdapter itla;
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	private File currentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
	private Context context;
	private static final String PREFS_NAME = "folders_preferences";
	/**
	 * Position of the last clicked row. onItemClick sets it before browseTo reads it, and it
	 * counts the up row when that row is present.
	 */
	private int selected = 0;
	
	/**
	 * Intent extra key that callers use to set a custom title.
	 */
	public static final String BUNDLE_TITLE_KEY = "viewtitle"; //$NON-NLS-1$	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// setup the view
		setContentView(R.layout.browsefiles);
    	this.context = this;
		// add the back arrow to the action bar
    	final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// get the extras, set the title if there is anything in the bundle for
		// it
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String title = extras.getString(BUNDLE_TITLE_KEY); 
			if (!StringHelper.isStringEmpty(title))
				this.setTitle(title);
			else
				this.setTitle("Select a file to upload");
		}

		// assign the listener to this object for when someone clicks a list
		// row.
		this.getListView().setOnItemClickListener(this);
		// The saved folder only has to still be a directory. Readability is not checked here,
		// unlike in DirChooser.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final String upload_folder = settings.getString("upload_from", "");
		if (StringHelper.isStringEmpty(upload_folder))
			browseToRoot();
		else {
			final File uploadFrom = new File(upload_folder);
			if (uploadFrom.isDirectory())
				browseTo(uploadFrom);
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
		getMenuInflater().inflate(R.menu.filebrowser_actionbar, Mnu);
		
		// Points the search view at FileSearch's searchable configuration, so a submitted query
		// starts that activity with ACTION_SEARCH.
		SearchManager SManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = Mnu.findItem(R.id.action_search);
		SearchView searchViewAction = (SearchView) MenuItemCompat
				.getActionView(searchMenuItem);
		searchViewAction.setSubmitButtonEnabled(true);
		searchViewAction.setSearchableInfo(SManager.getSearchableInfo(new ComponentName(getPackageName(),
				FileSearch.class.getName())));
		searchViewAction.setIconifiedByDefault(false);

		return super.onCreateOptionsMenu(Mnu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// go back
			finish();
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	private void browseToRoot() {
		browseTo(Environment.getExternalStorageDirectory());
	}

	/**
	 * If Back button is pushed.. For example, if the User has opened some
	 * folders, this will allow the user to browse up one level.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// This listens for the Back button to be pushed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first row counts as the up row when its getSize() matches the "Parent Directory"
			// text that fill passes, ignoring case; back then moves up one level, otherwise the
			// chooser closes.
			if (this.directoryEntries.size() > 0) {
				if (this.directoryEntries.get(0).getSize()
						.equalsIgnoreCase("parent directory"))
					this.upOneLevel();
				else
					finish();
			} else
				finish();
		}
		return false;
	}

	private void upOneLevel() {
		// getParent() returns null for a path with no parent, such as "/", and then nothing
		// happens.
		if (this.currentDirectory.getParent() != null)
			this.browseTo(this.currentDirectory.getParentFile());
	}

	private enum DISPLAYMODE {
		ABSOLUTE, RELATIVE;
	}

	/**
	 * displayMode is final and RELATIVE, so this branch always runs. Any non-directory path,
	 * including one that does not exist, goes to FileOptions with the current adapter and
	 * selected. A directory is not checked for read access, so listFiles may return null, and fill
	 * then shows at most the up row.
	 */
	private void browseTo(final File aDirectory) {
		if (this.displayMode == DISPLAYMODE.RELATIVE)
			if (aDirectory.isDirectory()) {
				this.currentDirectory = aDirectory;
				this.updateFolderLabel(aDirectory.getAbsolutePath());
				fill(aDirectory.listFiles());
				final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				final SharedPreferences.Editor editor = settings.edit();
				editor.putString("upload_from", aDirectory.getAbsolutePath());
				editor.commit();
			} else {
				Dialogs Dia = new Dialogs(context);
				Dia.FileOptions(aDirectory, itla, selected);
			}
	}

	/**
	 * Lists subdirectories first, then files, and sorts each group on its own, so folders always
	 * come before files. The up row is added before both addAll calls and stays at the top.
	 * Example: /storage/emulated/0/DCIM (parent /storage/emulated/0) gets the up row, and /storage
	 * (parent "/") does not.
	 */
	private void fill(File[] files) {
		this.directoryEntries.clear();
		List<IconifiedText> ff = new ArrayList<IconifiedText>();
		List<IconifiedText> dir = new ArrayList<IconifiedText>();

		// Add the ".." == 'Up one level'

		if (!this.currentDirectory.getParent().equals("/"))
			this.directoryEntries.add(new IconifiedText(getString(R.string.up_one_level), "Parent Directory",
					getResources().getDrawable(R.drawable.uponelevel)));

		Drawable currentIcon = null;

		if (files != null)
			for (final File currentFile : files)
				if (currentFile.isDirectory()) {
					currentIcon = getResources().getDrawable(R.drawable.folder);
					switch (this.displayMode) {
					case ABSOLUTE:
						String data;
						if (currentFile.isDirectory())
							data = "Folder";
						else
							data = Formatter.formatFileSize(context, currentFile.length());
						dir.add(new IconifiedText(currentFile.getName(), data, currentIcon));
						break;
					case RELATIVE:
						if (currentFile.isDirectory())
							data = "Folder";
						else
							data = Formatter.formatFileSize(context, currentFile.length());
						dir.add(new IconifiedText(currentFile.getName(), data, currentIcon));
						break;
					}
				}
		// File rows carry their absolute path through addPath, which FileSearch reads back as
		// path, and show a readable size from Formatter.formatFileSize.
		if (files != null)
			for (final File currentFile : files)
				if (!currentFile.isDirectory()) {
					final String fileName = currentFile.getName();
					// Endings are checked against the image, package and audio lists in that
					// order; the first list with a matching suffix sets the icon.
					if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingImage)))
						currentIcon = getResources().getDrawable(R.drawable.image);
					else
						if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingPackage)))
							currentIcon = getResources().getDrawable(R.drawable.packed);
						else
							if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingAudio)))
								currentIcon = getResources().getDrawable(R.drawable.audio);

					switch (this.displayMode) {
					case ABSOLUTE:
						String data;
						if (currentFile.isDirectory())
							data = "Folder";
						else
							data = Formatter.formatFileSize(context, currentFile.length());
						final IconifiedText it = new IconifiedText(currentFile.getName(), data, currentIcon);
						it.addPath(currentFile.getAbsolutePath());
						ff.add(it);
						break;
					case RELATIVE:
						String data1;
						if (currentFile.isDirectory())
							data1 = "Folder";
						else
							data1 = Formatter.formatFileSize(context, currentFile.length());
						final IconifiedText it1 = new IconifiedText(currentFile.getName(), data1, currentIcon);
						it1.addPath(currentFile.getAbsolutePath());
						ff.add(it1);
						break;
					}
				}
		Collections.sort(dir);
		Collections.sort(ff);
		this.directoryEntries.addAll(dir);
		this.directoryEntries.addAll(ff);
		this.itla = new IconifiedTextListAdapter(this);
		this.itla.setListItems(this.directoryEntries);
		this.setListAdapter(itla);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Recorded before browseTo runs, so a file click passes this row index to FileOptions.
		selected = position;
		final String selectedFileString = this.directoryEntries.get(position).getText();
		if (selectedFileString.equals(getString(R.string.current_dir)))
			this.browseTo(this.currentDirectory);
		else 
			if (selectedFileString.equals(getString(R.string.up_one_level)))
				this.upOneLevel();
			else {
				File clickedFile = null;
				switch (this.displayMode) {
				// Example: in /storage/emulated/0, tapping "song.mp3" builds
				// /storage/emulated/0/song.mp3, which is not a directory and so opens the file
				// dialog.
				case RELATIVE:clickedFile = new File(this.currentDirectory.getAbsolutePath() + "/"
					+ this.directoryEntries.get(position).getText());
					break;
				case ABSOLUTE:clickedFile = new File(this.directoryEntries.get(position).getText());
					break;
				}
				if (clickedFile != null)
					this.browseTo(clickedFile);
			}
	}

	/**
	 * Case-sensitive suffix test. It returns true at the first ending that checkItsEnd ends with
	 * exactly as written, and false for an empty array.
	 */
	private boolean checkEndsWithInStringArray(final String checkItsEnd, final String[] fileEndings) {
		boolean found = false;
		for (final String aEnd : fileEndings)
			if (checkItsEnd.endsWith(aEnd)) {
				found = true;
				break;
			}
		return found;
	}
}
