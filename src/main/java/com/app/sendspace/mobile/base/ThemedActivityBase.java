package com.app.sendspace.mobile.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.app.sendspace.mobile.R;

import welvovan.Authentication.SendSpaceService;

/**
 * Base of the app's screens: the app theme with its action bar and the screen's layout.
 */
public class ThemedActivityBase extends ActionBarActivity {
	private boolean loggedIn = false;

	public void onCreate(Bundle savedInstanceState, int layout) {
		onCreate(savedInstanceState, layout, true);
	}

	/**
	 * showTitle false hides the action bar, for the views that have no title bar.
	 */
	public void onCreate(Bundle savedInstanceState, int layout, boolean showTitle) {
		super.onCreate(savedInstanceState);
		if (!showTitle)
			getSupportActionBar().hide();
		setContentView(layout);
	}

	/**
	 * Shows the layout that fits the current orientation.
	 */
	public void onCreate(Bundle savedInstanceState, int landscapeLayout, int portraitLayout) {
		onCreate(savedInstanceState,
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeLayout : portraitLayout);
	}

	/**
	 * Keeps the log-out menu item to the logged-in state.
	 */
	public void updateLoggedIn(SendSpaceService service) {
		loggedIn = service != null;
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem logout = menu.findItem(R.id.logout_item);
		if (logout != null)
			logout.setVisible(loggedIn);
		return super.onPrepareOptionsMenu(menu);
	}
}
