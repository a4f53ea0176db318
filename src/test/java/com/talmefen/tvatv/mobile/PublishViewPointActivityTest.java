/*
 * Checks the screen for publishing captured frames: captures from the player, choosing frames in a
 * grid, writing text, and queuing the upload. The publish helper puts frames in the application's
 * screencap store, sets the stored user id and opens the screen with the same extras the player's
 * edit button sends. Choose, chosen, next and page drive and read that screen. The first page is
 * for choosing and the second for text. Next must succeed on the first page before the text page
 * exists to type in. Before each test, serve and watchPlayers run. After each test the services
 * stop and the upload property is cleared. The server stops once, after the whole class.
 */
package com.talmefen.tvatv.mobile;

import static com.talmefen.tvatv.mobile.player.PlayerActivityTest.S;
import static com.talmefen.tvatv.mobile.player.PlayerActivityTest.idle;
import static com.talmefen.tvatv.mobile.player.PlayerActivityTest.media;
import static com.talmefen.tvatv.mobile.player.PlayerActivityTest.player;
import static com.talmefen.tvatv.mobile.player.PlayerActivityTest.playing;
import static com.talmefen.tvatv.mobile.player.PlayerActivityTest.serve;
import static com.talmefen.tvatv.mobile.player.PlayerActivityTest.watchPlayers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.player.PlayerActivity_;
import com.talmefen.tvatv.mobile.util.ScreencapUtil;
import com.talmefen.tvatv.view.TitleBarView;

