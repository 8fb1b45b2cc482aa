/*
 * Shows a camera preview and saves one picture for the caller. onCreate registers the activity as
 * the preview surface's callback. surfaceCreated opens the camera and starts the preview, and
 * capture, wired to a click, takes a picture whose JPEG bytes go to a new time-named file under
 * the external Sendspace folder. The camera field is shared by these callbacks and is released
 * both when the surface is destroyed and on pause; releaseCamera nulls it, so whichever of the two
 * runs second does nothing.
 */
package com.app.sendspace.mobile.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.base.ThemedActivityBase;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's own camera: previews, takes a picture, writes it under Sendspace/ and returns its
 * path ("data") and formatted size ("size").
 */
public class ImageCapture extends ThemedActivityBase implements SurfaceHolder.Callback {
	/**
	 * Null before surfaceCreated succeeds and after releaseCamera; capture returns early while it
	 * is null.
	 */
	private Camera camera;

	/**
	 * A new .jpg path in the Sendspace folder of external storage, named after the time.
	 */
	public static String generateImagePath() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sendspace");
		dir.mkdirs();
		return new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg").getAbsolutePath();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.camera, false);
		((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If opening fails or the preview can't attach, the catch tells the user and closes
			// the screen.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "Unable to open the camera!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	public void capture(View view) {
		if (camera == null)
			return;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera c) {
				String path = generateImagePath();
				try {
					FileOutputStream out = new FileOutputStream(path);
					out.write(data);
					out.close();
					Intent result = new Intent();
					result.putExtra("data", path);
					result.putExtra("size", Formatter.formatFileSize(ImageCapture.this, new File(path).length()));
					setResult(RESULT_OK, result);
				} catch (Exception e) {
					Toast.makeText(ImageCapture.this, "Unable to save the picture!", Toast.LENGTH_LONG).show();
				}
				// Finishes after both outcomes; on failure no result was set, so the caller gets
				// RESULT_CANCELED.
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
