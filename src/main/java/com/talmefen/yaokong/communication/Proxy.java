package com.talmefen.yaokong.communication;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Text forms exchanged with the TV box, as key=value pairs joined by '&' (values URL-encoded).
 * Broadcast: "ver=2&name=Living+room". Commands, one line each: "key=21" for a key; mouse and
 * pushed video carry their own code and fields, e.g. "key=1001&x=10&y=20",
 * "key=1100&url=...&json=...&seek=45000".
 */
public class Proxy {
	public final static int MOUSE_DOWN = 1001;
	public final static int MOUSE_MOVE = 1002;
	public final static int MOUSE_UP = 1003;
	public final static int PUSH_VIDEO = 1100;

	public static class ServerInfo {
		public String ip;
		public String deviceName;
		public int version;
		public long time;
	}

	public static class Data {
		public int keyCode;

		public Data(int keyCode) {
			this.keyCode = keyCode;
		}

		String fields() {
			return "";
		}
	}

	public static class MouseDownData extends Data {
		public int x, y;

		public MouseDownData(int x, int y) {
			super(MOUSE_DOWN);
			this.x = x;
			this.y = y;
		}

		String fields() {
			return "&x=" + x + "&y=" + y;
		}
	}

	public static class MouseUpData extends MouseDownData {
		public MouseUpData(int x, int y) {
			super(x, y);
			keyCode = MOUSE_UP;
		}
	}

	public static class MouseMoveData extends Data {
		public float x, y;
		public int lmd;

		public MouseMoveData(float x, float y, int lmd) {
			super(MOUSE_MOVE);
			this.x = x;
			this.y = y;
			this.lmd = lmd;
		}

		String fields() {
			return "&x=" + x + "&y=" + y + "&lmd=" + lmd;
		}
	}

	public static class PushVideoData extends Data {
		public String url, json;
		public int seekMs;

		public PushVideoData(String url, String json, int seekMs) {
			super(PUSH_VIDEO);
			this.url = url;
			this.json = json;
			this.seekMs = seekMs;
		}

		String fields() {
			return "&url=" + enc(url) + "&json=" + enc(json) + "&seek=" + seekMs;
		}
	}

	/** One line (without '\n') for Connection.send. */
	public static String genrate(Data data) {
		return "key=" + data.keyCode + data.fields();
	}

	/** Returns null unless msg is a version 2 broadcast with a device name. */
	public static ServerInfo parseBroadcastMsg(String msg) {
		ServerInfo info = new ServerInfo();
		try {
			for (String pair : msg.trim().split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) return null;
				String k = pair.substring(0, eq), v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				if (k.equals("ver")) info.version = Integer.parseInt(v);
				else if (k.equals("name")) info.deviceName = v;
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
		return info.version == 2 && info.deviceName != null ? info : null;
	}

	private static String enc(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
