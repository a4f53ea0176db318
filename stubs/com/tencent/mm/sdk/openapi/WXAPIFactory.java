// Stand-in for the WeChat SDK's WXAPIFactory: an IWXAPI that finds the installed WeChat app
// (package com.tencent.mm) through PackageManager and hands it the text by an ACTION_SEND intent.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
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

			// The API level WeChat declares in its manifest meta-data; 0 when not installed.
			@Override
			public int getWXAppSupportAPI() {
				ApplicationInfo ai = info();
				return ai == null || ai.metaData == null ? 0 : ai.metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0);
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

			private ApplicationInfo info() {
				try {
					return context.getPackageManager().getApplicationInfo(WX_PACKAGE, PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
			}
		};
	}
}