import io.vov.vitamio.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishViewPointActivityTest {
	/**
	 * UP is sent as postMySaysUrl, and the upload test expects it back as the task's remote URL.
	 */
	static final String FILM = S + "/media/film.mp4", UP = S + "/upload";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	TvatvApplication app;

	@Before
	public void setUp() throws Exception {
		serve();
		watchPlayers();
		app = (TvatvApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Only the upload test sets this property. Clearing it keeps that test's upload folder out
		// of later tests.
		System.clearProperty("server.uploads");
		AppHost.stopServices();
	}

	@AfterClass
	public static void stopServer() {
		server.PageServer.stop();
	}

	/**
	 * A solid 320 by 240 frame. The upload test expects two chosen frames to arrive as one 320 by
	 * 480 image.
	 */
	static Bitmap frame(int color) {
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * inJustDecodeBounds fills outWidth and outHeight without decoding pixels, so saved files can
	 * be sized cheaply.
	 */
	static BitmapFactory.Options bounds(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o;
	}

	/** The edit screen as the player's edit button opens it, over the given captures and user. */
	ActivityController<PublishViewPointActivity_> publish(int captures, String userId) {
		// Each capture gets a different red level: 0, 30, 60 and so on, so seven captures reach
		// 180 and stay below 255.
		for (int i = 0; i < captures; i++)
			app.getScreencap().addBitmap(frame(Color.rgb(30 * i, 0, 0)));
		// An empty user id is how choosesAtMostSixAndAsksALoggedOutUserToLogIn makes the user
		// logged out.
		new MyPref_(app).edit().userId().put(userId).apply();
		return Robolectric.buildActivity(PublishViewPointActivity_.class,
				PublishViewPointActivity_.intent(app).postMySaysUrl(UP).ProId("p100").get()).setup();
	}

	static View item(PublishViewPointActivity a, int pos) {
		GridView g = a.findViewById(R.id.grid_all_image);
		// Asks the adapter for a fresh view each time, so selection is read from what the adapter
		// would draw now.
		return g.getAdapter().getView(pos, null, g);
	}

	static void choose(PublishViewPointActivity a, int... pos) {
		GridView g = a.findViewById(R.id.grid_all_image);
		for (int p : pos)
			g.performItemClick(item(a, p), p, 0);
	}

	static boolean chosen(PublishViewPointActivity a, int pos) {
		return item(a, pos).findViewById(R.id.selector).getVisibility() == View.VISIBLE;
	}

	/**
	 * Bar is titleBar1 on the choosing page and titleBar2 on the text page. Idling the main looper
	 * lets work posted by the click finish before the test asserts.
	 */
	static void next(PublishViewPointActivity a, int bar) {
		((TitleBarView) a.findViewById(bar)).getRightButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int page(PublishViewPointActivity a) {
		// 0 is the choosing page and 1 is the text page.
		return ((ViewFlipper) a.findViewById(R.id.fliper)).getDisplayedChild();
	}

	@Test
	public void captureKeepsTheFrameAndEditOpensPublish() throws Exception {
		media(FILM, 60000);
		PlayerActivity_ p = player("{title:'M',url:'" + FILM + "',proId:'p100',postMySaysUrl:'" + UP + "'}").get();
		playing(1);
		View edit = p.findViewById(R.id.vc_edit_screencap);
		// No frame has been registered yet, so this first capture fails and the edit button stays
		// hidden.
		p.findViewById(R.id.vc_screencap).performClick();
		assertEquals(p.getString(R.string.screencap_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, edit.getVisibility());

		idle(2000);
		// The frame is registered at the video's current position converted from milliseconds to
		// microseconds, so the next capture finds it.
		ShadowMediaMetadataRetriever.addFrame(FILM, ((VideoView) p.findViewById(R.id.vitamioVideoView1)).getCurrentPosition() * 1000, frame(Color.RED));
		p.findViewById(R.id.vc_screencap).performClick();
		ScreencapUtil ut = app.getScreencap();
		assertEquals(1, ut.getCount());
		assertEquals(240, bounds(ut.getBitmapPath(ut.getAllKeys().iterator().next())).outHeight);
		assertEquals(View.VISIBLE, edit.getVisibility());

		edit.performClick();
		// The edit click only records the intent, so the test starts the screen itself to check
		// that it sees the one capture.
		Intent it = shadowOf(p).getNextStartedActivity();
		assertEquals(PublishViewPointActivity_.class.getName(), it.getComponent().getClassName());
		assertEquals(UP, it.getStringExtra("postMySaysUrl"));
		assertEquals("p100", it.getStringExtra("ProId"));
		PublishViewPointActivity_ a = Robolectric.buildActivity(PublishViewPointActivity_.class, it).setup().get();
		assertEquals(1, ((GridView) a.findViewById(R.id.grid_all_image)).getAdapter().getCount());
	}

	@Test
	public void choosesAtMostSixAndAsksALoggedOutUserToLogIn() {
		PublishViewPointActivity_ a = publish(7, "").get();
		// The seventh click is refused with the max_count toast. Items 0 to 5 stay chosen and item
		// 6 does not.
		choose(a, 0, 1, 2, 3, 4, 5, 6);
		assertEquals(a.getString(R.string.max_count), ShadowToast.getTextOfLatestToast());
		assertTrue(chosen(a, 5));
		assertFalse(chosen(a, 6));
		// Clicking 0 again clears it, which frees the sixth slot for item 6.
		choose(a, 0, 6);
		assertFalse(chosen(a, 0));
		assertTrue(chosen(a, 6));

		// With an empty user id, next shows the log-in toast and the screen stays on the choosing
		// page.
		next(a, R.id.titleBar1);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("请先登录"));
		assertEquals(0, page(a));
	}

	@Test
	public void nextNeedsAChoiceAndTextIsCutAt140WithTheCounter() {
		PublishViewPointActivity_ a = publish(1, "1001").get();
		// With nothing chosen, next shows a toast and stays on page 0.
		next(a, R.id.titleBar1);
		assertEquals("您没有选择照片", ShadowToast.getTextOfLatestToast());
		assertEquals(0, page(a));
		choose(a, 0);
		next(a, R.id.titleBar1);
		assertEquals(1, page(a));
		EditText ed = a.findViewById(R.id.edit_viewpoint);
		TextView count = a.findViewById(R.id.txt_text_count);
		String left = a.getString(R.string.info_chart_count_lest);
		// The counter shows what is left of 140 characters. It reads 140 at first and 137 after
		// "abc". After 150 more characters the text is cut at 140 and the counter reads 0.
		assertEquals(String.format(left, 140), count.getText().toString());
		ed.append("abc");
		assertEquals(String.format(left, 137), count.getText().toString());
		ed.append("x".repeat(150));
		assertEquals(140, ed.getText().length());
		assertEquals(String.format(left, 0), count.getText().toString());
	}

	@Test
	public void loggedInUsersCompositeIsQueuedAndReachesTheServer() throws Exception {
		File dir = tmp.newFolder();
		// The folder must be set before startServices so that uploads are written into it.
		System.setProperty("server.uploads", dir.getPath());
		AppHost.startServices();
		PublishViewPointActivity_ a = publish(2, "1001").get();
		// Binding and then idling lets the task manager connect before the observer is added.
		app.getTaskServiceBinder(a, null).bind();
		shadowOf(Looper.getMainLooper()).idle();
		AtomicReference<ITaskManager.TaskInfo> done = new AtomicReference<>();
		// Records the task info whenever its stat is 2; the wait below ends at the first such
		// report.
		app.getTaskManager().getTaskStatChangedObservable().addObserver((o, x) -> {
			ITaskManager.TaskInfo i = ((ITaskManager.TaskStatChangedObservable) o).getInfo();
			if (i.stat == 2)
				done.set(i);
		});

		choose(a, 0, 1);
		next(a, R.id.titleBar1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bzImageView1).getVisibility());
		((EditText) a.findViewById(R.id.edit_viewpoint)).append("Great film");
		// On the text page, the second title bar's right button publishes and closes the screen.
		next(a, R.id.titleBar2);
		assertTrue(a.isFinishing());
		assertTrue(AppHost.waitFor(10000, () -> done.get() != null));
		ITaskManager.TaskInfo i = done.get();
		assertEquals(UP, i.remoteUrl);
		assertEquals("1001", i.params.get("UserId"));
		assertEquals("p100", i.params.get("ProId"));
		assertEquals("Great film", i.params.get("Content"));
		// One publish gives exactly one uploaded file. Its form fields and its 320 by 480 image
		// are checked below.
		File[] sent = dir.listFiles();
		assertEquals(1, sent.length);
		assertTrue(UploadJobsTest.formOf(sent[0].toPath()).containsAll(Arrays.asList("UserId=1001", "ProId=p100", "Content=Great film")));
		BitmapFactory.Options o = bounds(sent[0].getPath());
		assertEquals(320, o.outWidth);
		assertEquals(480, o.outHeight);
	}

	@Test
	public void leavingKeepsTheChoicesAndMovesCapturesToTheGalleryWhenAsked() {
		ActivityController<PublishViewPointActivity_> c = publish(2, "1001");
		CheckBox save = c.get().findViewById(R.id.ck_set_save);
		// Both boxes are cleared before the screen is destroyed, which is when they are written to
		// preferences. With saving off, both captures stay in the store.
		save.setChecked(false);
		((CheckBox) c.get().findViewById(R.id.ck_set_publish)).setChecked(false);
		c.pause().stop().destroy();
		MyPref_ pref = new MyPref_(app);
		assertFalse(pref.saveToPhoto().get());
		assertFalse(pref.publish().get());
		assertEquals(2, app.getScreencap().getCount());

		// No new captures are added. The screen restores both unchecked boxes from preferences,
		// and the two earlier captures are still stored.
		c = publish(0, "1001");
		save = c.get().findViewById(R.id.ck_set_save);
		assertFalse(save.isChecked());
		assertFalse(((CheckBox) c.get().findViewById(R.id.ck_set_publish)).isChecked());
		save.setChecked(true);
		ShadowContentResolver cr = shadowOf(app.getContentResolver());
		ByteArrayOutputStream[] out = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
		// Streams are registered for media ids 1 and 2, where the two saved captures are expected
		// to be written.
		for (int n = 0; n < 2; n++)
			cr.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (n + 1)), out[n]);
		// With saving on, destroying the screen moves both captures out: the store is empty, two
		// inserts are recorded and each stream decodes to a 320-wide image.
		c.pause().stop().destroy();
		assertEquals(0, app.getScreencap().getCount());
		assertEquals(2, cr.getInsertStatements().size());
		for (ByteArrayOutputStream o : out)
			assertEquals(320, BitmapFactory.decodeByteArray(o.toByteArray(), 0, o.size()).getWidth());
	}

	@Test
	public void counterFollowsDeletionsAndAReplacedSelectionKeepsItsText() {
		PublishViewPointActivity_ a = publish(1, "1001").get();
		choose(a, 0);
		next(a, R.id.titleBar1);
		EditText ed = a.findViewById(R.id.edit_viewpoint);
		TextView count = a.findViewById(R.id.txt_text_count);
		String left = a.getString(R.string.info_chart_count_lest);
		// The text is 140 characters; deleting the last 10 leaves 130, so the counter reads 10.
		ed.append("x".repeat(140));
		ed.getText().delete(130, 140);
		assertEquals(String.format(left, 10), count.getText().toString());
		// Replacing 20 characters with 15 leaves 125, so the counter reads 15.
		ed.getText().replace(0, 20, "y".repeat(15));
		assertEquals(125, ed.getText().length());
		assertEquals(String.format(left, 15), count.getText().toString());
	}
}
