package com.framework.fm.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Posts a message to a handler, usually from a worker thread to the UI thread.
 */
public class IPCMessage {
	public static void Send(Handler handler, int what) {
		Send(handler, what, (Bundle) null);
	}

	public static void Send(Handler handler, int what, Bundle data) {
		Message m = handler.obtainMessage(what);
		if (data != null)
			m.setData(data);
		handler.sendMessage(m);
	}

	public static void Send(Handler handler, int what, String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		Send(handler, what, b);
	}
}
