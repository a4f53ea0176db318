/*
 * Gives RemoteActivity its intent extra, application, views and listeners, and moves selected
 * calls to other threads. onCreate sets page and app and calls onExtraDataReady, all before the
 * parent's onCreate. setContentView then binds the flipper, title bar, volume control, d-pad and
 * sensitivity bar, wires every button and touch area, and ends with onViewsReady. sendRemoteKey
 * and sendRemoteComplexKey are queued on BackgroundExecutor. updateCurrentConnect is posted to
 * handler_, so connection updates from any thread reach the parent on the thread that created the
 * activity.
 */
package com.talmefen.tvatv.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.tvatv.view.TvaDpadView;
import com.talmefen.tvatv.view.VolUpDownView;
import com.talmefen.yaokong.communication.Client;
import com.talmefen.yaokong.communication.Proxy;

public final class RemoteActivity_
    extends RemoteActivity
{

    /**
     * Built while the activity object is constructed, so it posts to that thread's Looper, the
     * main thread for an activity.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: page, app and the onExtraDataReady callback are all ready before
        // super.onCreate, so the parent's onCreate already sees them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the override below, which binds views and listeners right after the layout
        // is inflated.
        setContentView(R.layout.remote);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        app = ((TvatvApplication) getApplication());
        onExtraDataReady();
    }

    /**
     * Each block is skipped when the layout lacks that id, so a layout without, for example,
     * bt_right_mouse still loads and simply has no listener for it.
     */
    private void afterSetContentView_() {
        flipPanel = ((ViewFlipper) findViewById(R.id.flip_panel));
        titleBar2 = ((TitleBarView) findViewById(R.id.titleBar2));
        volCtrl = ((VolUpDownView) findViewById(R.id.combo_vol));
        dpad = ((TvaDpadView) findViewById(R.id.tvaDpadView1));
        seekSensitivity = ((SeekBar) findViewById(R.id.seek_sensitivity));
        {
            // The six simple keys (back, home, menu, mute, right and left mouse) all call
            // onClickSimpleKey with the clicked View, which is the only thing in this call that
            // tells them apart.
            View view = findViewById(R.id.bt_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickSimpleKey(view);
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_home);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickSimpleKey(view);
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_menu);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickSimpleKey(view);
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_remote_mute);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickSimpleKey(view);
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_right_mouse);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickSimpleKey(view);
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_left_mouse);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickSimpleKey(view);
                    }

                }
                );
            }
        }
        {
            // Paging buttons: bt_fliper1 and bt_fliper2_next go forward through onFlipNextPage,
            // while bt_fliper2_prev and bt_fliper3_prev go back through onFlipPrevPage.
            View view = findViewById(R.id.bt_fliper1);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onFlipNextPage();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_fliper2_next);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onFlipNextPage();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_fliper2_prev);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onFlipPrevPage();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_fliper3_prev);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onFlipPrevPage();
                    }

                }
                );
            }
        }
        {
            // onTouchPanel's result goes straight back to the framework; returning false on the
            // down event means the rest of that gesture is not delivered to this listener.
            View view = findViewById(R.id.lay_touch_panel);
            if (view!= null) {
                view.setOnTouchListener(new View.OnTouchListener() {


                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return onTouchPanel(event);
                    }

                }
                );
            }
        }
        {
            // The flipper's own touches go to onTouchFliper, whose return value likewise decides
            // whether the flipper keeps receiving the gesture.
            View view = findViewById(R.id.flip_panel);
            if (view!= null) {
                view.setOnTouchListener(new View.OnTouchListener() {


                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return onTouchFliper(event);
                    }

                }
                );
            }
        }
        // Called last, so onViewsReady finds all five view fields bound and every listener set.
        onViewsReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static RemoteActivity_.IntentBuilder_ intent(Context context) {
        return new RemoteActivity_.IntentBuilder_(context);
    }

    /**
     * Unchecked generic cast; the type check happens at the assignment in injectExtras_, inside
     * its try block.
     */
    private<T >T cast_(Object object) {
        return ((T) object);
    }

    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_!= null) {
            // Without the key, page keeps its current value; a value of another type is logged and
            // also leaves it unchanged.
            if (extras_.containsKey("page")) {
                try {
                    page = cast_(extras_.get("page"));
                } catch (ClassCastException e) {
                    Log.e("RemoteActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void updateCurrentConnect(final Client.Connection connection) {
        // The parent's updateCurrentConnect runs later on handler_'s thread rather than inside the
        // caller, so the caller may be on any thread; a runtime exception there is logged and
        // swallowed.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    RemoteActivity_.super.updateCurrentConnect(connection);
                } catch (RuntimeException e) {
                    Log.e("RemoteActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void sendRemoteKey(final int keyCode) {
        // Returns before the key is handled; the parent's sendRemoteKey runs on a
        // BackgroundExecutor thread, and its runtime failures are only logged, never reported back
        // to the caller.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    RemoteActivity_.super.sendRemoteKey(keyCode);
                } catch (RuntimeException e) {
                    Log.e("RemoteActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void sendRemoteComplexKey(final Proxy.Data data) {
        // Same hand-off as sendRemoteKey, but for a Proxy.Data such as a mouse or push-video
        // command; the order in which separate sends run is up to BackgroundExecutor.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    RemoteActivity_.super.sendRemoteComplexKey(data);
                } catch (RuntimeException e) {
                    Log.e("RemoteActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Builds an intent for RemoteActivity_; flags() replaces any earlier flags, and start()
     * launches the activity from the stored context.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, RemoteActivity_.class);
        }

        public RemoteActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
