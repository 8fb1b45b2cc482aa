/*
 * Lists the files a multi-file upload produced and opens the details of the one that is tapped.
 * onCreate enables the up button and reads the FileEntry list from the "data" extra. populate then
 * builds one row per entry, showing its name and formatted size. A tap copies that entry's fields
 * into extras for UploadResults. The up button and done both just finish the screen.
 */
package com.app.sendspace.mobile.multifile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.UploadResults;
import com.app.sendspace.mobile.filechooser.IconifiedText;
import com.app.sendspace.mobile.filechooser.IconifiedTextListAdapter;

import java.util.ArrayList;
import java.util.List;

import welvovan.Data.FileEntry;

/**
 * This is the popup window the user is taken to in order to view the results of a Multi-file upload.
 * 
 */
public class MultiFileResults extends ActionBarActivity {
	/** The results to show. */
	private List<FileEntry> fe;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_file_results);
		// add back button
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		setTitle("Files uploaded");

		// get the data
		fe = (List<FileEntry>) getIntent().getSerializableExtra("data");

		// populate the list
		populate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		// Home is the up arrow enabled above; every other item is passed to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}

	private void populate() {
		List<IconifiedText> data = new ArrayList<IconifiedText>();

		for (FileEntry e : fe) {
			Drawable wp = null;
			try {
				// A failed wallpaper lookup is ignored, and the row then gets a null icon.
				wp = this.getWallpaper();
			} catch (Exception E) {
			}
			IconifiedText it = new IconifiedText(e.fileName, Formatter.formatFileSize(this, e.fileSize()), wp);
			// Rows carry the fixed path "//" rather than a local file path.
			it.addPath("//");
			data.add(it);
		}
		IconifiedTextListAdapter la = new IconifiedTextListAdapter(this);
		la.setListItems(data);
		((ListView) findViewById(R.id.listView1)).setAdapter(la);
		((ListView) findViewById(R.id.listView1)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes fe directly, because rows were added in the same order as
				// the entries.
				FileEntry e = fe.get(position);
				Intent i = new Intent(MultiFileResults.this, UploadResults.class);
				Bundle b = new Bundle();
				// The download count is passed as -1.
				b.putInt("downloads", -1);
				b.putString("name", e.fileName());
				b.putString("des", e.description());
				b.putString("size", Formatter.formatFileSize(MultiFileResults.this, e.fileSize()));
				b.putString("time", e.uploadTime());
				b.putString("folder", e.folder_id);
				b.putString("pass", e.filePassword());
				b.putString("dd", e.directDownloadURL());
				b.putString("download", e.downloadPageURL());
				b.putString("delete", e.deletePageURL());
				// The file id goes under a package-qualified key, unlike the other extras.
				b.putString("com.app.sendspace.mobile.FILEID", e.fileID());
				i.putExtras(b);

				startActivity(i);
			}
		});
	}

	public void done(View view) {
		finish();
	}
}
