package com.framework.fm.network;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an upload entity so that the bytes sent are reported, counted from base (the resume
 * point of the chunk).
 */
public class CountingHttpEntity extends HttpEntityWrapper {
	private final CountingOutputStream.ProgressListener listener;
	private final long base;

	public CountingHttpEntity(HttpEntity entity, CountingOutputStream.ProgressListener listener, long base) {
		super(entity);
		this.listener = listener;
		this.base = base;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		wrappedEntity.writeTo(new CountingOutputStream(out, listener, base));
	}
}
