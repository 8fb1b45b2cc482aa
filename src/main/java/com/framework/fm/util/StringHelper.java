package com.framework.fm.util;

/**
 * Null-safe string helpers shared by the app and the REST client.
 */
public class StringHelper {
	public static String SafeString(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The fallback stands in for a null or empty value.
	 */
	public static String SafeValue(String value, String fallback) {
		return isStringEmpty(value) ? fallback : value;
	}

	public static boolean isStringEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The rest of the first line that starts with prefix, e.g. "abc123" for prefix "file_id=" in
	 * "status=ok\nfile_id=abc123", or null when no line does.
	 */
	public static String extractLineDatawithPrefix(String text, String prefix) {
		if (text != null) {
			for (String line : text.split("\\r?\\n")) {
				if (line.startsWith(prefix))
					return line.substring(prefix.length()).trim();
			}
		}
		return null;
	}
}
