/*
 * Tests WaeWebViewCacheX against a small loopback HTTP server: a cache folder that is really a
 * file, a download whose body is shorter than its Content-Length, and revalidation of quick cache
 * hits. The server answers GETs but keeps each HEAD open without a reply, so the number of HEADs
 * seen tells how many revalidation workers are running at once.
 */
package com.talmefen.webx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaeWebViewCacheXTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Answers a GET with an 8-byte body, cut to 3 bytes for /cut.*, and holds every HEAD unanswered in heads. */
	static ServerSocket serve(List<Socket> heads) throws IOException {
		// Ephemeral loopback port with a backlog of 50.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					String req = r.readLine();
					// Reads through the headers to the blank line that ends them before replying.
					for (String l = req; l != null && !l.isEmpty(); l = r.readLine())
						;
					// Held sockets stay open and unanswered, so a worker checking freshness stays
					// blocked on its first request.
					if (req.startsWith("HEAD")) {
						heads.add(s);
						continue;
					}
					// For /cut. paths the header still promises 8 bytes, but only the 3 bytes PNG
					// are sent before the close, so the body ends short.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 8\r\nConnection: close\r\n\r\n"
							+ (req.contains("/cut.") ? "PNG" : "PNG12345")).getBytes(StandardCharsets.ISO_8859_1));
					s.close();
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	@Test
	public void anUnusableCacheFolderSupportsNoUrl() throws Exception {
		// A plain file where a folder is expected.
		File notAFolder = tmp.newFile();
		assertFalse(WaeWebViewCacheX.initWaeWebviewCache(notAFolder.getPath()).supportCache("http://127.0.0.1/a.png"));
	}

	@Test
	public void aDownloadCutShortIsNotKeptAsACachedImage() throws Exception {
		try (ServerSocket ss = serve(new CopyOnWriteArrayList<Socket>())) {
			WaeWebViewCacheX cache = WaeWebViewCacheX.initWaeWebviewCache(tmp.getRoot().getPath());
			String url = "http://127.0.0.1:" + ss.getLocalPort() + "/cut.png";
			// Reading the whole stream drives the download to its end before the cache is asked.
			cache.loadAndResponse(url).getData().readAllBytes();
			assertNull(cache.getCachedResponse(url));
		}
	}

	@Test
	public void quickCacheHitsAreRevalidatedByOneWorker() throws Exception {
		List<Socket> heads = new CopyOnWriteArrayList<Socket>();
		ServerSocket ss = serve(heads);
		try {
			WaeWebViewCacheX cache = WaeWebViewCacheX.initWaeWebviewCache(tmp.getRoot().getPath());
			String url = "http://127.0.0.1:" + ss.getLocalPort() + "/a.";
			// Two URLs are cached, then each is looked up once in quick succession.
			cache.loadAndResponse(url + "png").getData().readAllBytes();
			cache.loadAndResponse(url + "jpg").getData().readAllBytes();
			cache.getCachedUrl(url + "png");
			cache.getCachedUrl(url + "jpg");
			// Waits up to ten seconds for the first HEAD, then one more second for any second one.
			for (int i = 0; i < 100 && heads.isEmpty(); i++)
				Thread.sleep(100);
			Thread.sleep(1000);
			// the first check is held unanswered, so a second one at the same time means a second worker
			assertEquals(1, heads.size());
		} finally {
			// Closing the held HEAD sockets releases any blocked worker.
			ss.close();
			for (Socket s : heads)
				s.close();
		}
	}
}
