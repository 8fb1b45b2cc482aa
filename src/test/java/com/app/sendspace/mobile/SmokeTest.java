package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starterOpensMain() throws Exception {
		StandIn.server();
		starter s = Robolectric.buildActivity(starter.class).setup().get();
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(sendspace.class.getName(), next.getComponent().getClassName());
		sendspace main = Robolectric.buildActivity(sendspace.class, next).setup().get();
		assertEquals("Login", ((Button) main.findViewById(R.id.Button01)).getText().toString());
	}
}
