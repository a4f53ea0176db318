/*
 * A WebView subclass that configures itself in both constructors: software layer, a cleared cache,
 * script, storage, zoom and cookie settings, and private database and cache directories. It also
 * creates the shared WaeWebViewCacheX on its cache directory, so getWaeWebviewCache returns an
 * instance only after a WebViewX has been built, and each new view replaces it.
 */
package com.talmefen.webx;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewX extends WebView {
	private Context context;
	private static final String TAG = "WebViewX";
	
	/**
	 * Defines a global sysInit function in the current page by loading a javascript: URL; the
	 * function only shows an alert.
	 */
	public void onPreLoad() {
		Log.v(TAG, "onPreLoad");
		String jsLines = "function sysInit(){alert('this is sysinit function!');}";
		this.loadUrl("javascript:" + jsLines);
	}

	public WebViewX(Context context) {
		super(context);
		this.context = context;
		init();

	}

	public WebViewX(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		init();
	}
	
	/**
	 * Runs after context is stored, because it reads context to find its directories.
	 */
	private void init() {
		
		// switch to software rendering through reflection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        try {
	            Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
	            m.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
	        } catch (NoSuchMethodException e) {
	            e.printStackTrace();
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            e.printStackTrace();
	        }
	    }
		
		// Clears the WebView cache, including files on disk, each time a view is built.
		this.clearCache(true);
		
		this.setVerticalScrollBarEnabled(false);
		this.requestFocusFromTouch();
		
		WebSettings s = this.getSettings();
        s.setJavaScriptCanOpenWindowsAutomatically(true);  
        s.setJavaScriptEnabled(true);   
        s.setNeedInitialFocus(true);
        
        s.setSupportMultipleWindows(true);
        s.setBuiltInZoomControls(false);

        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        
        s.setSavePassword(true);
        s.setSaveFormData(true);
        
        
        s.setGeolocationEnabled(true);
        s.setDatabaseEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        
        
        String path = context.getDir("database", Context.MODE_PRIVATE).getPath();
        s.setGeolocationDatabasePath(path);
        s.setDatabasePath(path);
        
		// The same private cache directory backs the WebView app cache and the image cache, which
		// adds its own waeimage folder under it.
		path = context.getDir("cache", Context.MODE_PRIVATE).getPath();
        s.setAppCachePath(path);
        WaeWebViewCacheX.initWaeWebviewCache(path);
        s.setAppCacheEnabled(true);
        
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 16*1024*1024 = 16,777,216 bytes.
        s.setAppCacheMaxSize(16*1024*1024);
        
        s.setDefaultTextEncodingName("UTF-8");
        
        this.setBackgroundColor(Color.BLACK);
        
        CookieManager.getInstance().setAcceptCookie(true);
        
        // The listener only logs the request, so downloads started by a page are not carried out.
        this.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            	Log.v(TAG, "url=" + url + ",userAgent=" + userAgent);
            }
        });
    
	}

}
