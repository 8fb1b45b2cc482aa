package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the file-sharing web service that the app's REST client talks to; it is not the
 * service. It listens on 127.0.0.1 only and keeps its state in memory while it runs: accounts,
 * tokens and sessions, folders, files with their bytes, contacts and the mail it was asked to send
 * (recorded and printed, never sent). Replies are the XML shapes the parsers under welvovan/XML
 * read; upload and download URLs it hands out are served here too.
 *
 * Start: java stubs/standin/WebServiceStandIn.java PORT [email:password[:paid] ...]
 * (PORT 0 takes any free port; the base URL to give the app is printed.)
 */
public class WebServiceStandIn {
	/** The app's provider callback, whose query the provider page hands back to the app. */
	static final String PROVIDER_CALLBACK = "http://www.sendspace.com/openid/auth.php";
	static final long LITE_MAX_FILE = 300L * 1024 * 1024, PAID_MAX_FILE = 4294967295L;
	/** The chunk size the upload URL asks for. */
	static final long CHUNK = 256 * 1024;

	static class Account {
		String email, passwordMd5;
		boolean paid;
		long bandwidthLeft = 10L * 1024 * 1024 * 1024, diskLeft;
		final Map<String, String[]> contacts = new LinkedHashMap<String, String[]>();
	}

	static class Folder {
		String id, name, parent, owner;
		boolean shared, businessShared;
	}

	static class StoredFile {
		String id, name, description = "", password = "", folder, owner;
		byte[] data;
		long uploadTime;
		int downloads;
	}

	static class Upload {
		String id, owner;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
	}

	/** Every message the service was asked to send: to, the file or folder, the text. */
	public final List<String[]> mail = new ArrayList<String[]>();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, String> sessions = new LinkedHashMap<String, String>();
	final Map<String, Boolean> tokens = new LinkedHashMap<String, Boolean>();
	final Map<String, String> grants = new LinkedHashMap<String, String>();
	final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
	final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
	final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private int nextFolder = 1;

