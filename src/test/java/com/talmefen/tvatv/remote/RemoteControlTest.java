/*
 * Drives the remote control end to end: a TvBox on loopback is found by the device list and linked
 * with a tap, then keys, touch-pad moves and video pushes are sent from the remote, home and
 * player screens, and each is checked by the text lines the box records in received. Every test
 * starts with the broadcast port free, a box named Living room and the home activity up. tearDown
 * stops the box and the services, then frees the port again, because the home screen's client
 * holds it while listening. Discovery and sockets run off the test thread, so each check polls
 * through AppHost.waitFor with a timeout.
 */
package com.talmefen.tvatv.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.AppHost;
import com.talmefen.tvatv.mobile.AppStart;
import com.talmefen.tvatv.mobile.HomeActivity_;
import com.talmefen.tvatv.mobile.player.PlayerActivity_;
import com.talmefen.webx.ComboWebView;
import com.talmefen.webx.js.VcplayerExtend;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Proxy;
import com.talmefen.yaokong.communication.Server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tvbox.TvBox;

/** Job 12: the remote control, from the home screen's binding of RemoteService_ to the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
	/**
	 * Started fresh in setUp; some tests stop it themselves, and tearDown stops it again
	 * regardless.
	 */
	private TvBox box;
	private ActivityController<HomeActivity_> home;

	@Before
	public void setUp() throws Exception {
		// Fails fast if a listener left over from an earlier test still holds the port, before the
		// home screen below starts its own client.
		assertTrue("UDP port " + Server.PORT_BROADCAST + " held by an earlier client", releaseBroadcastPort());
		box = TvBox.start("Living room");
		home = AppStart.home();
	}

	@After
	public void tearDown() throws Exception {
		if (box != null) box.stop();
		AppHost.stopServices();
		// Freed last, after the services stop, so the next setUp finds the port open.
		releaseBroadcastPort();
	}

	/** The home screen's client listens; a stopped listener frees its socket at its next datagram, or within a second. */
	private static boolean releaseBroadcastPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// One byte to loopback is enough to wake a listener blocked in receive.
			s.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), Server.PORT_BROADCAST));
		}
		// The port counts as free once a fresh socket can bind it; the probe closes at once so it
		// does not hold the port itself, and false comes back after 3 seconds.
		return AppHost.waitFor(3000, () -> {
			try (DatagramSocket s = new DatagramSocket(Server.PORT_BROADCAST)) {
				return true;
			} catch (SocketException e) {
				return false;
			}
		});
	}

	private ListView devicesShowingBox(DevicesActivity_ dev) throws Exception {
		ListView ls = dev.findViewById(R.id.ls_devices);
		// Up to 12 seconds for discovery to list exactly the one box and show the list.
		assertTrue(AppHost.waitFor(12000, () -> ls.getAdapter().getCount() == 1 && ls.getVisibility() == View.VISIBLE));
		assertEquals(box.name, ((Proxy.ServerInfo) ls.getAdapter().getItem(0)).deviceName);
		return ls;
	}

	private boolean received(String... lines) throws Exception {
		return AppHost.waitFor(5000, () -> box.received.containsAll(Arrays.asList(lines)));
	}

	@Test
	public void tvFoundConnectedAndDrivenFromRemoteScreenHomePanelAndPage() throws Exception {
		ListView ls = devicesShowingBox(Robolectric.buildActivity(DevicesActivity_.class).setup().get());
		// Tapping row 0 connects; the box records heartbeat once the link is up, and the row's
		// linked check then turns visible.
		ls.performItemClick(null, 0, 0);
		assertTrue(received("heartbeat"));
		assertTrue(AppHost.waitFor(2000, () -> ls.getAdapter().getView(0, null, ls).findViewById(R.id.ck_linked).getVisibility() == View.VISIBLE));

		RemoteActivity_ remote = Robolectric.buildActivity(RemoteActivity_.class).setup().get();
		TextView title = remote.findViewById(R.id.txt_title);
		// A new remote screen reads the current link for its title, here Linked: Living room.
		assertTrue(AppHost.waitFor(2000, () -> title.getText().toString().equals("Linked: " + box.name)));
		remote.findViewById(R.id.bt_ok).performClick();
		home.get().findViewById(R.id.bt_remote_mute).performClick();
		// The remote's OK button arrives as key 21 and home's mute button as key 32 over the same
		// link; containsAll ignores their order.
		assertTrue(received("key 21", "key 32"));

		// The current page in home's flipper exposes the Vcplayer bridge; pushToTv with only JSON
		// sends an empty url and seek 0, then the page loads a script naming the pushed callback.
		WebView web = ((ComboWebView) ((ViewFlipper) home.get().findViewById(R.id.switch_webs)).getCurrentView()).getWebView();
		((VcplayerExtend) shadowOf(web).getJavascriptInterface("Vcplayer")).pushToTv("{\"id\":7}", "1001", "pushed", "failed");
		assertTrue(received("push video url= seek=0 json={\"id\":7}"));
		assertTrue(AppHost.waitFor(2000, () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("pushed")));
	}

	@Test
	public void playerPushesVideoWithPositionToChosenTv() throws Exception {
		// Registers 60000 ms of media info for the url, so the shadow player reports that
		// duration.
		String url = "http://127.0.0.1:8089/media/clip.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent it = PlayerActivity_.intent(home.get()).param("{title:\"Clip\",url:\"" + url + "\"}").get();
		PlayerActivity_ player = Robolectric.buildActivity(PlayerActivity_.class, it).setup().get();
		io.vov.vitamio.widget.VideoView video = player.findViewById(R.id.vitamioVideoView1);
		assertTrue(AppHost.waitFor(5000, () -> video.getDuration() == 60000));
		// The 30000 ms position is what the push carries, both as seek=30000 and as seek_to in the
		// JSON.
		video.seekTo(30000);
		ListView ls = player.findViewById(R.id.ls_tv);
		assertTrue(AppHost.waitFor(12000, () -> ls.getAdapter().getCount() == 1));
		player.findViewById(R.id.vc_push_tv).performClick();
		// The push button only opens the TV list bar; the tap on the row below is what sends.
		assertEquals(View.VISIBLE, player.findViewById(R.id.vc_tv_list_bar).getVisibility());
		ls.performItemClick(null, 0, 0);
		assertTrue(received("push video url=" + url + " seek=30000 json=[{\"title\":\"Clip\",\"seek_to\":\"30000\"}]"));
		assertTrue(AppHost.waitFor(2000, () -> "Sent to the TV.".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void switchingTvsLeavesRemoteOnTheNewOneUntilItHangsUp() throws Exception {
		TvBox second = TvBox.start("Bedroom", "127.0.0.2");
		try {
			ListView ls = Robolectric.buildActivity(DevicesActivity_.class).setup().get().findViewById(R.id.ls_devices);
			assertTrue(AppHost.waitFor(12000, () -> ls.getAdapter().getCount() == 2));
			// Links each box in turn, finding its row by device name rather than by position;
			// Bedroom is linked last.
			for (TvBox tv : new TvBox[] { box, second }) {
				for (int i = 0; i < 2; i++) {
					if (tv.name.equals(((Proxy.ServerInfo) ls.getAdapter().getItem(i)).deviceName)) ls.performItemClick(null, i, i);
				}
				assertTrue(AppHost.waitFor(5000, () -> tv.received.contains("heartbeat")));
			}
			// Gives the switch half a second to settle before the remote screen reads the link.
			Thread.sleep(500);
			RemoteActivity_ remote = Robolectric.buildActivity(RemoteActivity_.class).setup().get();
			TextView title = remote.findViewById(R.id.txt_title);
			// The remote follows the latest link, so its title names Bedroom and its OK key is
			// looked for in the second box's record.
			assertEquals("Linked: Bedroom", title.getText().toString());
			remote.findViewById(R.id.bt_ok).performClick();
			assertTrue(AppHost.waitFor(5000, () -> second.received.contains("key 21")));
			// Stopping the second box ends the link and the title falls back; the finally stops it
			// again in case an assert fails first.
			second.stop();
			assertTrue(AppHost.waitFor(5000, () -> title.getText().toString().equals("No TV linked")));
		} finally {
			second.stop();
		}
	}

	@Test
	public void withoutConnectionKeysOpenDeviceListAndFailedConnectIsToasted() throws Exception {
		ListView ls = devicesShowingBox(Robolectric.buildActivity(DevicesActivity_.class).setup().get());
		// The box is stopped after being listed, so the tap cannot connect and a toast reports the
		// error.
		box.stop();
		ls.performItemClick(null, 0, 0);
		assertTrue(AppHost.waitFor(5000, () -> "Connection error.".equals(ShadowToast.getTextOfLatestToast())));

		home.get().findViewById(R.id.bt_remote_home).performClick();
		// With no link, home's remote home button opens DevicesActivity_ instead of sending a key.
		assertTrue(AppHost.waitFor(2000, () -> opened(shadowOf(home.get()).getNextStartedActivity())));
		RemoteActivity_ remote = Robolectric.buildActivity(RemoteActivity_.class).setup().get();
		assertEquals("No TV linked", ((TextView) remote.findViewById(R.id.txt_title)).getText().toString());
		remote.findViewById(R.id.bt_ok).performClick();
		assertTrue(opened(shadowOf(remote).getNextStartedActivity()));
		// None of the steps above reached the box.
		assertTrue(box.received.isEmpty());
	}

	private static boolean opened(Intent it) {
		// A null intent means nothing was started.
		return it != null && it.getComponent().getClassName().equals(DevicesActivity_.class.getName());
	}

	@Test
	public void touchPadMovesAtTheChosenSensitivityAndServiceEndHangsUp() throws Exception {
		devicesShowingBox(Robolectric.buildActivity(DevicesActivity_.class).setup().get()).performItemClick(null, 0, 0);
		assertTrue(received("heartbeat"));
		RemoteActivity_ remote = Robolectric.buildActivity(RemoteActivity_.class).setup().get();
		((SeekBar) remote.findViewById(R.id.seek_sensitivity)).setProgress(8);
		View pad = remote.findViewById(R.id.lay_touch_panel);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
		// DOWN is sent with integer coordinates, MOVE with floats plus the sensitivity, e.g. 100.0
		// and lmd=8 for the move to 100,100.
		assertTrue(received("mouse down x=10 y=10", "mouse move x=100.0 y=100.0 lmd=8"));

		Client client = remote.client;
		AppHost.stopServices();
		// Stopping the services closes the client's TCP link, seen as a null connection.
		assertTrue(AppHost.waitFor(5000, () -> client.getTcpConnectionChangedObservable().getConnection() == null));
	}

	/** With no TV announcing itself, a client that stops listening still frees the broadcast port. */
	@Test
	public void listeningEndedWhileNoTvAnnouncesFreesTheBroadcastPort() throws Exception {
		box.stop();
		// Lets the listener sit idle with nothing announced before it is stopped, so no incoming
		// datagram can be what wakes it.
		Thread.sleep(1500);
		AppHost.stopServices();
		// Unlike releaseBroadcastPort, no datagram is sent here; the port must come free on its
		// own within 5 seconds.
		assertTrue(AppHost.waitFor(5000, () -> {
			try (DatagramSocket s = new DatagramSocket(Server.PORT_BROADCAST)) {
				return true;
			} catch (SocketException e) {
				return false;
			}
		}));
	}

	/** A list that empties tells its ListView, so a later layout (moved, not re-measured) does not throw. */
	@Test
	public void deviceListThatEmptiesLaysOutAgain() {
		// Built directly rather than from a layout, so measure and layout are driven by hand.
		RemoteServerListView ls = new RemoteServerListView(home.get());
		Proxy.ServerInfo tv = new Proxy.ServerInfo();
		tv.ip = "127.0.0.1";
		ls.setData(Arrays.asList(tv));
		ls.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		ls.layout(0, 0, 480, 800);
		assertEquals(1, ls.getChildCount());
		ls.setData(new ArrayList<Proxy.ServerInfo>());
		// A new position without a new measure pass; the emptied list must lay out to no children.
		ls.layout(0, 48, 480, 848);
		assertEquals(0, ls.getChildCount());
	}
}
