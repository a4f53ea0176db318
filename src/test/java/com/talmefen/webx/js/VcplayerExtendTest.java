/*
 * Robolectric tests of the "Vcplayer" JavaScript bridge on a home activity. They check the values
 * it returns directly and the javascript: URLs it sends back for page callbacks, which AppStart.js
 * reads. The first test starts the local PageServer and covers fixed queries, HTTP fetches,
 * opening a URL, and network status under shadowed connectivity. The second covers play. The
 * server stays up across tests until stopServer runs after the class.
 */
package com.talmefen.webx.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.talmefen.tvatv.mobile.AppHost;
import com.talmefen.tvatv.mobile.AppStart;
import com.talmefen.tvatv.mobile.HomeActivity_;
import com.talmefen.tvatv.mobile.player.PlayerActivity_;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class VcplayerExtendTest {
	/**
	 * Base URL of PageServer on its default port, 8089.
	 */
	static final String S = "http://127.0.0.1:8089/";

	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	@AfterClass
	public static void stopServer() {
		// Runs once after all tests. The server is started inside the first test, and start()
		// returns at once if it is already running.
		server.PageServer.stop();
	}

	@Test
	public void pageQueriesAnswerFromAppAndroidAndServer() throws Exception {
		server.PageServer.start();
		HomeActivity_ h = AppStart.home().get();
		VcplayerExtend vc = AppStart.bridge(h, "Vcplayer");
		assertEquals("1", vc.getVersion());
		assertEquals(S, vc.getMainUrl());
		assertEquals(h.getResources().getConfiguration().locale.getCountry(), vc.getLocale());

		assertEquals("Hello from the page server.\n", vc.httpget(S + "hello.txt"));
		// A 404 still returns the body, which PageServer begins with "Not found: ".
		assertTrue(vc.httpget(S + "missing.txt").startsWith("Not found"));
		// Nothing listens on port 1, so the failed request yields an empty string.
		assertEquals("", vc.httpget("http://127.0.0.1:1/"));
		vc.easyhttpget(S + "hello.txt", "function(r){got(r)}");
		// The fetch answers asynchronously, so this waits up to 5000 ms for the callback URL
		// before checking its full text.
		assertTrue(AppHost.waitFor(5000, () -> AppStart.js(h).startsWith("javascript:(function(r){got(r)})")));
		assertEquals("javascript:(function(r){got(r)})({\"url\":\"" + S.replace("/", "\\/")
				+ "hello.txt\",\"result\":\"Hello from the page server.\\n\"})", AppStart.js(h));

		vc.openurl(S + "hello.txt");
		Intent it = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(S + "hello.txt", it.getDataString());

		WifiManager wm = (WifiManager) h.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) h.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline: strength 0 and net_type "off".
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, vc.getWifiStrength());
		assertEquals("{net_type:\"off\",strength:0,net_type2:\"\"}", vc.getNetworkInfo());
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setBSSID("02:00:00:00:00:01");
		shadowOf(wi).setRssi(-50);
		shadowOf(wm).setConnectionInfo(wi);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		vc.getWifiStrength("function(s){w(s)}", "");
		assertEquals("javascript:(function(s){w(s)})(4)", AppStart.js(h));
		vc.getNetworkInfo("function(n){n(n)}", "");
		assertEquals("javascript:(function(n){n(n)})({net_type:\"wifi\",strength:4,net_type2:\"\"})", AppStart.js(h));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("{net_type:\"eth\",strength:5,net_type2:\"\"}", vc.getNetworkInfo());
	}
	@Test
	public void twelveArgumentPlayRunsSuccessCallback() throws Exception {
		HomeActivity_ h = AppStart.home().get();
		VcplayerExtend vc = AppStart.bridge(h, "Vcplayer");
		// Of the twelve arguments, the eleventh is the callback the bridge runs on success.
		AppStart.page(() -> vc.play("Film", S + "film.mp4", 0, 0, "", "", "", false, 0, "", "function(){played()}", ""));
		// The callback is called with null as its argument.
		assertEquals("javascript:(function(){played()})(null)", AppStart.js(h));
		assertEquals(PlayerActivity_.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
	}
}