	public WebServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		WebServiceStandIn s = new WebServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		for (int i = 1; i < args.length; i++) {
			String[] a = args[i].split(":");
			s.addAccount(a[0], a[1], a.length > 2 && a[2].equals("paid"));
		}
		System.out.println("Stand-in listening; run the app with -Dsendspace.api.url=" + s.apiUrl());
	}

	/** The base URL the app's setting takes: the method name is appended to it. */
	public String apiUrl() {
		return base() + "/rest/?method=";
	}

	String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** An account as auth.register makes it; paid ones get the larger limits. */
	public synchronized void addAccount(String email, String password, boolean paid) {
		Account a = new Account();
		a.email = email;
		a.passwordMd5 = md5(password);
		a.paid = paid;
		a.diskLeft = paid ? 500L * 1024 * 1024 * 1024 : 10L * 1024 * 1024 * 1024;
		accounts.put(email.toLowerCase(Locale.US), a);
	}

	/** Forgets every session, as when they expire on the service. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** The bytes of the file stored under that name, or null. */
	public synchronized byte[] storedFile(String name) {
		for (StoredFile f : files.values())
			if (f.name.equals(name))
				return f.data;
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/rest"))
				reply(ex, 200, "text/xml", rest(query.get("method"), parseForm(new String(body, StandardCharsets.UTF_8))));
			else if (path.startsWith("/upload/"))
				upload(ex, path.substring(8), query, body);
			else if (path.startsWith("/download/"))
				download(ex, path.substring(10));
			else if (path.startsWith("/provider/"))
				reply(ex, 200, "text/html", providerPage());
			else if (path.startsWith("/delete/"))
				reply(ex, 200, "text/plain", deleteByLink(path.substring(8), query.get("key")));
			else if (path.startsWith("/file/"))
				reply(ex, 200, "text/plain", filePage(path.substring(6)));
			else
				reply(ex, 404, "text/plain", "Not found");
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		reply(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) != -1)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	static Map<String, String> parseForm(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw != null && raw.length() > 0)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				m.put(decode(k), decode(v));
			}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---------------------------------------------------------------- REST

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	synchronized String rest(String method, Map<String, String> p) {
		try {
			String body = call(method == null ? "" : method.toLowerCase(Locale.US), p);
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result method=\"" + esc(method) + "\" status=\"ok\">" + body + "</result>";
		} catch (Fail f) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result method=\"" + esc(method) + "\" status=\"fail\"><error code=\""
					+ f.code + "\" text=\"" + esc(f.getMessage()) + "\"/></result>";
		}
	}

	private String call(String m, Map<String, String> p) {
		switch (m) {
		case "auth.createtoken":
			apiKey(p);
			String token = newId(16);
			tokens.put(token, Boolean.TRUE);
			return el("token", token);
		case "auth.login": {
			String token2 = p.get("token");
			if (token2 == null || tokens.remove(token2) == null)
				throw new Fail(8, "Authentication failure: unknown token");
			Account a = accounts.get(str(p, "user_name").toLowerCase(Locale.US));
			if (a == null || !md5(token2 + a.passwordMd5).equals(str(p, "tokened_password")))
				throw new Fail(8, "Authentication failure");
			return sessionReply(a);
		}
		case "auth.foreignlogin": {
			if (p.get("token") == null || tokens.remove(p.get("token")) == null)
				throw new Fail(8, "Authentication failure: unknown token");
			String grant = parseForm(decode(str(p, "info"))).get("grant");
			Account a = grant == null ? null : accounts.get(grants.remove(grant));
			if (a == null)
				throw new Fail(8, "Authentication failure: the provider did not vouch for this login");
			return sessionReply(a);
		}
		case "auth.register": {
			apiKey(p);
			String email = str(p, "email");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new Fail(24, "Invalid email");
			if (accounts.containsKey(email.toLowerCase(Locale.US)))
				throw new Fail(27, "Registration error: an account with this email exists");
			addAccount(email, str(p, "password"), false);
			return "";
		}
		case "auth.logout":
			account(p);
			sessions.remove(p.get("session_key"));
			return "";
		case "auth.checksession":
			account(p);
			return el("session", "ok");
		case "auth.getproviders":
			apiKey(p);
			return "<provider name=\"standin\" url=\"" + base() + "/provider/standin\" icon=\"" + base() + "/provider/standin.png\"/>";
		case "folders.getinfo":
			return folderXml(folder(account(p), p.get("folder_id")));
		case "folders.create": {
			Account a = account(p);
			Folder parent = folder(a, orDefault(p.get("parent_folder_id"), "0"));
			Folder f = new Folder();
			f.id = String.valueOf(nextFolder++);
			f.name = str(p, "name");
			f.parent = parent.id;
			f.owner = a.email;
			f.shared = "1".equals(p.get("shared"));
			folders.put(f.id, f);
			return folderXml(f);
		}
		case "folders.setinfo": {
			Account a = account(p);
			Folder f = folder(a, p.get("folder_id"));
			if (p.get("parent_folder_id") != null && p.get("parent_folder_id").length() > 0)
				moveFolder(a, f, p.get("parent_folder_id"));
			if (p.get("name") != null && p.get("name").length() > 0)
				f.name = p.get("name");
			f.shared = "1".equals(p.get("shared"));
			f.businessShared = "1".equals(p.get("business_shared"));
			return folderXml(f);
		}
		case "folders.delete": {
			Account a = account(p);
			Folder f = folder(a, p.get("folder_id"));
			if (f.id.equals("0"))
				throw new Fail(11, "Permission denied: the root folder stays");
			if (!contents(a, f.id, false).isEmpty())
				throw new Fail(14, "Folder not empty");
			folders.remove(f.id);
			return "";
		}
		case "folders.getall": {
			Account a = account(p);
			StringBuilder b = new StringBuilder(folderXml(folder(a, "0")));
			for (Folder f : folders.values())
				if (f.owner.equals(a.email))
					b.append(folderXml(f));
			return b.toString();
		}
		case "folders.move": {
			Account a = account(p);
			moveFolder(a, folder(a, p.get("folder_id")), p.get("parent_folder_id"));
			return "";
		}
		case "folders.sendmail": {
			Account a = account(p);
			Folder f = folder(a, p.get("folder_id"));
			return sendMail(a.email, str(p, "emails"), "folder " + f.name + " " + base() + "/folder/" + f.id, str(p, "message"));
		}
		case "folders.getcontents": {
			Account a = account(p);
			return String.join("", contents(a, folder(a, p.get("folder_id")).id, false));
		}
		case "folders.getshared": {
			Account a = account(p);
			Folder f = folder(a, p.get("folder_id"));
			if (!f.shared && !f.id.equals("0"))
				throw new Fail(33, "Folder is private");
			return String.join("", contents(a, f.id, true));
		}
		case "files.getinfo":
			return fileXml(file(account(p), p.get("file_id")));
		case "files.setinfo": {
			Account a = account(p);
			StoredFile f = file(a, p.get("file_id"));
			if (p.get("folder_id") != null && p.get("folder_id").length() > 0)
				f.folder = folder(a, p.get("folder_id")).id;
			if (p.get("name") != null && p.get("name").length() > 0)
				f.name = p.get("name");
			if (p.get("description") != null)
				f.description = p.get("description");
			if (p.get("password") != null)
				f.password = p.get("password");
			return fileXml(f);
		}
		case "files.movetofolder": {
			Account a = account(p);
			StoredFile f = file(a, p.get("file_id"));
			f.folder = folder(a, p.get("folder_id")).id;
			return fileXml(f);
		}
		case "files.delete": {
			files.remove(file(account(p), p.get("file_id")).id);
			return "";
		}
		case "files.sendmail": {
			Account a = account(p);
			StoredFile f = file(a, p.get("file_id"));
			return sendMail(a.email, str(p, "emails"), "file " + f.name + " " + pageUrl(f), str(p, "message"));
		}
		case "files.search": {
			Account a = account(p);
			String name = str(p, "name").toLowerCase(Locale.US);
			StringBuilder b = new StringBuilder();
			for (StoredFile f : files.values())
				if (a.email.equals(f.owner) && f.name.toLowerCase(Locale.US).contains(name))
					b.append(fileXml(f));
			return b.toString();
		}
		case "addressbook.list": {
			StringBuilder b = new StringBuilder();
			for (String[] c : account(p).contacts.values())
				b.append(contactXml(c));
			return b.toString();
		}
		case "addressbook.add": {
			Account a = account(p);
			String email = str(p, "email");
			if (a.contacts.containsKey(email))
				throw new Fail(28, "Contact exists");
			String[] c = { email, str(p, "name"), str(p, "description") };
			a.contacts.put(email, c);
			return contactXml(c);
		}
		case "addressbook.update": {
			String[] c = contact(account(p), p.get("email"));
			c[1] = str(p, "name");
			c[2] = str(p, "description");
			return contactXml(c);
		}
		case "addressbook.delete": {
			Account a = account(p);
			a.contacts.remove(contact(a, p.get("email"))[0]);
			return "";
		}
		case "download.getinfo": {
			Account a = account(p);
			StoredFile f = files.get(str(p, "file_id"));
			if (f == null)
				throw new Fail(9, "File not found");
			if (f.password.length() > 0 && !f.password.equals(p.get("password")))
				throw new Fail(22, "Bad password");
			if (a.bandwidthLeft < f.data.length)
				throw new Fail(23, "Bandwidth limit");
			a.bandwidthLeft -= f.data.length;
			f.downloads++;
			return "<download file_id=\"" + esc(f.id) + "\" name=\"" + esc(f.name) + "\" file_size=\"" + f.data.length + "\" url=\""
					+ esc(base() + "/download/" + f.id) + "\"/>";
		}
		case "upload.getinfo":
			return uploadInfo(account(p));
		case "anonymous.uploadgetinfo":
			apiKey(p);
			return uploadInfo(null);
		case "anonymous.filessendmail": {
			apiKey(p);
			StoredFile f = files.get(str(p, "file_id"));
			if (f == null)
				throw new Fail(9, "File not found");
			return sendMail(str(p, "sender_email"), str(p, "emails"), "file " + f.name + " " + pageUrl(f), "");
		}
		default:
			throw new Fail(2, "Unknown method " + m);
		}
	}

	private static String orDefault(String s, String fallback) {
		return s == null || s.length() == 0 ? fallback : s;
	}

	private static String str(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	/**
	 * Any non-empty api_key, or a token in its place, passes this check. The real service accepts
	 * only a registered API key.
	 */
	private void apiKey(Map<String, String> p) {
		if (str(p, "api_key").length() == 0 && str(p, "token").length() == 0)
			throw new Fail(18, "Unknown API key");
	}

	private Account account(Map<String, String> p) {
		String key = p.get("session_key");
		if (key == null || key.length() == 0)
			throw new Fail(3, "Session key missing");
		String email = sessions.get(key);
		if (email == null)
			throw new Fail(6, "Invalid session key");
		return accounts.get(email);
	}

	private String sessionReply(Account a) {
		String key = newId(32);
		sessions.put(key, a.email.toLowerCase(Locale.US));
		long ends = a.paid ? System.currentTimeMillis() / 1000 + 365L * 24 * 3600 : 0;
		return el("session_key", key) + el("user_name", a.email) + el("membership_type", a.paid ? "pro" : "lite")
				+ el("membership_ends", String.valueOf(ends)) + el("capable_upload", "1") + el("capable_download", "1")
				+ el("capable_folders", "1") + el("capable_files", "1") + el("email", a.email)
				+ el("bandwidth_left", String.valueOf(a.bandwidthLeft)) + el("diskspace_left", String.valueOf(a.diskLeft));
	}

	private Folder folder(Account a, String id) {
		if ("0".equals(id)) {
			Folder root = new Folder();
			root.id = "0";
			root.name = "Default";
			root.parent = "";
			root.owner = a.email;
			return root;
		}
		Folder f = id == null ? null : folders.get(id);
		if (f == null || !f.owner.equals(a.email))
			throw new Fail(10, "Folder not found");
		return f;
	}

	private void moveFolder(Account a, Folder f, String parentId) {
		Folder target = folder(a, parentId);
		for (String up = target.id; !up.equals("0"); up = folders.get(up).parent)
			if (up.equals(f.id))
				throw new Fail(31, "Bad target folder");
		f.parent = target.id;
	}

	private StoredFile file(Account a, String id) {
		StoredFile f = id == null ? null : files.get(id);
		if (f == null)
			throw new Fail(9, "File not found");
		if (!a.email.equals(f.owner))
			throw new Fail(11, "Permission denied");
		return f;
	}

	private String[] contact(Account a, String email) {
		String[] c = email == null ? null : a.contacts.get(email);
		if (c == null)
			throw new Fail(29, "Contact does not exist");
		return c;
	}

	private List<String> contents(Account a, String folderId, boolean sharedOnly) {
		List<String> out = new ArrayList<String>();
		for (Folder f : folders.values())
			if (f.owner.equals(a.email) && f.parent.equals(folderId) && (!sharedOnly || f.shared))
				out.add(folderXml(f));
		for (StoredFile f : files.values())
			if (a.email.equals(f.owner) && f.folder.equals(folderId))
				out.add(fileXml(f));
		return out;
	}

	private String sendMail(String from, String to, String what, String message) {
		if (to.trim().length() == 0)
			throw new Fail(24, "Invalid email");
		mail.add(new String[] { to, what, message });
		System.out.println("MAIL from " + from + " to " + to + ": " + what + (message.length() > 0 ? " / " + message : ""));
		return "";
	}

	private String folderXml(Folder f) {
		int n = 0;
		long size = 0;
		for (StoredFile s : files.values())
			if (f.id.equals(s.folder) && f.owner.equals(s.owner)) {
				n++;
				size += s.data.length;
			}
		int sub = 0;
		for (Folder c : folders.values())
			if (f.id.equals(c.parent) && f.owner.equals(c.owner))
				sub++;
		return "<folder id=\"" + esc(f.id) + "\" name=\"" + esc(f.name) + "\" shared=\"" + (f.shared ? 1 : 0) + "\" public_url=\""
				+ esc(base() + "/folder/" + f.id) + "\" parent_folder_id=\"" + esc(f.parent) + "\" total_files=\"" + n
				+ "\" total_size=\"" + size + "\" total_folders=\"" + sub + "\" business_shared=\"" + (f.businessShared ? 1 : 0) + "\"/>";
	}

	private String fileXml(StoredFile f) {
		return "<file id=\"" + esc(f.id) + "\" name=\"" + esc(f.name) + "\" description=\"" + esc(f.description) + "\" password=\""
				+ esc(f.password) + "\" folder_id=\"" + esc(f.folder) + "\" file_size=\"" + f.data.length + "\" downloads=\"" + f.downloads
				+ "\" upload_time=\"" + f.uploadTime + "\" download_page_url=\"" + esc(pageUrl(f)) + "\" direct_download_url=\""
				+ esc(base() + "/download/" + f.id) + "\"/>";
	}

	private static String contactXml(String[] c) {
		return "<contact email=\"" + esc(c[0]) + "\" name=\"" + esc(c[1]) + "\" description=\"" + esc(c[2]) + "\" type=\"0\"/>";
	}

	private String pageUrl(StoredFile f) {
		return base() + "/file/" + f.id;
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	String newId(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++)
			b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- uploads and downloads

	private String uploadInfo(Account a) {
		Upload u = new Upload();
		u.id = newId(12);
		u.owner = a == null ? null : a.email;
		uploads.put(u.id, u);
		long max = a == null ? LITE_MAX_FILE : Math.min(a.paid ? PAID_MAX_FILE : LITE_MAX_FILE, a.diskLeft);
		return "<upload url=\"" + esc(base() + "/upload/" + u.id + "?identifier=" + u.id) + "\" progress_url=\""
				+ esc(base() + "/upload/" + u.id + "?progress=1") + "\" max_file_size=\"" + max + "\" upload_identifier=\"" + u.id
				+ "\" extra_info=\"" + newId(8) + "\"/>";
	}

	/**
	 * GET tells the resume point and the wanted chunk size; PUT takes the whole file or the chunk
	 * of its Content-Range. Once the file is whole it is stored and the reply names it.
	 */
	private synchronized void upload(HttpExchange ex, String id, Map<String, String> q, byte[] body) throws IOException {
		Upload u = uploads.get(id);
		if (u == null) {
			reply(ex, 404, "text/plain", "Unknown upload");
			return;
		}
		if (ex.getRequestMethod().equals("PUT")) {
			String range = ex.getRequestHeaders().getFirst("Content-Range");
			long total = body.length;
			if (range == null)
				u.received.reset();
			else {
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range);
				if (!m.matches()) {
					reply(ex, 400, "text/plain", "Bad Content-Range");
					return;
				}
				total = Long.parseLong(m.group(3));
				if (Long.parseLong(m.group(1)) != u.received.size() || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != body.length) {
					reply(ex, 200, "text/plain", u.received.size() + "\n" + CHUNK);
					return;
				}
			}
			u.received.write(body);
			if (u.received.size() < total) {
				reply(ex, 200, "text/plain", u.received.size() + "\n" + CHUNK);
				return;
			}
			reply(ex, 200, u.owner == null ? "text/xml" : "text/plain", finishUpload(u, q));
			return;
		}
		reply(ex, 200, "text/plain", u.received.size() + "\n" + CHUNK);
	}

	private String finishUpload(Upload u, Map<String, String> q) {
		uploads.remove(u.id);
		Account a = u.owner == null ? null : accounts.get(u.owner.toLowerCase(Locale.US));
		StoredFile f = new StoredFile();
		f.id = newId(6);
		f.name = str(q, "userfile");
		f.description = str(q, "description");
		f.password = str(q, "password");
		f.owner = u.owner;
		f.folder = a == null ? "0" : folder(a, orDefault(q.get("folder_id"), "0")).id;
		f.data = u.received.toByteArray();
		f.uploadTime = System.currentTimeMillis() / 1000;
		files.put(f.id, f);
		if (a != null)
			a.diskLeft -= f.data.length;
		if (str(q, "recipient_email").length() > 0)
			sendMail(a == null ? str(q, "notify_uploader") : a.email, q.get("recipient_email"), "file " + f.name + " " + pageUrl(f),
					f.description);
		if (a != null && "1".equals(q.get("notify_uploader")))
			sendMail(a.email, a.email, "file " + f.name + " " + pageUrl(f), "Your upload is complete.");
		if (a != null)
			return "upload_status=ok\nfile_id=" + f.id + "\nfile_name=" + f.name + "\n";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<upload_done><status>ok</status><file_id>" + f.id + "</file_id><download_url>"
				+ esc(pageUrl(f)) + "</download_url><delete_url>" + esc(base() + "/delete/" + f.id + "?key=" + md5(f.id))
				+ "</delete_url></upload_done>";
	}

	/** Serves the stored bytes; a Range of bytes=N- gives 206 from N. */
	private synchronized void download(HttpExchange ex, String id) throws IOException {
		StoredFile f = files.get(id);
		if (f == null) {
			reply(ex, 404, "text/plain", "File not found");
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			reply(ex, 200, "application/octet-stream", f.data);
			return;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		long from = m.matches() ? Long.parseLong(m.group(1)) : -1;
		long to = m.matches() && m.group(2).length() > 0 ? Math.min(Long.parseLong(m.group(2)), f.data.length - 1) : f.data.length - 1;
		if (from < 0 || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + f.data.length);
			reply(ex, 416, "text/plain", "Range not satisfiable");
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.data.length);
		reply(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(f.data, (int) from, (int) to + 1));
	}

	/** The provider's sign-in page: one link per account, each back to the app's callback. */
	private synchronized String providerPage() {
		StringBuilder b = new StringBuilder("<html><body><h1>Sign in with the stand-in provider</h1>");
		for (Account a : accounts.values()) {
			String grant = newId(20);
			grants.put(grant, a.email.toLowerCase(Locale.US));
			b.append("<p><a href=\"").append(esc(PROVIDER_CALLBACK + "?grant=" + grant)).append("\">Continue as ")
					.append(esc(a.email)).append("</a></p>");
		}
		return b.append("</body></html>").toString();
	}

	private synchronized String deleteByLink(String id, String key) {
		StoredFile f = files.get(id);
		if (f == null || !md5(id).equals(key))
			return "No such file";
		files.remove(id);
		return "Deleted " + f.name;
	}

	private synchronized String filePage(String id) {
		StoredFile f = files.get(id);
		return f == null ? "No such file" : f.name + " (" + f.data.length + " bytes): " + base() + "/download/" + f.id;
	}
}
