/*
 * Activity that closes itself as soon as it is created.
 */
package com.app.sendspace.mobile;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
		@Override
		public void onCreate(Bundle b) {
			super.onCreate(b);
			this.finish();
		}
}
