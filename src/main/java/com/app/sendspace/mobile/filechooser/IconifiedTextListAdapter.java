/*
 * Feeds a ListView from a list of IconifiedText rows, reusing recycled row views and inflating
 * uploadedfilesview only when none is given. getView picks each icon. Rows without a path show
 * their own drawable, and file rows whose name ends with an entry of the fileEndingImage array go
 * to the Icons instance for a thumbnail. Other files get an icon from Icons.setIcon by name.
 * updateItem and remove change the held list and call notifyDataSetChanged so the list redraws.
 */
package com.app.sendspace.mobile.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.sendspace.mobile.Icons;
import com.app.sendspace.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List adapter of the file lists. Rows without a path show their own icon; file rows get a
 * thumbnail for images and an icon chosen from the name otherwise.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	private final Context context;
	private final Icons icons = new Icons(this);
	private final String[] imageEndings;
	private List<IconifiedText> items = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context) {
		this.context = context;
		imageEndings = context.getResources().getStringArray(R.array.fileEndingImage);
	}

	public void setListItems(List<IconifiedText> items) {
		// The given list is kept, not copied, and no redraw is requested here, so the caller calls
		// notifyDataSetChanged after replacing the rows.
		this.items = items;
	}

	/**
	 * Gives the row at position the name and path of the renamed file.
	 */
	public void updateItem(int position, File f) {
		items.get(position).setText(f.getName());
		items.get(position).addPath(f.getAbsolutePath());
		notifyDataSetChanged();
	}

	public void remove(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so the ids of later rows shift after remove.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(context).inflate(R.layout.uploadedfilesview, parent, false);
		IconifiedText it = items.get(position);
		((TextView) v.findViewById(R.id.toptext)).setText(it.getText());
		((TextView) v.findViewById(R.id.bottomtext)).setText(it.getSize());
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		if (it.path == null)
			icon.setImageDrawable(it.getIcon());
		else if (isImage(it.getText()))
			icons.addRequest(icon, it, context);
		else
			Icons.setIcon(icon, it.getText(), context);
		return v;
	}

	private boolean isImage(String name) {
		// Lowercasing with Locale.US keeps the match independent of the device language, so
		// "PHOTO.JPG" is checked as "photo.jpg".
		String lower = name.toLowerCase(Locale.US);
		for (String ending : imageEndings)
			if (lower.endsWith(ending))
				return true;
		return false;
	}
}
