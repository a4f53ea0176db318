/*
 * Exercises fault paths in HttpFormDataUploadUtil, NetworkUtil and WebImageCacheManager: an upload
 * stopped before it starts, network type and signal on a mobile connection, and closing the image
 * cache while a download is in flight. The network tests run against PageServer or a hand-driven
 * socket on loopback. Workers are daemon threads joined with timeouts, so a hang shows up as a
 * failed isAlive check rather than a stuck run.
 */
package com.talmefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import server.PageServer;

/** Faults of the shared utilities that uploads, the net bridges and image loads rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilFaultsTest {
	/**
	 * Sample PNG shared by the upload and image tests, resolved against the working directory.
	 */
	static final Path SAMPLE = Paths.get("stubs/server/data/files/images/sample.png");

	@AfterClass
	public static void stopServer() {
		// PageServer is started inside a test and shared across the class, so it is stopped once
		// after all tests.
		PageServer.stop();
	}

	/**
	 * A daemon thread cannot keep the JVM alive if its join times out.
	 */
	static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	public void uploadStoppedBeforeWritingSendsNothingAndWaitFinishRightAfterStartReturns() throws Exception {
		PageServer.start();
		// Forms already received, so the final count shows whether this upload added any.
		int forms = PageServer.forms().size();
		final HttpFormDataUploadUtil up = new HttpFormDataUploadUtil("http://127.0.0.1:" + PageServer.port() + "/upload");
		up.addFileFormData(new HttpFormDataUploadUtil.FileFormData("pic", "sample.png", "image/png", SAMPLE.toFile()));
		final List<String> said = new CopyOnWriteArrayList<String>();
		up.setUploadListener(new HttpFormDataUploadUtil.UploadListener() {
			public void onCompleted(String res) {
				said.add("completed");
			}

			public void onError(Exception e) {
				said.add("error");
			}

			public void onPercentChanged(int percent, long totalSize, long updateSize) {
			}

			public void onPause() {
			}

			public void onResume() {
			}
		});
		// stop comes before start, so the upload must end without writing, and the listener must
		// hear only error.
		up.stop();
		Thread t = daemon(() -> {
			up.start();
			up.waitFinish();
		});
		// If waitFinish blocked after start, the thread would still be alive after this 30 second
		// bound.
		t.join(30000);
		assertFalse(t.isAlive());
		assertEquals(Arrays.asList("error"), said);
		assertEquals(forms, PageServer.forms().size());
	}

	@Test
	public void mobileInfoTakesTheToldSignalOnceAndNamesHspaAndLte() {
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// A connected mobile network with data connected makes NetworkUtil report a mobile type,
		// and HSPA comes out as 3G.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		assertEquals("3G", new NetworkUtil(app).getNetworkInfo().net_type2);
		// The level itself comes from Robolectric's shadow: the asu the listener was told is checked.
		shadowOf(tm).setSignalStrength(gsm(-73));
		// A second strength is told before rssi is read, and 20 is expected after both.
		shadowOf(tm).setSignalStrength(gsm(-51));
		assertEquals(20, NetworkUtil.rssi);
		// Switching to LTE on the same shadow gives 4G from a new NetworkUtil.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("4G", new NetworkUtil(app).getNetworkInfo().net_type2);
	}

	static SignalStrength gsm(int dbm) {
		// One GSM cell reading with the given rssi in dBm, wrapped as a SignalStrength the shadow
		// can report.
		return SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Arrays.asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())).build();
	}

	@Test
	public void imageCacheCloseWaitsForARunningLoadAndKeepsNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final WebImageCacheManager m = new WebImageCacheManager(app, new File(app.getCacheDir(), "wic").getPath());
		byte[] png = Files.readAllBytes(SAMPLE);
		Thread load, close;
		// An ephemeral loopback socket lets the test hold back the image response until close has
		// been called.
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String url = "http://127.0.0.1:" + ss.getLocalPort() + "/a.png";
			load = daemon(() -> m.getBitmap(url));
			try (Socket s = ss.accept()) {
				// close starts while the load waits for its response; the join of up to two
				// seconds gives it time to reach its wait before any bytes are sent.
				close = daemon(m::close);
				close.join(2000);
				OutputStream o = s.getOutputStream();
				// A minimal HTTP/1.0 reply with an exact Content-Length, followed by the PNG,
				// releases the load.
				o.write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes("ISO-8859-1"));
				o.write(png);
				o.flush();
				load.join(30000);
				close.join(30000);
			}
		}
		assertFalse(load.isAlive() || close.isAlive());
		// After close, neither the memory cache nor the cache folder keeps the loaded image.
		assertTrue(m.cache2.isEmpty());
		assertEquals(0, m.cacheDir.list().length);
	}
}
