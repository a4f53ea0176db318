// Stand-in for the Baidu location SDK's LocationClient: reads Android's LocationManager (last known
// fix, then updates on the main looper) and reports each fix to its LocationApplication's listener.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class LocationClient {
	private final LocationApplication app;
	private final LocationListener listener = this::report;
	private boolean started;

	LocationClient(LocationApplication app) {
		this.app = app;
	}

	public void start() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue; // it repeats the others' fixes
			Location last = lm.getLastKnownLocation(provider);
			if (last != null) report(last);
			lm.requestLocationUpdates(provider, 10000, 0, listener, Looper.getMainLooper());
		}
		started = true;
	}

	public void stop() {
		((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	private void report(Location loc) {
		if (app.onReceiveLocation != null) app.onReceiveLocation.onReceive(loc.getLongitude(), loc.getLatitude());
	}
}
