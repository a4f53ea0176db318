/*
 * Stand-in for the app's web server (not available): login, uploads, episode lists, stream
 * playlists, the update file and plain files, all answered from the data folder
 * (-Dserver.data, default stubs/server/data). Listens on 127.0.0.1:PORT (-Dserver.port or the
 * first argument). Run: java -cp target/classes server.PageServer [port]
 * GET  /login?UserName=&UserPWD=[&...]  users.txt "name password userId": returncode 1 and
 *      user.UserId, -7 wrong password, -5 unknown user, -1 without both fields
 * POST /upload  multipart/form-data, read as a standard parser does; file parts are stored in
 *      -Dserver.uploads (default TMP/pageserver-uploads), each part is printed: returncode 1 when a
 *      non-empty file came, else -1
 * GET  /juji?ProId=  juji.txt "ProId Count StreamUrl": returncode "1" and juji[], else "-1"
 * GET  /update.xml  update.properties version, url: <update><tv version url/></update>
 * GET  /other/path  data/files/other/path (.m3u8 URIs made absolute), 404 when missing
 * JSON replies come as window.returnObject.returnCode('returnValue={...}'); as DataParser reads them.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageServer {
	public static final int PORT = 8089;
	private static HttpServer server;
	private static ExecutorService pool;
	private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern TYPE = Pattern.compile("(?im)^Content-Type:(.*)$");
	private static final List<List<String>> FORMS = new CopyOnWriteArrayList<List<String>>();

	public static void main(String[] args) throws IOException {
		if (args.length > 0)
			System.setProperty("server.port", args[0]);
		start();
		System.out.println("PageServer on http://127.0.0.1:" + port() + "/ serving " + data());
	}

	public static int port() {
		return Integer.getInteger("server.port", PORT);
	}

	public static Path data() {
		return Paths.get(System.getProperty("server.data", "stubs/server/data")).toAbsolutePath().normalize();
	}

	public static Path uploads() {
		return Paths.get(System.getProperty("server.uploads",
				System.getProperty("java.io.tmpdir") + "/pageserver-uploads"));
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "PageServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", PageServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		pool.shutdownNow();
		server = null;
	}

	static void handle(HttpExchange h) throws IOException {
		try {
			String path = h.getRequestURI().getPath();
			Map<String, String> q = query(h.getRequestURI().getRawQuery());
			if (path.equals("/login"))
				reply(h, login(q.get("UserName"), q.get("UserPWD")));
			else if (path.equals("/upload"))
				reply(h, upload(h));
			else if (path.equals("/juji"))
				reply(h, juji(h, q.get("ProId")));
			else if (path.equals("/update.xml"))
				send(h, 200, "application/xml", update(h).getBytes(StandardCharsets.UTF_8));
			else
				file(h, path);
		} catch (Exception e) {
			e.printStackTrace();
			send(h, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static String login(String name, String pwd) throws IOException {
		if (name == null || pwd == null)
			return "{\"returncode\":-1,\"user\":{\"UserId\":\"\"}}";
		for (String[] u : rows("users.txt")) {
			if (u.length >= 3 && u[0].equals(name)) {
				if (!u[1].equals(pwd))
					return "{\"returncode\":-7,\"user\":{\"UserId\":\"\"}}";
				return "{\"returncode\":1,\"user\":{\"UserId\":\"" + q(u[2]) + "\",\"UserName\":\"" + q(name) + "\"}}";
			}
		}
		return "{\"returncode\":-5,\"user\":{\"UserId\":\"\"}}";
	}

	/**
	 * Parses as a standard multipart parser does: the first delimiter is "--boundary" (at the body's
	 * start or after a preamble), each later one CRLF "--boundary", and "--" after one ends the
	 * body. Each part is kept in forms() as "name=value", or "file name=filename type savedName" for
	 * a file, whose bytes are stored as they came.
	 */
	static String upload(HttpExchange h) throws IOException {
		String ct = String.valueOf(h.getRequestHeaders().getFirst("Content-Type"));
		int bi = ct.indexOf("boundary=");
		byte[] body = ("\r\n" + new String(h.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
				.getBytes(StandardCharsets.ISO_8859_1);
		List<String> saved = new ArrayList<String>(), form = new ArrayList<String>();
		if (bi >= 0) {
			byte[] d = ("\r\n--" + ct.substring(bi + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
			byte[] crlf = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
			byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int i = indexOf(body, d, 0);
			while (i >= 0) {
				int s = i + d.length;
				if (s + 1 < body.length && body[s] == '-' && body[s + 1] == '-')
					break;
				s = indexOf(body, crlf, s) + 2;
				int e = s < 2 ? -1 : indexOf(body, d, s);
				if (e < 0)
					break;
				int hb = indexOf(body, crlf2, s - 2);
				if (hb >= 0 && hb + 4 <= e) {
					String head = new String(body, s, Math.max(hb - s, 0), StandardCharsets.UTF_8);
					Matcher fn = FILENAME.matcher(head), nm = NAME.matcher(head), ty = TYPE.matcher(head);
					byte[] content = Arrays.copyOfRange(body, hb + 4, e);
					if (fn.find() && nm.find()) {
						String name = System.nanoTime() + "_" + new File(fn.group(1)).getName();
						if (content.length > 0) {
							Files.createDirectories(uploads());
							Files.write(uploads().resolve(name), content);
							saved.add("\"" + q(name) + "\"");
						}
						form.add("file " + nm.group(1) + "=" + fn.group(1) + " " + (ty.find() ? ty.group(1).trim() : "")
								+ " " + (content.length > 0 ? name : "(empty)"));
					} else if (nm.find()) {
						form.add(nm.group(1) + "=" + new String(content, StandardCharsets.UTF_8));
					}
				}
				i = e;
			}
		}
		FORMS.add(form);
		System.out.println("PageServer upload: " + form);
		return "{\"returncode\":" + (saved.isEmpty() ? -1 : 1) + ",\"files\":" + saved + "}";
	}

	/** The parts of each upload received, oldest first. */
	public static List<List<String>> forms() {
		return FORMS;
	}

	static String juji(HttpExchange h, String proId) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] r : rows("juji.txt")) {
			if (r.length >= 3 && r[0].equals(proId))
				sb.append(sb.length() == 0 ? "" : ",").append("{\"Count\":\"").append(q(r[1]))
						.append("\",\"ProId\":\"").append(q(r[0])).append("\",\"StreamUrl\":\"")
						.append(q(abs(h, r[2]))).append("\"}");
		}
		return "{\"returncode\":\"" + (sb.length() > 0 ? 1 : -1) + "\",\"juji\":[" + sb + "]}";
	}

	static String update(HttpExchange h) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(data().resolve("update.properties"))) {
			p.load(r);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update><tv version=\"" + x(p.getProperty("version", ""))
				+ "\" url=\"" + x(abs(h, p.getProperty("url", ""))) + "\"/></update>\n";
	}

	static void file(HttpExchange h, String path) throws IOException {
		Path root = data().resolve("files");
		Path f = root.resolve("." + path).normalize();
		if (!f.startsWith(root) || !Files.isRegularFile(f)) {
			send(h, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = f.getFileName().toString();
		if (name.endsWith(".m3u8")) {
			StringBuilder sb = new StringBuilder();
			for (String l : Files.readAllLines(f, StandardCharsets.UTF_8))
				sb.append(l.isEmpty() || l.startsWith("#") ? l : abs(h, l)).append('\n');
			send(h, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			String ct = URLConnection.guessContentTypeFromName(name);
			send(h, 200, ct == null ? "application/octet-stream" : ct, Files.readAllBytes(f));
		}
	}

	/** A data file's lines split at whitespace, without blank lines and # comments. */
	static List<String[]> rows(String name) throws IOException {
		List<String[]> ls = new ArrayList<String[]>();
		for (String l : Files.readAllLines(data().resolve(name), StandardCharsets.UTF_8))
			if (!l.trim().isEmpty() && !l.trim().startsWith("#"))
				ls.add(l.trim().split("\\s+"));
		return ls;
	}

	/** A reference resolved against the URL of the request. */
	static String abs(HttpExchange h, String ref) {
		String host = h.getRequestHeaders().getFirst("Host");
		return URI.create("http://" + (host == null ? "127.0.0.1:" + port() : host) + h.getRequestURI().getPath())
				.resolve(ref).toString();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static void reply(HttpExchange h, String json) throws IOException {
		send(h, 200, "text/plain; charset=utf-8",
				("window.returnObject.returnCode('returnValue=" + json + "');\n").getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange h, int code, String type, byte[] body) throws IOException {
		h.getResponseHeaders().set("Content-Type", type);
		h.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = h.getResponseBody()) {
			os.write(body);
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static String q(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
	}

	static String x(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
