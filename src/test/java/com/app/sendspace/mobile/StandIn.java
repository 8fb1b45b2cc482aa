package com.app.sendspace.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import standin.WebServiceStandIn;

/**
 * Test helper: the stand-in of the web service, started once per test JVM on a free port with the
 * app's base-URL setting pointed at it, and a wait that keeps the main looper running.
 */
public final class StandIn {
	private static WebServiceStandIn server;

	public static synchronized WebServiceStandIn server() throws Exception {
		if (server == null) {
			server = new WebServiceStandIn(0);
			System.setProperty("sendspace.api.url", server.apiUrl());
		}
		return server;
	}

	/** Runs the main looper until the condition holds (worker threads post to it), at most 30 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out waiting", condition.call());
	}
}
