package com.app.sendspace.mobile;

import android.app.WallpaperManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow standing in for the device's wallpaper service, whose Robolectric shadow can't load
 * on SDK 35: the wallpaper is a plain grey.
 */
@Implements(WallpaperManager.class)
public class WallpaperStandIn {
	@Implementation
	protected Drawable getDrawable() {
		return new ColorDrawable(Color.GRAY);
	}
}
