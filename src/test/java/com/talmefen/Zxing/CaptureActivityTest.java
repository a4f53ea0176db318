/*
 * Runs the QR scanner end to end under Robolectric. scan() boots the app through AppStart and
 * calls the home page's ScanQRCode bridge. It then opens the CaptureActivity that was started and
 * tells the preview's surface callbacks that the surface exists. The first test feeds a plain grey
 * frame and then a frame with a QR code painted into it. It expects the activity to stay open for
 * the first, and to finish, beep and call the page's script with the decoded text for the second.
 * The second test leaves through the left button and expects the page's last URL to be unchanged.
 */
package com.talmefen.Zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talmefen.tvatv.mobile.AppHost;
import com.talmefen.tvatv.mobile.AppStart;
import com.talmefen.tvatv.mobile.HomeActivity_;
import com.talmefen.webx.js.ScanQRCodeExtend;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

/** Job 14: a page's ScanQRCode.start, the camera preview decoded by CaptureActivity, the text back to the page. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	/**
	 * Frames are YUV 4:2:0 at this size: W*H luminance bytes followed by W*H/2 chroma bytes, so
	 * 640*480*3/2 = 460800 bytes.
	 */
	static final int W = 640, H = 480;
	/**
	 * Set by scan() so tests can read the home page's last loaded URL after the scanner closes.
	 */
	ShadowWebView page;

	@After
	public void tearDown() {
		AppHost.stopServices();
	}

	/** Starts the app, calls ScanQRCode.start on the home page as the page does and opens the scanner it starts. */
	CaptureActivity scan() throws Exception {
		HomeActivity_ home = AppStart.home().get();
		page = shadowOf(AppStart.web(home));
		// The third argument is the script that receives the result; the first test expects it
		// wrapped in parentheses and called with the decoded text.
		AppStart.<ScanQRCodeExtend>bridge(home, "ScanQRCode").start("", "code", "function(r){got(r)}", "");
		CaptureActivity a = AppStart.next(home, CaptureActivity.class).get();
		// Robolectric never creates the surface by itself, so every registered callback is told it
		// was created; the first test checks that the camera is previewing only after this.
		ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(a.findViewById(R.id.preview_view))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : h.getCallbacks())
			cb.surfaceCreated(h);
		return a;
	}

	@Test
	public void qrCodeInPreviewReachesPageCallback() throws Exception {
		CaptureActivity a = scan();
		assertEquals(a.getIntent().getStringExtra("title"), ((TextView) a.findViewById(R.id.txt_title)).getText().toString());
		ShadowCamera cam = Shadow.extract(a.camera);
		assertTrue(cam.isPreviewing());
		byte[] frame = new byte[W * H * 3 / 2];
		Arrays.fill(frame, (byte) 200);
		// A copy is handed over so painting the code into frame afterwards cannot alter the blank
		// frame already delivered; a frame without a code must leave the activity open.
		cam.invokePreviewCallback(frame.clone());
		assertFalse(a.isFinishing());
		BitMatrix m = new QRCodeWriter().encode("tv:1001 'x'", BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				frame[(y + 90) * W + x + 170] = m.get(x, y) ? 0 : (byte) 255;
		cam.invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(((ShadowSoundPool) Shadow.extract(a.sp)).wasResourcePlayed(R.raw.beep));
		// The single quotes in the decoded text come back escaped as \' inside the single-quoted
		// argument.
		assertEquals("javascript:(function(r){got(r)})('tv:1001 \\'x\\'')", page.getLastLoadedUrl());
	}

	@Test
	public void backLeavesWithoutResult() throws Exception {
		CaptureActivity a = scan();
		String before = page.getLastLoadedUrl();
		a.findViewById(R.id.bt_left).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(before, page.getLastLoadedUrl());
	}
}
