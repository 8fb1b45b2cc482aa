/*
 * Checks two client rules against the test server reached through StandIn. The first is that a
 * session error leads to a fresh login only when a Context is passed, and that the renewed service
 * is then saved to service.bin. The second is how the XML parsers fill their fields from fail
 * replies, from ok replies and from text that character references split into pieces. Each parser
 * is filled by handing XMLHelpers.XMLOpen a reply string and a fresh parser instance.
 */
package welvovan;

import static org.junit.Assert.*;

import com.app.sendspace.mobile.Data.ObjectFile;
import com.app.sendspace.mobile.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvovan.Authentication.SendSpaceService;
import welvovan.Data.APIAuthInfo;
import welvovan.Data.FileEntry;
import welvovan.Folders.Folders;
import welvovan.Shared.BadRequestException;
import welvovan.XML.AnonymousUploadResponseParser;
import welvovan.XML.FileParser;
import welvovan.XML.IDBasedResponseParse;
import welvovan.XML.ServiceParser;
import welvovan.XML.XMLHelpers;

/** The client's re-login on a session error, and how the parsers read failures. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {
	@Test
	public void sessionErrorLogsInAgainOnlyWithContextAndService() throws Exception {
		// old keeps the first session key, so the key after the re-login can be checked as new.
		SendSpaceService s = StandIn.loggedIn("relogin@example.com", false);
		String old = s.getSessionKey();
		// After the server drops its sessions, the key held by s no longer works, and the next
		// call gets the session error back.
		StandIn.server().expireSessions();
		try {
			// With a null context the client is expected to pass the session error on as a
			// BadRequestException, carrying the server's text, rather than log in again.
			Folders.getFolders(null, s);
			fail("no re-login without a context");
		} catch (BadRequestException expected) {
			assertEquals("Invalid session key", expected.getMessage());
		}
		// With the application context the same call is expected to log in, retry and return the
		// one folder a new account has.
		assertEquals(1, Folders.getFolders(RuntimeEnvironment.getApplication(), s).size());
		assertNotEquals(old, s.getSessionKey());
		// The renewed service is expected to have been written to service.bin in the app's files,
		// holding the new key.
		SendSpaceService saved = (SendSpaceService) ObjectFile.fileToObject("service.bin", RuntimeEnvironment.getApplication());
		assertEquals(s.getSessionKey(), saved.getSessionKey());

		StandIn.server().expireSessions();
		assertFalse(s.isSessionValid()); // checksession only tells, it never logs in
		// doLogin is the step that gets a new session, unlike the check before it.
		s.doLogin(RuntimeEnvironment.getApplication());
		assertTrue(s.isSessionValid());
	}

	/**
	 * Runs XMLOpen over the reply with a new FileParser and returns the parser filled.
	 */
	private static FileParser parse(String xml) throws Exception {
		FileParser p = new FileParser();
		XMLHelpers.XMLOpen(xml, p);
		return p;
	}

	@Test
	public void parsersReadErrorsAndEntries() throws Exception {
		// Two error tags: the first one's code and text are expected to become the defaults.
		FileParser failed = parse("<result status=\"fail\"><error code=\"9\" text=\"File not found\"/><error code=\"6\" text=\"x\"/></result>");
		assertTrue(failed.APIError());
		assertEquals(9, failed.getDefaultErrorCode());
		assertEquals("File not found", failed.getDefaultError());
		// A fail reply with no error tag falls back to "Unknown Error" and code 15.
		FileParser bare = parse("<result status=\"fail\"/>");
		assertEquals("Unknown Error", bare.getDefaultError());
		assertEquals(15, bare.getDefaultErrorCode());
		// An error with no code attribute gives code 0, while a code that isn't a number makes
		// XMLOpen throw.
		assertEquals(0, parse("<result status=\"fail\"><error text=\"t\"/></result>").getDefaultErrorCode());
		try {
			parse("<result status=\"fail\"><error code=\"nine\"/></result>");
			fail("a non-numeric code");
		} catch (NumberFormatException expected) {
		}

		// An ok reply with an error tag and one file entry. not_owned="1" is expected to read as
		// not owned, and business_shared="yes" as not business-shared.
		FileParser ok = parse("<?xml version=\"1.0\"?><result status=\"ok\"><error code=\"1\"/><file id=\"abc123\" name=\"a b.txt\" file_size=\"12\""
				+ " downloads=\"3\" upload_time=\"60\" not_owned=\"1\" business_shared=\"yes\"/></result>");
		assertFalse(ok.APIError());
		assertFalse(ok.hasErrors()); // an error tag in an ok reply is content, not an error
		FileEntry e = ok.entries.get(0);
		assertEquals("a b.txt", e.fileName());
		assertFalse(e.isOwned());
		assertFalse(e.isBusinessShared());
		// A FileEntry built without parsed data reports "-- none --" as its folder ID.
		assertEquals("-- none --", new FileEntry().folderID());
		try {
			parse("<result status=\"ok\"><file id=\"abc123\" file_size=\"big\" downloads=\"0\" upload_time=\"0\"/></result>");
			fail("a non-numeric size");
		} catch (NumberFormatException expected) {
		}

		// A fail status is kept as text, and no entry is built from it.
		AnonymousUploadResponseParser none = new AnonymousUploadResponseParser();
		XMLHelpers.XMLOpen("<upload_done><status>fail</status></upload_done>", none);
		assertEquals("fail", none.status);
		assertNull(none.getEntry());
		// A file_id outside an upload_done element yields no entry.
		AnonymousUploadResponseParser outside = new AnonymousUploadResponseParser();
		XMLHelpers.XMLOpen("<r><file_id>abc123</file_id></r>", outside);
		assertNull(outside.getEntry());

		// the parser hands text over in pieces at a reference; each tag keeps all of its text
		AnonymousUploadResponseParser pieces = new AnonymousUploadResponseParser();
		// &amp; and &#49; split each text into pieces. The pieces are expected to be joined, so
		// the URL reads a=1&b=2 and the ID reads abc123.
		XMLHelpers.XMLOpen("<upload_done><download_url>http://x/?a=1&amp;b=2</download_url><file_id>abc&#49;23</file_id></upload_done>", pieces);
		assertEquals("http://x/?a=1&b=2", pieces.getEntry().downloadPageURL());
		assertEquals("abc123", pieces.getEntry().fileID());
		// The same joining is expected from the ID and service parsers. "o&#107;" must join to
		// "ok" for isOK to be set.
		IDBasedResponseParse id = new IDBasedResponseParse();
		XMLHelpers.XMLOpen("<result status=\"ok\"><status>o&#107;</status><file_id>abc&#49;23</file_id></result>", id);
		assertTrue(id.isOK);
		assertEquals("abc123", id.fileID);
		APIAuthInfo info = new APIAuthInfo();
		ServiceParser service = new ServiceParser(info);
		// The service parser writes the account fields into the APIAuthInfo it was given.
		// bandwidth_left is parsed as a number only after its pieces are joined, giving 123.
		XMLHelpers.XMLOpen("<result status=\"ok\"><session>s&#49;</session><email>a&amp;b@example.com</email><bandwidth_left>1&#50;3</bandwidth_left></result>", service);
		assertEquals("s1", service.session);
		assertEquals("a&b@example.com", info.email);
		assertEquals(123, info.bandwidth_left);
	}
}
