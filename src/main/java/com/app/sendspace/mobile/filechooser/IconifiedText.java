package com.app.sendspace.mobile.filechooser;

import android.graphics.drawable.Drawable;

/**
 * A row of the choosers' lists: a name, a size or kind text, an icon and, for files, their path.
 */
public class IconifiedText implements Comparable<IconifiedText> {
	private String text;
	private String size;
	private Drawable icon;
	/**
	 * The file's absolute path; null for folders and the parent row.
	 */
	public String path = null;

	public IconifiedText(String text, String size, Drawable icon) {
		this.text = text;
		this.size = size;
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSize() {
		return size;
	}

	Drawable getIcon() {
		return icon;
	}

	public void addPath(String path) {
		this.path = path;
	}

	@Override
	public int compareTo(IconifiedText other) {
		return text.compareToIgnoreCase(other.text);
	}
}
