/*
 * Tests of which download inputs DownloadFileChooser accepts, in what order it checks them, and
 * how DBUploadedFilesAdapter upgrades an older uploaded-files database. Download attempts are made
 * with the save folder set first, so only the link or id decides the outcome. For the database, a
 * version-two file is built by hand with plain SQLite, and the adapter is then opened over it.
 */
package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.app.sendspace.mobile.Database.DBUploadedFilesAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import welvovan.Authentication.SendSpaceService;

/** The download link pattern and the uploaded-files database with its upgrade. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
	@Test
	public void downloadTakesLinksAndBareIdsOnly() throws Exception {
		SendSpaceService s = StandIn.loggedIn("pattern@example.com", false);
		// The file is uploaded without a password, so a matching id leads straight to the next
		// screen.
		String id = StandIn.uploaded(s, StandIn.file("p.txt", 3), "", "0").fileID();
		DownloadFileChooser c = Robolectric.buildActivity(DownloadFileChooser.class, new Intent().putExtra("service", s)).setup().get();
		((EditText) c.findViewById(R.id.dirpath)).setText(c.getCacheDir().getAbsolutePath() + "/");
		// Accepted forms: a bare id, a host without scheme, http with www and /pro/, and https
		// with /pro/dl/ and a query string after the id.
		for (String accepted : new String[] { id, "sendspace.com/file/" + id, "http://www.sendspace.com/pro/" + id,
				"https://sendspace.com/pro/dl/" + id + "?from=mail" }) {
			((EditText) c.findViewById(R.id.downloadview_fileurl)).setText(accepted);
			c.download(c.findViewById(R.id.dirpath));
			// nextIntent takes the started intent, so each pass checks only the start it caused.
			assertEquals(accepted, "p.txt", StandIn.nextIntent(c).getStringExtra("name"));
		}
		// Refused: a trailing character after a bare id, another host, and the ftp scheme; these
		// are refused with a toast, not an alert.
		for (String refused : new String[] { id + "x", "http://example.com/file/" + id, "ftp://sendspace.com/file/" + id }) {
			// Reset so each assertion sees the toast from this attempt only.
			ShadowToast.reset();
			((EditText) c.findViewById(R.id.downloadview_fileurl)).setText(refused);
			c.download(c.findViewById(R.id.dirpath));
			assertEquals(refused, "Download ID is not a sendspace URL or valid file ID.", ShadowToast.getTextOfLatestToast());
		}
		// an eight character id is read whole, also when its first six are another file's id
		((EditText) c.findViewById(R.id.downloadview_fileurl)).setText("sendspace.com/file/" + id + "xy");
		c.download(c.findViewById(R.id.dirpath));
		StandIn.await(() -> StandIn.alert().startsWith("Could not retrieve file!"));
		// The lookup failed, so no download screen was started.
		assertNull(shadowOf(c).getNextStartedActivity());
		((EditText) c.findViewById(R.id.downloadview_fileurl)).setText("abc12");
		// Five characters fail the minimum length of six.
		c.download(c.findViewById(R.id.dirpath));
		assertEquals("File URL / ID must be at least 6 characters long.", StandIn.alert());
		((EditText) c.findViewById(R.id.dirpath)).setText("");
		// The url field still holds "abc12", yet the empty-folder message is shown, so the folder
		// is checked before the length.
		c.download(c.findViewById(R.id.dirpath));
		assertEquals("No Save Directory Chosen!", StandIn.alert());
	}

	@Test
	public void uploadedFilesDatabaseUpgradesFromVersionTwo() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// A fresh test app may have no databases folder yet, and openOrCreateDatabase does not
		// create parent directories.
		ctx.getDatabasePath("ss_files").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("ss_files"), null);
		// This version-two schema has no delete url column; opening the adapter must add it while
		// keeping the rows.
		old.execSQL("create table files (_id integer primary key autoincrement, file_name text not null, file_id text not null, "
				+ "description text not null, file_size text not null, upload_time text not null, folder text not null, "
				+ "password text not null, direct_url text not null, file_url text not null);");
		old.execSQL("insert into files (file_name, file_id, description, file_size, upload_time, folder, password, direct_url, file_url) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { "old.txt", "abc123", "", "1 B", "then", "0", "", "", "link" });
		// An older version number makes the adapter's helper run its upgrade on open.
		old.setVersion(2);
		old.close();

		DBUploadedFilesAdapter db = new DBUploadedFilesAdapter(ctx).open();
		long added = db.insertFile("new.txt", "def456", "", "2 B", "now", "0", "", "", "link2", "del");
		Cursor all = db.getAllFiles();
		assertEquals(2, all.getCount());
		all.moveToFirst();
		assertEquals("old.txt", all.getString(all.getColumnIndex(DBUploadedFilesAdapter.FILE_NAME)));
		// The row from before the upgrade gets an empty string in the added column.
		assertEquals("", all.getString(all.getColumnIndex(DBUploadedFilesAdapter.DELETE_URL)));
		all.close();
		// Index 10 is the last of the eleven columns, after _id and the other nine, and holds the
		// delete url "del".
		assertEquals("del", db.getFile(added).getString(10));
		assertTrue(db.deleteTitle(added));
		// Deleting the same row again finds nothing and returns false.
		assertFalse(db.deleteTitle(added));
		// A null file name breaks the not-null rule, and insertFile reports it as -1.
		assertEquals(-1, db.insertFile(null, "x", "", "", "", "", "", "", "", ""));
		db.close();
	}
}
