/*
 * Binds a SupperWindowsExtend to a Context and changes how its window calls run. openNew, close,
 * closeAll and the two-argument goBack and goForward are posted to handler_ and return
 * immediately. The no-argument goBack and goForward go through callInUiThread so their Boolean can
 * still be returned. The inherited open and closeAll(scb, fcb) call openNew and closeAll on this
 * object, so they reach these overrides. getInstance_ builds an instance, and init_ sets app and
 * context from an Activity.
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

public final class SupperWindowsExtend_ extends SupperWindowsExtend {
	private Context context_;
	/**
	 * Tied to the Looper of the thread that constructs this object; every posted window call runs
	 * on that thread in posting order.
	 */
	private Handler handler_ = new Handler();

	private SupperWindowsExtend_(Context context) {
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

	public static SupperWindowsExtend_ getInstance_(Context context) {
		return new SupperWindowsExtend_(context);
	}

	/**
	 * init_ only assigns when the new context is an Activity, so a non-Activity leaves app and
	 * context as they were, and findViewById then fails on its cast.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	public void openNew(final String title, final String url, final String jsCode, final String rightAct) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					SupperWindowsExtend_.super.openNew(title, url, jsCode, rightAct);
				} catch (RuntimeException e) {
					Log.e("SupperWindowsExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

	public void close() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					SupperWindowsExtend_.super.close();
				} catch (RuntimeException e) {
					Log.e("SupperWindowsExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

	public void closeAll() {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					SupperWindowsExtend_.super.closeAll();
				} catch (RuntimeException e) {
					Log.e("SupperWindowsExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

	/**
	 * The scb or fcb choice happens inside the posted Runnable, after the WebView history check,
	 * so the callback runs after this method has already returned.
	 */
	@JavascriptInterface
	public void goBack(final String scb, final String fcb) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					SupperWindowsExtend_.super.goBack(scb, fcb);
				} catch (RuntimeException e) {
					Log.e("SupperWindowsExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

	@JavascriptInterface
	public boolean goBack() {
		return callInUiThread(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return SupperWindowsExtend_.super.goBack();
			}
		});
	}

	@JavascriptInterface
	public void goForward(final String scb, final String fcb) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				try {
					SupperWindowsExtend_.super.goForward(scb, fcb);
				} catch (RuntimeException e) {
					Log.e("SupperWindowsExtend_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}
		});

	}

	@JavascriptInterface
	public boolean goForward() {
		return callInUiThread(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return SupperWindowsExtend_.super.goForward();
			}
		});
	}

}
