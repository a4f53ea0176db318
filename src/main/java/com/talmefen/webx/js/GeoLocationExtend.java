/*
 * Exposes a "geolocation" object. Its getInfo returns the position stored in preferences, then
 * asks the application's LocationHelper for a fresh fix that only updates that stored value. The
 * helper is fetched in onReady after injection. initBdLoc is another path that feeds positions
 * from the application's location client into the same preference.
 */
package com.talmefen.webx.js;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.baidu.location.LocationApplication;
import com.baidu.location.LocationClient;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.talmefen.tvatv.mobile.LocationHelper;
import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;

@EBean
public class GeoLocationExtend extends BaseJsExtendObject {

	private static final String TAG = GeoLocationExtend.class.getSimpleName();

	LocationHelper lh;

	@App
	TvatvApplication app;
	@Pref
	MyPref_ myPref;

	@JavascriptInterface
	public void getInfo(final String successCallback, final String errorCallback) {
		Log.v(TAG, "->getInfo");
		// Both writers store "lng,lat", so the caller gets the previously stored fix; a fresh fix
		// shows up only on a later call.
		String gps = myPref.gpsInfo().get();
		if (successCallback != null) {
			// Wrapped in single quotes so the value reaches the script as a string literal.
			runJs(successCallback, "'" + gps + "'");
		}
		if (lh != null) {
			lh.locate(new LocationHelper.LocationGotListener() {

				@Override
				public void onGot(double lng, double lat) {
					myPref.gpsInfo().put(lng + "," + lat);
				}
			}, new LocationHelper.LocationErrorListener() {

				@Override
				public void onError(int code) {
					// Only failures reach the page from the new lookup, with the error code passed
					// as a quoted string.
					runJs(errorCallback, "'" + code + "'");
				}
			});
		}
	}


	protected GeoLocationExtend() {
		jsName = "geolocation";
	}

	@AfterInject
	void onReady() {
		lh = app.getLocationHelper();
	}

	/*
	 * gps定位相关
	 */
	@Override
	public BaseJsExtendObject init() {
		super.init();
		return this;
	}

	@Override
	public void releaseThis() {
		super.releaseThis();
	}

	void initBdLoc() {
		mLocClient = app.mLocationClient;
		app.setOnReceiveLocation(new LocationApplication.OnReceiveLocation() {

			@Override
			public void onReceive(double lng, double lat) {
				// %f writes six decimals, so 116.4 and 39.9 are stored as "116.400000,39.900000".
				String str = String.format("%f,%f", lng, lat);
				DEBUG.i(TAG, "gps:" + str);
				myPref.gpsInfo().put(str);
			}
		});
		mLocClient.start();
	}

	void stopLoc() {
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}

	private LocationClient mLocClient;

	public double calculateDistance(double lat1, double lng1, double lat2,
			double lng2) {
		Log.v(TAG, "->calculateDistance");
		// Returns -1 when no LocationHelper was obtained, although the static distance method
		// itself does not use lh.
		if (lh != null) {
			return LocationHelper.calculateDistance(lat1, lng1, lat2, lng2);
		} else {
			return -1;
		}
	}
}
