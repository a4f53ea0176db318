/*
 * Lets the user browse the device's images grouped by media-store bucket, tick any number of them
 * across buckets, and hand the ticked ones back to the caller as a JSON string extra. After
 * injection, onGetExtraData queries the media store into totalImages and drops buckets left empty.
 * onViewsReady then wires two grids and the title-bar buttons. Tapping a bucket loads its list
 * into the image grid and flips to page 1, and tapping an image toggles its checked flag. Every
 * way out goes through beforeFinish, which gathers the checked items and passes them to
 * sendResult.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.tencent.mm.sdk.platformtools.Log;
import com.talmefen.tvatv.view.TitleBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
@EActivity(R.layout.image_manage)
public class MediaImagePickerActivity extends Activity {
	/**
	 * Type codes stored in MediaItem.type; static so that sendResult can compare against IMAGE,
	 * which maps to "image", while any other value maps to "video".
	 */
	static int IMAGE = 0;
	static int VIDEO = 1;
	@ViewById(R.id.titleBar2)
	TitleBarView titleBar;
	@ViewById(R.id.ls_dir)
	GridView lsDir;
	@ViewById(R.id.ls_main)
	GridView lsView;
	@ViewById(R.id.viewFlipper1)
	ViewFlipper fliper;

	TextView txtTitle;

	/**
	 * 0 while the bucket grid is shown and 1 while an image grid is shown; the left title button
	 * uses it to choose between going back and closing.
	 */
	int page = 0;

	/**
	 * One media-store row, shared with the video picker; images fill bucket, path, name and id,
	 * and videos also fill duration and size.
	 */
	public static class MediaItem {
		int type;
		int id;
		String bucket;
		String path;
		String name;
		int thumb_id;
		long duration;
		long size;
		/**
		 * Toggled by row clicks and read by getAllSelected; it lives on the item, not the view, so
		 * a selection survives scrolling and switching buckets.
		 */
		boolean checked = false;

		@Override
		public String toString() {
			return "MediaItem [type=" + type + ", id=" + id + ", bucket="
					+ bucket + ", path=" + path + ", name=" + name
					+ ", thumb_id=" + thumb_id + ", duration=" + duration + "]";
		}
	}
	
	MyDirAdapter myDirAdpt;
	MyImageAdapter myImageAdpt;
	List<MediaItem> ls;
	/**
	 * Bucket display name to its images; stays null when the query returns no rows, and the
	 * adapters and getAllSelected all treat null as empty.
	 */
	Map<String, List<MediaItem>> totalImages;

	/**
	 * When there are no images, finish() runs the overridden path: getAllSelected returns an empty
	 * list, so the result is RESULT_CANCELED and the activity closes without a dialog.
	 */
	@AfterInject
	void onGetExtraData() {
		getImages();
		if (totalImages == null) {
			finish();
			return;
		}
		clearNullDirs();
		Log.v("Test", totalImages.toString());
	}

	/**
	 * Keys are collected first and removed in a second loop because removing during the keySet
	 * iteration would throw ConcurrentModificationException.
	 */
	void clearNullDirs() {
		Set<String> no_use = new HashSet<String>();
		for (String key : totalImages.keySet()) {
			List<MediaItem> mm = totalImages.get(key);
			if (mm.size() == 0)
				no_use.add(key);
		}
		for (String kk : no_use) {
			totalImages.remove(kk);
		}
	}
	
	/**
	 * Walks every bucket, so ticks made in different buckets are all returned, ordered by the
	 * map's iteration order.
	 */
	List<MediaItem> getAllSelected() {
		List<MediaItem> all = new ArrayList<MediaItem>();
		if (totalImages == null)
			return all;
		for (String key : totalImages.keySet()) {
			List<MediaItem> mm = totalImages.get(key);
			for(MediaItem ii: mm)
				if(ii.checked) all.add(ii);
		}
		return all;
	}

	public static final String SelectedFiles = "SelectedFiles";
	/**
	 * Does not finish the activity, so the caller must. Example: one image with id 42 and path
	 * /a.jpg gives [{"type":"image","thumb_id":42,"path":"/a.jpg"}]; note thumb_id carries the
	 * media-store id, not MediaItem.thumb_id.
	 */
	public static void sendResult(Activity activity, List<MediaItem> l) {
		Intent data = new Intent();
		JSONArray ja = new JSONArray();
		for(MediaItem s:l) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("type", s.type == IMAGE? "image":"video");
				jo.put("thumb_id", s.id);
				jo.put("path", s.path);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ja.put(jo);
		}
		data.putExtra(SelectedFiles, ja.toString());
		activity.setResult(Activity.RESULT_OK, data);
	}
	
	/**
	 * Routes every close, including the back key and the empty-query case, through the
	 * confirmation logic.
	 */
	@Override
	public void finish() {
		beforeFinish(true);
	}
	
	/**
	 * With confirm, a dialog showing the count decides between sending and cancelling; without it,
	 * the result is sent at once. Each branch calls super.finish() directly, since calling
	 * finish() here would re-enter this method. If the dialog is dismissed without a button, the
	 * activity stays open.
	 */
	void beforeFinish(boolean confirm) {
		final List<MediaItem> l = getAllSelected();
		if (l.size() > 0) {
			if(confirm) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setMessage("选择了" + l.size() + "个图片，是否发送?");
				adb.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendResult(MediaImagePickerActivity.this, l);
						MediaImagePickerActivity.super.finish();
					}
				});
				adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						MediaImagePickerActivity.super.finish();
					}
				});
				adb.show();
			}
			else {
				sendResult(MediaImagePickerActivity.this, l);
				MediaImagePickerActivity.super.finish();
			}
		}
		else {
			setResult(RESULT_CANCELED);
			MediaImagePickerActivity.super.finish();
		}
	}

	/**
	 * txtTitle is assigned at the end, which is fine because the listeners read it only when
	 * clicked, after this method has returned.
	 */
	@AfterViews
	void onViewsReady() {
		myDirAdpt = new MyDirAdapter();
		lsDir.setAdapter(myDirAdpt);
		
		myImageAdpt = new MyImageAdapter();
		lsView.setAdapter(myImageAdpt);
		
		titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On page 0 this closes with confirmation; on page 1 it returns to the bucket grid
				// instead.
				if(page==0)
					finish();
				else {
					txtTitle.setText(R.string.select_photo);
					page = 0;
					fliper.setDisplayedChild(0);
				}
			}
		});
		
		// The right button sends the current selection without asking.
		titleBar.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beforeFinish(false);
			}
		});
		
		txtTitle = titleBar.getTitleText();
		txtTitle.setText(R.string.select_photo);
	}

	/**
	 * A bucket key is created before the path check, so a bucket whose every row has a null or
	 * empty path ends up as an empty list; clearNullDirs removes it afterwards.
	 */
	void getImages() {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = getContentResolver();
		String[] projection = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID };

		Cursor cs = MediaStore.Images.Media.query(cr, uri, projection);

		if (cs != null && cs.getCount() > 0) {
			cs.moveToFirst();

			totalImages = new HashMap<String, List<MediaItem>>();

			do {
				MediaItem item = new MediaItem();
				item.type = IMAGE;
				item.name = cs.getString(cs
						.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				item.path = cs.getString(cs
						.getColumnIndex(MediaStore.Images.Media.DATA));
				item.bucket = cs
						.getString(cs
								.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				item.id = cs.getInt(cs.getColumnIndex(MediaStore.Images.Media._ID));

				if (!totalImages.containsKey(item.bucket)) {
					ArrayList<MediaItem> l = new ArrayList<MediaItem>();
					totalImages.put(item.bucket, l);
				}

				List<MediaItem> l = totalImages
						.get(item.bucket);
				if (l != null && item.path != null && !item.path.equals(""))
					l.add(item);

			} while (cs.moveToNext());
		}
		if (cs != null)
			cs.close();

	}
	
	/**
	 * Image id to the row view most recently bound for it in MyImageAdapter.getView; onClickList
	 * uses it to reach the tick mark.
	 */
	Map<Integer, View> mapThumbUpdate = new HashMap<Integer, View>();

	/**
	 * A click on an id that has no recorded view, or whose view has no holder tag, changes
	 * nothing, so the checked flag and the visible mark stay in step.
	 */
	@ItemClick(R.id.ls_main)
	void onClickList(MediaItem item) {
		if(mapThumbUpdate.containsKey(item.id)) {
			View v = mapThumbUpdate.get(item.id);
			if(v ==null) return;			
			MyImageAdapter.Holder holder = (MyImageAdapter.Holder) v.getTag();
			if (holder != null) {
				item.checked = !item.checked;
				holder.select.setVisibility(item.checked ? View.VISIBLE
								: View.INVISIBLE);
			}
		}
	}
	
	/**
	 * The string comes from MyDirAdapter.getItem, so it is always an existing key; the image
	 * adapter's list is swapped before notifyDataSetChanged redraws the grid.
	 */
	@ItemClick(R.id.ls_dir)
    void onClickDir(String dir) {
		ls = totalImages.get(dir);
		page = 1;
		txtTitle.setText(R.string.select_image);
		fliper.setDisplayedChild(1);
		myImageAdpt.data = ls;
		myImageAdpt.notifyDataSetChanged();
    }
	
	/**
	 * Maps a position to a bucket by turning the keySet into an array on each call, which relies
	 * on the map's iteration order holding steady while the map is unchanged. Each cell shows the
	 * thumbnail of the bucket's first image, loaded on the UI thread.
	 */
	class MyDirAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return totalImages == null ? 0 : totalImages.size();
		}

		@Override
		public String getItem(int position) {
			if (totalImages == null)
				return null;
			Object[] kk = totalImages.keySet().toArray();
			return (String) kk[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup parent) {

			Holder holder;
			if (cv == null) {
				cv = View.inflate(MediaImagePickerActivity.this,
						R.layout.image_item, null);
				holder = new Holder();
				holder.icon = (ImageView) cv.findViewById(R.id.img_pic);
				holder.select = (ImageView) cv.findViewById(R.id.img_select);
				holder.name = (TextView) cv.findViewById(R.id.txt_title);
				cv.setTag(holder);
			} else
				holder = (Holder) cv.getTag();

			String item = getItem(pos);
			if (item != null) {
				List<MediaItem> mm = totalImages.get(item);
				if (mm != null && mm.size() > 0) {
					Bitmap bm = getImageThumb(mm.get(0).id);
					holder.icon.setImageBitmap(bm);
				}
				holder.name.setText(item);
				holder.select.setVisibility(View.INVISIBLE);
			}

			return cv;
		}

		class Holder {
			ImageView icon;
			TextView name;
			ImageView select;
		}

	}
	
	class MyImageAdapter extends BaseAdapter {
		/**
		 * Null at construction because ls is set only in onClickDir; getCount reports 0 until a
		 * bucket is chosen.
		 */
		List<MediaItem> data = ls;

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public MediaItem getItem(int position) {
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
				cv = View.inflate(MediaImagePickerActivity.this,
						R.layout.image_item, null);
				holder = new Holder();
				holder.icon = (ImageView) cv.findViewById(R.id.img_pic);
				holder.select = (ImageView) cv.findViewById(R.id.img_select);
				holder.name = (TextView) cv.findViewById(R.id.txt_title);
				cv.setTag(holder);
			} else
				holder = (Holder) cv.getTag();

			MediaItem item = getItem(pos);
			if (item != null) {
				Bitmap bm = getImageThumb(item.id);
				holder.icon.setImageBitmap(bm);
				// Image cells show only the thumbnail and the tick mark.
				holder.name.setVisibility(View.INVISIBLE);
				holder.select.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);
				// Records this view as the one to update when the image is clicked.
				mapThumbUpdate.put(item.id, cv);
			}

			return cv;
		}

		class Holder {
			ImageView icon;
			TextView name;
			ImageView select;
		}
	}

	/**
	 * Fetches the MINI_KIND thumbnail synchronously on the calling thread, which here is the UI
	 * thread in getView.
	 */
	Bitmap getImageThumb(int origId) {
		ContentResolver cr = getContentResolver();
		return MediaStore.Images.Thumbnails.getThumbnail(cr, origId,
				MediaStore.Images.Thumbnails.MINI_KIND, new BitmapFactory.Options());
	}
}
