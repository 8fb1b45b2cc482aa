package com.app.sendspace.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would, under Robolectric: the launcher activity starter, then the screen
 * it opens. Prints each screen's texts and buttons and saves a picture of the main screen to
 * target/main-screen.png. Not part of the test run; see README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		assertNotNull("start the stand-in and pass its -Dsendspace.api.url", System.getProperty("sendspace.api.url"));
		starter splash = Robolectric.buildActivity(starter.class).setup().get();
		print(splash.getClass().getSimpleName(), splash.getWindow().getDecorView());
		sendspace main = StandIn.next(splash, sendspace.class);
		print("sendspace (" + main.getTitle() + ")", main.getWindow().getDecorView());
		Dialog shown = ShadowDialog.getLatestDialog();
		if (shown != null && shown.isShowing())
			print("dialog", shown.getWindow().getDecorView());

		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/main-screen.png"));
		System.out.println("picture of the main screen: target/main-screen.png");
	}

	private static void print(String screen, View root) {
		System.out.println("== " + screen);
		print(root, "  ");
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
