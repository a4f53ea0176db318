/*
 * Checks DataParser against small inline inputs: nav bar XML into ordered NavBarItem trees, menu
 * XML into lists keyed by nav id, key/value JSON arrays into maps, and reply scripts into a return
 * code. Each test builds its input as a string, feeds it through in() where a stream is needed,
 * and asserts on the parsed fields, including what comes back for malformed input.
 */
package com.talmefen.tvatv.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {
	/**
	 * Wraps a literal as a UTF-8 byte stream for the parsers that take an InputStream.
	 */
	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void navXmlGivesNavsInOrderWithDefaultsForMissingParts() {
		// The first nav has a title bar with only a right button, a left window, and a two-item
		// menu whose first item nests one child; the second nav has only an id and a url, so it
		// shows what parts absent from the XML come back as.
		List<DataParser.NavBarItem> navs = DataParser.parseNavBarXml(in("<navbar>"
				+ "<nav id='live' url='live.html'><title_bar title='Live'>"
				+ "<right_button isshow='true' bgimg='r.png' hoverimg='rh.png' action='refresh()'/></title_bar>"
				+ "<left_window isshow='true'/><menu><item id='news' name='News' url='n.html'>"
				+ "<item id='today' name='Today' url='t.html'/></item>"
				+ "<item id='help' name='Help' url='h.html' target='_blank'/></menu></nav>"
				+ "<nav id='my' url='my.html'/></navbar>"));
		assertEquals(2, navs.size());
		DataParser.NavBarItem live = navs.get(0);
		assertEquals("live.html", live.url);
		assertEquals("Live", live.title_bar.title);
		assertEquals("refresh()", live.title_bar.right_button.action);
		assertEquals("rh.png", live.title_bar.right_button.hoverimg);
		assertTrue(live.title_bar.right_button.isshow);
		// HomeActivity reads left_button.action even when the XML has no left button
		assertEquals("", live.title_bar.left_button.action);
		assertFalse(live.title_bar.left_button.isshow);
		assertTrue(live.left_window.isshow);
		assertEquals(2, live.menu.size());
		assertEquals("today", live.menu.get(0).sub.get(0).id);
		assertEquals("_blank", live.menu.get(1).target);
		assertTrue(live.menu.get(1).sub.isEmpty());
		DataParser.NavBarItem my = navs.get(1);
		assertEquals("my", my.id);
		// An absent title_bar stays null, while an absent left_window or menu still comes back as
		// an object, asserted as hidden or empty.
		assertNull(my.title_bar);
		assertFalse(my.left_window.isshow);
		assertTrue(my.menu.isEmpty());
	}

	@Test
	public void menuXmlGivesMenusByNavId() {
		Map<String, List<DataParser.MenuItem>> mm = DataParser.parseMenuXml(in("<menus>"
				+ "<menu nav='live'><item id='a' name='A' url='a.html'><item id='a1' name='A1' url='a1.html'/></item></menu>"
				+ "<menu nav='my'><item id='b' name='B' url='b.html'/></menu></menus>"));
		assertEquals(2, mm.size());
		assertEquals("A1", mm.get("live").get(0).sub.get(0).name);
		assertEquals("b.html", mm.get("my").get(0).url);
	}

	@Test
	public void badXmlGivesNoNavsAndNoMenus() {
		// The two parsers fail in different shapes: null for navs from an unclosed document, but
		// an empty map for menus from text that is not XML.
		assertNull(DataParser.parseNavBarXml(in("<navbar><nav id='x'>")));
		assertTrue(DataParser.parseMenuXml(in("not xml")).isEmpty());
	}

	@Test
	public void keyValueJson() {
		// An entry without a value maps to the empty string; a bare object, an entry without a
		// key, plain text and null all give null, and only a real empty array gives an empty map.
		Map<String, String> m = DataParser.parseJsonKvPairs("[{\"key\":\"UserId\",\"value\":\"7\"},{\"key\":\"client\"}]");
		assertEquals(2, m.size());
		assertEquals("7", m.get("UserId"));
		assertEquals("", m.get("client"));
		assertTrue(DataParser.parseJsonKvPairs("[]").isEmpty());
		assertNull(DataParser.parseJsonKvPairs("{\"key\":\"a\",\"value\":\"b\"}"));
		assertNull(DataParser.parseJsonKvPairs("[{\"value\":\"b\"}]"));
		assertNull(DataParser.parseJsonKvPairs("key=a"));
		assertNull(DataParser.parseJsonKvPairs(null));
	}

	@Test
	public void replyCodes() {
		// The JSON is cut from between the quotes after returnValue= in the script call; text
		// without such a call comes back trimmed, as the Not Found line shows.
		String json = DataParser.getReturnCodes(
				"window.returnObject.returnCode('returnValue={\"returncode\":-7,\"user\":{\"UserId\":\"\"}}');\n");
		assertEquals("{\"returncode\":-7,\"user\":{\"UserId\":\"\"}}", json);
		assertEquals(-7, DataParser.parseReturnCode(json));
		// The returncode may be a number or a numeric string; a reply without returncode, or text
		// that is not JSON, counts as 0.
		assertEquals(1, DataParser.parseReturnCode("{\"returncode\":\"1\"}"));
		assertEquals(0, DataParser.parseReturnCode("{\"juji\":[]}"));
		assertEquals("Not Found", DataParser.getReturnCodes(" Not Found\n"));
		assertEquals(0, DataParser.parseReturnCode(DataParser.getReturnCodes("} oops {")));
	}
}
