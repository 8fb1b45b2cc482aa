/*
 * Passes each write to the wrapped stream and then reports base plus the bytes written so far, so
 * a transfer resumed at base reports its whole position.
 */
package com.framework.fm.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it and reports base + count to a listener after each write.
 */
public class CountingOutputStream extends FilterOutputStream {
	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;
	private final long base;
	private long count = 0;

	public CountingOutputStream(OutputStream out, ProgressListener listener, long base) {
		super(out);
		this.listener = listener;
		this.base = base;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count += len;
		// Example: with base 1000, two 512-byte writes report 1512, then 2024; a write that throws
		// isn't counted.
		listener.transferred(base + count);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		count++;
		listener.transferred(base + count);
	}
}
