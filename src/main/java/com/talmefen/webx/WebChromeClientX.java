/*
 * Forwards each progress update to at most one listener, after the default handling.
 */
package com.talmefen.webx;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that hands the page's load progress to an IPageLoadListener.
 */
public class WebChromeClientX extends WebChromeClient {
	/**
	 * Null until set; setting null stops the forwarding.
	 */
	private IPageLoadListener pageLoadListener;

	public void setPageLoadListener(IPageLoadListener pageLoadListener) {
		this.pageLoadListener = pageLoadListener;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (pageLoadListener != null)
			pageLoadListener.onProgressChanged(view, newProgress);
	}
}
