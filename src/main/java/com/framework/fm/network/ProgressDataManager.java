package com.framework.fm.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.framework.fm.ipc.IPCMessage;

/**
 * Turns byte counts of a transfer into message 300 for the screen that shows it. The bundle holds
 * "percent" (int), "transferred" (long) and the display strings "transferredString", "speed",
 * "elapsed" and "timeleft". A message is sent whenever the percentage changes.
 */
public class ProgressDataManager implements CountingOutputStream.ProgressListener {
	private static final int PROGRESS = 300;
	private final Handler handler;
	private final long total;
	private final Context context;
	private final long startTime;
	private int lastPercent = -1;

	/**
	 * startTime is the start in milliseconds kept from an earlier attempt; 0 starts now.
	 */
	public ProgressDataManager(Handler handler, long total, Context context, long startTime) {
		this.handler = handler;
		this.total = total;
		this.context = context;
		this.startTime = startTime == 0 ? System.currentTimeMillis() : startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	@Override
	public void transferred(long num) {
		int percent = total > 0 ? (int) Math.min(100, num * 100 / total) : 100;
		if (percent == lastPercent)
			return;
		lastPercent = percent;

		long elapsed = Math.max(1, (System.currentTimeMillis() - startTime) / 1000);
		long speed = num / elapsed;
		Bundle b = new Bundle();
		b.putInt("percent", percent);
		b.putLong("transferred", num);
		b.putString("transferredString", Formatter.formatFileSize(context, num));
		b.putString("speed", Formatter.formatFileSize(context, speed) + "/s");
		b.putString("elapsed", DateUtils.formatElapsedTime(elapsed));
		b.putString("timeleft", speed > 0 ? DateUtils.formatElapsedTime(Math.max(0, total - num) / speed) : "-");
		IPCMessage.Send(handler, PROGRESS, b);
	}
}
