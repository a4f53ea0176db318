package com.talmefen.tvatv.mobile.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the html folder's nav XML, menu XML from pages, key/value JSON and server replies.
 * <pre>
 * Nav XML: one nav per nav bar button, in button order; title_bar, left_window and menu are optional.
 * &lt;navbar&gt;
 *   &lt;nav id="live" url="live.html"&gt;
 *     &lt;title_bar title="Live"&gt;
 *       &lt;left_button isshow="true" bgimg="img/l.png" hoverimg="img/l_h.png" action=""/&gt;
 *       &lt;right_button isshow="true" bgimg="img/r.png" hoverimg="img/r_h.png" action="refresh()"/&gt;
 *     &lt;/title_bar&gt;
 *     &lt;left_window isshow="true"/&gt;
 *     &lt;menu&gt;
 *       &lt;item id="news" name="News" url="news.html"&gt;
 *         &lt;item id="today" name="Today" url="today.html"/&gt;  (sub menu)
 *       &lt;/item&gt;
 *       &lt;item id="help" name="Help" url="help.html" target="_blank"/&gt;
 *     &lt;/menu&gt;
 *   &lt;/nav&gt;
 * &lt;/navbar&gt;
 * Menu XML: &lt;menus&gt;&lt;menu nav="live"&gt;items as above&lt;/menu&gt;...&lt;/menus&gt;
 * Key/value JSON: [{"key":"UserId","value":"7"},...]
 * Server reply: window.returnObject.returnCode('returnValue={"returncode":1,...}');
 * </pre>
 */
public class DataParser {

	public static class NavBarItem {
		public String id;
		public String url;
		public TitleBarItem title_bar;
		public WindowItem left_window;
		public List<MenuItem> menu;
	}

	public static class TitleBarItem {
		public String title;
		public BarButtonItem left_button;
		public BarButtonItem right_button;
	}

	/**
	 * bgimg and hoverimg are relative to the html folder; action is javascript run on a click.
	 */
	public static class BarButtonItem {
		public boolean isshow;
		public String bgimg;
		public String hoverimg;
		public String action;
	}

	public static class WindowItem {
		public boolean isshow;
	}

	/**
	 * extra is the tip shown on the item and selected its highlight, both set at run time.
	 */
	public static class MenuItem {
		public String id;
		public String name;
		public String url;
		public String target;
		public String extra;
		public boolean selected;
		public List<MenuItem> sub;
	}

	/**
	 * @return the nav items in document order, or null when the XML cannot be read
	 */
	public static List<NavBarItem> parseNavBarXml(InputStream is) {
		Element root = parseXml(is);
		if (root == null)
			return null;
		List<NavBarItem> ls = new ArrayList<NavBarItem>();
		for (Element e : children(root, "nav")) {
			NavBarItem nav = new NavBarItem();
			nav.id = e.getAttribute("id");
			nav.url = e.getAttribute("url");
			Element tb = child(e, "title_bar");
			if (tb != null) {
				nav.title_bar = new TitleBarItem();
				nav.title_bar.title = tb.getAttribute("title");
				nav.title_bar.left_button = parseButton(child(tb, "left_button"));
				nav.title_bar.right_button = parseButton(child(tb, "right_button"));
			}
			nav.left_window = new WindowItem();
			Element lw = child(e, "left_window");
			nav.left_window.isshow = lw != null && isTrue(lw.getAttribute("isshow"));
			Element menu = child(e, "menu");
			nav.menu = menu == null ? new ArrayList<MenuItem>() : parseItems(menu);
			ls.add(nav);
		}
		return ls;
	}

	/**
	 * @return the menus by nav id; empty when the XML cannot be read
	 */
	public static Map<String, List<MenuItem>> parseMenuXml(InputStream is) {
		Map<String, List<MenuItem>> mm = new LinkedHashMap<String, List<MenuItem>>();
		Element root = parseXml(is);
		if (root != null) {
			for (Element e : children(root, "menu"))
				mm.put(e.getAttribute("nav"), parseItems(e));
		}
		return mm;
	}

	/**
	 * @return the pairs of a [{"key":..,"value":..},...] array, or null when the text is not one
	 */
	public static HashMap<String, String> parseJsonKvPairs(String json) {
		try {
			JSONArray ja = new JSONArray(json);
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				map.put(jo.getString("key"), jo.optString("value", ""));
			}
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the JSON object of a reply, from its first '{' to its last '}'; the trimmed reply
	 *         when it holds none
	 */
	public static String getReturnCodes(String reply) {
		int b = reply.indexOf('{');
		int e = reply.lastIndexOf('}');
		return b >= 0 && e > b ? reply.substring(b, e + 1) : reply.trim();
	}

	/**
	 * @return the returncode of a reply's JSON, 0 when it has none
	 */
	public static int parseReturnCode(String json) {
		try {
			return new JSONObject(json).optInt("returncode", 0);
		} catch (JSONException e) {
			return 0;
		}
	}

	private static Element parseXml(InputStream is) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
					.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static BarButtonItem parseButton(Element e) {
		BarButtonItem bt = new BarButtonItem();
		if (e != null) {
			bt.isshow = isTrue(e.getAttribute("isshow"));
			bt.bgimg = e.getAttribute("bgimg");
			bt.hoverimg = e.getAttribute("hoverimg");
			bt.action = e.getAttribute("action");
		} else {
			bt.action = "";
		}
		return bt;
	}

	private static List<MenuItem> parseItems(Element parent) {
		List<MenuItem> ls = new ArrayList<MenuItem>();
		for (Element e : children(parent, "item")) {
			MenuItem mi = new MenuItem();
			mi.id = e.getAttribute("id");
			mi.name = e.getAttribute("name");
			mi.url = e.getAttribute("url");
			mi.target = e.getAttribute("target");
			mi.sub = parseItems(e);
			ls.add(mi);
		}
		return ls;
	}

	private static boolean isTrue(String v) {
		return "true".equalsIgnoreCase(v);
	}

	private static Element child(Element parent, String tag) {
		List<Element> ls = children(parent, tag);
		return ls.isEmpty() ? null : ls.get(0);
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> ls = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
				ls.add((Element) n);
		}
		return ls;
	}
}
