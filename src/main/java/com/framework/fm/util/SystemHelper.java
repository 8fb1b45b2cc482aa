package com.framework.fm.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Hands work to other apps: sharing text, the clipboard and the contacts picker.
 */
public class SystemHelper {
	/**
	 * Request code of the contacts picker; its result carries the picked email row.
	 */
	private static final int CONTACTS_PICKER = 700;

	public static void StartTextShareActivity(Context context, String text) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(share, "Share link via"));
	}

	public static void copyToClipboard(Context context, String text, String label) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	/**
	 * Opens the picker for a contact's email address. False when no app can pick one.
	 */
	public static boolean startSafeContactsPicker(Activity activity) {
		Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
		if (pick.resolveActivity(activity.getPackageManager()) == null)
			return false;
		activity.startActivityForResult(pick, CONTACTS_PICKER);
		return true;
	}
}
