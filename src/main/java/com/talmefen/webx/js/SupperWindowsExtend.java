package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.IRunCodeOnResume;
import com.talmefen.tvatv.mobile.SupperWindowsActivity_;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.util.DEBUG;
import com.talmefen.util.UrlTool;
import com.talmefen.webx.BaseJsExtendObject;

import java.util.Stack;

@EBean
public class SupperWindowsExtend extends BaseJsExtendObject  {
    @RootContext
    protected Activity context;
    private static final String TAG=SupperWindowsExtend.class.getSimpleName();

    protected SupperWindowsExtend() {
		super();
		jsName = "SupperWindows";
	}

	// ======= implement ================
	/**
	 * .open(title, url,jsCode,rightBtnAction, scb, fcb)
	 * 
	 * url：字符串，待打开的网址，相对地址会转换成full url。 jsCode: jsCode for new windows 先调用scb，再打开新窗口。
	 * 
	 * @param title
	 * @param url
	 * @param scb
	 * @param fcb
	 */
	@JavascriptInterface
	public void open(String title, String url, String jsCode,String rightBtnAct, String scb,
			String fcb) {
		DEBUG.i(TAG,"->open@6");
		if(scb!=null)
			this.runJs(scb, "");
		this.openNew(title, url, jsCode,rightBtnAct);
	}

	/**
	 * .open(title, url,jsCode, scb, fcb)
	 * 
	 * url：字符串，待打开的网址，相对地址会转换成full url。 jsCode: jsCode for new windows
	 * 
	 * @param title
	 * @param url
	 * @param scb
	 * @param fcb
	 */
	@JavascriptInterface
	public void open(String title, String url, String jsCode, String scb,
			String fcb) {
		DEBUG.i(TAG,"->open@5");
		this.openNew(title, url, jsCode, "");
	}

	/**
	 * 关闭窗口
	 * 
	 * .close(scb, fcb)
	 * 
	 * @param scb
	 * @param fcb
	 */
	@JavascriptInterface
	public void close(String scb, String fcb) {
		DEBUG.i(TAG, "->close");
		context.finish();
	}


	/**
	 * 关闭所有打开的窗口
	 * 
	 * .colseAll(scb, fcb)
	 * 
	 * @param scb
	 * @param fcb
	 */
	@JavascriptInterface
	public void closeAll(String scb, String fcb) {
		DEBUG.i(TAG, "->colseAll@2");
		this.closeAll();
	}

	/**
	 * 
	 * 返回上一页
	 * 
	 * .goBack(scb, fcb):
	 * 
	 * 返回上一页成功后，调用scb,例如：是否有上一页，如果没有上一页调用fcb 失败则调用fcb。
	 * 
	 * @param scb
	 * @param fcb
	 */
	@UiThread
	@JavascriptInterface
	public void goBack(String scb, String fcb) {
		DEBUG.i(TAG, "->goBack");
		boolean ret = this.goBack();
		if (ret && scb != null) {
			this.runJs(scb, "");
		} else if (ret == false && fcb != null) {
			this.runJs(fcb, "");
		}
	}

	@JavascriptInterface
	public boolean goBack() {
		Log.v(TAG, "->goBack()");
		boolean ret = false;
		if (webview.canGoBack()) {
			webview.goBack();
			ret = true;
		}
		return ret;
	}

	/**
	 * 
	 * 返回下一页
	 * 
	 * .goForward(scb, fcb):
	 * 
	 * 返回下一页成功后，调用scb,例如：是否有下一页，如果没有下一页调用fcb 失败则调用fcb。
	 * 
	 * @param scb
	 * @param fcb
	 */
	@UiThread
	@JavascriptInterface
	public void goForward(String scb, String fcb) {
		DEBUG.i(TAG, "->goForward");
		boolean ret = this.goForward();
		if (ret && scb != null) {
			this.runJs(scb, "");
		} else if (ret == false && fcb != null) {
			this.runJs(fcb, "");
		}
	}

	@JavascriptInterface
	public boolean goForward() {
		Log.v(TAG, "->goForward()");
		boolean ret = false;
		if (webview.canGoForward()) {
			webview.goForward();
			ret = true;
		}
		return ret;
	}


	public String getUrl() {
		Log.v(TAG, "->getUrl()");
		return webview.getUrl();
	}

	@UiThread
	protected  void openNew(String title, String url, String jsCode,String rightAct) {
		Log.v(">>>", "url =" + url + ", jsCode = " + jsCode);
		String absurl=UrlTool.relative2Absolute(webview.getUrl(), url);
		SupperWindowsActivity_.intent(context).title(title).url(absurl).jscode(jsCode).rightAct(rightAct)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
		context.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);

	}

	// Finishes every activity on the resume stack except the bottom one
	@UiThread 
	protected void closeAll() {
		DEBUG.i(TAG, "->colseAll@0"); 
		int count=app.getRunCodeOnResumeCount();
		Stack<IRunCodeOnResume> rcs=app.getRunCodeOnResumeStack();
		for(int i=count-1;i>0;i--){
			IRunCodeOnResume rc=rcs.elementAt(i);
			if(rc instanceof Activity){
				((Activity)rc).finish();
			}
		}
	}
	
	@UiThread
	protected  void close() {
		Log.v(TAG, "->close()"); 
	}

	
	
	@App 
	TvatvApplication app;
}
