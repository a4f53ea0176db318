/*
 * Tests that Proxy.genrate writes each message as one line of &-joined key=value pairs, starting
 * with the message's key code. They also test that Proxy.parseBroadcastMsg reads only version-2
 * broadcasts that carry a name, giving null for anything else.
 */
package com.talmefen.yaokong.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProxyTest {
	/**
	 * Splits at each & and at each pair's first =, decoding only the value. This works only if
	 * genrate percent-encodes any & or = inside values.
	 */
	private static Map<String, String> fields(String line) {
		Map<String, String> m = new HashMap<>();
		for (String pair : line.split("&")) {
			int eq = pair.indexOf('=');
			m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	@Test
	public void eachKindOfMessageIsOneLine() {
		assertEquals("key=24", Proxy.genrate(new Proxy.Data(24)));
		assertEquals("key=1001&x=10&y=20", Proxy.genrate(new Proxy.MouseDownData(10, 20)));
		assertEquals("key=1003&x=11&y=21", Proxy.genrate(new Proxy.MouseUpData(11, 21)));
		assertEquals("key=1002&x=1.5&y=-2.0&lmd=1", Proxy.genrate(new Proxy.MouseMoveData(1.5f, -2f, 1)));
		String json = "{\"title\":\"A & B\",\"url\":\"http://127.0.0.1:8089/media/live.m3u8?a=1&b=2\"}";
		String push = Proxy.genrate(new Proxy.PushVideoData("http://127.0.0.1:8089/x y", json, 45000));
		assertEquals(-1, push.indexOf('\n'));
		Map<String, String> m = fields(push);
		// The JSON and the URL both hold & and =, so getting exactly four fields shows they were
		// encoded rather than split.
		assertEquals(4, m.size());
		assertEquals("1100", m.get("key"));
		assertEquals("http://127.0.0.1:8089/x y", m.get("url"));
		assertEquals(json, m.get("json"));
		assertEquals("45000", m.get("seek"));
		// A null URL is written as an empty value.
		assertEquals("", fields(Proxy.genrate(new Proxy.PushVideoData(null, json, 0))).get("url"));
	}

	@Test
	public void broadcastOfVersion2WithNameIsRead() {
		// '+' decodes to a space and %21 to '!', and the trailing newline is tolerated.
		Proxy.ServerInfo info = Proxy.parseBroadcastMsg("ver=2&name=Living+room%21\n");
		assertEquals(2, info.version);
		assertEquals("Living room!", info.deviceName);
	}

	@Test
	public void otherBroadcastsAreRefused() {
		assertNull(Proxy.parseBroadcastMsg("ver=1&name=Old"));
		assertNull(Proxy.parseBroadcastMsg("ver=2"));
		assertNull(Proxy.parseBroadcastMsg("ver=two&name=X"));
		assertNull(Proxy.parseBroadcastMsg("ver=2&name=%zz"));
		assertNull(Proxy.parseBroadcastMsg("hello TV"));
	}
}
