/*
 * Subclass of StartupActivity that fills its fields from the launch intent and the layout, and
 * moves some methods onto other threads. onCreate first reads the url and title extras, stores the
 * application and calls onDataRecived, all before the superclass onCreate runs. It then sets the
 * startup layout, and the setContentView override binds imgBk and calls initUi, so views are
 * looked up only once a layout exists. startupHome is posted to handler_, while showLogo,
 * waitWorksFinished, initSoftDecoder and moveHtmls2Cache run their superclass bodies on
 * BackgroundExecutor. Each of these wrappers logs a RuntimeException and swallows it rather than
 * letting it escape the runnable.
 */
package com.talmefen.tvatv.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.ralteza.homestar.mobile.R;

public final class StartupActivity_
    extends StartupActivity
{

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the activity; anything posted through it runs on that thread after the current
     * message finishes.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so url, title and app are already set, and onDataRecived has
        // already run, by the time the superclass onCreate body executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the override below, which binds imgBk and calls initUi as soon as the
        // layout is inflated.
        setContentView(R.layout.startup);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        app = ((TvatvApplication) getApplication());
        onDataRecived();
    }

    private void afterSetContentView_() {
        imgBk = ((ImageView) findViewById(R.id.image));
        initUi();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    /**
     * Unchecked cast whose target type is inferred from the field being assigned; the real type
     * check happens at that assignment, inside the caller's try block.
     */
    private <T >T cast_(Object object) {
        return ((T) object);
    }

    /**
     * Only extras that are present are copied. A null extras Bundle or a missing key leaves the
     * field at its default, and a value of the wrong type is logged and also leaves the field
     * unchanged.
     */
    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("url")) {
                try {
                    url = cast_(extras_.get("url"));
                } catch (ClassCastException e) {
                    Log.e("StartupActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("title")) {
                try {
                    title = cast_(extras_.get("title"));
                } catch (ClassCastException e) {
                    Log.e("StartupActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void startupHome() {
        // Returns at once; the superclass startupHome runs later on the handler's thread, so a
        // call made from a background thread still executes the body there.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    // The qualified super call reaches StartupActivity's body rather than this
                    // override, which would only post again.
                    StartupActivity_.super.startupHome();
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught here; an Error still propagates out of run.
                    Log.e("StartupActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showLogo() {
        // Queued on BackgroundExecutor and not awaited, so the caller carries on before the work
        // starts, and the superclass body runs off the thread that called it.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    StartupActivity_.super.showLogo();
                } catch (RuntimeException e) {
                    Log.e("StartupActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void waitWorksFinished() {
        // Same pattern as showLogo: the superclass body runs later on a BackgroundExecutor thread,
        // and this call returns immediately.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    StartupActivity_.super.waitWorksFinished();
                } catch (RuntimeException e) {
                    Log.e("StartupActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void initSoftDecoder() {
        // Also deferred to BackgroundExecutor; no ordering against showLogo or waitWorksFinished
        // is enforced here.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    StartupActivity_.super.initSoftDecoder();
                } catch (RuntimeException e) {
                    Log.e("StartupActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Background, and traced: entry and exit with the duration are logged at INFO when loggable.
     */
    @Override
    public void moveHtmls2Cache() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    if (Log.isLoggable("StartupActivity", Log.INFO)) {
                        long startTime_ = System.currentTimeMillis();
                        Log.i("StartupActivity", "Entering [protected void moveHtmls2Cache() ]");
                        try {
                            StartupActivity_.super.moveHtmls2Cache();
                        } finally {
                            // Computed in finally so the exit line and duration are logged even
                            // when the body throws; the exception then reaches the catch below.
                            long time_ = (System.currentTimeMillis() - startTime_);
                            Log.i("StartupActivity", ("Exiting [protected void moveHtmls2Cache() ], duration in ms: " + time_));
                        }
                    } else {
                        StartupActivity_.super.moveHtmls2Cache();
                    }
                } catch (RuntimeException e) {
                    Log.e("StartupActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
