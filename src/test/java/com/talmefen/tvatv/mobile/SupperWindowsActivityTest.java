/*
 * Checks web windows opened through a page's SupperWindows bridge and the ParentWin bridge between
 * them. Open asks the given activity's bridge for a window and builds the SupperWindowsActivity_
 * it starts, so windows can be stacked on home and on each other. Callback results show up as
 * javascript: loads that wrap OK or NO and pass null. The last test checks that an https address
 * loads as given.
 */
package com.talmefen.tvatv.mobile;

import static com.talmefen.tvatv.mobile.AppStart.bridge;
import static com.talmefen.tvatv.mobile.AppStart.js;
import static com.talmefen.tvatv.mobile.AppStart.page;
import static com.talmefen.tvatv.mobile.AppStart.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.talmefen.webx.js.ParentWinExtend;
import com.talmefen.webx.js.SupperWindowsExtend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 3: web windows opened by a page through SupperWindows, and ParentWin between them. */
@RunWith(RobolectricTestRunner.class)
public class SupperWindowsActivityTest {
	static final String OK = "function(){ok()}", NO = "function(){no()}";

	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	static ActivityController<SupperWindowsActivity_> open(android.app.Activity from, String url) throws Exception {
		SupperWindowsExtend sw = bridge(from, "SupperWindows");
		page(() -> sw.open("News", url, "", "", null));
		return AppStart.next(from, SupperWindowsActivity_.class);
	}

	@Test
	public void openShowsPageTitleAndButtonAndRunsJscodeAfterLoad() throws Exception {
		HomeActivity_ home = AppStart.home().get();
		String index = web(home).getUrl();
		SupperWindowsExtend sw = bridge(home, "SupperWindows");
		// no scb: under Robolectric its javascript: load would become the page's getUrl()
		page(() -> sw.open("News", "./good.html", "shown()",
				"{\"bgimg\":\"img/refresh.png\",\"hoverimg\":\"img/refresh_h.png\",\"action\":\"reload()\"}", null, NO));
		SupperWindowsActivity_ w = AppStart.next(home, SupperWindowsActivity_.class).get();

		// "./good.html" resolves against the directory of home's index page.
		assertEquals(index.substring(0, index.lastIndexOf('/')) + "/good.html", js(w));
		assertEquals("News", w.titleBar2.getTitleText().getText().toString());
		WebView wv = web(w);
		// onPageFinished is called by hand, which makes the window run its jscode "shown()".
		shadowOf(wv).getWebViewClient().onPageFinished(wv, wv.getUrl());
		assertEquals("javascript:shown()", js(w));
		String next = index.substring(0, index.lastIndexOf('/')) + "/movies.html";
		wv.loadUrl(next);
		// A later page finishing does not run the jscode again, so the last load stays that page's
		// URL.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, next);
		assertEquals(next, js(w));
		// The button JSON makes the right button visible, and a click runs its action reload() in
		// the page.
		assertEquals(View.VISIBLE, w.titleBar2.getRightButton().getVisibility());
		w.titleBar2.getRightButton().performClick();
		assertEquals("javascript:reload()", js(w));
	}

	@Test
	public void parentWinCodeRunsWhenWindowBelowResumesAndCloseFinishes() throws Exception {
		HomeActivity_ home = AppStart.home().get();
		ParentWinExtend homeParent = bridge(home, "ParentWin");
		page(() -> homeParent.call("reload()", OK, NO));
		// Home has no window below it, so the call reports failure through NO.
		assertEquals("javascript:(function(){no()})(null)", js(home));

		ActivityController<SupperWindowsActivity_> c1 = open(home, "movies.html");
		SupperWindowsActivity_ w1 = c1.get();
		// "movies.html", without "./", also resolves against home's baseUrl.
		assertEquals(home.baseUrl + "movies.html", js(w1));
		ActivityController<SupperWindowsActivity_> c2 = open(w1, "good.html");
		// w1 is paused as w2 covers it, so the ParentWin code below waits until w1 resumes.
		c1.pause();
		SupperWindowsActivity_ w2 = c2.get();
		ParentWinExtend parent = bridge(w2, "ParentWin");
		page(() -> parent.call("reload()", OK, NO));
		// w2 has w1 below it, so the call reports success at once, while reload() runs in w1 only
		// after it resumes.
		assertEquals("javascript:(function(){ok()})(null)", js(w2));
		SupperWindowsExtend sw = bridge(w2, "SupperWindows");
		page(() -> sw.close(null, null));
		assertTrue(w2.isFinishing());
		c2.pause().stop().destroy();
		c1.resume();
		assertEquals("javascript:reload()", js(w1));
	}

	@Test
	public void goBackForwardReportAndCloseAllKeepsHome() throws Exception {
		HomeActivity_ home = AppStart.home().get();
		SupperWindowsActivity_ w1 = open(home, "movies.html").get();
		SupperWindowsActivity_ w2 = open(w1, "good.html").get();
		SupperWindowsExtend sw = bridge(w2, "SupperWindows");
		// A fresh window has no history, so goBack reports failure.
		page(() -> sw.goBack(OK, NO));
		assertEquals("javascript:(function(){no()})(null)", js(w2));
		// With two history entries pushed, goBack now succeeds.
		shadowOf(web(w2)).pushEntryToHistory("file:///a.html");
		shadowOf(web(w2)).pushEntryToHistory("file:///b.html");
		page(() -> sw.goBack(OK, NO));
		assertEquals("javascript:(function(){ok()})(null)", js(w2));
		page(() -> sw.goForward("function(){fwd()}", NO));
		assertEquals("javascript:(function(){fwd()})(null)", js(w2));
		// After the forward step w2 is at the end of its history, so a further goForward returns
		// false.
		assertFalse(sw.goForward());

		// closeAll finishes both web windows and leaves home running.
		page(() -> sw.closeAll(null, null));
		assertTrue(w2.isFinishing() && w1.isFinishing());
		assertFalse(home.isFinishing());
	}

	@Test
	public void secureAddressLoadsAsGiven() throws Exception {
		HomeActivity_ home = AppStart.home().get();
		assertEquals("https://127.0.0.1:8089/good.html", js(open(home, "https://127.0.0.1:8089/good.html").get()));
	}
}
