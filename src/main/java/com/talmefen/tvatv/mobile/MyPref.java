/*
 * Declares the app's stored settings with their defaults (empty string, 0, -1, true); from this
 * declaration AndroidAnnotations builds MyPref_, which keeps them in a preferences file named
 * after the interface.
 */
package com.talmefen.tvatv.mobile;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultInt;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultLong;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultString;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface MyPref {
	@DefaultString("")
	String lastPlayUrl();
	@DefaultLong(0L)
	long lastPlayLoc();
	/**
	 * Defaults to -1 so that a stored index of 0 can be told apart from no stored value.
	 */
	@DefaultInt(-1)
	int lastJujiIndex();
	@DefaultString("")
	String gpsInfo();
	@DefaultString("")
	String userId();
	@DefaultString("")
	String userName();
	@DefaultString(value = "")
	String lastRemoteServer();
	@DefaultString("")
	String deviceName();
	@DefaultBoolean(value = true)
	boolean saveToPhoto();
	@DefaultBoolean(value = true)
	boolean publish();
}
