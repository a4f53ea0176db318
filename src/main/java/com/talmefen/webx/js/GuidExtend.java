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
	TelephonyManager telephonemanage;

	@JavascriptInterface
	public void get(String success, final String fail) {
		LOG.v(TAG, "->get");
		String miei = telephonemanage.getDeviceId();
		if(miei==null){
			runJs(fail, "");
			return;
		}
		int n=miei.length();
		String r;
		if(n>10){
			r=miei.substring(n - 10);
		}else{
			r=miei;
		}
		runJs(success, "'" + r + "'");
	}

	@RootContext
	Activity context;

	protected GuidExtend() {
		jsName = "Guid";
	}

}
