/*
 * Extends PlayerActivity by filling its fields and hooks. During onCreate it sets preferences, the
 * application and the intent extras, switches the window to fullscreen without a title, and calls
 * onGetParams, all before the base onCreate runs. Any later setContentView binds the layout's
 * views and calls onViewsReady. Several base methods return at once: their bodies are posted to a
 * main-thread Handler or handed to BackgroundExecutor, and runtime exceptions are logged instead
 * of thrown. IntentBuilder_ builds the launching Intent with extras under the same keys
 * injectExtras_ reads.
 */
package com.talmefen.tvatv.mobile.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.tvatv.mobile.TvatvApplication;

import io.vov.vitamio.widget.VideoView;

public final class PlayerActivity_
    extends PlayerActivity
{

    /**
     * Created while the activity is constructed, which Android does on the main thread, so every
     * Runnable posted here runs on the UI thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the base class already sees myPref, app and the extras.
        // requestWindowFeature inside init_ must also come before any content is set, or Android
        // throws.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the override below, so the views of player_main are bound and onViewsReady
        // is called before onCreate returns.
        setContentView(R.layout.player_main);
    }

    private void init_(Bundle savedInstanceState) {
        myPref = new MyPref_(this);
        injectExtras_();
        app = (TvatvApplication) getApplication();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags((WindowManager.LayoutParams.FLAG_FULLSCREEN), (WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // Called last in init_, after the extras are injected and before super.onCreate, so it can
        // read url, param, title and curJuji while no views are bound yet.
        onGetParams();
    }

    /**
     * Binds fields by id and then calls onViewsReady. An id missing from the layout leaves its
     * field null, and a view of another class throws ClassCastException here.
     */
    private void afterSetContentView_() {
        txtLoading = ((TextView) findViewById(R.id.txt_loading));
        vitamioVideoView = ((VideoView) findViewById(R.id.vitamioVideoView1));
        root = ((FrameLayout) findViewById(R.id.root));
        mc = ((VitamioMediaController) findViewById(R.id.vcMediaController1));
        progLoading = ((ProgressBar) findViewById(R.id.loading));
        onViewsReady();
    }

    /**
     * All three setContentView overloads rebind the views after the base call, so replacing the
     * content a second time calls onViewsReady again.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static PlayerActivity_.IntentBuilder_ intent(Context context) {
        return new PlayerActivity_.IntentBuilder_(context);
    }

    /**
     * Unchecked cast whose real type check happens where the result is assigned to a field. That
     * assignment sits inside each try below, so a wrongly typed extra is caught there.
     */
    private <T >T cast_(Object object) {
        return ((T) object);
    }

    /**
     * Copies the url, param, title and curJuji extras into same-named fields. With no extras
     * bundle or an absent key the field keeps its current value, and a key present with a null
     * value sets the field to null.
     */
    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("url")) {
                try {
                    url = cast_(extras_.get("url"));
                } catch (ClassCastException e) {
                    Log.e("PlayerActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("param")) {
                try {
                    param = cast_(extras_.get("param"));
                } catch (ClassCastException e) {
                    Log.e("PlayerActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("title")) {
                try {
                    title = cast_(extras_.get("title"));
                } catch (ClassCastException e) {
                    Log.e("PlayerActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("curJuji")) {
                try {
                    curJuji = cast_(extras_.get("curJuji"));
                } catch (ClassCastException e) {
                    Log.e("PlayerActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent re-injects its extras so the fields follow the new intent;
        // onGetParams is not called again here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * This and the next five overrides return at once and run the base method in a later main-loop
     * pass, even when called from the main thread, so code after the call runs first. A
     * RuntimeException is logged and swallowed, so the caller never sees it.
     */
    @Override
    public void showBuyDlg() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.showBuyDlg();
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void beginPlay() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.beginPlay();
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void updateVideo() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.updateVideo();
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showLoading(final boolean show, final int percent) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.showLoading(show, percent);
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void play() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.play();
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * mobileUrl and loc are captured at call time, and the posted base call receives those values.
     */
    @Override
    public void startVideo(final String mobileUrl, final long loc) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.startVideo(mobileUrl, loc);
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * This and the next two overrides run the base method on BackgroundExecutor, off the UI
     * thread. Their bodies must not touch views directly, but may call the handler-posted methods
     * above, which accept calls from any thread.
     */
    @Override
    public void getJujiInfo(final String jujiUrl) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.getJujiInfo(jujiUrl);
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void waitForJujiGet() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.waitForJujiGet();
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void openVideo(final String path, final long loc) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    PlayerActivity_.super.openVideo(path, loc);
                } catch (RuntimeException e) {
                    Log.e("PlayerActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Builds an explicit Intent for PlayerActivity_ itself, so the setup above runs when it is
     * launched; each setter returns the builder for chaining.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PlayerActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public PlayerActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set before, so all needed flags must be combined in one
            // call.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            // From a Context that is not an Activity, Android expects FLAG_ACTIVITY_NEW_TASK to be
            // set through flags().
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Only an Activity can receive a result. Any other Context falls back to a plain
            // start, and requestCode is dropped.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

        /**
         * The extra keys used by these setters must stay equal to the ones injectExtras_ checks,
         * or the values never reach the activity's fields.
         */
        public PlayerActivity_.IntentBuilder_ url(String url) {
            intent_.putExtra("url", url);
            return this;
        }

        public PlayerActivity_.IntentBuilder_ param(String param) {
            intent_.putExtra("param", param);
            return this;
        }

        public PlayerActivity_.IntentBuilder_ title(String title) {
            intent_.putExtra("title", title);
            return this;
        }

        public PlayerActivity_.IntentBuilder_ curJuji(String curJuji) {
            intent_.putExtra("curJuji", curJuji);
            return this;
        }

    }

}
