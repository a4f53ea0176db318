package com.talmefen.webx;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.talmefen.util.DEBUG;

public class BaseJsExtendObject {
	protected WebView webview;
	protected String jsName = "";
	/**
	 * A Handler built without a Looper binds to the constructing thread's looper. runJs posts
	 * reach the UI thread only if this object is created there.
	 */
	protected Handler uiHandler = new Handler();

	public BaseJsExtendObject setWebView(WebView web) {
		this.webview = web;
		return this;
	}

	public void bindJavascript() {
		if (this.webview != null) {
			// The object is exposed to page scripts under jsName, which stays empty unless a
			// subclass sets it.
			this.webview.addJavascriptInterface(this, this.jsName);
			DEBUG.d(BaseJsExtendObject.class.getSimpleName(),
					"Bind Javascript Object>>>" + this.jsName + ">>>" + this);
		}
	}

	public String getJavascriptName() {
		return jsName;
	}

	/**
	 * Runs a javascript callback in the webview on the UI thread
	 * 
	 * @param js
	 * @param arg
	 */
	protected void runJs(final String js, final String arg) {
		if (js != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				JsHelper.runCallbackInWebview(webview, js, arg);
			} else {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						JsHelper.runCallbackInWebview(webview, js, arg);
					}
				});
			}
		}
	}

	/**
	 * Runs call on the UI thread and waits for its result; on the UI thread it runs at once.
	 */
	protected <T> T callInUiThread(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			uiHandler.post(task);
		}
		try {
			return task.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * self init
	 */
	public BaseJsExtendObject init() {
		return this;
	}

	public void releaseThis() {

	}
}
