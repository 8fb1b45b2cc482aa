/*
 * Shows account details read from a serialized service object in the launching intent's extras.
 * For accounts that are not lite, it hides the upgrade button and centres the back button. upgrade
 * opens the upgrade page in a browser, and close finishes.
 */
package com.app.sendspace.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sendspace.mobile.base.ThemedActivityBase;

import welvovan.Authentication.SendSpaceService;

public class MyAccount extends ThemedActivityBase {
	
	private SendSpaceService service;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.myaccount);
		
		// Requires the intent to carry extras holding the service under the key service; without
		// extras, getExtras returns null and this line throws.
		service = (SendSpaceService) this.getIntent().getExtras().getSerializable("service");
		
		((TextView) findViewById(R.id.account_email)).setText(service.getEmail());
		((TextView) findViewById(R.id.account_memtype)).setText(service.getMembershipType());
		((TextView) findViewById(R.id.account_memends)).setText(service.getMembershipEndsString());
		((TextView) findViewById(R.id.account_bandwidth)).setText(service.getBandwidthLeftString(this));
		((TextView) findViewById(R.id.account_diskspace)).setText(service.getDiskspaceLeftString(this));
		
		if (!service.isLite()) {
			((Button) findViewById(R.id.ButtonMyAccountUpgrade)).setVisibility(View.GONE);

			// Clearing ALIGN_PARENT_RIGHT with value 0 and adding CENTER_HORIZONTAL moves the back
			// button to the middle once upgrade is hidden.
			android.widget.RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((Button) findViewById(R.id.ButtonMyAccountBack)).getLayoutParams();
			p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			((Button) findViewById(R.id.ButtonMyAccountBack)).setLayoutParams(p);	
		}
	}
	
	public void upgrade(View v) {
		// Opens the page with a VIEW intent; this activity stays underneath, hence the toast.
		Intent myIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.sendspace.com/premium_services.html"));
		startActivity(myIntent);
		
		Toast.makeText(this, "Press back to return to app when done!", Toast.LENGTH_LONG).show();
	}
	
	public void close(View v) {
		finish();
	}
}
