/*
 * Tests PlayerActivity under Robolectric with ShadowMediaPlayer, reaching it either from an intent
 * directly or from the app's start through the Vcplayer bridge. media() registers a duration for
 * each URL, and watchPlayers records each player the app creates in the shared static players
 * list, which playing(n) waits on. idle() moves the main looper's clock, which advances playback
 * positions and fires the player's timed work, while page() runs a bridge call on its own thread
 * and then drains the looper. Each test sets up the server and the player list first and stops the
 * app's services afterwards.
 */
package com.talmefen.tvatv.mobile.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.AppHost;
import com.talmefen.tvatv.mobile.HomeActivity_;
import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.tvatv.mobile.StartupActivity_;
import com.talmefen.webx.js.VcplayerExtend;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	/**
	 * Public with the static helpers below, so the same setup can be reused outside this class.
	 */
	public static final String S = "http://127.0.0.1:" + server.PageServer.port();
	static final String CLIP = S + "/media/clip.wav", FILM = S + "/media/film.mp4";
	/**
	 * Static and shared by all tests; watchPlayers clears it before each test, and creation order
	 * makes the last entry the newest player.
	 */
	static final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		serve();
		watchPlayers();
	}

	/** Starts the server stand-in; a copy loaded by another Robolectric sandbox may already serve the port. */
	public static void serve() throws IOException {
		try {
			// Only BindException is ignored; any other IOException still fails the setup.
			server.PageServer.start();
		} catch (BindException e) {
		}
	}

	/** Keeps each MediaPlayer the app makes, for playing(). */
	public static void watchPlayers() {
		players.clear();
		// The listener receives both the MediaPlayer and its shadow; only the shadow is kept,
		// since the assertions read its state and data source.
		ShadowMediaPlayer.setCreateListener((mp, sh) -> players.add(sh));
	}

	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	@AfterClass
	public static void stopServer() {
		server.PageServer.stop();
	}

	public static ShadowMediaPlayer.MediaInfo media(String url, int duration) {
		// duration is in milliseconds and the preparation delay is 0; the MediaInfo is returned so
		// a test can schedule errors on it.
		ShadowMediaPlayer.MediaInfo mi = new ShadowMediaPlayer.MediaInfo(duration, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), mi);
		return mi;
	}

	/** The player the app made last, once it plays. */
	public static ShadowMediaPlayer playing(int count) throws Exception {
		// count is a minimum: playing(2) waits until at least two players exist and the newest has
		// STARTED, then returns that newest one, not the second.
		assertTrue(AppHost.waitFor(10000, () -> players.size() >= count
				&& players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED));
		return players.get(players.size() - 1);
	}

	public static DataSource source(String url) {
		return DataSource.toDataSource(url);
	}

	public static ActivityController<PlayerActivity_> player(Intent it) {
		// setup() takes the activity through create, start and resume; the controller is returned
		// so a test can later pause, stop and destroy it.
		return Robolectric.buildActivity(PlayerActivity_.class, it).setup();
	}

	public static ActivityController<PlayerActivity_> player(String param) {
		// param is the player's JSON-like text with unquoted keys, put into the intent through the
		// generated builder.
		return player(PlayerActivity_.intent(RuntimeEnvironment.getApplication()).param(param).get());
	}

	public static void idle(long ms) {
		// Advancing the paused main looper's clock by ms is what moves shadow playback positions
		// and runs delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(PlayerActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	static void click(PlayerActivity p, int id) {
		p.findViewById(id).performClick();
		// Runs what the click posted, so the assertions after click() see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's start up to the home screen, with the url extra a reminder's notification gives. */
	static HomeActivity_ home(String url) throws Exception {
		// Services start before the startup screen, which then starts the home screen once it is
		// done.
		AppHost.startServices();
		StartupActivity_ s = Robolectric.buildActivity(StartupActivity_.class).setup().get();
		Intent[] it = new Intent[1];
		// The one-element array lets the lambda store the started intent; startup gets up to 20000
		// to start it.
		assertTrue(AppHost.waitFor(20000, () -> (it[0] = shadowOf(s).getNextStartedActivity()) != null));
		// The url and title extras are added to the startup's own intent, as a reminder
		// notification's intent would carry them.
		return Robolectric.buildActivity(HomeActivity_.class, it[0].putExtra("url", url).putExtra("title", "Reminder"))
				.setup().get();
	}

	/** A bridge call as a page script makes it, on WebView's JavaBridge thread. */
	static void page(Runnable call) throws Exception {
		Thread t = new Thread(call, "JavaBridge");
		t.start();
		// join waits at most 10000, then the main looper runs whatever the call posted there.
		t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next(HomeActivity_ h) {
		Intent it = shadowOf(h).getNextStartedActivity();
		// Skips and consumes every other started intent; returns null when no player intent is
		// left.
		while (it != null && !it.getComponent().getClassName().equals(PlayerActivity_.class.getName()))
			it = shadowOf(h).getNextStartedActivity();
		return it;
	}

	@Test
	public void homeAndPageOpenThePlayer() throws Exception {
		media(CLIP, 60000);
		media(FILM, 60000);
		HomeActivity_ h = home(FILM);
		PlayerActivity_ p = player(next(h)).get();
		assertEquals(source(FILM), playing(1).getDataSource());
		assertEquals("Reminder", text(p, R.id.vc_movie_title));

		WebView w = h.findViewById(R.id.webView1);
		VcplayerExtend vc = (VcplayerExtend) shadowOf(w).getJavascriptInterface("Vcplayer");
		// Object form of play with success and failure callback names; the success name must show
		// up in the last loaded URL.
		page(() -> vc.play("{title:'Show',url:'" + S + "/media/live.m3u8',getUrl:'" + S + "/juji?ProId=p100'}", "opened", "failed"));
		assertTrue(shadowOf(w).getLastLoadedUrl().contains("opened"));
		p = player(next(h)).get();
		assertEquals("the master playlist's variant plays", source(CLIP), playing(2).getDataSource());
		// The title and the two-entry album both come from the getUrl reply for p100.
		assertEquals("Show [1]", text(p, R.id.vc_movie_title));
		click(p, R.id.vc_movie_album);
		GridView g = p.findViewById(R.id.vc_mv_album);
		assertEquals(View.VISIBLE, g.getVisibility());
		assertEquals(2, g.getAdapter().getCount());
		assertEquals("2", ((TextView) g.getAdapter().getView(1, null, g).findViewById(R.id.txt_title)).getText());

		// Positional form of play; the false before the 0 marks ordinary, non-trial playback.
		page(() -> vc.play("Film", FILM, 0, 0, "", "", "", false, 0, "", "s", "f"));
		p = player(next(h)).get();
		assertEquals(source(FILM), playing(3).getDataSource());
		assertEquals("Film", text(p, R.id.vc_movie_title));

		// stop still starts a player intent, but that player finishes at once and creates no
		// MediaPlayer, so the count stays at 3.
		page(vc::stop);
		assertTrue(player(next(h)).get().isFinishing());
		assertEquals(3, players.size());
	}

	/** The buy dialogs shown so far. */
	static List<AlertDialog> buyDialogs() {
		List<AlertDialog> ls = new ArrayList<>();
		// Matches on the alert message prefix; String.valueOf keeps a dialog without a message
		// from throwing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("试看结束"))
				ls.add((AlertDialog) d);
		return ls;
	}

	@Test
	public void trialStopsAtItsEndWithBuyDialogWhileNormalPlayRunsOn() throws Exception {
		media(CLIP, 60000);
		HomeActivity_ h = home("");
		VcplayerExtend vc = (VcplayerExtend) shadowOf((WebView) h.findViewById(R.id.webView1)).getJavascriptInterface("Vcplayer");
		// true marks a trial with limit 3: after 2000 of clock no buy dialog shows, after 4000
		// exactly one does and playback has stopped.
		page(() -> vc.play("Trial", CLIP, 0, 0, "", "", "", true, 3, "", "s", "f"));
		PlayerActivity_ trial = player(next(h)).get();
		playing(1);
		idle(2000);
		assertFalse(AppHost.waitFor(2500, () -> buyDialogs().size() > 0));
		idle(2000);
		assertTrue(AppHost.waitFor(5000, () -> buyDialogs().size() == 1));
		assertFalse(trial.vitamioVideoView.isPlaying());
		// The negative button closes the trial player.
		buyDialogs().get(0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(trial.isFinishing());

		// The same limit with the trial flag false: 4000 of clock passes without a second buy
		// dialog and playback continues.
		page(() -> vc.play("Full", CLIP, 0, 0, "", "", "", false, 3, "", "s", "f"));
		PlayerActivity_ full = player(next(h)).get();
		playing(2);
		idle(4000);
		assertFalse(AppHost.waitFor(2500, () -> buyDialogs().size() > 1));
		assertTrue(full.vitamioVideoView.isPlaying());
	}

	@Test
	public void resumesLastEpisodeOrPosition() throws Exception {
		media(FILM, 60000);
		media(CLIP, 60000);
		String param = "{title:'M',url:'" + FILM + "',getUrl:'" + S + "/juji?ProId=p100'}";
		ActivityController<PlayerActivity_> c = player(param);
		assertEquals(source(FILM), playing(1).getDataSource());
		click(c.get(), R.id.vc_movie_album);
		GridView g = c.get().findViewById(R.id.vc_mv_album);
		// Picking position 1 in the album grid plays the second episode, CLIP.
		g.performItemClick(g.getAdapter().getView(1, null, g), 1, 0);
		assertEquals(source(CLIP), playing(2).getDataSource());
		idle(3000);
		long at = c.get().vitamioVideoView.getCurrentPosition();
		// Destroying the player stores the param's own url (FILM, not the episode) and the
		// position reached, as the pref checks below show.
		c.pause().stop().destroy();
		MyPref_ pref = new MyPref_(RuntimeEnvironment.getApplication());
		assertEquals(FILM, pref.lastPlayUrl().get());
		assertEquals(at, pref.lastPlayLoc().get());

		PlayerActivity_ p = player(param).get();
		assertEquals(source(CLIP), playing(3).getDataSource());
		// Reopening with the same param resumes the stored episode, CLIP, within 100 ms of the
		// saved position and titles it "M@2".
		assertEquals(at, p.vitamioVideoView.getCurrentPosition(), 100);
		assertEquals("M@2", text(p, R.id.vc_movie_title));
		assertEquals(p.getString(R.string.info_resume_last_play_set), ShadowToast.getTextOfLatestToast());

		// Without getUrl there is no episode list, so FILM itself resumes at the saved position,
		// and the stored episode index becomes -1.
		p = player("{title:'M',url:'" + FILM + "'}").get();
		assertEquals(source(FILM), playing(4).getDataSource());
		assertEquals(at, p.vitamioVideoView.getCurrentPosition(), 100);
		assertEquals(p.getString(R.string.info_resume_last_play_location), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, pref.lastJujiIndex().get());
	}

	@Test
	public void liveSwitchesChannelsWithinTheList() throws Exception {
		String a = S + "/tv/a-hd.mp4", b = S + "/tv/b-hd.mp4";
		media(a, 600000);
		media(b, 600000);
		// With ishd true the tv_url entries are the ones played, not mobileUrl; cidx 0 starts at
		// channel A.
		PlayerActivity_ p = player("{title:'A',url:'" + a + "',isLive:true,ishd:true,cidx:0,dataList:["
				+ "{tv_name:'A',tv_url:'" + a + "',mobileUrl:'" + S + "/tv/a.mp4'},"
				+ "{tv_name:'B',tv_url:'" + b + "',mobileUrl:'" + S + "/tv/b.mp4'}]}").get();
		playing(1);
		// Previous on the first channel and next on the last change nothing, which the unchanged
		// player counts prove.
		click(p, R.id.vc_fprev);
		assertEquals(1, players.size());
		click(p, R.id.vc_fnext);
		assertEquals(source(b), playing(2).getDataSource());
		assertEquals("B", text(p, R.id.vc_movie_title));
		click(p, R.id.vc_fnext);
		assertEquals(2, players.size());
		click(p, R.id.vc_fprev);
		assertEquals(source(a), playing(3).getDataSource());
		assertEquals("A", text(p, R.id.vc_movie_title));
	}

	@Test
	public void seekModeMoves15sWithinTheDuration() throws Exception {
		media(FILM, 60000);
		PlayerActivity_ p = player("{title:'M',url:'" + FILM + "'}").get();
		ShadowMediaPlayer sp = playing(1);
		idle(20000);
		long at = p.vitamioVideoView.getCurrentPosition();
		// In live mode these buttons switch channels; here they seek 15000: at 20000 the first tap
		// lands at 5000.
		click(p, R.id.vc_fprev);
		assertEquals(at - 15000, p.vitamioVideoView.getCurrentPosition());
		assertTrue(p.vitamioVideoView.isPlaying());
		// No idle, so the seek stays pending: 5000 - 15000 is clamped to 0.
		p.findViewById(R.id.vc_fprev).performClick();
		assertEquals(0, sp.getPendingSeek());
		// While that seek is still in flight the next tap is refused with is_seeking, and the
		// position settles at 0.
		click(p, R.id.vc_fnext);
		assertEquals(p.getString(R.string.is_seeking), ShadowToast.getTextOfLatestToast());
		assertEquals(0, p.vitamioVideoView.getCurrentPosition());
		click(p, R.id.vc_fnext);
		assertEquals(15000, p.vitamioVideoView.getCurrentPosition());
		idle(40000);
		// At 55000 a step of 15000 would pass the end, so the pending seek is clamped to the 60000
		// duration.
		p.findViewById(R.id.vc_fnext).performClick();
		assertEquals(60000, sp.getPendingSeek());
	}

	@Test
	public void volumeKeysAndBarSetMusicStreamAndMuteIcon() throws Exception {
		media(FILM, 60000);
		PlayerActivity_ p = player("{title:'M',url:'" + FILM + "'}").get();
		playing(1);
		AudioManager am = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = p.findViewById(R.id.vc_seek_vol);
		ImageButton mute = p.findViewById(R.id.vc_mute);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// Each volume key moves the music stream one step, 2 to 3 and back to 2, and both key
		// presses report handled.
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, bar.getProgress());
		assertEquals(R.drawable.player_sound_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
		bar.setProgress(0);
		// setProgress alone does not apply the volume; the stop-tracking callback does, which sets
		// the stream to 0 and swaps the icon to sound-off.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.player_sound_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playbackErrorShowsDialogThatClosesThePlayer() throws Exception {
		// The error fires once playback reaches 1000, so idle(1000) below is what brings the
		// dialog up.
		media(FILM, 60000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -5);
		PlayerActivity_ p = player("{title:'M',url:'" + FILM + "'}").get();
		playing(1);
		idle(1000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().contains("网络异常"));
		assertFalse(p.isFinishing());
		// The player stays open until the dialog's positive button closes it.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
	}

	/** Home's reminder dialog opens the player with title and url extras and no play info. */
	@Test
	public void urlExtraWithoutPlayInfoPlays() throws Exception {
		// Only title and url extras are set, with no play info param; the url alone must start
		// playback and the title must still show.
		media(FILM, 60000);
		PlayerActivity_ p = player(PlayerActivity_.intent(RuntimeEnvironment.getApplication()).title("M").url(FILM).get()).get();
		assertEquals(source(FILM), playing(1).getDataSource());
		assertEquals("M", text(p, R.id.vc_movie_title));
	}
}
