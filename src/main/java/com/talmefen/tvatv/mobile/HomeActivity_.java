/*
 * Extends HomeActivity to fill in its fields and control threading. During creation it reads the
 * intent extras and the application reference before the base onCreate runs. Every setContentView
 * call then looks up the views, attaches click and item listeners, and calls the onViewsReady and
 * onClickVolCtrl hooks. The overridden display methods post their base implementation to a
 * Handler, so callers on any thread have it run on that Handler's looper, while sendRemoteKey runs
 * on a background executor. IntentBuilder_ puts the extras into an Intent, and injectExtras_ reads
 * them back.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.ralteza.homestar.mobile.R;
import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.googlecode.androidannotations.api.SdkVersionHelper;
import com.talmefen.tvatv.mobile.util.DataParser;
import com.talmefen.tvatv.view.SlideView;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.tvatv.view.VolUpDownView;

public final class HomeActivity_
    extends HomeActivity
{

    /**
     * This Handler is bound to the looper of the thread that constructs the activity. The
     * framework creates activities on the main thread, so every posted runnable runs there.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate so the injected fields and the no-title window feature
        // are set before the base creation step and before any content is added.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the override below, so the views are bound and their listeners attached
        // while onCreate is still running.
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        myPref = new MyPref_(this);
        injectExtras_();
        app = ((TvatvApplication) getApplication());
        // requestWindowFeature must come before content is set, which is why this sits in init_
        // rather than after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs before super.onCreate and before any view lookup, so nothing it does can use the
        // view fields assigned in afterSetContentView_.
        onDataReady();
    }

    /**
     * Runs after every setContentView overload. A lookup yields null if the current layout lacks
     * that id, and each listener block below skips a missing view.
     */
    private void afterSetContentView_() {
        volUpDown = ((VolUpDownView) findViewById(R.id.combo_vol));
        lsMenu = ((ListView) findViewById(R.id.ls_menu));
        slide = ((SlideView) findViewById(R.id.slideView1));
        flipper = ((ViewFlipper) findViewById(R.id.switch_webs));
        titleBar2 = ((TitleBarView) findViewById(R.id.titleBar2));
        layNavBar = ((LinearLayout) findViewById(R.id.lay_nav_bar));
        lsSubMenu = ((ListView) findViewById(R.id.ls_sub_menu));
        {
            View view = findViewById(R.id.bt_remote_home);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickRemote(view);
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
                        onClickRemote(view);
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_remote_expand);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickExpandRemote();
                    }

                }
                );
            }
        }
        {
            // The item click casts the adapter's item to DataParser.MenuItem, so any adapter set
            // on this list must hold such items or a ClassCastException follows.
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.ls_menu));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @SuppressWarnings("unchecked")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onClickMenu(((DataParser.MenuItem) ((Adapter) parent.getAdapter()).getItem(position)));
                    }

                }
                );
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?> ) findViewById(R.id.ls_sub_menu));
            if (view!= null) {
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                    @SuppressWarnings("unchecked")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onClickSubMenu(((DataParser.MenuItem) ((Adapter) parent.getAdapter()).getItem(position)));
                    }

                }
                );
            }
        }
        // Called only once every view field above is assigned and the listeners are attached;
        // onClickVolCtrl follows it.
        onViewsReady();
        onClickVolCtrl();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Because all three overloads rebind, a later setContentView replaces the field values and
        // attaches the listeners again to the new views.
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before SDK level 5 the base key handling does not call onBackPressed, so a first back
        // press (repeat count 0) is routed to it here. The event is still passed to the base
        // handler afterwards.
        if (SdkVersionHelper.getSdkInt() < 5) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)&&(0 == event.getRepeatCount())) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starting point for building an Intent that targets this activity, for example
     * intent(ctx).url(u).start().
     */
    public static HomeActivity_.IntentBuilder_ intent(Context context) {
        return new HomeActivity_.IntentBuilder_(context);
    }

    /**
     * This cast is unchecked. A type mismatch only surfaces when the result is assigned to a typed
     * field, which is where the callers catch ClassCastException.
     */
    private<T >T cast_(Object object) {
        return ((T) object);
    }

    /**
     * Each known extra overwrites its field only if it is present and of the right type. Absent or
     * mistyped extras leave the field unchanged, and when there are no extras at all nothing
     * changes.
     */
    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("indexPath")) {
                try {
                    indexPath = cast_(extras_.get("indexPath"));
                } catch (ClassCastException e) {
                    Log.e("HomeActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("baseUrl")) {
                try {
                    baseUrl = cast_(extras_.get("baseUrl"));
                } catch (ClassCastException e) {
                    Log.e("HomeActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("title")) {
                try {
                    title = cast_(extras_.get("title"));
                } catch (ClassCastException e) {
                    Log.e("HomeActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("url")) {
                try {
                    url = cast_(extras_.get("url"));
                } catch (ClassCastException e) {
                    Log.e("HomeActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reads the extras again so that a replacement intent also updates indexPath, baseUrl,
        // title and url.
        injectExtras_();
    }

    @Override
    public void showBookInfo(final IReservationManager.ItemInfo info) {
        // Returns at once; the base method runs later on the handler's thread, after the caller
        // has moved on.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // A RuntimeException from the base method is logged and dropped, so it never
                    // reaches the code that called showBookInfo.
                    HomeActivity_.super.showBookInfo(info);
                } catch (RuntimeException e) {
                    Log.e("HomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showNewWeb(final String url, final int tag, final int direction) {
        // The arguments are final so the posted runnable sees the values passed at call time.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    HomeActivity_.super.showNewWeb(url, tag, direction);
                } catch (RuntimeException e) {
                    Log.e("HomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showLeftWindow() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    HomeActivity_.super.showLeftWindow();
                } catch (RuntimeException e) {
                    Log.e("HomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showCenterWindow() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    HomeActivity_.super.showCenterWindow();
                } catch (RuntimeException e) {
                    Log.e("HomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void openDevicesSelection() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    HomeActivity_.super.openDevicesSelection();
                } catch (RuntimeException e) {
                    Log.e("HomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void updateMenuMsg(final String id, final String msg) {
        // As with the other posted methods, calls join the handler's queue and run in the order
        // they were posted.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    HomeActivity_.super.updateMenuMsg(id, msg);
                } catch (RuntimeException e) {
                    Log.e("HomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showRightWindow() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    HomeActivity_.super.showRightWindow();
                } catch (RuntimeException e) {
                    Log.e("HomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void sendRemoteKey(final int keyCode) {
        // Runs the base key sender on BackgroundExecutor rather than the calling thread, so a slow
        // send does not hold up the caller. A runtime failure is only logged.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    HomeActivity_.super.sendRemoteKey(keyCode);
                } catch (RuntimeException e) {
                    Log.e("HomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * A fluent builder: the flags and extra setters return the builder so calls can chain, and
     * get, start or startForResult finish it.
     */
    public static class IntentBuilder_ {

        private final Intent intent_;
        private Context context_;

        @SuppressWarnings({
            "unchecked"
        })
        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            // The target class is fixed, so the Intent always opens this subclass, together with
            // its extra injection and view binding.
            intent_ = new Intent(context, HomeActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public HomeActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Only an Activity can receive a result, so any other context falls back to a plain
            // start and the request code is dropped.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

        public HomeActivity_.IntentBuilder_ indexPath(String indexPath) {
            // The key strings used here must match the ones injectExtras_ checks, or the extra is
            // ignored on arrival.
            intent_.putExtra("indexPath", indexPath);
            return this;
        }

        public HomeActivity_.IntentBuilder_ baseUrl(String baseUrl) {
            intent_.putExtra("baseUrl", baseUrl);
            return this;
        }

        public HomeActivity_.IntentBuilder_ title(String title) {
            intent_.putExtra("title", title);
            return this;
        }

        public HomeActivity_.IntentBuilder_ url(String url) {
            intent_.putExtra("url", url);
            return this;
        }

    }

}
