/*
 * Extends PublishViewPointActivity. Before the base onCreate it creates the preference wrapper,
 * copies the postMySaysUrl and ProId extras, fetches the application object and removes the title
 * bar. Each setContentView then binds the flipper, both title bars, the image grid, the two
 * checkboxes, the text views, the image view and the uploading layout, and calls onViewReady.
 * onPostResult is posted to the main thread, so a worker can report the post outcome.
 * IntentBuilder_ sets the two extras and can hand back its intent.
 */
package com.talmefen.tvatv.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.BzImageView;
import com.talmefen.tvatv.view.TitleBarView;

public final class PublishViewPointActivity_
    extends PublishViewPointActivity
{

    /**
     * Created with the activity, so runnables posted to it run on the main thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_viewpoint);
    }

    private void init_(Bundle savedInstanceState) {
        myPref = new MyPref_(this);
        injectExtras_();
        app = ((TvatvApplication) getApplication());
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void afterSetContentView_() {
        fliper = ((ViewFlipper) findViewById(R.id.fliper));
        titleBar1 = ((TitleBarView) findViewById(R.id.titleBar1));
        gdAllImages = ((GridView) findViewById(R.id.grid_all_image));
        ckPublish = ((CheckBox) findViewById(R.id.ck_set_publish));
        ckSave = ((CheckBox) findViewById(R.id.ck_set_save));
        titleBar2 = ((TitleBarView) findViewById(R.id.titleBar2));
        edPoint = ((EditText) findViewById(R.id.edit_viewpoint));
        txtCount = ((TextView) findViewById(R.id.txt_text_count));
        bz = ((BzImageView) findViewById(R.id.bzImageView1));
        lUploading = ((LinearLayout) findViewById(R.id.l_uploading));
        // Called once all ten fields are assigned; views missing from the layout are left null.
        onViewReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static PublishViewPointActivity_.IntentBuilder_ intent(Context context) {
        return new PublishViewPointActivity_.IntentBuilder_(context);
    }

    /**
     * The cast is unchecked, and a wrong type surfaces at the field assignment inside the caller's
     * try block.
     */
    private <T >T cast_(Object object) {
        return ((T) object);
    }

    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        // Missing extras or keys keep the defaults, and a value of the wrong type is logged and
        // skipped.
        if (extras_!= null) {
            if (extras_.containsKey("postMySaysUrl")) {
                try {
                    postMySaysUrl = cast_(extras_.get("postMySaysUrl"));
                } catch (ClassCastException e) {
                    Log.e("PublishViewPointActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("ProId")) {
                try {
                    ProId = cast_(extras_.get("ProId"));
                } catch (ClassCastException e) {
                    Log.e("PublishViewPointActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void onPostResult(final boolean ok, final int info) {
        // The base handler runs later on the main thread, and its runtime exceptions are logged.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    PublishViewPointActivity_.super.onPostResult(ok, info);
                } catch (RuntimeException e) {
                    Log.e("PublishViewPointActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PublishViewPointActivity_.class);
        }

        /**
         * Returns the builder's own intent, so a caller can launch it another way, such as for a
         * result. Later setter calls still change it.
         */
        public Intent get() {
            return intent_;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public PublishViewPointActivity_.IntentBuilder_ postMySaysUrl(String postMySaysUrl) {
            intent_.putExtra("postMySaysUrl", postMySaysUrl);
            return this;
        }

        /**
         * Stored as a String extra under ProId, matching the key that injectExtras_ reads.
         */
        public PublishViewPointActivity_.IntentBuilder_ ProId(String ProId) {
            intent_.putExtra("ProId", ProId);
            return this;
        }

    }

}
