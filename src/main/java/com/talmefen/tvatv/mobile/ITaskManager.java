package com.talmefen.tvatv.mobile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Upload task manager. Observers follow the list, each task's state and the task count through
 * the three observables.
 */
public interface ITaskManager {

	/**
	 * One upload: the file at localUrl is posted to remoteUrl with params as key/value parts and
	 * fileParams "name"/"filename" naming the file part. stat: 0 uploading, 1 paused, 2 done,
	 * -1 error, -2 failed by the reply code; percent 0..100.
	 */
	class TaskInfo {
		public String key;
		public String localUrl;
		public String remoteUrl;
		public String fileType;
		public Map<String, String> params;
		public Map<String, String> fileParams;
		public int thumb_id;
		public String thumb_type;
		public int stat;
		public int percent;
	}

	/**
	 * Notifies when tasks are added or removed; getList is the list at that time, in adding order.
	 */
	class TaskListObservable extends Observable {
		private Map<String, TaskInfo> list = new LinkedHashMap<String, TaskInfo>();

		public Map<String, TaskInfo> getList() {
			return list;
		}

		synchronized void changed(Map<String, TaskInfo> list) {
			this.list = list;
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Notifies each change of a task's stat or percent.
	 */
	class TaskStatChangedObservable extends Observable {
		private String key;
		private TaskInfo info;

		public String getKey() {
			return key;
		}

		public TaskInfo getInfo() {
			return info;
		}

		synchronized void changed(TaskInfo info) {
			this.key = info.key;
			this.info = info;
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Notifies the number of tasks in the list whenever the list changes.
	 */
	class TaskCountChangedObservable extends Observable {
		private int count;

		public int getCount() {
			return count;
		}

		synchronized void changed(int count) {
			this.count = count;
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Queues the upload in the task list.
	 */
	void addTask(TaskInfo info);

	/**
	 * Uploads without entering the task list.
	 */
	void addUnmanagedTask(TaskInfo info);

	/**
	 * Stops the task and removes it from the list.
	 */
	void deleteTask(String key);

	/**
	 * Pauses an uploading task, or resumes a paused one.
	 */
	void pauseTask(String key);

	/**
	 * Drops finished and failed tasks from the list.
	 */
	void clearIdles();

	TaskListObservable getTaskListObservable();

	TaskStatChangedObservable getTaskStatChangedObservable();

	TaskCountChangedObservable getTaskCountChangedObservable();
}
