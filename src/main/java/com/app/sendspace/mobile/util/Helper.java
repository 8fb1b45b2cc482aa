package com.app.sendspace.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;

import com.app.sendspace.mobile.R;
import com.framework.fm.util.StringHelper;

import java.io.File;

public class Helper {
	/**
	 * The local path of a file:// Uri or of a content:// Uri that the media store knows, else null.
	 */
	public static String getDataPathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		if ("content".equals(uri.getScheme())) {
			try {
				Cursor c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (c != null) {
					if (c.moveToFirst())
						path = c.getString(0);
					c.close();
				}
			} catch (Exception e) {
				path = null;
			}
		}
		return path;
	}

	/**
	 * Bytes free in dir, or -1 when dir doesn't exist.
	 */
	public static long getFreeSpaceAt(String dir) {
		File f = new File(dir);
		return f.exists() ? f.getUsableSpace() : -1;
	}

	public static boolean isIntentAvailable(Context context, String action) {
		return !context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static void notEnoughSpace(Context context, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context).setTitle("Not enough space!")
				.setMessage("There is not enough free space in the chosen folder for this file.")
				.setIcon(context.getResources().getDrawable(R.drawable.alert))
				.setPositiveButton("Ok", onOk).show();
	}

	/**
	 * Adds the email address of the contact picked (the picker's result) to the field, after a
	 * comma when it already holds addresses.
	 */
	public static void updateEmailTextFieldFromContactsResult(Activity activity, int editTextId, Intent data) {
		if (data == null || data.getData() == null)
			return;
		Cursor c = activity.getContentResolver().query(data.getData(),
				new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null);
		if (c == null)
			return;
		if (c.moveToFirst() && !StringHelper.isStringEmpty(c.getString(0))) {
			EditText field = (EditText) activity.findViewById(editTextId);
			String current = field.getText().toString().trim();
			field.setText(current.length() == 0 ? c.getString(0) : current + ", " + c.getString(0));
		}
		c.close();
	}
}
