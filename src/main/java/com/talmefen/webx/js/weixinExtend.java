/*
 * Exposes a JavaScript-callable object that shares plain text through the WX SDK and can report
 * the outcome to named JavaScript callbacks. Every post overload ends in sendMsg, which reads the
 * app id and post mode from the application's config map, creates the API object, checks that the
 * app is installed, registers, and sends one text request. The three-argument form turns the
 * boolean result into a runJs call on the success or failure callback. Warnings go through
 * showToast, which is marked to run on the UI thread.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;

@EBean
public class weixinExtend extends BaseJsExtendObject {
	@RootContext
	protected Activity context;
	
	private final static String TAG = weixinExtend.class.getSimpleName();
	/**
	 * Static, so the values loaded by one send are shared by every instance and are kept when a
	 * later call finds no config map.
	 */
	private static  String AppID= "";
	/**
	 * Any value other than "1" selects the chat session scene in sendMsg.
	 */
	private static  String postMode = "0";//0：发送给好友 ，1：发送到朋友圈
	
	@App
	TvatvApplication  app;
	
	private IWXAPI api;
	 
	/**
	 * The text-less overloads send an empty string rather than skipping the send.
	 */
	@JavascriptInterface
	public void post() {
		this.post("");
	}
	
	/**
	 * 微信发送文字
	 * @param  text 要发送的文字
	 */
	@JavascriptInterface
	public void post(String text) {
		Log.v(TAG, "->post()");
		sendMsg(text);
	}
	
	@JavascriptInterface
	public void post(String successCallback, String failedCallBack) {
		DEBUG.i(TAG, "->post@2");
		this.post("", successCallback, failedCallBack);
	}
	
	/**
	 * At most one callback runs: success when sendMsg returns true, failure when it returns false.
	 * A null name suppresses that side, so with a null success name a successful send calls
	 * nothing.
	 */
	@JavascriptInterface
	public void post(String text, String successCallback, String failedCallBack) {
		DEBUG.i(TAG, "->post@3");
		boolean ret = sendMsg(text);	
		if(ret && successCallback!=null) {
			runJs(successCallback, "");
		} else {
			if(!ret && failedCallBack!=null) {
				runJs(failedCallBack, "");
			}
		}
	}
	
	protected weixinExtend() {
		jsName = "weixin";
	}
	
	@UiThread
	protected void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	private boolean sendMsg(String text) {
		Log.i("0x21020001","fenxiang>>>>>"+text);	
		// Without a config map, the values from the last successful read (or the initial empty id
		// and mode "0") are used.
		if(app.getCfgMap() != null) {
			AppID = app.getCfgMap().get("weixin_app_id");
			postMode = app.getCfgMap().get("weixin_post_mode");
		}
		// A new API object is created on every send, so a changed app id takes effect on the next
		// post.
		api = WXAPIFactory.createWXAPI(context, AppID);
		if(!api.isWXAppInstalled()) {
			showToast("微信未安装");
			// Returning false here makes the three-argument post run the failure callback.
			return false;
		}
		
		boolean reg = api.registerApp(AppID);
		Log.v(TAG, "weixn reg="+reg); 
		
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The same text fills both the text object and the message description.
		msg.description = text;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timeline scene needs both mode "1" and an installed app whose supported API value is
		// at least this constant; otherwise the message falls back to a chat session.
		if("1".equals(postMode) && api.getWXAppSupportAPI() >= 0x21020001) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}		
		// The current time in milliseconds serves as the request's transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		Log.i("0x21020001","fenxiang>>>>>   AppID  ..."+AppID);	
		return api.sendReq(req);
	}

}
