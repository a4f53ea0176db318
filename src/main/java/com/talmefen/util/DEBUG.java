package com.talmefen.util;

import android.util.Log;

/**
 * Debug logging shortcuts handed to android.util.Log.
 */
public class DEBUG {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
