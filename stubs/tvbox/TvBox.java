/*
 * Stand-in for the TV box the remote control drives (a device these machines lack). It announces
 * itself every second by UDP to 127.0.0.1:Server.PORT_BROADCAST ("ver=2&name=..."), takes the
 * remote's TCP connection on 127.0.0.1:Server.PORT_RECEIVE and prints each line it receives,
 * decoded. A second box may stand on another loopback address, e.g. 127.0.0.2, given after the name.
 * Run: java -cp target/classes tvbox.TvBox "Living room" [127.0.0.2]   (Ctrl-C ends it)
 */
package tvbox;

import com.talmefen.yaokong.communication.Proxy;
import com.talmefen.yaokong.communication.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TvBox {
	public final String name;
	/** Decoded lines, in arrival order. */
	public final List<String> received = new CopyOnWriteArrayList<String>();
	private final ServerSocket server;
	private final DatagramSocket udp;
	private final Thread acceptThread, announceThread;
	private volatile boolean running = true;
	private volatile Socket current;

	public static void main(String[] args) throws Exception {
		TvBox box = start(args.length > 0 ? args[0] : "TV box", args.length > 1 ? args[1] : "127.0.0.1");
		System.out.println("TV box \"" + box.name + "\" on " + box.server.getLocalSocketAddress());
		box.acceptThread.join();
	}

	public static TvBox start(String name) throws IOException {
		return start(name, "127.0.0.1");
	}

	/** ip: the loopback address the box stands on, and sends its announcements from. */
	public static TvBox start(String name, String ip) throws IOException {
		return new TvBox(name, InetAddress.getByName(ip));
	}

	private TvBox(String name, InetAddress ip) throws IOException {
		this.name = name;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, Server.PORT_RECEIVE));
		udp = new DatagramSocket(new InetSocketAddress(ip, 0));
		acceptThread = daemon(this::acceptLoop);
		announceThread = daemon(this::announceLoop);
	}

	private Thread daemon(Runnable r) {
		Thread t = new Thread(r, "tvbox");
		t.setDaemon(true);
		t.start();
		return t;
	}

	public void stop() {
		running = false;
		try {
			server.close();
			if (current != null) current.close();
		} catch (IOException e) {
		}
		udp.close();
		announceThread.interrupt();
		try {
			// A listening socket closed while accept() waits is released only when that thread leaves it.
			acceptThread.join(2000);
		} catch (InterruptedException e) {
		}
	}

	private void announceLoop() {
		byte[] msg = ("ver=2&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		while (running) {
			try {
				udp.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), Server.PORT_BROADCAST));
				Thread.sleep(1000);
			} catch (IOException | InterruptedException e) {
				if (!running) return;
			}
		}
	}

	private void acceptLoop() {
		while (running) {
			try (Socket s = server.accept()) {
				current = s;
				if (!running) return;
				System.out.println(name + ": remote connected from " + s.getInetAddress().getHostAddress());
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null;) {
					String d = decode(line);
					received.add(d);
					System.out.println(name + ": " + d);
				}
				System.out.println(name + ": remote disconnected");
			} catch (IOException e) {
				if (running) e.printStackTrace();
			}
		}
	}

	/** Decodes one line in Proxy's format; "1" is the remote's heartbeat. */
	static String decode(String line) {
		if (line.equals("1")) return "heartbeat";
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : line.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String key = m.getOrDefault("key", "");
		switch (key) {
		case "" + Proxy.MOUSE_DOWN:
			return "mouse down x=" + m.get("x") + " y=" + m.get("y");
		case "" + Proxy.MOUSE_UP:
			return "mouse up x=" + m.get("x") + " y=" + m.get("y");
		case "" + Proxy.MOUSE_MOVE:
			return "mouse move x=" + m.get("x") + " y=" + m.get("y") + " lmd=" + m.get("lmd");
		case "" + Proxy.PUSH_VIDEO:
			return "push video url=" + m.get("url") + " seek=" + m.get("seek") + " json=" + m.get("json");
		}
		return key.isEmpty() ? "unknown " + line : "key " + key;
	}
}
