/*
 * Forwards page start and finish events to at most one listener after the default handling, and
 * answers resource requests from the WaeWebViewCacheX singleton when it supports the URL.
 */
package com.talmefen.webx;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that hands page started and page finished to an IPageLoadListener.
 */
public class WebViewClientX extends WebViewClient {
	private IPageLoadListener pageLoadListener;

	public void setPageLoadListener(IPageLoadListener pageLoadListener) {
		this.pageLoadListener = pageLoadListener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Runs after super, and only when a listener has been set.
		if (pageLoadListener != null)
			pageLoadListener.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (pageLoadListener != null)
			pageLoadListener.onPageFinished(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// With a null cache or an unsupported URL, the default loading applies; otherwise a cached
		// response is returned, or loadAndResponse's result when nothing is cached.
		WaeWebViewCacheX cache = WaeWebViewCacheX.getWaeWebviewCache();
		if (cache != null && cache.supportCache(url)) {
			WebResourceResponse response = cache.getCachedResponse(url);
			return response != null ? response : cache.loadAndResponse(url);
		}
		return super.shouldInterceptRequest(view, url);
	}
}
