/*
 * Tests reminders that a home page publishes and removes through its Vcplayer bridge and that
 * TvatvService_ keeps. Home opens HomeActivity_ on the bundled pages and returns the bridge of the
 * WebView that has loaded a URL; it also records that view in page. RestartTvaService stops and
 * restarts the services so the service saves its map and loads it again. PressAlert finds a
 * reminder window by its title and presses its button. TearDown destroys each opened home and then
 * stops the services.
 */
package com.talmefen.tvatv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.player.PlayerActivity_;
import com.talmefen.webx.js.VcplayerExtend_;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 13: reminders published by a home page and kept by TvatvService_. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private static final String PLAY = "http://127.0.0.1:8089/media/live.m3u8";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every opened home is kept so tearDown can destroy it; a test that destroys one itself must
	 * remove it from this list.
	 */
	private final List<ActivityController<HomeActivity_>> homes = new ArrayList<>();
	private WebView page;

	@Before
	public void setUp() {
		// as on a device, unbinding does not report a disconnection
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	@After
	public void tearDown() {
		// The finally block stops the services even when destroying a home throws.
		try {
			for (ActivityController<HomeActivity_> h : homes)
				h.destroy();
		} finally {
			AppHost.stopServices();
		}
	}

	/** Opens the home screen on the bundled pages and returns the Vcplayer bridge of its shown page. */
	private VcplayerExtend_ home() {
		// The trailing slash on baseUrl lets relative reminder links such as "./quiz.html" resolve
		// beside index.html, which is what the tests compare against.
		Intent it = HomeActivity_.intent(app).indexPath("index.html")
				.baseUrl("file://" + new File("src/main/assets/html").getAbsolutePath() + "/").get();
		ActivityController<HomeActivity_> c = Robolectric.buildActivity(HomeActivity_.class, it).setup();
		homes.add(c);
		page = shownWebView(c.get().getWindow().getDecorView());
		return (VcplayerExtend_) shadowOf(page).getJavascriptInterface("Vcplayer");
	}

	private static WebView shownWebView(View v) {
		// Only a WebView that has loaded a URL counts. The search is depth-first and returns the
		// first match.
		if (v instanceof WebView)
			return ((WebView) v).getUrl() != null ? (WebView) v : null;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = shownWebView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	/** The app's next start of the service: onDestroy saves the map, the new one loads it and checks at once. */
	private void restartTvaService() throws Exception {
		AppHost.stopServices();
		// Drains earlier recorded service starts before the fresh start below.
		while (shadowOf(app).getNextStartedService() != null)
			;
		TvatvService_.intent(app).start();
		AppHost.startServices();
	}

	/** Waits for the system alert with this title, checks it and presses its first button. */
	private Intent pressAlert(String title, String message, String button) throws Exception {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
		View[] dlg = new View[1];
		// Reminder alerts are windows added to the window manager. A window matches when its
		// txt_title shows the title; with several matches the last one is kept.
		assertTrue(AppHost.waitFor(10000, () -> {
			for (View v : wm.getViews()) {
				TextView t = v.findViewById(R.id.txt_title);
				if (t != null && title.equals(t.getText().toString()))
					dlg[0] = v;
			}
			return dlg[0] != null;
		}));
		assertEquals(message, ((TextView) dlg[0].findViewById(R.id.txt_content)).getText().toString());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) dlg[0].getLayoutParams();
		assertTrue("margins are fractions of the screen", lp.horizontalMargin < 1 && lp.verticalMargin < 1);
		Button ok = dlg[0].findViewById(R.id.bt_ok);
		assertEquals(button, ok.getText().toString());
		// Drains recorded activity starts so the intent returned is the one the button click
		// starts.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		ok.performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void pagePublishesAndRemovesReminders() throws Exception {
		AppHost.startServices();
		VcplayerExtend_ vc = home();
		// 1 means stored. Publishing the same link again also returns 1, which leaves one news
		// entry.
		assertEquals(1, vc.publishNotice("News", "At eight", "./news.html", "3600", "2013-01-01 08:08:08"));
		assertEquals(1, vc.publishNotice("News", "At eight", "./news.html", "3600", ""));
		// One news entry and nine channel entries make ten, and the eleventh link is refused with
		// -1. After the news entry is removed, ch=10 fits, as its callback shows.
		for (int i = 1; i < 10; i++)
			assertEquals(1, vc.publishNotice("Ch", "Live", PLAY + "?ch=" + i, "3600", ""));
		assertEquals(-1, vc.publishNotice("Ch", "Live", PLAY + "?ch=10", "3600", ""));
		assertEquals(1, vc.removeNotice("./news.html"));
		// Removing a link that is not stored returns -1.
		assertEquals(-1, vc.removeNotice("./news.html"));
		// In the callback form, the result is passed as the string '1' to the given function
		// through a javascript: load of the page.
		vc.publishNotice("Ch", "Live", PLAY + "?ch=10", "3600", "", "function(r){}", null);
		assertEquals("javascript:(function(r){})('1')", shadowOf(page).getLastLoadedUrl());
		vc.removeNotice(PLAY + "?ch=1", "function(rm){}", null);
		assertEquals("javascript:(function(rm){})('1')", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void withoutTheServiceThePageGetsZero() throws Exception {
		AppHost.startServices();
		Intent tva = TvatvService_.intent(app).get();
		// Binding to the service yields no service object, so the bridge reports 0.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(tva, tva.getComponent(), null);
		assertEquals(0, home().publishNotice("News", "At eight", "./news.html", "3600", ""));
	}

	@Test
	public void dueRemindersPopOverHomeExpiredOnesGoAndTheRestSurviveRestarts() throws Exception {
		AppHost.startServices();
		VcplayerExtend_ vc = home();
		// A delay of "0" is due at once, "-100" has already passed and "3600" is an hour ahead.
		assertEquals(1, vc.publishNotice("Final", "Live now", PLAY, "0", ""));
		assertEquals(1, vc.publishNotice("Old", "Missed", "./old.html", "-100", ""));
		assertEquals(1, vc.publishNotice("Later", "Tonight", "./later.html", "3600", ""));
		restartTvaService();
		Intent play = pressAlert("Final", "Live now", "Play");
		assertEquals(PlayerActivity_.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getStringExtra("param").contains("url:\"" + PLAY + "\""));

		vc = home();
		// A reminder ten seconds ahead must appear within the ten-second wait in pressAlert.
		assertEquals(1, vc.publishNotice("Quiz", "Starts", "./quiz.html", "10", ""));
		restartTvaService();
		Intent open = pressAlert("Quiz", "Starts", "Open");
		assertEquals(SupperWindowsActivity_.class.getName(), open.getComponent().getClassName());
		assertEquals(page.getUrl().replace("index.html", "quiz.html"), open.getStringExtra("url"));

		vc = home();
		// Shown and expired reminders are gone after the restarts; only the one an hour ahead is
		// still stored.
		assertEquals(-1, vc.removeNotice(PLAY));
		assertEquals(-1, vc.removeNotice("./old.html"));
		assertEquals(-1, vc.removeNotice("./quiz.html"));
		assertEquals(1, vc.removeNotice("./later.html"));
	}

	@Test
	public void dueReminderNotifiesWhenHomeIsNotRunning() throws Exception {
		AppHost.startServices();
		assertEquals(1, home().publishNotice("Final", "Live now", PLAY, "0", ""));
		// Destroyed here and removed from homes, so tearDown does not destroy it a second time.
		homes.remove(0).destroy();
		restartTvaService();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertTrue(AppHost.waitFor(10000, () -> shadowOf(nm).size() == 1));
		// The notification is checked by id 1: title, text, a ticker that joins them with a
		// newline, the app icon, auto-cancel, and a tap that opens HomeActivity_ with the
		// reminder's link.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Final", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Live now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Final\nLive now", n.tickerText.toString());
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent it = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity_.class.getName(), it.getComponent().getClassName());
		assertEquals(PLAY, it.getStringExtra("url"));
	}

	@Test
	public void addedAndRemovedRemindersOutliveAKilledService() throws Exception {
		AppHost.startServices();
		VcplayerExtend_ vc = home();
		assertEquals(1, vc.publishNotice("Later", "Tonight", "./later.html", "3600", ""));
		assertEquals(1, vc.publishNotice("Quiz", "Starts", "./quiz.html", "3600", ""));
		assertEquals(1, vc.removeNotice("./quiz.html"));
		// the process is killed: the next service starts without the old one's onDestroy
		ServiceController<TvatvService_> next = Robolectric.buildService(TvatvService_.class).create();
		try {
			// The new service's map holds only the resolved later.html link, so both the add and
			// the remove were saved without an onDestroy.
			assertEquals("[" + page.getUrl().replace("index.html", "later.html") + "]", next.get().map.keySet().toString());
		} finally {
			next.destroy();
		}
	}
}
