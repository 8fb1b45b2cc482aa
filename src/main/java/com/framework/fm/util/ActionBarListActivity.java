package com.framework.fm.util;

import android.support.v7.app.ActionBarActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An action bar activity with the list members of ListActivity. The content view must hold a
 * ListView with the id android.R.id.list.
 */
public class ActionBarListActivity extends ActionBarActivity {
	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}
}
