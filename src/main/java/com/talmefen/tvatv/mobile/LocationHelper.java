/*
 * Obtains device positions in two ways. updateLocation blocks its caller while an Android
 * LocationManager listener waits for a fix, a provider change or a timeout. init and locate start
 * the application's shared LocationClient, whose callback stores each fix as a "lng,lat" string in
 * the gpsInfo preference. The fields locMan, context and myPref are injected before use, and init
 * must run before locate or stopLoc have a client to act on. calculateDistance is a standalone
 * great-circle helper.
 */
package com.talmefen.tvatv.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.location.LocationApplication;
import com.baidu.location.LocationClient;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.Trace;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.talmefen.util.DEBUG;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

@EBean
@Deprecated
public class LocationHelper {

	@SystemService
	protected LocationManager locMan;
	@RootContext
	protected Context context;

	@Pref
	MyPref_ myPref;

	private LocationClient mLocClient;

	/**
	 * Upper bound in milliseconds on the wait in updateLocation; 60 * 1000 is one minute.
	 */
	private final static long TimeOut = 60 * 1000;

	/**
	 * Result codes of updateLocation: OK when a last known location exists afterwards, otherwise
	 * the negative reason recorded during the wait.
	 */
	public final static int OK = 1;
	public final static int ERROR_NO_GPS = -1;
	public final static int ERROR_TIME_OUT = -2;
	public final static int ERROR_UNKNOWN = -3;

	private Timer tAutoUpdaete;
	private boolean bGpsOn = false;

	private final static String TAG = LocationHelper.class.getSimpleName();

	protected LocationHelper() {

	}

	public void init() {
		initBdLoc();
	}

	String cureentProvider, bestProvider;
	boolean isLocating = false;

	public interface LocationGotListener {

		public void onGot(double lng, double lat);
	}

	public interface LocationErrorListener {

		public void onError(int errCode);
	}

	/**
	 * Blocks the calling thread until the timer or a listener event releases the semaphore, then
	 * unregisters and re-reads the provider's last known location. The return depends only on that
	 * final read: a non-null location gives OK even after a timeout. A null one gives the recorded
	 * code, which stays 0 if the wait ended by an interrupt or a location event.
	 */
	public int updateLocation(String locationProvider) {
		// Single-element array so the anonymous timer task and listener can write the code this
		// method returns.
		final int[] result = { 0 };
		// Starts with no permits, so acquire below waits for the first release from the timer or a
		// listener.
		final Semaphore semaphore = new Semaphore(0);

		// 设置超时
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				result[0] = ERROR_TIME_OUT;
				semaphore.release();
				timer.cancel();
			}
		}, TimeOut);

		LocationListener locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

				switch (status) {

				case LocationProvider.AVAILABLE:

					Log.i(TAG, "当前GPS状态为可见状态");

					break;

				case LocationProvider.OUT_OF_SERVICE:

					Log.i(TAG, "当前GPS状态为服务区外状态");

					break;

				case LocationProvider.TEMPORARILY_UNAVAILABLE:

					Log.i(TAG, "当前GPS状态为暂停服务状态");

					break;

				}

			}

			@Override
			public void onProviderEnabled(String provider) {

				location = locMan.getLastKnownLocation(provider);
				semaphore.release();

			}

			@Override
			public void onProviderDisabled(String provider) {
				Log.e(TAG, provider + " Disabled");
				result[0] = ERROR_NO_GPS;
				semaphore.release();

			}

			@Override
			public void onLocationChanged(Location location) {
				LocationHelper.this.location = location;
				semaphore.release();
			}
		};

		setUpdateListener(locationProvider, locationListener);

		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Cancelled on every exit path so the timeout task cannot fire after the call has
		// finished.
		timer.cancel();

		removeUpdateListener(locationListener); // 关闭后无法接收数据
		location = locMan.getLastKnownLocation(locationProvider);

		Log.v(TAG, "LocationProvider=" + locationProvider + ",loc="
				+ (location == null ? "null" : location.toString()));

		return location != null ? OK : result[0];
	}

	@UiThread
	void setUpdateListener(String locationProvider,
			LocationListener locationListener) {
		// Asks for updates at most every 10000 ms and only after 500 m of movement.
		locMan.requestLocationUpdates(locationProvider, 10000, 500,
				locationListener);
	}

	@UiThread
	void removeUpdateListener(LocationListener locationListener) {
		locMan.removeUpdates(locationListener);
	}

	Location location;

	public Location getLocation() {

		return location;
	}

	/**
	 * Stops the shared client and drops the auto-update timer; both steps check for null, so
	 * repeated calls do nothing more.
	 */
	void destroy() {
		stopLoc();
		if (tAutoUpdaete != null) {
			tAutoUpdaete.cancel();
			tAutoUpdaete = null;
		}

	}

	@UiThread
	void showGpsSettings() {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setMessage("Open GPS Settings");
		adb.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}
				});

		adb.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog ad = adb.create();
		// TYPE_SYSTEM_ALERT lets the dialog appear without an Activity window, which Android gates
		// behind the overlay permission. FLAG_ACTIVITY_NEW_TASK is needed because the context may
		// not be an Activity.
		ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		ad.show();
	}

	@UiThread
	void showGpsDisable() {
		Toast.makeText(context, "GPS is turned off", Toast.LENGTH_SHORT).show();
	}

	@Background
	@Trace
	public void locate(final LocationGotListener successCallback,
			final LocationErrorListener errorCallback) {

		// Starts the shared client only when init has set it and it is not already running; fixes
		// arrive through the callback registered in initBdLoc.
		if (mLocClient != null && !mLocClient.isStarted()) {
			mLocClient.start();
		}

	}

	void initBdLoc() {
		// Assumes the application object is a LocationApplication; otherwise the cast throws
		// ClassCastException.
		mLocClient = ((LocationApplication) context.getApplicationContext()).mLocationClient;
		((LocationApplication) context.getApplicationContext())
				.setOnReceiveLocation(new LocationApplication.OnReceiveLocation() {
					@Override
					public void onReceive(double lng, double lat) {
						// Longitude comes first with six decimals, so lng 116.4 and lat 39.9 are
						// stored as "116.400000,39.900000".
						String gps = String.format("%f,%f", lng, lat);
						DEBUG.i(TAG, "gps:" + gps);

						myPref.gpsInfo().put(gps);
					}
				});
		mLocClient.start();
	}

	void stopLoc() {
		if (mLocClient != null)
			mLocClient.stop();
	}

	private static double EARTH_RADIUS = 6378137.0;

	// 得到弧度
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * Haversine distance in metres on a sphere of radius EARTH_RADIUS, rounded to a whole metre.
	 * Example: (0,0) to (0,1) gives a = 0 and b ≈ 0.0174533. Then s = 2·asin(sin(0.0087266)) ≈
	 * 0.0174533 rad, which times 6378137 is ≈ 111319.49 and is returned as 111319.0.
	 */
	public static double calculateDistance(double lat1, double lng1,
			double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s);
		return s;
	}

}
