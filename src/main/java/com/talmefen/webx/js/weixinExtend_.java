/*
 * Subclass that fills in the app and context fields of weixinExtend from an Android Context and
 * routes toasts through a Handler. getInstance_ and rebind both store the Context and call init_.
 * The toast override posts the parent's toast onto the Handler's thread instead of showing it on
 * the caller's thread.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.talmefen.tvatv.mobile.TvatvApplication;

public final class weixinExtend_ extends weixinExtend
{

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the instance, so
	 * getInstance_ must run on a thread that has one, normally the main thread.
	 */
	private Handler handler = new Handler();
	private Context baseContext;

	private weixinExtend_(Context context) {
		baseContext = context;
		init_();
	}

	public void afterSetContentView_() {
		if (!(baseContext instanceof Activity)) {

		}
	}

	/**
	 * Casts without a check, so it throws ClassCastException when the stored Context is not an
	 * Activity.
	 */
	public View findViewById(int id) {
		Activity activity = (Activity) baseContext;
		return activity.findViewById(id);
	}

	/**
	 * A non-Activity Context leaves app and context unchanged, which means both stay null after
	 * getInstance_. In that case sendMsg would fail on its first use of app.
	 */
	private void init_() {
		if (baseContext instanceof Activity) {
			Activity activity = (Activity) baseContext;
			app = ((TvatvApplication) activity.getApplication());
		}
		if (baseContext instanceof Activity) {
			context = ((Activity) baseContext);
		}
	}

	public static weixinExtend_ getInstance_(Context context) {
		return new weixinExtend_(context);
	}

	/**
	 * Lets the same instance follow a new Activity without rebuilding its Handler.
	 */
	public void rebind(Context context) {
		baseContext = context;
		init_();
	}

	@Override
	public void showToast(final String text) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// A runtime exception in the toast is logged rather than propagated on the Handler
				// thread.
				try {
					weixinExtend_.super.showToast(text);
				} catch (RuntimeException e) {
					Log.e("weixinExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		});
	}

}
