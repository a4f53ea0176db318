/*
 * Exposes a "Dialer" object to page JavaScript. Its call method asks the user, through a
 * confirmation dialog, whether to dial the given number. On confirmation it strips dashes and
 * starts a direct phone call through the root activity. The success script is run right after the
 * dialog is requested, not after the user answers.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;
import com.talmefen.webx.BaseJsExtendObject;

// dialer.call(string,function(){})
@EBean
public class DialerExtend extends BaseJsExtendObject {

	private static final String TAG = DialerExtend.class.getSimpleName();

	@JavascriptInterface
	public void call(final String number,String succes,String fail) {
		// makeCall only queues the dialog, so the success script runs before the user has chosen
		// yes or no.
		makeCall(number);
		runJs(succes, "");
	}

	@RootContext
	Activity context;

	protected DialerExtend() {
		jsName = "Dialer";
	}

	@UiThread
	void makeCall(final String number) {
Log.v(TAG, "->call");
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setMessage("是否拨打：" + number)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Dialing happens only from the yes button; the no button has a
								// null listener and just closes the dialog.
								sendCall(number);
								dialog.dismiss();
							}
						}).setNegativeButton(android.R.string.no, null).show();

	}

	private void sendCall(String number) {
		// Dashes are removed before the number goes into the tel: URI, so 010-1234-5678 becomes
		// 01012345678.
		String s = number.replace("-", "");
		Log.v(TAG, "call:" + s);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + s));
		context.startActivity(intent);
	}

}
