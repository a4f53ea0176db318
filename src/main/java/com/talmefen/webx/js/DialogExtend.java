/*
 * Exposes a "Dialog" object to page JavaScript with four entry points: a one-button message box, a
 * pop-up list of buttons parsed from a JSON array, a timed loading dialog, and a call that hides
 * it. Callers pass scripts that runJs invokes, and every UI method is marked to run on the UI
 * thread. The loading dialog is tracked in lastLoadingDlg. That lets a new one hide the old one
 * first, and lets forceHidden close it later.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.IphonePopDialog;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// var btn_list=[{"name":"发送到微信","action":"/user/home.js","icon":"/res/img/wechat.png"}]
// dialog.show(msg,callback(){})
// dialog.plus(btn_list,function,function)
// dialog.autoHidden(text,timeout,func,failfn);
// dialog.forceHidden();
@EBean
public class DialogExtend extends BaseJsExtendObject {

	private static final String TAG = DialogExtend.class.getSimpleName();

	@App
	protected TvatvApplication app;

	@JavascriptInterface
	public void show(String msg, final String successCallback,
			final String failedCallBack) {
		DEBUG.i(TAG, "->show");
		showDialog(msg, successCallback, failedCallBack);
	}

	@JavascriptInterface
	public void plus(String buttons_json_array, String successCallback,
			String failedCallBack) {
		DEBUG.i(TAG, "->plus");
		DEBUG.d(TAG, buttons_json_array);
		List<ButtonItem> ls = parseButtonItems(buttons_json_array);
		DEBUG.d(TAG, ls.toString());
		showButonListDlg(ls);
		// The success script runs once the list is queued, not when a button is pressed; each
		// button runs its own action script on click.
		runJs(successCallback, "");
	}

	@JavascriptInterface
	public void autoHidden(String text, String timeOut,
			String successCallback, String failedCallBack) {
		// A missing or non-numeric timeout leaves ms at 0, and GifDialog then dismisses itself
		// right after it is created. A value of "1500" gives a dialog that closes after 1.5
		// seconds.
		int ms = 0;
		try {
			ms = Integer.parseInt(timeOut);
		} catch (Exception e) {
		}
		showLoadingDlg(text, ms);
		DEBUG.i(TAG, "->autoHidden");
		runJs(successCallback, "");
	}

	@JavascriptInterface
	public void forceHidden() {
		hideLoading();
	}

	protected DialogExtend() {
		jsName = "Dialog";
	}

	protected class ButtonItem {
		String name = "";
		String icon = "";
		String action = "";
	}

	/**
	 * Entries that are not objects, or that lack name or action, are dropped one at a time.
	 * Malformed top-level JSON yields an empty list. Example:
	 * [{"name":"A","action":"a.js"},{"name":"B"}] yields only A, with icon "".
	 */
	private List<ButtonItem> parseButtonItems(String json) {
		List<ButtonItem> ret = new ArrayList<ButtonItem>();
		try {
			JSONArray ja = new JSONArray(json);
			int n = ja.length();
			for (int i = 0; i < n; i++) {
				try {
					JSONObject jso = ja.getJSONObject(i);
					if (jso.has("name") && jso.has("action")) {
						ButtonItem bi = new ButtonItem();
						bi.name = jso.optString("name", "");
						bi.action = jso.optString("action", "");
						bi.icon = jso.optString("icon", "");
						ret.add(bi);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@RootContext
	protected Activity context;

	@UiThread
	protected void showButonListDlg(List<ButtonItem> ls) {
		// An empty list shows nothing, so bad or empty JSON produces no pop-up.
		if (ls == null || ls.size() == 0) {
			return;
		}
		String baseUrl = app.getBaseUrl();
		ArrayList<IphonePopDialog.ButtonDesc> bts = new ArrayList<IphonePopDialog.ButtonDesc>();
		final IphonePopDialog.PopButtonList pop_dlg = new IphonePopDialog.PopButtonList(context);
		for (final ButtonItem one : ls) {
			IphonePopDialog.ButtonDesc bt_desc = new IphonePopDialog.ButtonDesc();
			bt_desc.text = one.name;
			bt_desc.icon = one.icon;
			// Copied into a final local so each click listener captures its own button's script.
			final String action = one.action;
			bt_desc.click = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pop_dlg.dismiss();
					runJs(action, "");
				}
			};
			bts.add(bt_desc);
		}
		pop_dlg.setBaseUrl(baseUrl);
		pop_dlg.setButtons(bts);
		pop_dlg.show();
	}

	@UiThread
	protected void showDialog(String msg, final String successCallback,
			final String failedCallBack) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle("");
		adb.setMessage(msg);
		adb.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						runJs(successCallback, "");
					}
				});
		// Not cancelable, so the back key cannot close it; the OK button is the only way out, and
		// it always runs the success script.
		adb.setCancelable(false);
		adb.show();
	}

	GifDialog lastLoadingDlg = null;

	@UiThread
	protected void showLoadingDlg(String text, int ms) {
		hideLoading();
		// Built on the application context, which has no activity window token; setting
		// TYPE_SYSTEM_ALERT below is what lets such a window be shown.
		lastLoadingDlg = new GifDialog(context.getApplicationContext());
		lastLoadingDlg.setText(text);
		lastLoadingDlg.setTimeOut(ms);
		lastLoadingDlg.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		lastLoadingDlg.show();
	}

	@UiThread
	protected void hideLoading() {
		// If the tracked dialog has already closed, for example by its own timer, the reference is
		// cleared. If it is still showing, it is dismissed but the reference is kept until a later
		// call finds it closed.
		if (lastLoadingDlg != null) {
			if (!lastLoadingDlg.isShowing()) {
				lastLoadingDlg = null;
			} else {
				lastLoadingDlg.dismiss();
			}
		}
	}

	/**
	 * Loading dialog showing text and an animated GIF. setText and setTimeOut must be called
	 * before show, because onCreate reads both fields when the dialog is first shown.
	 */
	class GifDialog extends Dialog {

		public GifDialog(Context context) {
			super(context, R.style.MyDialog);
			setCancelable(false);
		}

		String text = "";
		int timeOut = 0;

		public void setText(String text) {
			this.text = text;
		}

		public void setTimeOut(int timeOut) {
			this.timeOut = timeOut;
		}

		/**
		 * Created with the dialog, so it is bound to the constructing thread's looper, the UI
		 * thread when reached through showLoadingDlg. dismissThis posts through it because the
		 * Timer fires on its own background thread.
		 */
		Handler h = new Handler();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dlg_gif_loading);

			TextView txt = (TextView) findViewById(R.id.txt_text);
			txt.setText(text);
			GifView gif = (GifView) findViewById(R.id.progressBar1);
			// The GIF is set only when the view is found in the layout.
			if (gif != null) {
				gif.setGifImage(R.raw.loading);
			}
			if (timeOut > 0) {
				final Timer t = new Timer();
				t.schedule(new TimerTask() {

					@Override
					public void run() {
						dismissThis();
						// Cancelling the Timer after its single run ends its background thread.
						t.cancel();
					}
				}, timeOut);
			} else {
				dismissThis();
			}
		}

		protected void dismissThis() {
			h.post(new Runnable() {

				@Override
				public void run() {
					dismiss();
				}
			});
		}
	}
}
