/*
 * Drives the camera path of the SupperUpload bridge. capture() calls Show for a type and clicks
 * the dialog's camera button. It resolves the intent that home started to a class and builds
 * DvMainActivity from a copy of it, then creates its preview surface. deliver() passes the
 * finished activity's result back to home under the original request and returns what home starts
 * next, so tests can check the edit screen's path and viewMode. The photo test installs JpegCamera
 * to supply real JPEG bytes with an EXIF turn. Recording time is advanced on the main looper's
 * clock.
 */
package com.talmefen.tvadv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmefen.tvatv.mobile.SuperUploadEditActivity_;
import com.talmefen.tvatv.mobile.AppHost;
import com.talmefen.tvatv.mobile.AppStart;
import com.talmefen.tvatv.mobile.HomeActivity_;
import com.talmefen.webx.js.SupperUploadExtend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Job 15: SupperUpload's camera choice, DvMainActivity taking the photo or video, the result back to SupperUpload. */
@RunWith(RobolectricTestRunner.class)
public class DvMainActivityTest {

	/** Robolectric's camera hands over no bytes: this one hands over the picture the test gives it. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static because Robolectric creates the shadow itself; tests set it before capture() so
		 * the next takePicture call returns these bytes.
		 */
		static byte[] jpeg;
		/**
		 * The real Camera that this shadow belongs to, passed on as the camera argument of the
		 * callback.
		 */
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
			// Only the JPEG callback runs, and it runs synchronously, so the photo file can be
			// checked as soon as the click returns.
			jpg.onPictureTaken(jpeg, real);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept across capture() calls within one test, so the failure test's second capture reuses the
	 * same home screen and bridge.
	 */
	HomeActivity_ home;
	/**
	 * The intent home started for the camera. deliver() matches the result against it, and its
	 * setOutput extra is the base path that .jpg or .mp4 is added to.
	 */
	Intent request;

	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	/** Starts the app once, calls SupperUpload.Show(type) on the home page, picks the camera and opens the screen the request resolves to. */
	DvMainActivity capture(String type) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (home == null)
			home = AppStart.home().get();
		AppStart.<SupperUploadExtend>bridge(home, "SupperUpload").Show(type, "http://127.0.0.1:8089/upload", "[]", "", "");
		idle();
		ShadowDialog.getLatestDialog().findViewById(com.ralteza.homestar.mobile.R.id.bt_camera).performClick();
		request = shadowOf(home).getNextStartedActivity();
		// The request is resolved through the package manager, and the class is set on a copy so
		// request itself stays as home sent it for receiveResult.
		String cls = app.getPackageManager().resolveActivity(request, 0).activityInfo.name;
		DvMainActivity a = Robolectric.buildActivity(DvMainActivity.class, new Intent(request).setClassName(app, cls)).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(a.findViewById(R.id.surf_preview))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : h.getCallbacks())
			cb.surfaceCreated(h);
		return a;
	}

	/** Hands the capture's result to home as Android does and returns the activity it then starts. */
	Intent deliver(Activity a) {
		assertTrue(a.isFinishing());
		shadowOf(home).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		idle();
		// Null when home starts nothing, which is what the failure test expects after a cancelled
		// result.
		return shadowOf(home).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A 40x30 JPEG whose EXIF orientation is 6 (turn 90 degrees clockwise). */
	static byte[] exifJpeg() throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		File f = File.createTempFile("exif", ".jpg");
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, o);
		}
		ExifInterface e = new ExifInterface(f.getPath());
		// The pixels stay 40x30 and only the tag asks for a turn, so a 30x40 preview proves the
		// preview read the tag.
		e.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		e.saveAttributes();
		return FileUtils.readFileToByteArray(f);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void photoComesBackToSupperUploadAndPreviewTurnsIt() throws Exception {
		JpegCamera.jpeg = exifJpeg();
		DvMainActivity a = capture("image");
		a.findViewById(R.id.bt_start).performClick();
		// The saved file must match the camera bytes exactly, which keeps the EXIF tag that the
		// preview relies on.
		File photo = new File(request.getStringExtra("setOutput") + ".jpg");
		assertArrayEquals(JpegCamera.jpeg, FileUtils.readFileToByteArray(photo));

		a.findViewById(R.id.bt_out_preview).performClick();
		PhotoPreviewActivity p = Robolectric.buildActivity(PhotoPreviewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.img_preview)).getDrawable()).getBitmap();
		assertEquals(30, shown.getWidth());
		assertEquals(40, shown.getHeight());
		// turned clockwise: what pointed right points down
		float[] right = {1, 0};
		// In Android's y-down coordinates a 90-degree clockwise turn maps (1, 0) to (0, 1), so the
		// y component must be 1.
		shadowOf(shown).getCreatedFromMatrix().mapVectors(right);
		assertEquals(1f, right[1], 1e-4f);

		// A second press of bt_start after the shot finishes the activity with the photo as its
		// result.
		a.findViewById(R.id.bt_start).performClick();
		Intent edit = deliver(a);
		assertEquals(SuperUploadEditActivity_.class.getName(), edit.getComponent().getClassName());
		assertEquals(photo.getPath(), edit.getStringExtra("path"));
		// viewMode is 0 for a photo, while the video test expects 1.
		assertEquals(0, edit.getIntExtra("viewMode", -1));
	}

	@Test
	public void videoRecordsTheGivenSecondsAndComesBack() throws Exception {
		DvMainActivity a = capture("video");
		a.findViewById(R.id.bt_start).performClick();
		ShadowMediaRecorder rec = Shadow.extract(a.recorder);
		String mp4 = request.getStringExtra("setOutput") + ".mp4";
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		assertEquals(mp4, rec.getOutputPath());
		assertEquals(1280, rec.getVideoWidth());
		// Robolectric's recorder writes nothing: the bytes a recording leaves.
		FileUtils.writeByteArrayToFile(new File(mp4), new byte[100]);
		// After 9.5 s the counter reads 9/10, so it shows whole elapsed seconds out of 10 and the
		// activity is still open. One more second passes the limit and ends the recording with a
		// result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
		assertEquals("9/10", ((TextView) a.findViewById(R.id.txt_record_time)).getText().toString());
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent edit = deliver(a);
		assertEquals(SuperUploadEditActivity_.class.getName(), edit.getComponent().getClassName());
		assertEquals(mp4, edit.getStringExtra("path"));
		assertEquals(1, edit.getIntExtra("viewMode", -1));
	}

	@Test
	public void failedCapturesComeBackCancelled() throws Exception {
		DvMainActivity a = capture("image");
		// This test runs without JpegCamera, so no picture bytes come back and the shot fails.
		a.findViewById(R.id.bt_start).performClick();
		assertEquals(app.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// A cancelled result makes home start nothing.
		assertNull(deliver(a));

		a = capture("video");
		a.findViewById(R.id.bt_start).performClick();
		// Unlike in the video test, no .mp4 bytes are written here, and after 10.5 s the recording
		// ends with a recorder error and a cancelled result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
		assertEquals(app.getString(R.string.recorder_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertNull(deliver(a));
	}
}
