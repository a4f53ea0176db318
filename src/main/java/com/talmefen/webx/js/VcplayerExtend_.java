/*
 * Binds a VcplayerExtend to a Context and reroutes two kinds of call. showAlert is posted to
 * handler_ and returns at once. publishNotice and removeNotice are passed through callInUiThread,
 * and their result is returned, so the JavaScript caller still gets the integer. init_ fills app
 * and context only when the given context is an Activity.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.talmefen.tvatv.mobile.TvatvApplication;

import java.util.concurrent.Callable;

public final class VcplayerExtend_ extends VcplayerExtend {
	private Context context_;
	/**
	 * Posts to the Looper of the thread that constructs this object, so the alert is shown there
	 * later.
	 */
	private Handler handler_ = new Handler();

	private VcplayerExtend_(Context context) {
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

	public static VcplayerExtend_ getInstance_(Context context) {
		return new VcplayerExtend_(context);
	}

	/**
	 * A non-Activity context leaves app and context unchanged, so the reminder and player methods
	 * keep using the previous Activity.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	public void showAlert(final String str) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					VcplayerExtend_.super.showAlert(str);
				} catch (RuntimeException e) {
					Log.e("VcplayerExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

	@JavascriptInterface
	public int publishNotice(final String title, final String content, final String url, final String delay, final String time) {
		// The two-argument publishNotice and removeNotice forms call these overrides, so they also
		// wait for the integer before running scb.
		return callInUiThread(new Callable<Integer>() {

			@Override
			public Integer call() {
				return VcplayerExtend_.super.publishNotice(title, content, url, delay, time);
			}
		});
	}

	@JavascriptInterface
	public int removeNotice(final String url) {
		return callInUiThread(new Callable<Integer>() {

			@Override
			public Integer call() {
				return VcplayerExtend_.super.removeNotice(url);
			}
		});
	}

}
