/*
 * Hosts a web page in a WebViewX under a title bar, with a set of JavaScript extension objects
 * bound to the page. Extras supply the page address, the title, a script to run once, and a JSON
 * description of the right button. onCreate registers the activity with the application for code
 * to run on resume. The injection callback parses the button JSON, and the views callback wires
 * the title bar, binds the extensions and then loads the page. A shared page-load listener toggles
 * the spinner and runs the extra script once. Code handed in through pushCode runs on the next
 * onResume, and onDestroy releases the extensions and unregisters.
 */
package com.talmefen.tvatv.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.Trace;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.util.MyImageUtil;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.webx.BaseJsExtendObject;
import com.talmefen.webx.IPageLoadListener;
import com.talmefen.webx.JsHelper;
import com.talmefen.webx.WebChromeClientX;
import com.talmefen.webx.WebViewClientX;
import com.talmefen.webx.WebViewX;
import com.talmefen.webx.js.DialerExtend_;
import com.talmefen.webx.js.DialogExtend_;
import com.talmefen.webx.js.GeoLocationExtend_;
import com.talmefen.webx.js.GuidExtend_;
import com.talmefen.webx.js.ImageUploadExtend_;
import com.talmefen.webx.js.ImageWindowExtend_;
import com.talmefen.webx.js.LeftWindowExtend_;
import com.talmefen.webx.js.LoginWindowExtend_;
import com.talmefen.webx.js.ParentWinExtend_;
import com.talmefen.webx.js.RightWindowExtend_;
import com.talmefen.webx.js.ScanQRCodeExtend_;
import com.talmefen.webx.js.SessionExtend_;
import com.talmefen.webx.js.SupperUploadExtend_;
import com.talmefen.webx.js.SupperWindowsExtend_;
import com.talmefen.webx.js.TaskExtend_;
import com.talmefen.webx.js.VcplayerExtend_;
import com.talmefen.webx.js.weixinExtend_;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@NoTitle
@EActivity(R.layout.supper_windows)
public class SupperWindowsActivity extends HandleResultActivity implements IRunCodeOnResume{
	
	private static final String TAG=SupperWindowsActivity.class.getSimpleName();

	@App
	TvatvApplication app;
	
	/**
	 * A relative value has the application's base URL prepended in loadUrl.
	 */
	@Extra
	String url="";
	
	@Extra
	String title="";
	
	/**
	 * Skipped when empty, "null" or "undefined"; otherwise run after the first finished page load.
	 */
	@Extra 
	String jscode="";
	
	/**
	 * JSON object with "bgimg", "hoverimg" and "action"; the action is JavaScript run in the page.
	 */
	@Extra
	String rightAct="";
	
	String baseUrl="";
	
	@ViewById(R.id.webView1)
	WebViewX webx;
	
	@ViewById(R.id.titleBar2)
	TitleBarView titleBar2;
	
	@ViewById(R.id.loading)
	ProgressBar pbLoading;
	
	/**
	 * Kept so onDestroy can release each extension.
	 */
	List<BaseJsExtendObject> jsxList;
	
