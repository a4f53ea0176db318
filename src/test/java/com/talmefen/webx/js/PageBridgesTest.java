/*
 * Calls the page bridges of a live HomeActivity_ and checks both the Android side effect and the
 * script sent back to the page. AppStart.bridge fetches a bridge by name, each call goes through
 * AppStart.page, and AppStart.js returns the last script loaded. Expected values are javascript:
 * URLs that apply the OK or NO callback to an argument. Robolectric shadows supply the dialogs,
 * phone, location, package manager, storage state and activity results each bridge uses.
 */
package com.talmefen.webx.js;

import static com.talmefen.tvatv.mobile.AppStart.bridge;
import static com.talmefen.tvatv.mobile.AppStart.js;
import static com.talmefen.tvatv.mobile.AppStart.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.AppHost;
import com.talmefen.tvatv.mobile.AppStart;
import com.talmefen.tvatv.mobile.HomeActivity;
import com.talmefen.tvatv.mobile.HomeActivity_;
import com.talmefen.tvatv.mobile.IphonePopDialog;
import com.talmefen.tvatv.mobile.MediaRows;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.PageServer;

/** Jobs 5, 16, 17 and 20: the Session, Dialog, Dialer, Guid, geolocation and weixin bridges as home's page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
	/**
	 * Callback sources passed to every bridge; each expected script applies one of them to the
	 * result.
	 */
	static final String OK = "function(a){ok(a)}", NO = "function(){no()}";
	HomeActivity_ home;

	@Before
	public void setUp() throws Exception {
		PageServer.stop(); // so that no update offer pops over these dialogs
		// Points the private id file into the app's files folder; sessionKeepsValues reads it
		// back.
		HomeActivity.priv_id_file_path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "priv_id").getPath();
		home = AppStart.home().get();
	}

	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	static String ok(String arg) {
		// e.g. ok("'red'") is javascript:(function(a){ok(a)})('red').
		return "javascript:(" + OK + ")(" + arg + ")";
	}

	@Test
	public void sessionKeepsValues() throws Exception {
		SessionExtend s = bridge(home, "Session");
		// set answers OK with the key, get matches case exactly so Color gets null, remove answers
		// OK with null, and a second remove runs NO.
		page(() -> s.set("color", "red", OK, NO));
		assertEquals(ok("'color'"), js(home));
		page(() -> s.get("Color", OK, NO));
		assertEquals(ok("null"), js(home));
		page(() -> s.get("color", OK, NO));
		assertEquals(ok("'red'"), js(home));
		page(() -> s.remove("color", OK, NO));
		assertEquals(ok("null"), js(home));
		page(() -> s.remove("color", OK, NO));
		assertEquals("javascript:(" + NO + ")(null)", js(home));

		// The easy calls return values directly and ignore key case; a missing key reads as the
		// empty string.
		assertTrue(s.easyset("Theme", "dark"));
		assertEquals("dark", s.easyget("THEME"));
		assertTrue(s.easyhas("theme"));
		assertTrue(s.easyremove("tHeme"));
		assertFalse(s.easyremove("theme"));
		assertEquals("", s.easyget("theme"));
		// memset and memget also match keys regardless of case.
		s.memset("Tab", "3");
		assertEquals("3", s.memget("TAB"));

		String priv = Files.readString(new File(HomeActivity.priv_id_file_path).toPath());
		// The device id is a network interface address when the host has a long enough one,
		// otherwise the private id written to the file.
		assertEquals(nicAddress() != null ? nicAddress() : priv, s.getDeviceID());
	}

	/** The first network interface address getDeviceID reads before the private id, if the host has one. */
	static String nicAddress() throws Exception {
		// Interfaces are tried in this order, and the first address of at least 15 characters wins
		// with its colons removed, e.g. aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
		for (String n : new String[] { "wlan0", "wifi0", "wifi1", "eth0", "eth1", "dummy0", "dummy1", "bond0", "bond1", "p2p0", "p2p1" }) {
			File f = new File("/sys/class/net/" + n + "/address");
			String a = f.isFile() ? Files.readAllLines(f.toPath()).get(0) : "";
			if (a.length() >= 15)
				return a.replace(":", "");
		}
		return null;
	}

	@Test
	public void dialogShowPlusAutoHiddenForceHidden() throws Exception {
		DialogExtend d = bridge(home, "Dialog");
		// An empty button list shows no dialog.
		page(() -> d.plus("[]", null, null));
		assertNull(ShadowDialog.getLatestDialog());

		page(() -> d.show("Saved", OK, NO));
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(ad).getMessage().toString());
		// The positive button, then an idle looper, delivers OK with null.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ok("null"), js(home));

		page(() -> d.plus("[{\"name\":\"Share\",\"action\":\"share()\"},{\"name\":\"Keep\",\"action\":\"keep()\"}]", "function(){sheet()}", NO));
		// The sheet's callback runs as soon as it shows, before any button is picked.
		assertEquals("javascript:(function(){sheet()})(null)", js(home));
		Dialog pop = ShadowDialog.getLatestDialog();
		assertTrue(pop instanceof IphonePopDialog.PopButtonList && pop.isShowing());
		ViewGroup sheet = (ViewGroup) ((ViewGroup) pop.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup buttons = (ViewGroup) sheet.getChildAt(0);
		// Two buttons plus one more child make three; tapping the second runs its action, keep().
		assertEquals(3, buttons.getChildCount());
		buttons.getChildAt(1).performClick();
		assertEquals("javascript:keep()", js(home));

		page(() -> d.autoHidden("Loading", "1500", OK, NO));
		Dialog gif = ShadowDialog.getLatestDialog();
		assertEquals("Loading", ((TextView) gif.findViewById(R.id.txt_text)).getText().toString());
		assertTrue(gif.isShowing());
		// The 1500 ms dialog closes by itself; 10 seconds is only the upper bound of the wait.
		assertTrue(AppHost.waitFor(10000, () -> !gif.isShowing()));

		page(() -> d.autoHidden("Wait", "10000", null, null));
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// forceHidden closes the 10 second dialog well before its time.
		page(d::forceHidden);
		assertFalse(wait.isShowing());
	}

	@Test
	public void dialerGuidAndGeolocation() throws Exception {
		DialerExtend dialer = bridge(home, "Dialer");
		page(() -> dialer.call("010-8888-1234", OK, NO));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The call waits for confirmation: nothing starts before the positive button.
		assertTrue(shadowOf(ask).getMessage().toString().contains("010-8888-1234"));
		assertNull(shadowOf(home).getNextStartedActivity());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dashes are dropped from the number in the tel: Uri.
		assertEquals(Uri.parse("tel:01088881234"), call.getData());

		// The permission and device id are set only here; guidWithoutDeviceIdRunsFail runs with
		// neither.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		GuidExtend guid = bridge(home, "Guid");
		page(() -> guid.get(OK, NO));
		// The answer is the last ten digits of the 15-digit id set above.
		assertEquals(ok("'8035643809'"), js(home));

		LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.4);
		fix.setLatitude(39.9);
		// A GPS fix delivered to the shadow location manager before the bridge is asked.
		shadowOf(lm).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		GeoLocationExtend geo = bridge(home, "geolocation");
		page(() -> geo.getInfo(OK, NO));
		// Longitude comes first, then latitude, each to six decimals.
		assertEquals(ok("'116.400000,39.900000'"), js(home));
	}

	@Test
	public void weixinPostsThroughWeChatOrFails() throws Exception {
		weixinExtend wx = bridge(home, "weixin");
		page(() -> wx.post("hello", OK, NO));
		// Without the package installed, the bridge shows this toast and runs NO.
		assertEquals("微信未安装", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:(" + NO + ")(null)", js(home));

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Installing the package and an activity that takes text/plain ACTION_SEND lets the post
		// resolve.
		shadowOf(home.getPackageManager()).installPackage(wechat);
		ComponentName share = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareUI");
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("text/plain");
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(share);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(share, f);
		page(() -> wx.post("hello", OK, NO));
		assertEquals(ok("null"), js(home));
		Intent sent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.tencent.mm", sent.getPackage());
		// The text travels as EXTRA_TEXT in an intent aimed at that package.
		assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void guidWithoutDeviceIdRunsFail() throws Exception {
		GuidExtend guid = bridge(home, "Guid");
		page(() -> guid.get(OK, NO));
		// No device id is set in this test, so NO runs.
		assertEquals("javascript:(" + NO + ")(null)", js(home));
	}

	/** The last dialog on show that passes the test (a server on the port may offer an update over it). */
	static Dialog showing(Predicate<Dialog> test) {
		// Keeps the last match, so a later dialog wins over an earlier one.
		Dialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && test.test(d))
				last = d;
		return last;
	}

	/** Answers the gallery the home screen opened with a picked Uri that no media row has. */
	void pickMissingRow() {
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		// Checks the gallery was opened with ACTION_PICK before answering it.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Row 99 is absent from the MediaRows provider.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/99")));
	}

	@Test
	public void uploadBridgesFromPageWithoutSdCardOrPickedRow() throws Exception {
		// With external storage removed, Show brings up the sd_not_ready alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SupperUploadExtend su = bridge(home, "SupperUpload");
		page(() -> su.Show("image", "/upload", "[]", OK, NO));
		String sd = home.getString(R.string.sd_not_ready);
		assertNotNull(showing(d -> d instanceof AlertDialog && sd.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaRows under the media authority, so the picked Uri is looked up there.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		page(() -> su.Show("image", "/upload", "[]", OK, NO));
		showing(d -> d.findViewById(R.id.bt_gallery) != null).findViewById(R.id.bt_gallery).performClick();
		pickMissingRow();
		Intent edit = shadowOf(home).getNextStartedActivity();
		// With no row for the Uri, the edit screen is given the Uri's own path.
		assertEquals("/external/images/media/99", edit.getStringExtra("path"));

		ImageUploadExtend iu = bridge(home, "ImageUpload");
		page(() -> iu.upload("/upload", "[]", OK, NO));
		Dialog pop = showing(d -> d instanceof IphonePopDialog.PopButtonList);
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) pop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The first sheet button opens the gallery.
		buttons.getChildAt(0).performClick();
		pickMissingRow();
		ShadowLooper.idleMainLooper();
		// After the missing row, the last started activity is still a pick rather than an edit
		// screen, and the page gets NO.
		assertEquals(Intent.ACTION_PICK, shadowOf(home).getNextStartedActivity().getAction());
		assertEquals("javascript:(" + NO + ")(null)", js(home));
	}
}
