/*
 * Collects a user name and password, sends them with the extra parameters to the login address
 * given in the launching Intent, and reacts to the returned code. Extras are parsed once after
 * injection, and a location request is started at that point. The login request runs in the
 * background before its result returns to the UI thread. Success or the registration button queues
 * a script on the top IRunCodeOnResume holder and closes the screen, and every login outcome
 * refreshes the shared user session from the preferences.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.util.DataParser;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.util.DEBUG;
import com.talmefen.util.UrlTool;
import com.talmefen.webx.js.SessionExtend;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@NoTitle
@EActivity(R.layout.login)
public class LoginActivity extends Activity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	@ViewById(R.id.titleBar2)
	TitleBarView titleBar2;
	@ViewById(R.id.ed_usr)
	EditText edName;
	@ViewById(R.id.ed_psd)
	EditText edPwd;
	@ViewById(R.id.progressBar1)
	ProgressBar pbUploading;
	@Extra
	String postUrl = "";
	@Extra
	String postPara = "";
	@Extra
	String loginAct ="";
	@Extra
	String regAct = "";
	/**
	 * Script taken from the "action" key of the regAct JSON. It stays empty when regAct is not
	 * valid JSON or lacks the key, as with the default empty string.
	 */
	String regJs = "";

	@App
	TvatvApplication app;

	HashMap<String, String> para;

	@Pref
	MyPref_ myPref;

	@AfterInject
	void onGetExtraData() {
		DEBUG.d(TAG, String.format("post=%s,para=%s,loginAct=%s,regAct=%s",
				postUrl, postPara, loginAct,regAct));
		// postLogin later adds the credentials to this same map.
		para = DataParser.parseJsonKvPairs(postPara);
		try {
			JSONObject jso = new JSONObject(regAct);
			if (jso.has("action")) {
				regJs = jso.optString("action", "");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateGps();
	}

	void updateGps() {
		LocationHelper locationHelper = app.getLocationHelper();
		if (locationHelper != null) {
			locationHelper.locate(null, null);
		} else {
			DEBUG.d(TAG, "LocationHelper is null");
		}
	}

	@AfterViews
	void onViewsReady() {
		Log.v(TAG, "show activity");
		titleBar2.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The right title button stands for registration: it hands regJs to the top screen and
		// closes this one.
		titleBar2.getRightButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runJsInLast(regJs);
				finish();
			}
		});

		edName.setText(myPref.userName().get());
	}

	@Click(R.id.bt_login)
	void onClickLogin() {
		String name = edName.getText().toString();
		String pwd = edPwd.getText().toString();
		// Both fields must be non-empty; otherwise only a toast is shown and nothing is sent.
		if (!name.equals("") && !pwd.equals("")) {
			pbUploading.setVisibility(View.VISIBLE);
			postLogin(postUrl, name, pwd, para);
		} else {
			Toast.makeText(this, R.string.input_is_empty, Toast.LENGTH_SHORT)
					.show();
		}

	}

	@Background
	void postLogin(String post, String name, String pwd,
			HashMap<String, String> arg) {
		StringBuilder sb = new StringBuilder(post);
		arg.put("UserName", Uri.encode(name));
		arg.put("UserPWD", Uri.encode(pwd));
		arg.put("nocache", "true");
		// for post string
		int i = 0;
		// The first key gets "?" and the rest "&". HashMap order is unspecified, so with para
		// {k=v} the query may read "?k=v&UserName=…" or start with another key. Only the name and
		// password are URI-encoded.
		for (String key : arg.keySet()) {
			String value = arg.get(key);
			if (i == 0) {
				sb.append("?");
			} else
				sb.append("&");
			i++;

			sb.append(key + "=" + value);
		}
		String url =  sb.toString();
		// the query carries the password, so only the base address is logged
		DEBUG.d(TAG, "request>>>" + post);
		String re = UrlTool.getStringFromUrl(url);
		re = DataParser.getReturnCodes(re);
		DEBUG.d(TAG, ">>>>" + re);
		try {
			JSONObject jso = new JSONObject(re);
			// A missing or non-numeric returncode becomes 0, and a missing "user" object throws,
			// which reports code 0.
			int rtcode = safeInt(jso.optString("returncode", "0"));
			JSONObject userJson = jso.getJSONObject("user");
			String rtUsrId = userJson.optString("UserId", "");
			onLoginResult(rtcode, rtUsrId, name);
		} catch (JSONException e) {

			e.printStackTrace();
			onLoginResult(0, null, name);
		}
	}

	@Override
	public void finish() {
		Log.v(TAG, "close myself");
		super.finish();
	}

	// 在主线程中执行
	@UiThread
	void onLoginResult(int code, String userId, String userName) {

		pbUploading.setVisibility(View.INVISIBLE);
		String gps = myPref.gpsInfo().get();
		DEBUG.i(TAG, "gps:" + gps);
		// 1 is success: the name and id are saved before the session is rebuilt so it sees them.
		// -7 and -5 select specific messages, and every failure clears userId.
		if (code == 1) {
			myPref.edit().userName().put(userName).userId().put(userId)
					.apply();
			updateUserSession();
			runJsInLast(loginAct);
			finish();

		} else if (code == -7) {
			Toast.makeText(this, R.string.login_fail_pwd_not_match,
					Toast.LENGTH_SHORT).show();
			myPref.userId().put("");
			updateUserSession();
		} else if (code == -5) {
			Toast.makeText(this, R.string.login_fail_no_such_user,
					Toast.LENGTH_SHORT).show();
			myPref.userId().put("");
			updateUserSession();
		} else {
			Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT)
					.show();
			myPref.userId().put("");
			updateUserSession();
		}
	}

	void updateUserSession() {
		SessionExtend.UserSession info = new SessionExtend.UserSession();
		// Reads from preferences, so the session gets the last values written, including the gps
		// string stored by LocationHelper.
		info.UserId = myPref.userId().get();
		info.UserName = myPref.userName().get();
		info.locaInfo = myPref.gpsInfo().get();
		SessionExtend.updateUserSessionInfo(this, info);
	}

	/**
	 * Returns 0 for text that is not an integer, e.g. "abc", which onLoginResult treats as a
	 * generic failure.
	 */
	int safeInt(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return i;
	}

	void runJsInLast(String js) {
		// When no holder is available the script is dropped.
		IRunCodeOnResume runOnOnResumeCode = app.getTopRunCodeOnResume();
		if (runOnOnResumeCode != null) {
			runOnOnResumeCode.pushCode(js);
		}
	}
}
