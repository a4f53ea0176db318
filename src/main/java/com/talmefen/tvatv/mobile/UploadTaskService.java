/*
 * Keeps a map of upload tasks, runs one HttpFormDataUploadUtil per live upload, and reports list,
 * count, status and percent changes to observers. Clients reach the service through the MyBinder
 * returned by onBind, whose methods forward to the synchronized service methods, so tasks, uploads
 * and serial are only changed under the service's lock. stat is 0 while running, 1 when paused, 2
 * when done, -2 when the reply lacks returncode 1, and -1 on error. Upload callbacks run on other
 * threads and take the same lock before touching shared state.
 */
package com.talmefen.tvatv.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.googlecode.androidannotations.annotations.EService;
import com.talmefen.tvatv.mobile.util.DataParser;
import com.talmefen.util.HttpFormDataUploadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the upload tasks, each on its own HttpFormDataUploadUtil thread. Pausing stops the running
 * upload, resuming uploads the file again from its start. Callbacks of an upload that was stopped
 * or replaced are ignored.
 */
@EService
public class UploadTaskService extends Service implements ITaskManager {
	private static final String TAG = UploadTaskService.class.getSimpleName();

	/**
	 * Insertion-ordered, so list observers receive tasks in the order they were added.
	 */
	final Map<String, TaskInfo> tasks = new LinkedHashMap<String, TaskInfo>();
	/** The live upload of each task key, managed or not. */
	final Map<String, HttpFormDataUploadUtil> uploads = new HashMap<String, HttpFormDataUploadUtil>();
	/**
	 * A single counter for both kinds of key, so managed and unmanaged keys never share a number:
	 * addTask followed by addUnmanagedTask gives task1, then unmanaged2.
	 */
	int serial = 0;

