/*
 * Lists the upload tasks held by the application's task manager and keeps each row's status,
 * progress and thumbnail current. After the views are injected, the activity subscribes to two
 * observables. A task-list change replaces map and rebinds every row. A status change repaints
 * only the visible row, which it finds through dynamicInfo, the key-to-position table that getView
 * fills in. Tapping a row asks the manager to pause that task, and the stop button asks for
 * confirmation before deleting it. Thumbnails are decoded on an AsyncTask, and both observers are
 * removed in onDestroy.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.ITaskManager.TaskInfo;
import com.talmefen.tvatv.mobile.ITaskManager.TaskListObservable;
import com.talmefen.tvatv.mobile.ITaskManager.TaskStatChangedObservable;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.util.FileOperateTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;

@EActivity(R.layout.task_manage)
public class TaskManagerActivity extends Activity implements Observer{

	/**
	 * Positions follow the iteration order of whatever Map the manager returns, so getItem walks
	 * the entry set each time and costs time in proportion to the position.
	 */
	protected class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Before onViewsReady, or when no task manager was available, map is null and the list
			// shows no rows.
			return  (map == null ? 0 : map.size());
		}

		@Override
		public TaskInfo getItem(int position) {
			int i=0;
			TaskInfo info = null;
			if (map != null) {
				// Position 2 returns the third entry. A position past the end returns null, and
				// getView then returns the view without binding it.
				for(Entry<String, TaskInfo> e: map.entrySet()) {
					if (i++ == position) {
						info = e.getValue();
						break;
					}
				}
			}

			return info;
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup parent) {

			Holder holder;
			// Only a new view is inflated and given a Holder; recycled views reuse the Holder
			// stored in their tag, which saves the findViewById calls.
			if (cv == null) {
				cv = View.inflate(TaskManagerActivity.this, R.layout.task_item,
						null);

				holder = new Holder();
				holder.root = cv;
				holder.fileName = (TextView) cv.findViewById(R.id.txt_file_name);
				holder.stat = (TextView) cv.findViewById(R.id.txt_desc);
				holder.percentText = (TextView) cv.findViewById(R.id.txt_percent);
				holder.percent = (ProgressBar) cv.findViewById(R.id.pb_percent);
				holder.statImg = (ImageView) cv.findViewById(R.id.img_stat);
				holder.stop = (Button) cv.findViewById(R.id.bt_stop);
				holder.icon = (ImageView) cv.findViewById(R.id.img_icon);
				holder.item = cv.findViewById(R.id.lay_item);

				cv.setTag(holder);
			} else
				holder = (Holder) cv.getTag();

			final TaskInfo item = getItem(pos);
			if (item != null) {
				updateDynamicInfo(holder, item);
								
				// Listeners are set again on every bind, so a recycled view always acts on the
				// task it currently shows rather than the one it showed before.
				holder.stop.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Builder adb = new AlertDialog.Builder(TaskManagerActivity.this);
						adb.setMessage("是否删除？");
						// Only the positive button deletes; the negative button does nothing, so
						// the dialog simply closes.
						adb.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (manager != null)
									manager.deleteTask(item.key);
								}
						});
						adb.setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						adb.show();
					}
				});
				holder.item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (manager != null) {
							manager.pauseTask(item.key);
						}
					}
				});
				// Records which position shows this key so status updates can find the row.
				// updateLists clears the entries, since a list change shifts the positions.
				dynamicInfo.put(item.key, pos);
				
				// A positive thumb_id is a MediaStore id, and the type is passed through
				// unchanged. Otherwise the "camera" prefix makes "image" into "cameraimage" and
				// "video" into "cameravideo", which makes showIconAsync build the thumbnail from
				// the file itself.
				if (item.thumb_id > 0) {
					showIconAsync(holder.icon, item.thumb_type, item.thumb_id, item.localUrl);
				} else {
					showIconAsync(holder.icon, "camera" + item.thumb_type, item.thumb_id, item.localUrl);
				}
				// The name is set only when a file exists at localUrl.
				File f = new File(item.localUrl);
				if (f.exists())
					holder.fileName.setText(f.getName());
			}

			return cv;
		}

		class Holder {
			View root;
			TextView fileName;
			TextView percentText;
			TextView stat;
			ProgressBar percent;
			ImageView statImg;
			Button stop;
			ImageView icon;
			View item;
		}
	}

	private final static String TAG = TaskManagerActivity.class.getSimpleName();
	@App
	TvatvApplication app;
	@ViewById(R.id.ls_tasks)
	ListView lsTasks;
	Map<String, TaskInfo> map;
	MyAdapter myAdapter = new MyAdapter();

	ITaskManager manager;
	@ViewById(R.id.titleBar2)
	TitleBarView titleBar;

	/**
	 * Key to adapter position, filled in by getView and emptied by updateLists.
	 */
	Map<String, Integer> dynamicInfo = new HashMap<String, Integer>();

	@AfterViews
	void onViewsReady() {
		// Holds null unless the task service has already connected through the application's
		// binder; in that case no observers are added and the list stays empty.
		manager = app.getTaskManager();

		titleBar.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.getTitleText().setText("任务管理");
		lsTasks.setAdapter(myAdapter);
		if (manager != null) {
			manager.getTaskListObservable().addObserver(this);
			manager.getTaskStatChangedObservable().addObserver(this);
			// The activity keeps the observable's own map object, so getCount and getItem read it
			// directly.
			map = manager.getTaskListObservable().getList();
			updateLists();
		}
	}

	@Override
	protected void onDestroy() {
		// Removing both observers stops the manager from calling back into a destroyed activity
		// whose views are gone.
		if (manager != null) {
			manager.getTaskListObservable().deleteObserver(this);
			manager.getTaskStatChangedObservable().deleteObserver(this);
		}

		super.onDestroy();
	}

	void showIconAsync(final ImageView imageView, final String thumbType , final int thumbId, final String path) {
		// The row may be rebound to another task before the decode ends; only the last path asked counts.
		imageView.setTag(path);
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				// Branch order matters. Types "image" and "video" use MediaStore ids. The fourth
				// branch can only run for "cameravideo", because an id of 0 with any other type is
				// caught by the third branch. Any other type returns null and leaves the icon as
				// it is.
				if ("image".equals(thumbType)) {
					bitmap = getImageThumb(thumbId);					
				} else if ("video".equals(thumbType)) {
					bitmap = getVideoThumb(thumbId);
				} else if (("cameraimage".equals(thumbType) || thumbId == 0 && !"cameravideo".equals(thumbType))) {
					BitmapFactory.Options op = new BitmapFactory.Options();
					// Decodes at one sixteenth of each dimension, so a 4000-pixel-wide photo comes
					// back 250 pixels wide.
					op.inSampleSize = 16;
					bitmap = BitmapFactory.decodeFile(path, op);					
				} else if ("cameravideo".equals(thumbType) || thumbId == 0){
					bitmap = FileOperateTools.createVideoThumbnail(path);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Runs on the UI thread, so setting the bitmap here is allowed; a null result
				// leaves the previous image.
				if (result != null && path.equals(imageView.getTag()))
					imageView.setImageBitmap(result);
			}
		}; 
		
		task.execute();
	}

	Bitmap getImageThumb(int origId) {
		ContentResolver cr = this.getContentResolver();
		return MediaStore.Images.Thumbnails.getThumbnail(cr, origId,
				MediaStore.Images.Thumbnails.MINI_KIND, new BitmapFactory.Options());
	}

	Bitmap getVideoThumb(int origId) {
		ContentResolver cr = this.getContentResolver();
		return MediaStore.Video.Thumbnails.getThumbnail(cr, origId,
				MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
	}

	@UiThread
	void updateDynamicInfo(MyAdapter.Holder holder, TaskInfo item) {
		switch (item.stat) {
		case 0:
			holder.stat.setText("正上传");
			// Stat 0 with the percent at 100 or more shows the waiting-for-server message instead
			// of the uploading one.
			if (item.percent >= 100)
				holder.stat.setText("正在等待服务器结果");
			holder.statImg.setImageResource(R.drawable.pic_ing);
			break;
		case 1:
			holder.stat.setText("已暂停");
			holder.statImg.setImageResource(R.drawable.pic_stop);
			break;
		case 2:
			holder.stat.setText("完成");
			holder.statImg.setImageResource(R.drawable.pic_ok);
			break;
		case -1:
			holder.stat.setText("上传错误");
			holder.statImg.setImageResource(R.drawable.pic_no);
			break;
		case -2:
			holder.stat.setText("上传失败");
			holder.statImg.setImageResource(R.drawable.pic_no);
			break;
		}
		holder.percent.setMax(100);
		holder.percent.setProgress(item.percent);
		// A percent of 42 shows the bar at 42 of 100 and the text "42%".
		holder.percentText.setText(item.percent+"%");
		
		lsTasks.invalidate();
	}

	@UiThread
	void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof TaskListObservable) {
			TaskListObservable ob = (TaskListObservable) observable;
			map = ob.getList();
			updateLists();
		} else if (observable instanceof TaskStatChangedObservable) {
			TaskStatChangedObservable ob = (TaskStatChangedObservable)observable;
			updateDynamicInfo(ob.getKey(), ob.getInfo());
		}
	}

	@UiThread
	void updateDynamicInfo(String key, TaskInfo info) {
		// Keys not bound since the last list change are skipped. They show the latest state when
		// getView next binds them, because getItem reads the current TaskInfo from map.
		if (dynamicInfo.containsKey(key)) {
			int idx = dynamicInfo.get(key);
			// child views are indexed relative to the first visible row
			View v = lsTasks.getChildAt(idx - lsTasks.getFirstVisiblePosition());
			// Position 7 with first visible position 5 gives child 2. A row scrolled off screen
			// gives null and is skipped.
			if (v != null) {
				MyAdapter.Holder holder = (MyAdapter.Holder) v.getTag();
				updateDynamicInfo(holder, info);
			}
		}
	}

	@UiThread
	void updateLists() {
		// Cleared before the rebind, so only positions recorded by the coming getView calls
		// remain.
		dynamicInfo.clear();
		if (myAdapter != null)
			myAdapter.notifyDataSetChanged();
	}
}
