package com.app.sendspace.mobile.filechooser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.app.sendspace.mobile.Dialogs;
import com.app.sendspace.mobile.R;
import com.framework.fm.util.ActionBarListActivity;
import com.framework.fm.util.StringHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileSearch extends ActionBarListActivity
		implements AdapterView.OnItemClickListener {

	/**
	 * what codes for SSMessageHandler. ERROR means zero matches, not a failure.
	 */
	private static final int DONE = 1;
	private static final int ERROR = 0;
	private List<File> fls;
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	private Thread searchThread = null;
	private ProgressDialog prj;
	private IconifiedTextListAdapter itla;
	private SSMessageHandler handler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.filesearch);

		// add the back arrow to the action bar
    	final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// assign the listener to this object for when someone clicks a list
		// row.
		this.getListView().setOnItemClickListener(this);

		// Created before search() so the worker thread has a target for its result.
		this.handler = new SSMessageHandler(this);
		final Intent intent = this.getIntent();

		// Only a search intent carries SearchManager.QUERY. Any other launch shows a toast and an
		// empty list.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			search(query);
		} else 
			Toast.makeText(this, "No search term specified!", Toast.LENGTH_LONG).show();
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

	/**
	 * If Back button is pushed.. go back
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// This listens for the Back button to be pushed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return false;
	}

	// fill the list with the search results
	private void doFill() {
		fill(this.fls);
	}

	/**
	 * Perform the search
	 * 
	 * @param query
	 *            String
	 */
	public void search(final String query) {
		if (StringHelper.isStringEmpty(query))
			Toast.makeText(this, "Search text cannot be left blank!", Toast.LENGTH_LONG).show();
		else {
			// perform the search in the background
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					// create an array of File to hold the results
					FileSearch.this.fls = new ArrayList<File>();

					// call our recursive function to find matching files
					getMatch(query, new File(Environment.getExternalStorageDirectory().getAbsolutePath()));

					// hide the progress dialog
					if (FileSearch.this.prj != null)
						FileSearch.this.prj.dismiss();

					// validate the user hasnt killed the app in the mean time
					if (!FileSearch.this.isFinishing() && !Thread.currentThread().isInterrupted()
							&& Thread.currentThread() == searchThread)
						if (FileSearch.this.fls.size() == 0)
							FileSearch.this.handler.sendEmptyMessage(ERROR);
						else
							// send the results to be displayed
							FileSearch.this.handler.sendEmptyMessage(DONE);
				}
			};
			this.prj = new ProgressDialog(this);
			this.prj.setIndeterminate(true);
			this.prj.setTitle("Searching...");
			this.prj.setMessage("Please wait! Searching for \"" + query + "\".");
			this.prj.setCancelable(true);
			// Cancelling the dialog stops the search and also closes the activity.
			this.prj.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (searchThread != null) {
						searchThread.interrupt();
						searchThread = null;
					}
					if (FileSearch.this.prj != null) {
						FileSearch.this.prj.dismiss();
						FileSearch.this.prj = null;
					}
					finish();
				}
			});
			prj.setIcon(getResources().getDrawable(R.drawable.info));
			this.prj.show();
			// getMatch never checks the interrupt flag, so an older thread keeps walking. The
			// identity check above keeps it from posting.
			if (this.searchThread != null) {
				this.searchThread.interrupt();
				this.searchThread = null;
			}
			this.searchThread = new Thread(null, r, "SSFileSearch");
			this.searchThread.start();
		}
	}

	/**
	 * Recursive function that gets all files whose name matches the query
	 * 
	 * @param s
	 *            The pattern to be matched
	 * @param dir
	 *            The folder to perform the match on
	 */
	@SuppressLint("DefaultLocale")
	public void getMatch(String s, File dir) {
		// Recursion depth follows folder depth. An unreadable folder gives null from listFiles and
		// is skipped.
		final File[] files = dir.listFiles();
		if (files != null)
			for (final File f : files) {
				if (f.isDirectory())
					// if folder, process that folder
					getMatch(s, f);
				else {
					String name = f.getName();
					// if the name of the current file matches the search term
					// add it to the list
					name = name.toLowerCase(Locale.getDefault());
					// Lowering an already lowered string leaves it unchanged, so repeating this
					// per file is harmless.
					s = s.toLowerCase(Locale.getDefault());
					if (name.contains(s))
						this.fls.add(f);
				}
			}
	}

	/**
	 * Display the results
	 * 
	 * @param files
	 *            List<File> The results of the search
	 */
	private void fill(List<File> files) {
		this.directoryEntries.clear();
		List<IconifiedText> ff = new ArrayList<IconifiedText>();
		List<IconifiedText> dir = new ArrayList<IconifiedText>();

		Drawable currentIcon = null;

		// fls holds only files that were not folders when found, so isDirectory is rechecked here
		// against the current file system.
		if (files != null) {
			for (final File currentFile : files)
				if (currentFile.isDirectory()) {
					currentIcon = getResources().getDrawable(R.drawable.folder);
					String data;
					if (currentFile.isDirectory())
						data = "Folder";
					else
						data = Formatter.formatFileSize(this, currentFile.length());
					dir.add(new IconifiedText(currentFile.getName(), data, currentIcon));
				}

			for (final File currentFile : files)
				if (!currentFile.isDirectory()) {
					String data;
					if (currentFile.isDirectory())
						data = "Folder";
					else
						data = Formatter.formatFileSize(this, currentFile.length());
					final IconifiedText it = new IconifiedText(currentFile.getName(), data, currentIcon);
					it.addPath(currentFile.getAbsolutePath());
					ff.add(it);
				}
		}
		Collections.sort(dir);
		Collections.sort(ff);

		this.directoryEntries.addAll(dir);
		this.directoryEntries.addAll(ff);
		this.itla = new IconifiedTextListAdapter(this);
		this.itla.setListItems(this.directoryEntries);
		this.setListAdapter(this.itla);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// path was set by addPath in fill for every result row.
		final String s = this.directoryEntries.get(position).path;
		final File f = new File(s);

		final Dialogs Dia = new Dialogs(this);
		Dia.FileOptions(f, this.itla, position);
	}

	/**
	 * Handler to handle the results of a search
	 */
	static class SSMessageHandler extends Handler {
		// Using a weak reference means we won't prevent garbage collection
		WeakReference<FileSearch> mAct = null;

		SSMessageHandler(FileSearch act) {
			this.mAct = new WeakReference<FileSearch>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			// A weak reference, so a collected activity just drops the message.
			final FileSearch innerAct = this.mAct.get();
			if (innerAct != null)
				switch (msg.what) {
				// if nothing was found
				case ERROR:
					Toast.makeText(innerAct, "No Results Found!", Toast.LENGTH_LONG).show();
					break;
				// if the search was done
				case DONE:
					// then fill the results
					innerAct.doFill();
					break;
				}
		}
	}
}
