/*
 * Fills DevicesActivity's fields and moves some of its work onto other threads. onCreate reads the
 * intent extras and the application object before the parent's onCreate runs. It then inflates the
 * layout through the overridden setContentView, which binds the title bar and device list, hooks
 * list clicks to onSelectDevice and finally calls onViewsReady. connectServer is handed to
 * BackgroundExecutor, so callers return at once. IntentBuilder_ builds an intent aimed at this
 * subclass rather than at DevicesActivity.
 */
package com.talmefen.tvatv.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.yaokong.communication.Proxy;

public final class DevicesActivity_
    extends DevicesActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras and app are set before super.onCreate, so the parent's onCreate can already read
        // pushUrl, pushJson and app.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the override below, so views are bound right after the layout is inflated
        // and not before.
        setContentView(R.layout.remote_devices_2);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        app = ((TvatvApplication) getApplication());
    }

    /**
     * Each findViewById may return null when the layout lacks that id; the click listener is set
     * only when the list is found.
     */
    private void afterSetContentView_() {
        titleBar2 = ((TitleBarView) findViewById(R.id.titleBar2));
        lsDevices = ((RemoteServerListView) findViewById(R.id.ls_devices));
        {
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.ls_devices));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter item at the clicked position is cast to Proxy.ServerInfo, so
                        // an adapter holding any other type throws ClassCastException here.
                        onSelectDevice(((Proxy.ServerInfo) ((Adapter) parent.getAdapter()).getItem(position)));
                    }

                }
                );
            }
        }
        // Called last, so onViewsReady sees titleBar2, lsDevices and the click listener already in
        // place.
        onViewsReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static DevicesActivity_.IntentBuilder_ intent(Context context) {
        return new DevicesActivity_.IntentBuilder_(context);
    }

    /**
     * Unchecked cast: the real type check happens where the result is assigned in injectExtras_,
     * which is why the ClassCastException is caught around each call there.
     */
    private<T >T cast_(Object object) {
        return ((T) object);
    }

    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_!= null) {
            // A missing key leaves pushUrl at its current value; a value of the wrong type is
            // logged and also leaves it unchanged.
            if (extras_.containsKey("pushUrl")) {
                try {
                    pushUrl = cast_(extras_.get("pushUrl"));
                } catch (ClassCastException e) {
                    Log.e("DevicesActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("pushJson")) {
                try {
                    pushJson = cast_(extras_.get("pushJson"));
                } catch (ClassCastException e) {
                    Log.e("DevicesActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void connectServer(final Proxy.ServerInfo server) {
        // Returns before connecting; the parent's connectServer runs on a BackgroundExecutor
        // thread, and a runtime exception there is logged rather than passed on.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    DevicesActivity_.super.connectServer(server);
                } catch (RuntimeException e) {
                    Log.e("DevicesActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Call flags() as needed, then start(); flags() uses setFlags, so a second call replaces the
     * first rather than adding to it.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, DevicesActivity_.class);
        }

        public DevicesActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
