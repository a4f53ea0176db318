/*
 * Binds a TaskExtend to a Context: getInstance_ or rebind store it, and init_ copies the Activity
 * and its TvatvApplication into the inherited context and app fields. showRunningTasks is
 * overridden to post the inherited call to handler_, so ShowList returns without waiting for the
 * task manager screen to start.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.talmefen.tvatv.mobile.TvatvApplication;

public final class TaskExtend_ extends TaskExtend {
	private Context context_;
	private Handler handler_ = new Handler();

	private TaskExtend_(Context context) {
		super();
		context_ = context;
		init_();
	}

	public void afterSetContentView_() {
		if (!(context_ instanceof Activity)) {
			return;
		}
	}

	public View findViewById(int id) {
		Activity activity_ = ((Activity) context_);
		return activity_.findViewById(id);
	}

	private void init_() {
		if (context_ instanceof Activity) {
			Activity activity = ((Activity) context_);
			app =
					((TvatvApplication) activity.getApplication());
		}
		if (context_ instanceof Activity) {
			context =
					((Activity) context_);
		}
	}

	public static TaskExtend_ getInstance_(Context context) {
		return new TaskExtend_(context);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	/**
	 * A RuntimeException from starting the task manager activity is logged here and not passed
	 * back to ShowList.
	 */
	public void showRunningTasks() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					TaskExtend_.super.showRunningTasks();
				} catch (RuntimeException e) {
					Log.e("TaskExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

}
