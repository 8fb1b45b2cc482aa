package com.app.sendspace.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Test double for other apps' content providers (the media store, the contacts app): a content URI
 * maps to one value, returned in the one column asked for.
 */
public class ContentStandIn extends ContentProvider {
	public static final Map<String, String> paths = new HashMap<String, String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(new String[] { projection[0] });
		if (paths.containsKey(uri.toString()))
			c.addRow(new Object[] { paths.get(uri.toString()) });
		return c;
	}

	/** The media scanner: a file path gets a content URI. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri uri = Uri.parse("content://media/external/file/" + (paths.size() + 1));
		paths.put(uri.toString(), arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String s, String[] a) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues v, String s, String[] a) {
		return 0;
	}
}
