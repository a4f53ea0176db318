/*
 * Callbacks that report a web view's page start, page finish and load progress.
 */
package com.talmefen.webx;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface IPageLoadListener {

	void onPageStarted(WebView view, String url, Bitmap favicon);

	void onPageFinished(WebView view, String url);

	void onProgressChanged(WebView view, int newProgress);
}
