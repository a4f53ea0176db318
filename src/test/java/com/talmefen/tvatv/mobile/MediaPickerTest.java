/*
 * Registers MediaRows for MediaStore before each test, inserts rows through add() and drives both
 * media pickers. The image picker finishes cancelled when there is nothing to show. Otherwise it
 * lists buckets, opens a bucket's images for toggling, and asks for confirmation before returning
 * the choice as JSON. The video picker lists videos with formatted durations and returns the
 * ticked ones through its right button without asking. Results are read from the finished
 * activity's shadow.
 */
package com.talmefen.tvatv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralteza.homestar.mobile.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
	@Before
	public void setUp() {
		// Registered before each test, so add's inserts and the pickers' queries reach the same
		// provider.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
	}

	/**
	 * Durations are in milliseconds; the video test's 65000 and 3723000 become 01:05 and 01:02:03.
	 */
	static void add(Uri uri, String bucket, String path, String name, long duration) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
		v.put(MediaStore.MediaColumns.DATA, path);
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.DURATION, duration);
		v.put(MediaStore.MediaColumns.SIZE, "1234");
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(AdapterView<?> ls, int pos, int id) {
		return ((TextView) ls.getAdapter().getView(pos, null, ls).findViewById(id)).getText().toString();
	}

	static void click(AdapterView<?> ls, int pos) {
		// getChildAt counts only rows on screen, so the position is taken relative to the first
		// visible row.
		ls.performItemClick(ls.getChildAt(pos - ls.getFirstVisiblePosition()), pos, 0);
	}

	@Test
	public void imagePickerListsBucketsAndReturnsTheChosenImages() {
		// No rows exist yet, so the picker finishes at once with a cancelled result.
		MediaImagePickerActivity_ none = Robolectric.buildActivity(MediaImagePickerActivity_.class).setup().get();
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

		Uri img = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		add(img, "Camera", "/sdcard/DCIM/a.jpg", "a.jpg", 0);
		add(img, "Camera", "/sdcard/DCIM/b.jpg", "b.jpg", 0);
		// This row has an empty path and is its bucket's only row. The video row lives under the
		// video URI, so neither adds a bucket.
		add(img, "Lost", "", "gone.jpg", 0);
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies", "/sdcard/v.mp4", "v.mp4", 1000);
		MediaImagePickerActivity_ a = Robolectric.buildActivity(MediaImagePickerActivity_.class).setup().get();
		idle();
		assertEquals(1, a.lsDir.getAdapter().getCount());
		assertEquals("Camera", text(a.lsDir, 0, R.id.txt_title));
		click(a.lsDir, 0);
		idle();
		assertEquals(1, a.fliper.getDisplayedChild());
		assertEquals(a.getString(R.string.select_image), a.titleBar.getTitleText().getText().toString());
		assertEquals(2, a.lsView.getCount());
		click(a.lsView, 1);
		click(a.lsView, 0);
		// Picking b, then a, then a again leaves only b.jpg selected, which is why the prompt's
		// message mentions 1.
		click(a.lsView, 0);

		// In the image grid the left button goes back to the bucket list, and pressed again from
		// the list it asks to confirm.
		a.titleBar.getLeftButton().performClick();
		assertEquals(0, a.fliper.getDisplayedChild());
		assertEquals(a.getString(R.string.select_photo), a.titleBar.getTitleText().getText().toString());
		a.titleBar.getLeftButton().performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().contains("1"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// thumb_id 2 is the id of b.jpg, the second row inserted, and the slashes come out escaped
		// as \/ in the JSON.
		assertEquals("[{\"type\":\"image\",\"thumb_id\":2,\"path\":\"\\/sdcard\\/DCIM\\/b.jpg\"}]",
				shadowOf(a).getResultIntent().getStringExtra(MediaImagePickerActivity.SelectedFiles));
	}

	@Test
	public void videoPickerListsVideosAndReturnsTheChosenOnes() {
		Uri vid = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		add(vid, "Movies", "/sdcard/Movies/one.mp4", "one.mp4", 65000);
		add(vid, "Movies", "/sdcard/Movies/two.mp4", "two.mp4", 3723000);
		MediaVideoPickerActivity_ a = Robolectric.buildActivity(MediaVideoPickerActivity_.class).setup().get();
		idle();
		assertEquals(a.getString(R.string.select_video), a.titlebar.getTitleText().getText().toString());
		assertEquals(2, a.lsView.getCount());
		assertEquals("two.mp4", text(a.lsView, 1, R.id.txt_name));
		// 65000 ms is 65 s, shown as 01:05; 3723000 ms is 1 h 2 min 3 s, shown with hours as
		// 01:02:03.
		assertEquals("01:05", text(a.lsView, 0, R.id.txt_duration));
		assertEquals("01:02:03", text(a.lsView, 1, R.id.txt_duration));
		click(a.lsView, 0);
		click(a.lsView, 1);
		// Unlike the image picker, the right button returns the selection at once, with both
		// videos in list order.
		a.titlebar.getRightButton().performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("[{\"type\":\"video\",\"thumb_id\":1,\"path\":\"\\/sdcard\\/Movies\\/one.mp4\"},"
				+ "{\"type\":\"video\",\"thumb_id\":2,\"path\":\"\\/sdcard\\/Movies\\/two.mp4\"}]",
				shadowOf(a).getResultIntent().getStringExtra(MediaVideoPickerActivity.SelectedFiles));
	}
}
