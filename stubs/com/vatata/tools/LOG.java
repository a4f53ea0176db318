// Stand-in for the vatata tools library's LOG: writes to android.util.Log.
package com.vatata.tools;

import android.util.Log;

public class LOG {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
