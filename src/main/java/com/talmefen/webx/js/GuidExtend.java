/*
 * Exposes a "Guid" object whose get hands the page the last ten characters of the telephony device
 * id, or runs the fail script when that id is null.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.SystemService;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.webx.BaseJsExtendObject;
import com.vatata.tools.LOG;

@EBean
public class GuidExtend extends BaseJsExtendObject {

	private static final String TAG = GuidExtend.class.getSimpleName();

	@App
	protected TvatvApplication app;
	@SystemService
	TelephonyManager telephonyManager;

	@JavascriptInterface
	public void get(String success, final String fail) {
		LOG.v(TAG, "->get");
		String imei = telephonyManager.getDeviceId();
		if(imei==null){
			runJs(fail, "");
			return;
		}
		// A 15-character id keeps substring(5), its last 10 characters. An id of 10 characters or
		// fewer, including an empty one, is passed whole.
		int n=imei.length();
		String tail;
		if(n>10){
			tail=imei.substring(n - 10);
		}else{
			tail=imei;
		}
		runJs(success, "'" + tail + "'");
	}

	@RootContext
	Activity context;

	protected GuidExtend() {
		jsName = "Guid";
	}

}
