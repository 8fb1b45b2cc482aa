/*
 * Checks two rules of the chunked upload in CommonUploadObject. The first is how an
 * UploadResultPair reads the server's plain-text reply, a resume point and then a chunk size,
 * against the file's length. The second is that sessionUploadFile resumes a half-sent file from a
 * saved preference entry at the server's resume point, not from the start. The second test sends
 * the first chunk by hand, records the entry the app would have saved, then lets the client finish
 * the upload and clear the entry.
 */
package welvovan.Upload;

import static org.junit.Assert.*;

import android.content.Context;

import com.app.sendspace.mobile.StandIn;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welvovan.Authentication.SendSpaceService;
import welvovan.Base.BaseAPI;
import welvovan.Data.FileEntry;
import welvovan.XML.UploadInfoParser;

/** The chunked upload's rules: the server's resume reply, and resuming a half-sent file. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
	@Test
	public void resumeReplyGivesResumePointAndChunkSize() {
		// The reply parsing needs no service, so null is passed for it.
		CommonUploadObject up = new CommonUploadObject(null, "key", null);
		// The reply uses CRLF between the two numbers. The resume point, 1048576, lies within the
		// 5000000-byte file, so the pair is valid.
		CommonUploadObject.UploadResultPair p = up.new UploadResultPair("1048576\r\n524288", 5000000);
		assertTrue(p.valid);
		assertEquals(1048576, p.resume_point);
		assertEquals(524288, p.chunk_size);
		assertEquals(-1, up.new UploadResultPair("10\n0", 100).chunk_size); // 0: the server gave no size
		// A chunk size that is not a number also gives -1.
		assertEquals(-1, up.new UploadResultPair("10\nlots", 100).chunk_size);
		assertTrue(up.new UploadResultPair("100", 100).valid); // the whole file is there
		assertFalse(up.new UploadResultPair("101", 100).valid); // past the end of the file
		// A reply that doesn't start with a number, such as an HTML page, or no reply at all, is
		// invalid.
		assertFalse(up.new UploadResultPair("<html>busy</html>", 100).valid);
		assertFalse(up.new UploadResultPair(null, 100).valid);
	}

	@Test
	public void interruptedUploadResumesFromTheServersResumePoint() throws Exception {
		SendSpaceService service = StandIn.loggedIn("resume-up@example.com", false);
		Context ctx = RuntimeEnvironment.getApplication();
		// 700 KiB is 716800 bytes, about two and three quarter 256 KiB chunks.
		File f = StandIn.file("big.bin", 700 * 1024);
		byte[] data = Files.readAllBytes(f.toPath());

		// a first attempt got one chunk through before the connection dropped
		UploadInfoParser info = new UploadInfoParser();
		// upload.getInfo returns the URL, progress URL and extra_info that the upload needs.
		BaseAPI.SafeAPIRequestWithReAuth(ctx, service, "upload.getInfo", new String[] { "session_key" },
				new String[] { service.getSessionKey() }, info);
		String url = info.url + "&extra_info=" + info.extra_info + "&userfile=big.bin";
		HttpURLConnection put = (HttpURLConnection) new URL(url + "&chunked=1").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		// The first 262144 bytes, 0 to 262143 inclusive, are sent as one PUT of a chunked upload.
		put.setRequestProperty("Content-Range", "bytes 0-262143/" + data.length);
		OutputStream out = put.getOutputStream();
		out.write(data, 0, 262144);
		out.close();
		assertEquals(200, put.getResponseCode());
		// The saved entry is the file's path, its modification time, the progress URL and the
		// upload URL, joined by "|".
		ctx.getSharedPreferences("SSPreferences", 0).edit()
				.putString("saved_session_upload", f.getAbsolutePath() + "|" + f.lastModified() + "|" + info.progress_url + "|" + url).commit();

		List<Long> progress = new ArrayList<Long>();
		// Each progress value the upload reports is collected, so the first one shows where the
		// upload resumed.
		FileEntry entry = new CommonUploadObject(service, service.getSessionKey(), progress::add).sessionUploadFile(ctx, f, "", "", false,
				"", "0", "SSPreferences", "saved_session_upload");
		assertEquals("big.bin", entry.fileName());
		assertArrayEquals(data, StandIn.server().storedFile("big.bin"));
		// A first progress value above 262144 shows the client skipped the chunk already on the
		// server.
		assertTrue("resumed at the server's point, not at 0: " + progress.get(0), progress.get(0) > 262144);
		// A finished upload is expected to leave the saved entry empty rather than remove it.
		assertEquals("", ctx.getSharedPreferences("SSPreferences", 0).getString("saved_session_upload", null));
	}
}