	/**标题栏按钮*/
	Button btLeft;
	Button btRight;
	/**
	 * Null when rightAct is not valid JSON, including the default empty string; the right button
	 * is then hidden.
	 */
	ButtonInfo rBtInfo=null;
	boolean jsCodeRun=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The matching popRunCodeOnResume call is in onDestroy.
		app.pushRunCodeOnResume(this);		
	}
	
	@AfterInject
	void onExtraGot(){
		Log.v(TAG, String.format("{title=%s,url=%s,jscode=%s,rightAct=%s",title,url,jscode,rightAct));
		baseUrl=app.getBaseUrl();
		try {
			// Missing fields become empty strings through optString's defaults.
			JSONObject jso=new JSONObject(rightAct);
			rBtInfo=new ButtonInfo();
			rBtInfo.bgimg=jso.optString("bgimg", "");
			rBtInfo.hoverimg=jso.optString("hoverimg", "");
			rBtInfo.action=jso.optString("action", "");
		} catch (JSONException e) {
			Log.w("supperwin", "get JSONException: "+e.getLocalizedMessage());
			rBtInfo=null;
		}
	}
	
	@AfterViews
	void onViewsReady(){
		Log.v(TAG, "init Ui");
		titleBar2.getTitleText().setText(title);
		btLeft=titleBar2.getLeftButton();
		btLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupperWindowsActivity.this.finish();
			}
		});
		btRight=titleBar2.getRightButton();
		if(rBtInfo!=null){
			// The normal and pressed images are resolved against baseUrl.
			StateListDrawable d=MyImageUtil.getStateListDrawableFromHtmlDir(rBtInfo.bgimg, rBtInfo.hoverimg, baseUrl);
			btRight.setBackgroundDrawable(d);
			btRight.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					runJs(rBtInfo.action);
				}
			});
		}else{
			btRight.setVisibility(View.INVISIBLE);
		}
		// initWebx must come first so the clients and JavaScript bindings are in place before the
		// first load.
		initWebx();
		loadUrl();
	}
	protected void runJs(String action) {
		// Used for the right-button action, the jscode extra and code pushed from outside.
		JsHelper.runJsInWebview(webx, action);
	}
	@Trace
	void initWebx(){
		/**初始化chrome及webviewClient,通知页面加载事件*/
		chrome.setPageLoadListener(pageLoad);
		client.setPageLoadListener(pageLoad);
		webx.setWebChromeClient(chrome);
		webx.setWebViewClient(client);
		// Each extension is given this activity. In the loop below it is attached to the web view
		// before init and binding, then recorded for release.
		jsxList=new ArrayList<BaseJsExtendObject>();
		BaseJsExtendObject[] jsxs=new BaseJsExtendObject[]{
			DialerExtend_.getInstance_(this)
			,DialogExtend_.getInstance_(this)
			,GeoLocationExtend_.getInstance_(this)
			,GuidExtend_.getInstance_(this)
			,ImageWindowExtend_.getInstance_(this)
			,ImageUploadExtend_.getInstance_(this)
			,LeftWindowExtend_.getInstance_(this)
			,RightWindowExtend_.getInstance_(this)
			,ScanQRCodeExtend_.getInstance_(this)
			,SessionExtend_.getInstance_(this)
			,SupperWindowsExtend_.getInstance_(this)
			,VcplayerExtend_.getInstance_(this)
			,weixinExtend_.getInstance_(this)
			,LoginWindowExtend_.getInstance_(this)
			,ParentWinExtend_.getInstance_(this)
			,SupperUploadExtend_.getInstance_(this)
			,TaskExtend_.getInstance_(this)
		};
		for(BaseJsExtendObject one:jsxs){
			one.setWebView(webx).init();
			one.bindJavascript();	
			jsxList.add(one);
		}
	}
	
	void loadUrl(){
		/**加载URL*/
		if(url.startsWith("http://")||url.startsWith("https://")||url.startsWith("file://")){
			webx.loadUrl(url);
		}else{
			url=app.getBaseUrl()+url;
			webx.loadUrl(url);
		}
	}
	
	/**WebView配套类*/
	private WebChromeClientX chrome=new WebChromeClientX();
	/**
	 * Created with the instance, like chrome, so both exist when initWebx hands them the shared
	 * listener.
	 */
	private WebViewClientX client=new WebViewClientX();
	
	@Override
	protected void onDestroy() {
		// Null if initWebx never ran, so there is nothing to release.
		if(jsxList!=null){
			for(BaseJsExtendObject one:jsxList){
				one.releaseThis();
			}
		}
		app.popRunCodeOnResume();
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Applied after finish so the closing uses these animations.
		super.overridePendingTransition(R.anim.fade_in, R.anim.push_right_out);
	}

	/**
	 * Shared by both clients, so both routes report into the same spinner and visibility handling.
	 */
	private IPageLoadListener pageLoad=new IPageLoadListener() {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pbLoading.setVisibility(View.VISIBLE);
			Log.e("wae", "On Page Started --->"+url);
			// The page is hidden while loading and shown again in onPageFinished.
			view.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pbLoading.setVisibility(View.INVISIBLE);
			Log.e("wae", "On Page Finish --->"+url);
			// jsCodeRun ensures later navigations in the same view do not run the script again.
			if(jscode!=null&&!"null".equals(jscode)&&!"".equals(jscode)&&!"undefined".equals(jscode)&&!jsCodeRun){
				runJs(jscode);
				jsCodeRun=true;
			}
			view.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * A single pending slot: a second pushCode before resume replaces the first.
	 */
	boolean hasExtCode=false;
	String extCode=null;
	
	@Override
	protected void onResume() {
		super.onResume();
		// popCode clears the flag, so pushed code runs on one resume only.
		if(hasExtCode){
			runJs(popCode());
		}
	}

	@Override
	public void pushCode(String code) {
		extCode=code;
		hasExtCode=true;
	}

	@Override
	public String popCode() {
		hasExtCode=false;
		return extCode;
	}

	class ButtonInfo{
		String bgimg="";
		String hoverimg="";
		String action="";
	}

}
