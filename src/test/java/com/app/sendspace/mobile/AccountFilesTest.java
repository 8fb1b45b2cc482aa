/*
 * Robolectric tests that run the account screens against the server StandIn provides. Each test
 * logs an account in, seeds folders and files through Folders, Files and StandIn.uploaded, and
 * builds the activity. It then steps through list clicks, numbered menu choices, typed answers and
 * confirmations, and checks both the screen and the service. Background work is waited for with
 * StandIn.await and a condition. Results of the folder pickers are delivered by hand with
 * onActivityResult or receiveResult.
 */
package com.app.sendspace.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.sendspace.mobile.email.EmailActivity;
import com.app.sendspace.mobile.filechooser.DirChooser;
import com.app.sendspace.mobile.onaccount.AccountFileSearch;
import com.app.sendspace.mobile.onaccount.ViewAccountFiles;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.FolderEntry;
import welvovan.Files.Files;
import welvovan.Folders.Folders;

/** The account's files and folders, their search and email. */
@RunWith(RobolectricTestRunner.class)
public class AccountFilesTest {
	/**
	 * Index of the first row named name, or -1 when absent; each row must be a
	 * ViewAccountFiles.EntryFile for the cast.
	 */
	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ViewAccountFiles.EntryFile) list.getAdapter().getItem(i)).name.equals(name))
				return i;
		return -1;
	}

	private static void open(ViewAccountFiles v, String name) throws Exception {
		// Waits for the row first because the list fills in the background; clicking a folder row
		// enters it, and clicking a file row brings up the action choices.
		StandIn.await(() -> row(v.getListView(), name) >= 0);
		v.onItemClick(null, null, row(v.getListView(), name), 0);
	}

	@Test
	public void browseFolderAndRenameMoveShareEmailInfoDownloadDelete() throws Exception {
		SendSpaceService service = StandIn.loggedIn("acct@example.com", false);
		// "0" is the root's folder id, the same value checked after the move to the root.
		FolderEntry docs = Folders.createNewFolder(null, service, "Docs", false, "0");
		String id = StandIn.uploaded(service, StandIn.file("plan.txt", 1234), "", docs.folderID()).fileID();
		StandIn.uploaded(service, StandIn.file("keep.txt", 99), "", "0");

		ViewAccountFiles v = Robolectric.buildActivity(ViewAccountFiles.class, new Intent().putExtra("viewtitle", "Files")).setup().get();
		open(v, "Docs/");
		open(v, "plan.txt");
		assertEquals("/Docs/", ((TextView) v.findViewById(R.id.current_folder_text)).getText().toString());
		// Inside a folder the first row is "..", which leads up.
		assertEquals("..", ((ViewAccountFiles.EntryFile) v.getListView().getAdapter().getItem(0)).name);

		StandIn.choose(1); // Rename
		// The answer carries no extension, yet the row becomes final.txt, so the rename keeps the
		// old one.
		StandIn.answer("final");
		StandIn.await(() -> row(v.getListView(), "final.txt") >= 0);
		assertEquals("final.txt", Files.getFileInfo(null, service, id).fileName());

		open(v, "final.txt");
		// Each action is chosen from a freshly opened menu, so the file row is clicked again
		// before every choice.
		StandIn.choose(4); // Share
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(v).getNextStartedActivity().getAction());
		open(v, "final.txt");
		StandIn.choose(3); // Email via SendSpace
		assertEquals(id, StandIn.next(v, EmailActivity.class).getIntent().getStringExtra("com.app.sendspace.mobile.FILEID"));
		open(v, "final.txt");
		StandIn.choose(5); // View Info
		// 1234 bytes are expected as "1.23 kB" in the info screen's extras.
		assertEquals("1.23 kB", StandIn.next(v, UploadResults.class).getIntent().getStringExtra("size"));

		open(v, "final.txt");
		StandIn.choose(2); // Move, to the root picked in AccountFolders
		AccountFolders folders = StandIn.next(v, AccountFolders.class);
		StandIn.await(() -> "/".equals(((TextView) folders.findViewById(R.id.current_folder_text)).getText().toString()));
		// choose(null) picks the folder on display, here the root.
		folders.choose(null);
		// The picker's result is handed back by hand under request code 3.
		v.onActivityResult(3, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
		// The moved file leaves the Docs list, and the service then files it under "0".
		StandIn.await(() -> row(v.getListView(), "final.txt") < 0);
		assertEquals("0", Files.getFileInfo(null, service, id).folderID());

		v.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null); // up to the root, where the file is now
		open(v, "final.txt");
		StandIn.choose(6); // Delete File
		StandIn.confirm();
		StandIn.await(() -> row(v.getListView(), "final.txt") < 0);
		// Two rows means the root list has no ".." entry.
		assertEquals(2, v.getListView().getCount()); // Docs/ and keep.txt are left

		open(v, "keep.txt");
		StandIn.choose(0); // Download, into the folder picked; this screen then closes
		DirChooser dirs = StandIn.next(v, DirChooser.class);
		// A new folder made in the chooser and then chosen becomes the download target, reported
		// back under request code 0.
		dirs.newFolder(null);
		StandIn.answer("FromAccount");
		dirs.choose(null);
		v.onActivityResult(0, Activity.RESULT_OK, shadowOf(dirs).getResultIntent());
		DownloadFile d = StandIn.next(v, DownloadFile.class);
		// The test treats the visible done button as the end of the download.
		StandIn.await(() -> d.findViewById(R.id.button_download_done).getVisibility() == android.view.View.VISIBLE);
		assertTrue(v.isFinishing());
		// The 99-byte file must land whole in the new folder on external storage.
		assertEquals(99, new File(android.os.Environment.getExternalStorageDirectory(), "FromAccount/keep.txt").length());

		try {
			Files.getFileInfo(null, service, id);
			fail("file still on the service");
		} catch (Exception expected) {
			// After the delete, the service answers lookups of the file with "File not found".
			assertEquals("File not found", expected.getMessage());
		}
	}

	@Test
	public void searchAccountFiles() throws Exception {
		SendSpaceService service = StandIn.loggedIn("search@example.com", false);
		FolderEntry docs = Folders.createNewFolder(null, service, "Docs", false, "0");
		StandIn.uploaded(service, StandIn.file("Budget-2026.xls", 10), "", docs.folderID());
		String notes = StandIn.uploaded(service, StandIn.file("budget-notes.txt", 20), "", docs.folderID()).fileID();
		StandIn.uploaded(service, StandIn.file("holiday.png", 10), "", "0");
		ViewAccountFiles v = Robolectric.buildActivity(ViewAccountFiles.class).setup().get();
		open(v, "Docs/");
		// Index 2 puts it after ".." and the other budget file once the folder has loaded.
		StandIn.await(() -> row(v.getListView(), "budget-notes.txt") == 2);

		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ab");
		Robolectric.buildActivity(AccountFileSearch.class, query).setup();
		assertEquals("Search text cannot be left blank and must be at least 3 characters long!", ShadowToast.getTextOfLatestToast());
		AccountFileSearch s = Robolectric.buildActivity(AccountFileSearch.class, query.putExtra(SearchManager.QUERY, "budget")).setup().get();
		StandIn.await(() -> s.getListAdapter() != null);
		// "budget" matches both names despite their different case, and the results have no ".."
		// row, so the notes file sits at index 1.
		assertEquals(2, s.getListAdapter().getCount());
		assertEquals(1, row(s.getListView(), "budget-notes.txt"));

		s.onItemClick(null, null, 1, 0);
		StandIn.choose(2); // Move, to the root
		AccountFolders folders = StandIn.next(s, AccountFolders.class);
		StandIn.await(() -> "/".equals(((TextView) folders.findViewById(R.id.current_folder_text)).getText().toString()));
		folders.choose(null);
		// receiveResult returns the pick as the result of StandIn.lastIntent, the intent the
		// search screen started for the move.
		shadowOf(s).receiveResult(StandIn.lastIntent, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
		StandIn.await(() -> "File Moved!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", Files.getFileInfo(null, service, notes).folderID());
		// The folder list behind the search refreshes too: only ".." and the spreadsheet remain.
		assertEquals(-1, row(v.getListView(), "budget-notes.txt")); // gone from the folder list behind
		assertEquals(2, v.getListView().getCount());

		s.onItemClick(null, null, 0, 0);
		StandIn.choose(0); // Download
		DirChooser dirs = StandIn.next(s, DirChooser.class);
		dirs.newFolder(null);
		StandIn.answer("FromSearch");
		dirs.choose(null);
		shadowOf(s).receiveResult(StandIn.lastIntent, Activity.RESULT_OK, shadowOf(dirs).getResultIntent());
		DownloadFile d = StandIn.next(v, DownloadFile.class);
		StandIn.await(() -> d.findViewById(R.id.button_download_done).getVisibility() == android.view.View.VISIBLE);
		// Row 0 of the results was the spreadsheet, so that 10-byte file is the one expected in
		// FromSearch.
		assertEquals(10, new File(android.os.Environment.getExternalStorageDirectory(), "FromSearch/Budget-2026.xls").length());
	}

	@Test
	public void accountFoldersCreatesAndChoosesAFolder() throws Exception {
		SendSpaceService service = StandIn.loggedIn("folders@example.com", false);
		AccountFolders a = Robolectric.buildActivity(AccountFolders.class, new Intent().putExtra("service", service)).setup().get();
		StandIn.await(() -> a.getListAdapter().getCount() == 0 && "/".equals(((TextView) a.findViewById(R.id.current_folder_text)).getText().toString()));
		a.newFolder(null);
		StandIn.answer("Music");
		StandIn.await(() -> a.getListAdapter().getCount() == 1); // inside the new folder: only ".."
		a.choose(null);
		Intent picked = shadowOf(a).getResultIntent();
		// The result carries the folder's name under "name" and its id under "folder", which the
		// service resolves back to the same name.
		assertEquals("Music", picked.getStringExtra("name"));
		assertEquals("Music", Folders.getFolderInfo(null, service, picked.getStringExtra("folder")).getName());

		// the folders can't be had (the password changed elsewhere): the wait ends on an empty list
		StandIn.server().expireSessions();
		StandIn.server().addAccount("folders@example.com", "changed", false);
		AccountFolders failed = Robolectric.buildActivity(AccountFolders.class, new Intent().putExtra("service", service)).setup().get();
		// The wait ends when the progress dialog closes; the list is then expected to stay empty
		// instead of showing folders.
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, failed.getListAdapter().getCount());
	}

	@Test
	public void emailAFileThroughTheService() throws Exception {
		SendSpaceService service = StandIn.loggedIn("mailer@example.com", false);
		String id = StandIn.uploaded(service, StandIn.file("song.mp3", 10), "", "0").fileID();
		EmailActivity e = Robolectric.buildActivity(EmailActivity.class, new Intent()
				.putExtra("com.app.sendspace.mobile.FILENAME", "song.mp3").putExtra("com.app.sendspace.mobile.FILEID", id)).setup().get();
		assertEquals("song.mp3", ((TextView) e.findViewById(R.id.email_filename)).getText().toString());
		e.send(null);
		assertEquals("Email(s) cannot be blank!", ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.email_recipients)).setText("pal@example.com");
		((EditText) e.findViewById(R.id.email_message)).setText("listen");
		e.send(null);
		// The screen finishes only after a successful send, so finishing marks the end of the
		// worker.
		StandIn.await(e::isFinishing);
		assertEquals("Email sent!", ShadowToast.getTextOfLatestToast());
		// The newest mail on the server holds the recipient at index 0 and the message at index 2.
		String[] mail = StandIn.server().mail.get(StandIn.server().mail.size() - 1);
		assertEquals("pal@example.com", mail[0]);
		assertEquals("listen", mail[2]);
	}
}
