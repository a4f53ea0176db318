/*
 * Subclass of SupperWindowsActivity that injects url, title, jscode and rightAct from the launch
 * intent, binds the web view, title bar and progress bar, and times initWebx. onCreate first calls
 * init_, which reads the extras, stores the application, requests a window without a title and
 * calls onExtraGot, all before the superclass onCreate runs. It then sets the supper_windows
 * layout, and the setContentView override binds the views and calls onViewsReady. IntentBuilder_
 * puts the four string extras under the same keys that injectExtras_ reads.
 */
package com.talmefen.tvatv.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.TitleBarView;
import com.talmefen.webx.WebViewX;

public final class SupperWindowsActivity_
    extends SupperWindowsActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supper_windows);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        app = ((TvatvApplication) getApplication());
        // requestWindowFeature must be called before any content is added, which is why it sits in
        // init_, ahead of super.onCreate and setContentView; called after content exists, Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        onExtraGot();
    }

    private void afterSetContentView_() {
        webx = ((WebViewX) findViewById(R.id.webView1));
        titleBar2 = ((TitleBarView) findViewById(R.id.titleBar2));
        pbLoading = ((ProgressBar) findViewById(R.id.loading));
        onViewsReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    /**
     * Returns a fresh builder on every call, so extras from one launch never carry over to the
     * next.
     */
    public static SupperWindowsActivity_.IntentBuilder_ intent(Context context) {
        return new SupperWindowsActivity_.IntentBuilder_(context);
    }

    private <T >T cast_(Object object) {
        return ((T) object);
    }

    /**
     * Each key is handled on its own, so an extra of the wrong type is logged and skipped without
     * stopping the others.
     */
    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("url")) {
                try {
                    url = cast_(extras_.get("url"));
                } catch (ClassCastException e) {
                    Log.e("SupperWindowsActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("title")) {
                try {
                    title = cast_(extras_.get("title"));
                } catch (ClassCastException e) {
                    Log.e("SupperWindowsActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("jscode")) {
                try {
                    jscode = cast_(extras_.get("jscode"));
                } catch (ClassCastException e) {
                    Log.e("SupperWindowsActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("rightAct")) {
                try {
                    rightAct = cast_(extras_.get("rightAct"));
                } catch (ClassCastException e) {
                    Log.e("SupperWindowsActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    /**
     * Traced: entry and exit with the duration are logged at INFO when loggable.
     */
    @Override
    public void initWebx() {
        // Uses the tag SupperWindowsActivity, without the underscore used by the error logs, so
        // tracing is switched on under a different tag from the errors.
        if (Log.isLoggable("SupperWindowsActivity", Log.INFO)) {
            long startTime_ = System.currentTimeMillis();
            Log.i("SupperWindowsActivity", "Entering [void initWebx() ]");
            try {
                super.initWebx();
            } finally {
                long time_ = (System.currentTimeMillis() - startTime_);
                Log.i("SupperWindowsActivity", ("Exiting [void initWebx() ], duration in ms: " + time_));
            }
        } else {
            // Runs synchronously on the calling thread, with no tracing.
            super.initWebx();
        }
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SupperWindowsActivity_.class);
        }

        public SupperWindowsActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Starts with the context given to intent(), which the builder holds until this call.
         */
        public void start() {
            context_.startActivity(intent_);
        }

        public SupperWindowsActivity_.IntentBuilder_ url(String url) {
            intent_.putExtra("url", url);
            return this;
        }

        public SupperWindowsActivity_.IntentBuilder_ title(String title) {
            intent_.putExtra("title", title);
            return this;
        }

        public SupperWindowsActivity_.IntentBuilder_ jscode(String jscode) {
            intent_.putExtra("jscode", jscode);
            return this;
        }

        public SupperWindowsActivity_.IntentBuilder_ rightAct(String rightAct) {
            intent_.putExtra("rightAct", rightAct);
            return this;
        }

    }

}
