/*
 * Lists the device's videos in one list, lets the user tick several, and returns them through
 * MediaImagePickerActivity.sendResult. getVideos fills ls during injection, so the adapter created
 * in onViewsReady already sees the list. Rows are drawn at once, while each thumbnail is decoded
 * by updateThumb on a background thread and applied by updateListUi on the UI thread. That step,
 * like click handling, finds the row by turning the position kept in mapThumbUpdate into a child
 * index.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.tencent.mm.sdk.platformtools.Log;
import com.talmefen.tvatv.view.TitleBarView;

import io.vov.vitamio.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
@EActivity(R.layout.video_manage)
public class MediaVideoPickerActivity extends Activity {
	public static final String SelectedFiles = "SelectedFiles";
	@ViewById(R.id.ls_tasks)
	ListView lsView;
	@ViewById(R.id.titleBar2)
	TitleBarView titlebar;
	
	/**
	 * Instance copies of the type codes; their values match the image picker's static ones, which
	 * sendResult compares against.
	 */
	int IMAGE = 0;
	int VIDEO = 1;

	List<MediaImagePickerActivity.MediaItem> ls;

	/**
	 * Unlike the image picker, an empty query does not close the activity: ls stays null and the
	 * list is simply empty.
	 */
	@AfterInject
	void onGetExtraData() {
		getVideos();
		Log.v("Test", String.valueOf(ls));
	}

	@AfterViews
	void onViewsReady() {
		MyVideoAdapter adpt = new MyVideoAdapter();
		lsView.setAdapter(adpt);
		titlebar.getTitleText().setText(R.string.select_video);
		titlebar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titlebar.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beforeFinish(false);
			}
		});
	}

	/**
	 * Also reads duration and size. The size is read as a string and parsed, and a null or
	 * unparsable value leaves size at 0, since Long.parseLong throws NumberFormatException for
	 * both.
	 */
	void getVideos() {
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = getContentResolver();
		String[] projection = { MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, };

		Cursor cs = MediaStore.Video.query(cr, uri, projection);

		if (cs != null && cs.getCount() > 0) {
			cs.moveToFirst();

			ls = new ArrayList<MediaImagePickerActivity.MediaItem>();

			do {
				MediaImagePickerActivity.MediaItem item = new MediaImagePickerActivity.MediaItem();
				item.type = VIDEO;
				item.name = cs.getString(cs
						.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
				item.path = cs.getString(cs
						.getColumnIndex(MediaStore.Video.Media.DATA));
				item.id = cs.getInt(cs
								.getColumnIndex(MediaStore.Video.Media._ID));
				item.duration = cs.getLong(cs
						.getColumnIndex(MediaStore.Video.Media.DURATION));
				String ss = cs.getString(cs
						.getColumnIndex(MediaStore.Video.Media.SIZE));
				try {
					item.size = Long.parseLong(ss);
				} catch (NumberFormatException e) {
				}

				// Rows without a path are dropped.
				if (item.path != null && !item.path.equals(""))
					ls.add(item);

			} while (cs.moveToNext());
		}
		if (cs != null)
			cs.close();
	}

	/**
	 * Returns ticked videos in list order; empty when ls is null.
	 */
	List<MediaImagePickerActivity.MediaItem> getAllSelected() {
		List<MediaImagePickerActivity.MediaItem> all = new ArrayList<MediaImagePickerActivity.MediaItem>();
		if (ls == null)
			return all;
		for (MediaImagePickerActivity.MediaItem ii : ls)
			if (ii.checked)
				all.add(ii);
		return all;
	}
	
	/**
	 * Routes every close, including the left button, through the confirmation logic.
	 */
	@Override
	public void finish() {
		beforeFinish(true);
	}
	
	/**
	 * Same flow as the image picker: a confirmation dialog that counts videos, or an immediate
	 * send, with super.finish() used directly to avoid re-entering the override.
	 */
	void beforeFinish(boolean confirm) {
		final List<MediaImagePickerActivity.MediaItem> l = getAllSelected();
		if (l.size() > 0) {
			if (confirm) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setMessage("选择了" + l.size() + "个视频，是否发送?");
				adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MediaImagePickerActivity.sendResult(MediaVideoPickerActivity.this, l);
						MediaVideoPickerActivity.super.finish();
					}
				});
				adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						MediaVideoPickerActivity.super.finish();
					}
				});
				adb.show();
			} else {
				MediaImagePickerActivity.sendResult(MediaVideoPickerActivity.this, l);
				MediaVideoPickerActivity.super.finish();
			}
		} else {
			setResult(RESULT_CANCELED);
			MediaVideoPickerActivity.super.finish();
		}
	}

	protected class MyVideoAdapter extends BaseAdapter {
		List<MediaImagePickerActivity.MediaItem> data = ls;

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public MediaImagePickerActivity.MediaItem getItem(int position) {
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup parent) {
			Holder holder;
			if (cv == null) {
				cv = View.inflate(MediaVideoPickerActivity.this,
						R.layout.video_pick_item, null);
				holder = new Holder();
				holder.thumb = (ImageView) cv.findViewById(R.id.img_thumb);
				holder.select = (ImageView) cv.findViewById(R.id.img_select);
				holder.name = (TextView) cv.findViewById(R.id.txt_name);
				holder.duration = (TextView) cv.findViewById(R.id.txt_duration);
				cv.setTag(holder);
			} else
				holder = (Holder) cv.getTag();

			MediaImagePickerActivity.MediaItem item = getItem(pos);
			if (item != null) {
				holder.name.setText(item.name);
				String str = StringUtils.generateTime(item.duration);
				holder.duration.setText(str);
								
				holder.select.setVisibility(item.checked ? View.VISIBLE
						: View.INVISIBLE);
				
				// Records the row's adapter position, then starts a thumbnail load; this repeats
				// each time the row is bound.
				mapThumbUpdate.put(item.id, pos);
				updateThumb(item.id);
			}

			return cv;
		}
		
		class Holder {
			TextView name;
			TextView duration;
			ImageView select;
			ImageView thumb;
		}
	}

	// video id -> adapter position of its row
	Map<Integer, Integer> mapThumbUpdate = new HashMap<Integer, Integer>();

	/**
	 * Position to child index, e.g. item at position 12 with first visible 10 gives child 2;
	 * getChildAt returns null for rows off screen, and the click is then ignored without toggling.
	 */
	@ItemClick(R.id.ls_tasks)
	void onClickList(MediaImagePickerActivity.MediaItem item) {
		if(mapThumbUpdate.containsKey(item.id)) {
			int idx  = mapThumbUpdate.get(item.id) - lsView.getFirstVisiblePosition();
			if(lsView.getChildAt(idx)==null) return;
			MyVideoAdapter.Holder holder = (MyVideoAdapter.Holder) lsView.getChildAt(idx).getTag();
			if(holder!=null) {
				item.checked = !item.checked;
				holder.select.setVisibility(item.checked
						? View.VISIBLE
						: View.INVISIBLE);
			}
		}
	}

	Bitmap getVideoThumb(int origId) {
		ContentResolver cr = getContentResolver();
		return MediaStore.Video.Thumbnails
				.getThumbnail(cr, origId, MediaStore.Video.Thumbnails.MINI_KIND,
						new BitmapFactory.Options());
	}

	/**
	 * Runs on a background thread so that decoding the thumbnail does not block scrolling.
	 */
	@Background
	void updateThumb(int id) {
		Bitmap bm = getVideoThumb(id);
		updateListUi(id, bm);
	}

	/**
	 * Runs on the UI thread and uses the same position-to-child lookup as onClickList; if the row
	 * has scrolled away, the bitmap is dropped, and it is requested again the next time the row is
	 * bound.
	 */
	@UiThread
	void updateListUi(int id, Bitmap bm) {
		if(mapThumbUpdate.containsKey(id)) {
			int idx  = mapThumbUpdate.get(id) - lsView.getFirstVisiblePosition();
			if(lsView.getChildAt(idx)==null) return;
			MyVideoAdapter.Holder holder = (MyVideoAdapter.Holder) lsView.getChildAt(idx).getTag();
			if(holder!=null)
				holder.thumb.setImageBitmap(bm);
		}
	}

}
