/*
 * Subclass of SuperUploadEditActivity that fills its fields from intent extras and views, and
 * offers a builder for the intent that opens it. onCreate reads viewMode, path, postUrl and params
 * from the extras, stores the application and calls onDataReady, all before the superclass
 * onCreate runs. It then sets the upload_edit layout, and the setContentView override binds four
 * views and calls onViewsReady. IntentBuilder_ writes extras under the same keys that
 * injectExtras_ reads, so the two must change together.
 */
package com.talmefen.tvatv.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.TitleBarView;

public final class SuperUploadEditActivity_
    extends SuperUploadEditActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: onDataReady sees the extras before the superclass onCreate runs, while
        // onViewsReady runs only after the setContentView call below.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_edit);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        app = ((TvatvApplication) getApplication());
        onDataReady();
    }

    private void afterSetContentView_() {
        rlBox = ((RelativeLayout) findViewById(R.id.rl_box));
        titleBar = ((TitleBarView) findViewById(R.id.title_bar));
        txtText = ((EditText) findViewById(R.id.ed_text));
        imgPreview = ((ImageView) findViewById(R.id.img_preview));
        onViewsReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    /**
     * Entry point for callers: chain the extra setters, then call start(). Extras that are never
     * set stay absent, and the matching fields keep their defaults.
     */
    public static SuperUploadEditActivity_.IntentBuilder_ intent(Context context) {
        return new SuperUploadEditActivity_.IntentBuilder_(context);
    }

    private <T >T cast_(Object object) {
        return ((T) object);
    }

    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("viewMode")) {
                try {
                    // The builder stores viewMode as an int, which Bundle.get returns boxed as an
                    // Integer.
                    viewMode = cast_(extras_.get("viewMode"));
                } catch (ClassCastException e) {
                    Log.e("SuperUploadEditActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("path")) {
                try {
                    path = cast_(extras_.get("path"));
                } catch (ClassCastException e) {
                    Log.e("SuperUploadEditActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("postUrl")) {
                try {
                    postUrl = cast_(extras_.get("postUrl"));
                } catch (ClassCastException e) {
                    Log.e("SuperUploadEditActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("params")) {
                try {
                    params = cast_(extras_.get("params"));
                } catch (ClassCastException e) {
                    Log.e("SuperUploadEditActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        /**
         * Keeps the context for start(). The explicit Intent targets SuperUploadEditActivity_
         * rather than the superclass, so the injection above runs when the activity opens.
         */
        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SuperUploadEditActivity_.class);
        }

        /**
         * setFlags replaces any flags set earlier instead of adding to them.
         */
        public SuperUploadEditActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Android requires FLAG_ACTIVITY_NEW_TASK, set through flags, when the stored context is
         * not an activity.
         */
        public void start() {
            context_.startActivity(intent_);
        }

        public SuperUploadEditActivity_.IntentBuilder_ viewMode(int viewMode) {
            intent_.putExtra("viewMode", viewMode);
            return this;
        }

        public SuperUploadEditActivity_.IntentBuilder_ path(String path) {
            intent_.putExtra("path", path);
            return this;
        }

        public SuperUploadEditActivity_.IntentBuilder_ postUrl(String postUrl) {
            intent_.putExtra("postUrl", postUrl);
            return this;
        }

        public SuperUploadEditActivity_.IntentBuilder_ params(String params) {
            intent_.putExtra("params", params);
            return this;
        }

    }

}
