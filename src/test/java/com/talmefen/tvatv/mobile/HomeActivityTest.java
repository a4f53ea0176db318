/*
 * Checks the home screen that AppStart.home() builds. It holds five nav pages in a flipper, and
 * each page's WebView carries every bridge in BRIDGES. The tests cover titles, menus and the
 * three-position slide panel as the nav bar, left button, menu lists and the LeftWindow and
 * RightWindow bridges change them. They also cover the exit prompt, the update offer served by
 * PageServer and the image cache behind the page's WebViewClient. The helpers read state through
 * Robolectric shadows, and after each click the tests idle the main looper so posted work runs
 * before any assertion.
 */
package com.talmefen.tvatv.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteza.homestar.mobile.R;
import com.talmefen.webx.ComboWebView;
import com.talmefen.webx.js.LeftWindowExtend;
import com.talmefen.webx.js.RightWindowExtend;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * Seventeen names, and all five pages must carry every one of them.
	 */
	static final String[] BRIDGES = { "Dialer", "Dialog", "geolocation", "Guid", "ImageWindow", "ImageUpload",
			"LeftWindow", "RightWindow", "ScanQRCode", "Session", "SupperWindows", "Vcplayer", "weixin",
			"LoginWindow", "ParentWin", "SupperUpload", "Task" };

	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	@AfterClass
	public static void stopServer() {
		// PageServer is started by some tests only, and it is stopped once after the whole class.
		server.PageServer.stop();
	}

	static String base() {
		return "file://" + org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().dataDir
				+ "/android_asset/html/";
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String loaded(HomeActivity h, int page) {
		// Each flipper child is a ComboWebView. The shadow of its inner WebView records every
		// loadUrl call, including javascript: callbacks.
		return shadowOf(((ComboWebView) h.flipper.getChildAt(page)).getWebView()).getLastLoadedUrl();
	}

	static Object bridge(HomeActivity h, String name) {
		// Reads from the page currently displayed, whereas loaded takes a page index.
		return shadowOf(((ComboWebView) h.flipper.getCurrentView()).getWebView()).getJavascriptInterface(name);
	}

	static String item(ListView ls, int pos, int id) {
		View v = ls.getAdapter().getView(pos, null, ls).findViewById(id);
		// A missing or hidden view counts as "", so a row with no visible tip adds only its title;
		// for example, Help with tip 3 reads "Help3".
		return v != null && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	static String items(ListView ls) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ls.getAdapter().getCount(); i++)
			sb.append(item(ls, i, R.id.title)).append(item(ls, i, R.id.extra)).append(';');
		return sb.toString();
	}

	void nav(HomeActivity h, int button) {
		h.layNavBar.getChildAt(button).performClick();
		idle();
	}

	@Test
	public void homeOpensNavPagesWithBridgesAndSwitchesThem() throws Exception {
		HomeActivity_ h = AppStart.home().get();
		assertEquals(5, h.flipper.getChildCount());
		for (int i = 0; i < 5; i++)
			for (String b : BRIDGES)
				assertNotNull(b, shadowOf(((ComboWebView) h.flipper.getChildAt(i)).getWebView()).getJavascriptInterface(b));
		assertEquals(base() + "index.html", loaded(h, 0));
		assertEquals(0, h.flipper.getDisplayedChild());
		assertEquals("Live TV", h.titleBar2.getTitleText().getText().toString());
		assertEquals(View.VISIBLE, h.lsMenu.getVisibility());
		assertEquals("Channels;Help;", items(h.lsMenu));
		assertTrue(h.layNavBar.getChildAt(0).isSelected());

		nav(h, 1);
		assertEquals(base() + "movies.html", loaded(h, 1));
		assertEquals(1, h.flipper.getDisplayedChild());
		assertEquals("All movies", h.titleBar2.getTitleText().getText().toString());
		assertEquals("Genres;Newest;Help;", items(h.lsMenu));
		assertEquals(View.INVISIBLE, h.titleBar2.getRightButton().getVisibility());
		assertTrue(h.layNavBar.getChildAt(1).isSelected() && !h.layNavBar.getChildAt(0).isSelected());

		nav(h, 2);
		assertEquals(base() + "good.html", loaded(h, 2));
		assertEquals("Picks", h.titleBar2.getTitleText().getText().toString());
		assertEquals(View.GONE, h.lsMenu.getVisibility());
		assertEquals(View.INVISIBLE, h.titleBar2.getLeftButton().getVisibility());
	}

	@Test
	public void leftButtonAndMenuOpenPanelsPagesAndWindows() throws Exception {
		HomeActivity_ h = AppStart.home().get();
		// The panel index runs 0 for the left panel, 1 for the main page and 2 for the right
		// panel. The first click opens the left panel and the second returns to the main page.
		h.titleBar2.getLeftButton().performClick();
		idle();
		assertEquals(0, h.slide.getCurrentPageIndex());
		h.titleBar2.getLeftButton().performClick();
		idle();
		assertEquals(1, h.slide.getCurrentPageIndex());

		h.titleBar2.getLeftButton().performClick();
		// With the left panel open, a menu item that has children shows the submenu but loads
		// nothing and leaves the panel open.
		h.lsMenu.performItemClick(null, 0, 0);
		idle();
		assertEquals(View.VISIBLE, h.lsSubMenu.getVisibility());
		assertEquals("News;Sport;", items(h.lsSubMenu));
		assertEquals(base() + "index.html", loaded(h, 0));
		assertEquals(0, h.slide.getCurrentPageIndex());
		// Picking a submenu entry loads its anchor URL on page 0 and slides back to the main page.
		h.lsSubMenu.performItemClick(null, 1, 0);
		idle();
		assertEquals(base() + "index.html#sport", loaded(h, 0));
		assertEquals(1, h.slide.getCurrentPageIndex());

		// Help has no children, so it hides the submenu, leaves page 0's URL unchanged and opens a
		// separate window titled Help.
		h.lsMenu.performItemClick(null, 1, 0);
		idle();
		assertEquals(View.GONE, h.lsSubMenu.getVisibility());
		assertEquals(base() + "index.html#sport", loaded(h, 0));
		SupperWindowsActivity_ w = AppStart.next(h, SupperWindowsActivity_.class).get();
		assertEquals("Help", w.getIntent().getStringExtra("title"));
		assertEquals(base() + "help.html", AppStart.js(w));
		((LeftWindowExtend) AppStart.bridge(w, "LeftWindow")).show("ok()", "no()");
		// Inside that window the bridge answers show with its second script.
		assertEquals("javascript:no()", AppStart.js(w));
	}

	@Test
	public void windowBridgesMovePanelsAndMenus() throws Exception {
		HomeActivity_ h = AppStart.home().get();
		LeftWindowExtend left = (LeftWindowExtend) bridge(h, "LeftWindow");
		RightWindowExtend right = (RightWindowExtend) bridge(h, "RightWindow");
		left.show("shown()", "no()");
		idle();
		assertEquals(0, h.slide.getCurrentPageIndex());
		assertEquals("javascript:shown()", loaded(h, 0));
		left.hidden("hid()", "no()");
		idle();
		assertEquals(1, h.slide.getCurrentPageIndex());
		right.show("r()", "no()");
		idle();
		assertEquals(2, h.slide.getCurrentPageIndex());
		right.hidden("function(){}", "no()");
		idle();
		assertEquals(1, h.slide.getCurrentPageIndex());
		// A script that starts with function is wrapped and called with null, while a plain call
		// such as shown() is loaded as it stands.
		assertEquals("javascript:(function(){})(null)", loaded(h, 0));

		// The tip 3 is shown as the extra of the Help row.
		left.showTip("help", "3", "tip()", "no()");
		idle();
		assertEquals("Channels;Help3;", items(h.lsMenu));

		// Each menu is keyed by its nav name: live replaces page 0's list, and my supplies the
		// list shown after nav button 3.
		left.updateMenu("<menus><menu nav=\"live\"><item id=\"a\" name=\"Alpha\" url=\"a.html\"/></menu>"
				+ "<menu nav=\"my\"><item id=\"b\" name=\"Beta\" url=\"b.html\"/></menu></menus>");
		idle();
		assertEquals("Alpha;", items(h.lsMenu));
		nav(h, 3);
		assertEquals("Beta;", items(h.lsMenu));
		assertEquals(View.VISIBLE, h.lsMenu.getVisibility());
		h.lsMenu.performItemClick(null, 0, 0);
		idle();
		assertEquals(base() + "b.html", loaded(h, 3));

		String my = new String(h.getAssets().open("html/my.html").readAllBytes(), StandardCharsets.UTF_8);
		// The pattern captures the single-quoted argument that my.html passes to
		// LeftWindow.updateMenu, so the test feeds the XML the bundled page really sends; [^']*
		// stops at the first closing quote.
		Matcher inline = Pattern.compile("LeftWindow\\.updateMenu\\('([^']*)'\\)").matcher(my);
		assertTrue(inline.find());
		left.updateMenu(inline.group(1));
		idle();
		assertEquals("Account;Help;", items(h.lsMenu));
	}

	@Test
	public void backAsksToExitAndNewerVersionIsOffered() throws Exception {
		// Started before home is built, because the update offer below relies on it.
		server.PageServer.start();
		HomeActivity_ h = AppStart.home().get();
		h.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(h.getString(R.string.confirm_exit), shadowOf(d).getMessage().toString());
		// The negative button dismisses the prompt and leaves the activity open.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(h.isFinishing());

		// Homes of earlier tests may offer the update too: take the offer of this one.
		AlertDialog[] offer = new AlertDialog[1];
		// Polls for up to 10 s. A dialog's context wraps the activity, so its base context is
		// compared with h, and the exit prompt d is skipped.
		assertTrue(AppHost.waitFor(10000, () -> {
			for (android.app.Dialog one : org.robolectric.shadows.ShadowDialog.getShownDialogs())
				if (one != d && ((android.content.ContextWrapper) one.getContext()).getBaseContext() == h)
					offer[0] = (AlertDialog) one;
			return offer[0] != null;
		}));
		AlertDialog up = offer[0];
		assertEquals("New Version Found, Update?", shadowOf(up).getMessage().toString());
		up.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent it = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://127.0.0.1:8089/homestar-2.apk", it.getDataString());
		// The offered APK URL must actually be served, with status 200.
		assertEquals(200, ((HttpURLConnection) new URL(it.getDataString()).openConnection()).getResponseCode());

		h.onBackPressed();
		// A second exit prompt, confirmed this time, finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(h.isFinishing());
	}

	@Test
	public void pageImagesAreDownloadedOnceIntoTheCacheAndThenReadFromIt() throws Exception {
		server.PageServer.start();
		HomeActivity_ h = AppStart.home().get();
		WebView web = ((ComboWebView) h.flipper.getChildAt(0)).getWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The prefix ends in "sample.", so adding png or jpg gives the two image requests.
		String url = "http://127.0.0.1:" + server.PageServer.port() + "/images/sample.";
		Path images = server.PageServer.data().resolve("files/images");
		File cache = new File(h.getDir("cache", 0), "waeimage");
		byte[] pngBytes = Files.readAllBytes(images.resolve("sample.png"));

		WebResourceResponse png = client.shouldInterceptRequest(web, url + "png");
		assertEquals("image/png", png.getMimeType());
		assertArrayEquals(pngBytes, png.getData().readAllBytes());
		WebResourceResponse jpg = client.shouldInterceptRequest(web, url + "jpg");
		assertEquals("image/jpeg", jpg.getMimeType());
		assertArrayEquals(Files.readAllBytes(images.resolve("sample.jpg")), jpg.getData().readAllBytes());
		int files = 0;
		// The cache holds subdirectories, and counting the files inside them must give 2, one per
		// image downloaded.
		for (File dir : Objects.requireNonNull(cache.listFiles()))
			files += Objects.requireNonNull(dir.list()).length;
		assertEquals(2, files);

		// With the server gone, only the cached file can answer.
		server.PageServer.stop();
		png = client.shouldInterceptRequest(web, url + "png");
		assertArrayEquals(pngBytes, png.getData().readAllBytes());
		// A null answer leaves the WebView to load the URL itself, so a page URL is not served
		// from the image cache.
		assertNull(client.shouldInterceptRequest(web, "http://127.0.0.1:" + server.PageServer.port() + "/index.html"));
	}
}
