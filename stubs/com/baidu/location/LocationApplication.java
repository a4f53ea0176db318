// Stand-in for the Baidu location SDK's LocationApplication: an Application holding the
// LocationClient and the listener that receives each fix.
package com.baidu.location;

import android.app.Application;

public class LocationApplication extends Application {
	public LocationClient mLocationClient = new LocationClient(this);
	OnReceiveLocation onReceiveLocation;

	public interface OnReceiveLocation {
		void onReceive(double lng, double lat);
	}

	public void setOnReceiveLocation(OnReceiveLocation l) {
		onReceiveLocation = l;
	}
}
