/*
 * Subclass of LocationHelper that fills its injected fields from a given Context and reroutes the
 * annotated methods. locate runs on BackgroundExecutor, and the listener and UI methods are posted
 * to a Handler. Every getInstance_ call builds a fresh instance, and rebind swaps the context and
 * repeats the field setup. Because posting returns at once, registrations requested by
 * updateLocation take effect later on the handler's thread rather than inside the call.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class LocationHelper_ extends LocationHelper {

    private Context context_;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds the instance; every post below runs on that thread.
     */
    private Handler handler_ = new Handler();

    private LocationHelper_(Context context) {
        this.context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return;
        }
    }

    /**
     * Only valid while context_ is an Activity; any other Context makes the cast throw
     * ClassCastException.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    /**
     * Sets myPref, locMan and context, the fields the superclass reads, from context_; it must run
     * before any superclass method.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            Activity context_ = ((Activity) this.context_);
        }
        myPref = new MyPref_(context_);
        locMan = ((LocationManager) context_.getSystemService(Context.LOCATION_SERVICE));
        context = context_;
    }

    public static LocationHelper_ getInstance_(Context context) {
        return new LocationHelper_(context);
    }

    public void rebind(Context context) {
        this.context_ = context;
        init_();
    }

    /**
     * Returns immediately while the superclass body runs on a background worker. When INFO logging
     * is enabled for the "LocationHelper" tag, the call is timed and logged on entry and exit. Any
     * RuntimeException is logged and swallowed, so callers never see it.
     */
    public void locate(final LocationHelper.LocationGotListener successCallback, final LocationHelper.LocationErrorListener errorCallback) {
        BackgroundExecutor.execute(new Runnable() {

            public void run() {
                try {
                    if (Log.isLoggable("LocationHelper", Log.INFO)) {
                        long startTime_ = System.currentTimeMillis();
                        Log.i("LocationHelper", "Entering [public void locate(com.talmefen.tvatv.mobile.LocationHelper.LocationGotListener, com.talmefen.tvatv.mobile.LocationHelper.LocationErrorListener) ]");
                        try {
                            LocationHelper_.super.locate(successCallback, errorCallback);
                        } finally {
                            long time_ = (System.currentTimeMillis() - startTime_);
                            Log.i("LocationHelper", ((("Exiting [public void locate(com.talmefen.tvatv.mobile.LocationHelper.LocationGotListener, com.talmefen.tvatv.mobile.LocationHelper.LocationErrorListener) ], duration in ms: " + time_))));
                        }
                    } else {
                        LocationHelper_.super.locate(successCallback, errorCallback);
                    }
                } catch (RuntimeException e) {
                    Log.e("LocationHelper_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Posts rather than runs, so the registration happens after this method returns; exceptions
     * are logged instead of propagated.
     */
    public void setUpdateListener(final String locationProvider, final LocationListener locationListener) {
        handler_.post(new Runnable() {

            public void run() {
                try {
                    LocationHelper_.super.setUpdateListener(locationProvider, locationListener);
                } catch (RuntimeException e) {
                    Log.e("LocationHelper_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * As with setUpdateListener, removal is deferred to the handler's thread.
     */
    public void removeUpdateListener(final LocationListener locationListener) {
        handler_.post(new Runnable() {

            public void run() {
                try {
                    LocationHelper_.super.removeUpdateListener(locationListener);
                } catch (RuntimeException e) {
                    Log.e("LocationHelper_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public void showGpsDisable() {
        handler_.post(new Runnable() {

            public void run() {
                try {
                    LocationHelper_.super.showGpsDisable();
                } catch (RuntimeException e) {
                    Log.e("LocationHelper_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public void showGpsSettings() {
        handler_.post(new Runnable() {

            public void run() {
                try {
                    LocationHelper_.super.showGpsSettings();
                } catch (RuntimeException e) {
                    Log.e("LocationHelper_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
}
