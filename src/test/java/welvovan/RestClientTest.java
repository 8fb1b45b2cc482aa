/*
 * Drives the REST client's folder, file, address book and anonymous mail calls against the test
 * server reached through StandIn, one account per test. Each test chains the calls, passing the
 * entries one call returns into the next. The server's recorded mail shows where each send went.
 * Most calls pass a null context, so a session error would surface rather than lead to a re-login.
 */
package welvovan;

import static org.junit.Assert.*;

import com.app.sendspace.mobile.StandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvovan.AddressBook.AddressBook;
import welvovan.Authentication.SendSpaceService;
import welvovan.Data.AddressEntry;
import welvovan.Data.FileEntry;
import welvovan.Data.FolderContentsEntry;
import welvovan.Data.FolderEntry;
import welvovan.Email.AnonymousEmail;
import welvovan.Files.Files;
import welvovan.Folders.Folders;
import welvovan.Shared.BadRequestException;

/** The REST client's calls that no screen makes, a group of methods per test. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
	/**
	 * Returns the newest recorded message as its fields, the recipient first. It throws if nothing
	 * has been sent yet.
	 */
	private static String[] lastMail() throws Exception {
		List<String[]> mail = StandIn.server().mail;
		return mail.get(mail.size() - 1);
	}

	@Test
	public void folders() throws Exception {
		SendSpaceService s = StandIn.loggedIn("rest-folders@example.com", false);
		// Both folders are made under the root, whose ID is "0".
		FolderEntry a = Folders.createNewFolder(null, s, "A", false, "0");
		FolderEntry b = Folders.createNewFolder(null, s, "B", false, "0");
		// The rename also turns on sharing, and the entry that comes back must show both changes.
		FolderEntry renamed = Folders.setFolderInfo(null, s, a, "Shared A", true, "0", false);
		assertEquals("Shared A", renamed.getName());
		assertTrue(renamed.isShared());
		// B moves under A, so A now holds a folder and, once a file is uploaded there, a file too.
		assertTrue(Folders.moveFolder(null, s, b, a.folderID()));
		assertEquals(a.folderID(), Folders.getFolderInfo(null, s, b.folderID()).getParentFolderID());
		assertEquals(3, Folders.getFolders(null, s).size()); // the root, A and B

		StandIn.uploaded(s, StandIn.file("inside.txt", 5), "", a.folderID());
		// Shared contents list A's files and only those subfolders that are shared.
		FolderContentsEntry shared = Folders.getFolderSharedContents(null, s, renamed);
		assertEquals("inside.txt", shared.getFiles().get(0).fileName());
		assertTrue(shared.getFolders().isEmpty()); // B is not shared
		try {
			// Asking for the shared contents of an unshared folder is expected to fail with the
			// server's text.
			Folders.getFolderSharedContents(null, s, b);
			fail("a private folder's shared contents");
		} catch (BadRequestException expected) {
			assertEquals("Folder is private", expected.getMessage());
		}

		// The folder's mail goes to the address given, which the server records as the message's
		// recipient.
		assertTrue(Folders.emailFolder(null, s, renamed, "team@example.com", "see"));
		assertEquals("team@example.com", lastMail()[0]);
		try {
			// A still holds B and a file, so deleting it must fail.
			Folders.deleteFolder(null, s, a);
			fail("deleted a folder that isn't empty");
		} catch (BadRequestException expected) {
			assertEquals("Folder not empty", expected.getMessage());
		}
		// B is empty, so it can go, leaving the root and A.
		assertTrue(Folders.deleteFolder(null, s, b));
		assertEquals(2, Folders.getFolders(null, s).size());
	}

	@Test
	public void filesAndAddressBook() throws Exception {
		SendSpaceService s = StandIn.loggedIn("rest-files@example.com", false);
		FileEntry f = StandIn.uploaded(s, StandIn.file("data.csv", 77), "", "0");
		// Only the name, description and password change here. The size given at upload, 77 bytes,
		// must remain.
		FileEntry changed = Files.setFileInfo(null, s, f, "numbers.csv", "the numbers", "pw", "0", "", "", "", "", false);
		assertEquals("numbers.csv", Files.getFileInfo(null, s, f.fileID()).fileName());
		assertEquals("the numbers", changed.description());
		assertEquals(77, changed.fileSize());

		// Only this call passes the application context rather than null.
		AddressEntry added = AddressBook.addContact(RuntimeEnvironment.getApplication(), s, "pal@example.com", "Pal", "friend");
		assertEquals("Pal", added.getName());
		assertEquals("Best Pal", AddressBook.updateContact(null, s, added, "Best Pal", "").getName());
		assertEquals(1, AddressBook.getContacts(null, s).size());
		// The file is mailed to the contact read back from the list, so its address must reach the
		// server.
		assertTrue(Files.sendFileEmail(null, s, changed, AddressBook.getContacts(null, s).get(0), "hi"));
		assertEquals("pal@example.com", lastMail()[0]);
		assertTrue(AddressBook.deleteContact(null, s, added));
		assertTrue(AddressBook.getContacts(null, s).isEmpty());

		// "YOUR_API_KEY" is passed as it stands. The call is expected to succeed with it and with
		// the ID of the file uploaded above.
		assertTrue(AnonymousEmail.email("YOUR_API_KEY", f.fileID(), "me@example.com", "you@example.com"));
		assertEquals("you@example.com", lastMail()[0]);
	}
}
