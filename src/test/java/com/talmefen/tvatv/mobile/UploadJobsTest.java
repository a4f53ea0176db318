/*
 * Drives the upload features from the app's start against the local PageServer: each test calls a
 * JavaScript bridge object of the home screen's first ComboWebView directly, then plays Android's
 * part by answering activities started for a result, opening the intents the app sends and
 * clicking its buttons. Outcomes are read from the last javascript: URL the WebView loaded, rows
 * inserted into the MediaRows provider, new files in the server's uploads folder and the forms the
 * server recorded. startApp rebuilds home, web and media before every test, while the server stops
 * only after the whole class. Upload checks take an uploads() snapshot before acting and hand it
 * to newUpload afterwards.
 */
package com.talmefen.tvatv.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralteza.homestar.mobile.R;
import com.talmefen.webx.ComboWebView;
import com.talmefen.webx.js.ImageUploadExtend;
import com.talmefen.webx.js.ImageWindowExtend;
import com.talmefen.webx.js.SupperUploadExtend;
import com.talmefen.webx.js.TaskExtend;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.PageServer;

/** Jobs 8-11: image preview, avatar upload, super upload and the upload tasks, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobsTest {
	/**
	 * The port comes from PageServer.port() when the class loads, so page and upload URLs point at
	 * the server that startApp starts.
	 */
	static final String SERVER = "http://127.0.0.1:" + PageServer.port();
	/**
	 * Relative path, resolved against the working directory of the test run; gallery() copies it
	 * and assertSentWhole compares uploads with it byte for byte.
	 */
	static final Path SAMPLE = Paths.get("stubs/server/data/files/images/sample.png");
	/**
	 * home, web and media are replaced in startApp before each test, so no test sees another's
	 * activity, WebView or gallery rows.
	 */
	HomeActivity_ home;
	WebView web;
	MediaRows media;

	@Before
	public void startApp() throws Exception {
		PageServer.start();
		// Saving needs mounted storage; the missing-image test switches to MEDIA_REMOVED on
		// purpose to reach the not-ready alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaRows under the MediaStore authority, so both gallery() and the app's own
		// saves land in media.rows, which the save assertions read.
		media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		home = AppStart.home().get();
		// The first child of the switch_webs container is the ComboWebView whose WebView carries
		// the bridge objects that bridge() looks up.
		web = ((ComboWebView) ((ViewGroup) home.findViewById(R.id.switch_webs)).getChildAt(0)).getWebView();
	}

	@After
	public void stopApp() {
		// Runs after every test, undoing the service start that AppStart.home performs.
		AppHost.stopServices();
	}

	@AfterClass
	public static void stopServer() {
		PageServer.stop();
	}

	@SuppressWarnings("unchecked")
	<T> T bridge(String name) {
		// The unchecked cast takes T from the caller's variable, so asking for the wrong type
		// fails with ClassCastException at the assignment; name is the name the interface was
		// registered under.
		return (T) shadowOf(web).getJavascriptInterface(name);
	}

	String lastJs() {
		// The bridges answer the page by loading javascript: URLs, so the last loaded URL shows
		// which callback ran last.
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Puts a copy of sample.png into the gallery; its content Uri. */
	Uri galleryImage() throws Exception {
		return gallery(SAMPLE, "pic.png", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	/** Puts a copy of src into a gallery table under name; its content Uri. */
	Uri gallery(Path src, String name, Uri table) throws Exception {
		File f = new File(home.getCacheDir(), name);
		// The copy goes to the cache dir so the source under stubs is never touched;
		// REPLACE_EXISTING lets several calls in one test reuse pic.png.
		Files.copy(src, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ContentValues v = new ContentValues();
		// Only the DATA column is set, holding the copy's path; the returned Uri is whatever the
		// provider's insert hands back.
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		return media.insert(table, v);
	}

	/** Answers the activity the home screen started for a result, as the chosen app would. */
	IntentForResult answer(int resultCode, Intent data) {
		// Takes the oldest start-for-result not yet consumed and delivers the answer to
		// onActivityResult with that start's request code; the record is returned so callers can
		// check its action.
		IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(r.intent, resultCode, data);
		return r;
	}

	Set<Path> uploads() throws Exception {
		// Creating the folder first keeps Files.list from failing before anything was ever
		// uploaded.
		Files.createDirectories(PageServer.uploads());
		// try-with-resources closes the directory stream that Files.list opens.
		try (Stream<Path> s = Files.list(PageServer.uploads())) {
			return s.collect(Collectors.toSet());
		}
	}

	Path newUpload(Set<Path> before) throws Exception {
		// A copy, so removing the snapshot does not change the set uploads() returned.
		Set<Path> now = new HashSet<Path>(uploads());
		now.removeAll(before);
		// Exactly one new file must appear: before {a} and now {a, b} give b, while none or two
		// new files fail here.
		assertEquals(1, now.size());
		return now.iterator().next();
	}

	/** The parts of the form the server stand-in stored sent with; a file part ends with its name. */
	static List<String> formOf(Path sent) {
		// Returns the first recorded form with a part like "file ... name"; for a stored file
		// up1.jpg the part must end with " up1.jpg".
		for (List<String> form : PageServer.forms())
			for (String part : form)
				if (part.startsWith("file ") && part.endsWith(" " + sent.getFileName()))
					return form;
		// Reached only when no recorded form names the file, so a missing upload fails with the
		// path in the message.
		throw new AssertionError("no form sent " + sent);
	}

	/** Opens the activity an intent the app sent names, as Android would. */
	static <T extends Activity> T open(Class<T> cls, Intent it) {
		// Checks that the intent targets cls before building, so an intent for another screen
		// fails here instead of starting the wrong activity.
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	static ImagePreviewUploadActivity_ preview(Intent it) {
		return open(ImagePreviewUploadActivity_.class, it);
	}

	@Test
	public void imageWindowShowsServedImageAndSavesItToGallery() throws Exception {
		ImageWindowExtend iw = bridge("ImageWindow");
		// The second argument is the success callback, which runs at once: the next line expects
		// javascript:shown().
		iw.show(SERVER + "/images/sample.png", "shown()", "");
		assertEquals("javascript:shown()", lastJs());
		Intent it = shadowOf(home).getNextStartedActivity();
		// The mode extra must be present and 0; -1 only marks that it is missing.
		assertEquals(0, it.getIntExtra("mode", -1));
		ImagePreviewUploadActivity_ a = preview(it);
		// loading turns INVISIBLE once the image is shown; waitFor gets a 10000 limit because the
		// load runs off the main thread.
		assertTrue(AppHost.waitFor(10000, () -> a.loading.getVisibility() == View.INVISIBLE));
		Bitmap shown = ((BitmapDrawable) a.img.getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		// btRight saves the shown image: a save_ok toast, one gallery row typed image/jpeg, and a
		// file at its _data path that decodes to the same 64x48.
		a.btRight.performClick();
		assertEquals(a.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(1, media.rows.size());
		assertEquals("image/jpeg", media.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
		Bitmap saved = BitmapFactory.decodeFile(media.rows.get(0).getAsString("_data"));
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());
	}

	@Test
	public void imageWindowMissingImageAndUnmountedStorageSaveNothing() throws Exception {
		ImageWindowExtend iw = bridge("ImageWindow");
		// none.png gives no image, so the preview toasts load_fail and leaves its loading view
		// VISIBLE.
		iw.show(SERVER + "/images/none.png", "", "");
		ImagePreviewUploadActivity_ a = preview(shadowOf(home).getNextStartedActivity());
		String fail = a.getString(R.string.load_fail);
		assertTrue(AppHost.waitFor(10000, () -> fail.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, a.loading.getVisibility());
		// Storage is unmounted before the tap, so saving shows the sd_not_ready alert and inserts
		// no row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.btRight.performClick();
		assertEquals(a.getString(R.string.sd_not_ready),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(media.rows.isEmpty());
	}

	/** ImageUpload.upload, gallery button, the picked image handed back; the preview it opens. */
	IntentForResult pickForUpload(String url, String params) throws Exception {
		// The image goes into the gallery before the upload starts, so the picked Uri already
		// resolves when the pick is answered.
		Uri pic = galleryImage();
		ImageUploadExtend iu = bridge("ImageUpload");
		// ok() and failed() are the success and failure callbacks that the upload tests later read
		// back from lastJs().
		iu.upload(url, params, "ok()", "failed()");
		// The upload call shows the choice dialog; its first child is the option that starts a
		// gallery pick, as the ACTION_PICK check confirms.
		IphonePopDialog pop = (IphonePopDialog) ShadowDialog.getLatestDialog();
		((ViewGroup) pop.v).getChildAt(0).performClick();
		assertEquals(Intent.ACTION_PICK, answer(Activity.RESULT_OK, new Intent().setData(pic)).intent.getAction());
		// Answering the pick makes the home screen start the preview for a result; that start is
		// returned so its answer can be delivered later.
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/** Hands the finished preview's result back to the home screen. */
	void returnResult(IntentForResult up, Activity a) {
		// The preview must have finished itself before its result code is passed back; data is
		// always null here.
		assertTrue(a.isFinishing());
		shadowOf(home).receiveResult(up.intent, shadowOf(a).getResultCode(), null);
	}

	/** Uploads the picked image's clip with the page's params; the file the server stored. */
	Path uploadClip(String params) throws Exception {
		Set<Path> before = uploads();
		// Each call picks and uploads a fresh copy named pic.png, so two calls in one test still
		// give two separate server files.
		IntentForResult up = pickForUpload(SERVER + "/upload", params);
		ImagePreviewUploadActivity_ a = preview(up.intent);
		a.btRight.performClick();
		// Tapping btRight uploads, and the preview finishes only when that succeeds; the failure
		// tests show it staying open otherwise.
		assertTrue(AppHost.waitFor(10000, a::isFinishing));
		returnResult(up, a);
		assertEquals("javascript:ok()", lastJs());
		return newUpload(before);
	}

	@Test
	public void avatarAndBackgroundUploadsSendJpegClipsWithThePagesParams() throws Exception {
		// The params carry an empty UserPic and UserId 42; the stored file must be a 716x716 JPEG
		// and the form holds exactly three parts, with UserPic's value now tmp.jpg and the file
		// sent under it.
		Path pic = uploadClip("[{\"key\":\"UserPic\",\"value\":\"\"},{\"key\":\"UserId\",\"value\":\"42\"}]");
		BitmapFactory.Options o = new BitmapFactory.Options();
		BitmapFactory.decodeFile(pic.toString(), o);
		assertEquals("image/jpeg 716x716", o.outMimeType + " " + o.outWidth + "x" + o.outHeight);
		assertEquals(new HashSet<>(Arrays.asList("UserPic=tmp.jpg", "UserId=42", "file UserPic=tmp.jpg image/*.* " + pic.getFileName())),
				new HashSet<>(formOf(pic)));
		assertEquals(3, formOf(pic).size());

		// Without a UserPic key the clip is sent as HomeBG and is sized to the display: width w,
		// height round(356 * w / 720), so w = 480 gives 237.
		Path bg = uploadClip("[{\"key\":\"UserId\",\"value\":\"42\"}]");
		BitmapFactory.decodeFile(bg.toString(), o);
		int w = home.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals("image/jpeg " + w + "x" + Math.round(356f * w / 720), o.outMimeType + " " + o.outWidth + "x" + o.outHeight);
		assertEquals(new HashSet<>(Arrays.asList("HomeBG=tmp.jpg", "UserId=42", "file HomeBG=tmp.jpg image/*.* " + bg.getFileName())),
				new HashSet<>(formOf(bg)));
		assertEquals(3, formOf(bg).size());
	}

	@Test
	public void imageUploadFailingReplyOrBadParamsRunFailCallback() throws Exception {
		// /images/none is not an upload endpoint, so the reply fails: upload_fail is toasted and
		// the preview stays open until btLeft closes it, after which failed() runs.
		IntentForResult up = pickForUpload(SERVER + "/images/none", "[{\"key\":\"UserPic\",\"value\":\"\"}]");
		ImagePreviewUploadActivity_ a = preview(up.intent);
		a.btRight.performClick();
		String fail = a.getString(R.string.upload_fail);
		assertTrue(AppHost.waitFor(10000, () -> fail.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(a.isFinishing());
		a.btLeft.performClick();
		returnResult(up, a);
		assertEquals("javascript:failed()", lastJs());
		// Clearing the last URL means the next failed() assertion passes only if the second call
		// loads the callback again.
		web.loadUrl("about:blank");
		// "UserPic" is not a JSON array; returnResult's isFinishing check shows the preview closes
		// during its own setup without any tap, and failed() runs.
		up = pickForUpload(SERVER + "/upload", "UserPic");
		returnResult(up, preview(up.intent));
		assertEquals("javascript:failed()", lastJs());
	}

	TaskManagerActivity_ queueFromGallery(String postUrl) throws Exception {
		// Uses the image type with a fresh gallery copy of SAMPLE named pic.png.
		return queueFromGallery("image", galleryImage(), postUrl);
	}

	/** SupperUpload.Show of a type with a gallery item up to the task list its edit screen opens. */
	TaskManagerActivity_ queueFromGallery(String type, Uri pic, String postUrl) throws Exception {
		SupperUploadExtend su = bridge("SupperUpload");
		// The page params give UserId 1001, which assertSentWhole later expects in the form; the
		// last two arguments are empty.
		su.Show(type, postUrl, "[{\"key\":\"UserId\",\"value\":\"1001\"}]", "", "");
		// Show posts its dialog to the main looper, so the looper must run before the dialog can
		// be searched.
		ShadowLooper.idleMainLooper();
		View gallery = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.bt_gallery) != null)
				gallery = d.findViewById(R.id.bt_gallery);
		// gallery stays null, and this throws, when no shown dialog has bt_gallery; if several
		// have one, the last found is used.
		gallery.performClick();
		answer(Activity.RESULT_OK, new Intent().setData(pic));
		SuperUploadEditActivity_ e = open(SuperUploadEditActivity_.class, shadowOf(home).getNextStartedActivity());
		// The edit text becomes the form's title field, checked as "title=my image" or "title=my
		// video".
		e.txtText.setText("my " + type);
		e.titleBar.getRightButton().performClick();
		// The title bar's right button queues the task and starts the task list, which is opened
		// from the edit screen's started intent.
		return open(TaskManagerActivity_.class, shadowOf(e).getNextStartedActivity());
	}

	static String rowText(TaskManagerActivity a, int pos, int id) {
		View row = a.lsTasks.getChildAt(pos);
		// Returns null while the row is not laid out yet, so waitFor keeps waiting instead of
		// throwing.
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void superUploadQueuesGalleryImageAndVideoAsTasksThatArriveWhole() throws Exception {
		Set<Path> before = uploads();
		// This first task posts to a URL that does not accept uploads, so row 0 is expected to
		// fail while row 1, queued second, completes.
		queueFromGallery(SERVER + "/images/none");
		TaskManagerActivity_ t = queueFromGallery(SERVER + "/upload");
		assertTrue(AppHost.waitFor(10000, () -> "完成".equals(rowText(t, 1, R.id.txt_desc))));
		assertEquals("pic.png", rowText(t, 1, R.id.txt_file_name));
		assertEquals("100%", rowText(t, 1, R.id.txt_percent));
		// newUpload sees only one file because the failing task stores nothing on the server.
		assertSentWhole(SAMPLE, newUpload(before), "image");
		assertTrue(AppHost.waitFor(10000, () -> "上传失败".equals(rowText(t, 0, R.id.txt_desc))));

		before = uploads();
		// A WAV clip registered as clip.mp4 in the video table; only its bytes matter, since they
		// must reach the server unchanged.
		Path clip = Paths.get("stubs/server/data/files/media/clip.wav");
		queueFromGallery("video", gallery(clip, "clip.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI), SERVER + "/upload");
		// The video is the third task queued, so it shows as row 2.
		assertTrue(AppHost.waitFor(10000, () -> "完成".equals(rowText(t, 2, R.id.txt_desc))));
		assertSentWhole(clip, newUpload(before), "video");
	}

	/** The file arrived byte for byte as its type, with the page's and the title's fields once each. */
	void assertSentWhole(Path src, Path sent, String type) throws Exception {
		// Byte-for-byte equality, so any re-encoding or truncation of the file fails here.
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(sent));
		List<String> form = formOf(sent);
		// Four parts: UserId, title, the file part and one more that is not checked.
		assertEquals(4, form.size());
		assertTrue(form.containsAll(Arrays.asList("UserId=1001", "title=my " + type)));
		assertTrue(form.stream().anyMatch(p -> p.startsWith("file url=") && p.endsWith(" " + type + "/*.* " + sent.getFileName())));
	}

	@Test
	public void pauseResumeAndDeleteChangeTheListAndItsCount() throws Exception {
		TaskExtend task = bridge("Task");
		// UpdateInfo runs the given function with the current task count at once, here 0, and
		// again when the count changes.
		task.UpdateInfo("function(n){count(n)}", "");
		assertEquals("javascript:(function(n){count(n)})(0)", lastJs());
		// The socket is bound but never accepted from, so the upload can connect yet never gets a
		// reply and the task stays active long enough to pause and resume it.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			TaskManagerActivity_ t = queueFromGallery("http://127.0.0.1:" + silent.getLocalPort() + "/upload");
			// Queuing one task reruns the count function with 1.
			assertEquals("javascript:(function(n){count(n)})(1)", lastJs());
			assertTrue(AppHost.waitFor(10000, () -> "正上传".equals(rowText(t, 0, R.id.txt_desc))));
			// Tapping a row toggles it between paused and uploading, each change awaited through
			// the row's status text.
			t.lsTasks.getChildAt(0).performClick();
			assertTrue(AppHost.waitFor(10000, () -> "已暂停".equals(rowText(t, 0, R.id.txt_desc))));
			t.lsTasks.getChildAt(0).performClick();
			assertTrue(AppHost.waitFor(10000, () -> "正上传".equals(rowText(t, 0, R.id.txt_desc))));
			// bt_stop only asks first; the positive button deletes the task, which empties the
			// list and reruns the count function with 0.
			t.lsTasks.getChildAt(0).findViewById(R.id.bt_stop).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(ask);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(AppHost.waitFor(10000, () -> t.lsTasks.getChildCount() == 0));
			assertEquals("javascript:(function(n){count(n)})(0)", lastJs());
		}
	}

	@Test
	public void imageUploadThatCannotConnectLetsTheUserTryAgain() throws Exception {
		int port;
		// The socket closes when the try block ends, so nothing listens on the port by the time
		// the upload tries it.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		IntentForResult up = pickForUpload("http://127.0.0.1:" + port + "/upload", "[{\"key\":\"UserPic\",\"value\":\"\"}]");
		ImagePreviewUploadActivity_ a = preview(up.intent);
		a.btRight.performClick();
		// A failed connection re-enables btRight and hides loading, so the user can tap upload
		// again without leaving the preview.
		assertTrue(AppHost.waitFor(10000, a.btRight::isEnabled));
		assertEquals(View.INVISIBLE, a.loading.getVisibility());
		assertEquals(a.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast());
	}
}