	TaskListObservable taskListObservable = new TaskListObservable();
	TaskStatChangedObservable taskStatChangedObservable = new TaskStatChangedObservable();
	TaskCountChangedObservable taskCountChangedObservable = new TaskCountChangedObservable();

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder for each bind, but every one forwards to this same service, so all clients
		// share one task map.
		return new MyBinder();
	}

	public class MyBinder extends Binder implements ITaskManager {
		@Override
		public void addTask(TaskInfo info) {
			UploadTaskService.this.addTask(info);
		}

		@Override
		public void addUnmanagedTask(TaskInfo info) {
			UploadTaskService.this.addUnmanagedTask(info);
		}

		@Override
		public void deleteTask(String key) {
			UploadTaskService.this.deleteTask(key);
		}

		@Override
		public void pauseTask(String key) {
			UploadTaskService.this.pauseTask(key);
		}

		@Override
		public void clearIdles() {
			UploadTaskService.this.clearIdles();
		}

		@Override
		public TaskListObservable getTaskListObservable() {
			return taskListObservable;
		}

		@Override
		public TaskStatChangedObservable getTaskStatChangedObservable() {
			return taskStatChangedObservable;
		}

		@Override
		public TaskCountChangedObservable getTaskCountChangedObservable() {
			return taskCountChangedObservable;
		}
	}

	@Override
	public void onDestroy() {
		// Stops every live upload, managed or not, under the lock; callbacks that arrive after the
		// clear find no entry and do nothing.
		synchronized (this) {
			for (HttpFormDataUploadUtil up : uploads.values())
				up.stop();
			uploads.clear();
		}
		super.onDestroy();
	}

	@Override
	public synchronized void addTask(TaskInfo info) {
		// serial is incremented before it is used, so the first key is task1.
		info.key = "task" + (++serial);
		tasks.put(info.key, info);
		listChanged();
		// listChanged runs first, so observers see the task in the list before its first status
		// event from upload.
		upload(info);
	}

	@Override
	public synchronized void addUnmanagedTask(TaskInfo info) {
		info.key = "unmanaged" + (++serial);
		// Never put in tasks, so it does not appear in the list and pauseTask ignores it;
		// deleteTask can still stop it by key, without a list notification.
		upload(info);
	}

	@Override
	public synchronized void deleteTask(String key) {
		// Removing the entry first means the upload's later callbacks fail the identity check in
		// ended and onPercentChanged.
		HttpFormDataUploadUtil up = uploads.remove(key);
		if (up != null)
			up.stop();
		if (tasks.remove(key) != null)
			listChanged();
	}

	@Override
	public synchronized void pauseTask(String key) {
		TaskInfo info = tasks.get(key);
		if (info == null)
			return;
		// stat 0 (running) is stopped and marked 1; stat 1 (paused) gets a fresh upload; end
		// states, 2 or below 0, are left as they are.
		if (info.stat == 0) {
			HttpFormDataUploadUtil up = uploads.remove(key);
			if (up != null)
				up.stop();
			info.stat = 1;
			taskStatChangedObservable.changed(info);
		} else if (info.stat == 1) {
			// upload resets stat and percent to 0, so a task paused at 60 percent restarts from 0
			// and sends the whole file again.
			upload(info);
		}
	}

	@Override
	public synchronized void clearIdles() {
		Iterator<TaskInfo> it = tasks.values().iterator();
		while (it.hasNext()) {
			int stat = it.next().stat;
			// Removes finished tasks (2) and failed ones (-1, -2); running (0) and paused (1)
			// tasks stay.
			if (stat == 2 || stat < 0)
				it.remove();
		}
		// Sends a notification even when nothing was removed.
		listChanged();
	}

	@Override
	public TaskListObservable getTaskListObservable() {
		return taskListObservable;
	}

	@Override
	public TaskStatChangedObservable getTaskStatChangedObservable() {
		return taskStatChangedObservable;
	}

	@Override
	public TaskCountChangedObservable getTaskCountChangedObservable() {
		return taskCountChangedObservable;
	}

	private void listChanged() {
		// Observers get a copy of the map, so later changes to tasks do not alter it; the TaskInfo
		// objects inside are still shared.
		taskListObservable.changed(new LinkedHashMap<String, TaskInfo>(tasks));
		taskCountChangedObservable.changed(tasks.size());
	}

	/**
	 * Starts a new upload of the task from the file's start.
	 */
	private void upload(final TaskInfo info) {
		// Relies on the caller's lock: addTask, addUnmanagedTask and pauseTask, its only callers,
		// are all synchronized.
		final HttpFormDataUploadUtil up = new HttpFormDataUploadUtil(info.remoteUrl);
		for (Map.Entry<String, String> e : info.params.entrySet())
			up.addKeyValueFormDat(new HttpFormDataUploadUtil.KeyValueFormData(e.getKey(), e.getValue()));
		// The file part's field name and filename come from fileParams under the keys name and
		// filename, and the part uploads the file at localUrl.
		up.addFileFormData(new HttpFormDataUploadUtil.FileFormData(info.fileParams.get("name"),
				info.fileParams.get("filename"), info.fileType, new File(info.localUrl)));
		up.setUploadListener(new HttpFormDataUploadUtil.UploadListener() {
			@Override
			public void onCompleted(String res) {
				// Example: a reply containing {"returncode":1} gives rc 1 and stat 2; any other
				// code, or none (parsed as 0), gives -2.
				int rc = DataParser.parseReturnCode(DataParser.getReturnCodes(res));
				Log.v(TAG, info.key + " returncode=" + rc);
				ended(info, up, rc == 1 ? 2 : -2);
			}

			@Override
			public void onError(Exception e) {
				Log.v(TAG, info.key + " error: " + e);
				ended(info, up, -1);
			}

			@Override
			public void onPercentChanged(int percent, long totalSize, long updateSize) {
				// Takes the service lock because this runs on the upload's own thread; progress
				// from a util that is no longer the live one is dropped.
				synchronized (UploadTaskService.this) {
					if (uploads.get(info.key) == up) {
						info.percent = percent;
						taskStatChangedObservable.changed(info);
					}
				}
			}

			@Override
			public void onPause() {
			}

			@Override
			public void onResume() {
			}
		});
		// Stored before start(), so the very first callback already finds up as the live entry for
		// its key.
		uploads.put(info.key, up);
		info.stat = 0;
		info.percent = 0;
		taskStatChangedObservable.changed(info);
		up.start();
	}

	private synchronized void ended(TaskInfo info, HttpFormDataUploadUtil up, int stat) {
		// The identity check drops results from an upload that was paused, deleted or replaced by
		// a restart, so a stale reply cannot overwrite the newer stat.
		if (uploads.get(info.key) != up)
			return;
		uploads.remove(info.key);
		info.stat = stat;
		taskStatChangedObservable.changed(info);
	}
}
