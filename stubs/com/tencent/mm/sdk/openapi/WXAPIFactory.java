// Stand-in for the WeChat SDK's WXAPIFactory: an IWXAPI that finds the installed WeChat app
// (package com.tencent.mm) through PackageManager and hands it the text by an ACTION_SEND intent.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	private static final String WX_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return info() != null;
			}

			@Override
			public boolean registerApp(String appId) {
				return isWXAppInstalled();
			}

			// Taken here as the installed WeChat's versionCode; 0 when not installed.
			@Override
			public int getWXAppSupportAPI() {
				PackageInfo pi = info();
				return pi == null ? 0 : pi.versionCode;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				Intent it = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(WX_PACKAGE)
						.putExtra(Intent.EXTRA_TEXT, req.message.mediaObject.text);
				if (!isWXAppInstalled() || it.resolveActivity(context.getPackageManager()) == null)
					return false;
				if (!(context instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
				return true;
			}

			private PackageInfo info() {
				try {
					return context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
			}
		};
	}
}
