/*
 * Sets up ComboWebView: on its first onFinishInflate it inflates combo_webview into itself, looks
 * up the mask and web view by id, then calls onSubviewsReady. The build methods construct an
 * instance and call onFinishInflate directly, so views created in code get the same setup as views
 * inflated from layout XML. showMask is routed through a Handler post.
 */
package com.talmefen.webx;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.ralteza.homestar.mobile.R;

public final class ComboWebView_ extends ComboWebView {

	/**
	 * Limits inflation and binding to one run, since build calls onFinishInflate itself.
	 */
	private boolean mAlreadyInflated_ = false;

	private Context context_;

	/**
	 * A no-argument Handler uses the looper of the thread that constructs this view, so posted
	 * showMask calls run on that thread.
	 */
	private Handler handler_ = new Handler();

	public ComboWebView_(Context context) {
		super(context);
		init_();
	}

	public ComboWebView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	private void init_() {
		context_ = getContext();
		if (context_ instanceof Activity) {
			Activity activity = ((Activity) context_);
		}
	}

	private void afterSetContentView_() {
		maskView = findViewById(R.id.mask);
		// Both fields are assigned before onSubviewsReady, which dereferences webx.
		webx = ((WebViewX) findViewById(R.id.webView1));
		onSubviewsReady();
	}

	@Override
	public void onFinishInflate() {
		if (!mAlreadyInflated_) {
			mAlreadyInflated_ = true;
			inflate(getContext(), R.layout.combo_webview, this);
			afterSetContentView_();
		}
		super.onFinishInflate();
	}

	/**
	 * The mechanism to instantiate this view without knowing which class will
	 * actually be created.
	 */
	public static ComboWebView build(Context context) {
		ComboWebView_ instance = new ComboWebView_(context);
		instance.onFinishInflate();
		return instance;
	}

	/**
	 * The mechanism to instantiate this view without knowing which class will
	 * actually be created.
	 */
	public static ComboWebView build(Context context, AttributeSet attrs) {
		ComboWebView_ instance = new ComboWebView_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void showMask(final boolean show) {
		// Posting means the mask changes after this call returns; a RuntimeException from the body
		// is logged, not thrown.
		handler_.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (Log.isLoggable("ComboWebView", Log.INFO)) {
						long startTime = System.currentTimeMillis();
						Log.i("ComboWebView", "Entering [void showMask(boolean) ]");
						try {
							ComboWebView_.super.showMask(show);
						} finally {
							long endTime = System.currentTimeMillis();
							long elapseTime = (endTime - startTime);
							Log.i("ComboWebView", "Exiting [void showMask(boolean) ], duration in ms: "+elapseTime);
						}

					} else {
						ComboWebView_.super.showMask(show);
					}
				} catch (RuntimeException e) {
					Log.e("ComboWebView_", "A runtime exception was thrown while executing code in a runnable", e);
				}
			}

		});

	}

}
