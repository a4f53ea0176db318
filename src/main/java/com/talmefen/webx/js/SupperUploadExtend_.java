/*
 * Adds two things to SupperUploadExtend: binding to an Android Context, and deferred execution.
 * toast, Show and showSelection return at once, and the inherited logic runs later as a Runnable
 * on handler_. getInstance_ is the only way to build one. It stores the context and runs init_,
 * which fills the inherited app and context fields; rebind repeats that for another context. A
 * RuntimeException thrown inside a posted call is logged and dropped, so the caller never sees it.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.talmefen.tvatv.mobile.HandleResultActivity;
import com.talmefen.tvatv.mobile.TvatvApplication;

public final class SupperUploadExtend_ extends SupperUploadExtend {
	private Context context_;
	/**
	 * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
	 * creates this object, and that thread must have a Looper.
	 */
	private Handler handler_ = new Handler();

	private SupperUploadExtend_(Context context) {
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
		// context is only assigned for a HandleResultActivity; for any other Activity it is left
		// unchanged, while app is still set.
		if (context_ instanceof HandleResultActivity) {
			context =
					((HandleResultActivity) context_);
		}
	}

	public static SupperUploadExtend_ getInstance_(Context context) {
		return new SupperUploadExtend_(context);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	public void toast(final String text) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					SupperUploadExtend_.super.toast(text);
				} catch (RuntimeException e) {
					Log.e("SupperUploadExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

	@JavascriptInterface
	public void Show(final String type, final String postUrl, final String params, final String success, final String fail) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					SupperUploadExtend_.super.Show(type, postUrl, params, success, fail);
				} catch (RuntimeException e) {
					Log.e("SupperUploadExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

	public void showSelection(final int type) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					SupperUploadExtend_.super.showSelection(type);
				} catch (RuntimeException e) {
					Log.e("SupperUploadExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

}
