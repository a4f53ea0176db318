/*
 * Wraps a WebViewX and a mask view in one layout and tracks whether a page has finished loading.
 * Once the subviews are bound, a chrome client and a view client are installed, and both report to
 * one shared listener. That listener shows the mask and clears ready when a page starts, and hides
 * the mask and sets ready when it finishes.
 */
package com.talmefen.webx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.Trace;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;

@EViewGroup(R.layout.combo_webview)
public class ComboWebView extends RelativeLayout {
	private static final String TAG = ComboWebView.class.getSimpleName();

	@ViewById(R.id.webView1)
	protected WebViewX webx;
	@ViewById(R.id.mask)
	protected View maskView;
	
	/**
	 * False until the first page finishes, and false again from each page start until that page
	 * finishes.
	 */
	boolean ready = false;
	
	public ComboWebView(Context context) {
		super(context, null);
	}

	public ComboWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void reload() {
		if (webx != null)
			webx.reload();
	}

	/**
	 * Assumes webx is already bound, which happens just before onSubviewsReady runs.
	 */
	public void addJavascriptInterface(Object obj, String jsInterfaceName) {// js
																			// interface
		this.webx.addJavascriptInterface(obj, jsInterfaceName);
		Log.v(TAG, jsInterfaceName+"="+obj.toString());
	}

	public void loadUrl(String str) {
		Log.v(TAG, "Load url-->" + str);
		webx.loadUrl(str);
	}

	public void loadData(String data, String mimeType, String encoding) {
		webx.loadData(data, mimeType, encoding);
	}
	
	public boolean isReady() {
		return ready;
	}

	public WebViewX getWebView() {
		return this.webx;
	}

	/**
	 * Runs after webx and maskView are bound; both clients are handed the same pageLoader, so page
	 * events from either reach the mask and ready flag.
	 */
	@AfterViews
	void onSubviewsReady() {
		webx.setBackgroundColor(Color.BLACK);
		webx.setWebChromeClient(chrome);
		webx.setWebViewClient(client);
		chrome.setPageLoadListener(pageLoader);
		client.setPageLoadListener(pageLoader);
	}

	@Trace
	@UiThread
	void showMask(boolean show) {
		// maskView is null until the views are bound, so an early call does nothing.
		if(maskView != null)
			maskView.setVisibility(show?View.VISIBLE:View.INVISIBLE);
	}

	private WebChromeClientX chrome = new WebChromeClientX();
	private WebViewClientX client = new WebViewClientX();

	private IPageLoadListener pageLoader = new IPageLoadListener() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showMask(true);
			ready = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished");
			showMask(false);
			ready = true;
		}
	};
}
