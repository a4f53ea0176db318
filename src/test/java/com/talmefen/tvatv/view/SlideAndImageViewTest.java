package com.talmefen.tvatv.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The home screen's sliding panels and the image preview's zoomable view. */
@RunWith(RobolectricTestRunner.class)
public class SlideAndImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** The preview shows the view before its image has downloaded, and the user may drag it. */
	@Test
	public void imageViewWithoutImageIsDrawnAndDragged() {
		GestureImageView img = new GestureImageView(activity);
		activity.setContentView(img);
		ShadowLooper.idleMainLooper();
		img.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		img.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
	}

	/** A rightward flick on the open left panel, its finger wobbling up and down, leaves it open on page 0. */
	@Test
	public void flingPastTheLeftPanelStaysOnIt() {
		SlideView slide = new SlideView(activity);
		View center = new View(activity);
		center.setClickable(true);
		slide.addView(new View(activity));
		slide.addView(new View(activity));
		slide.addView(center);
		slide.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		slide.layout(0, 0, 480, 800);
		slide.dockToPage(0);
		int[][] moves = { { 100, 100 }, { 100, 125 }, { 112, 118 }, { 124, 125 }, { 136, 118 }, { 148, 125 }, { 160, 118 }, { 172, 125 }, { 172, 125 } };
		for (int i = 0; i < moves.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < moves.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			slide.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, action, moves[i][0], moves[i][1], 0));
		}
		assertEquals(0, slide.getCurrentPageIndex());
	}
}
