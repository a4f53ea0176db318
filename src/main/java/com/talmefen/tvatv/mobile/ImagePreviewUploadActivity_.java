/*
 * Extends ImagePreviewUploadActivity with the wiring it relies on. Before the base onCreate runs,
 * intent extras are copied into its fields and the title bar is removed. Every setContentView call
 * then binds the views and button handlers before onViewsReady. onUploadResult and showLoadedImg
 * are posted to the main thread, while downloadImg runs on the BackgroundExecutor pool, so each
 * can be called from any thread and returns at once. IntentBuilder_ writes the same extra keys
 * that injectExtras_ reads.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.view.GestureImageView;
import com.talmefen.tvatv.view.TitleBarView;

public final class ImagePreviewUploadActivity_
    extends ImagePreviewUploadActivity
{

    /**
     * Created along with the activity, so it posts to the main thread's looper.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the base onCreate, so the extras and the window feature are in place when it
        // starts.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        // Must come before any setContentView, which is why it runs here rather than after the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        onGetExtraData();
    }

    /**
     * Runs after each layout is set. onViewsReady is called last, once all four views and both
     * handlers are in place.
     */
    private void afterSetContentView_() {
        titleBar2 = ((TitleBarView) findViewById(R.id.titleBar2));
        loading = ((ProgressBar) findViewById(R.id.pp_connecting));
        bottom = ((LinearLayout) findViewById(R.id.upload_bottom));
        img = ((GestureImageView) findViewById(R.id.gestureImageView1));
        {
            View view = findViewById(R.id.bt_gallery);
            // A layout without this button simply gets no handler.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickGallery();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.bt_camera);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickCamera();
                    }

                }
                );
            }
        }
        onViewsReady();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static ImagePreviewUploadActivity_.IntentBuilder_ intent(Context context) {
        return new ImagePreviewUploadActivity_.IntentBuilder_(context);
    }

    /**
     * The cast is unchecked. The real type check happens where the result is stored into a field,
     * inside the caller's try block.
     */
    private <T >T cast_(Object object) {
        return ((T) object);
    }

    private void injectExtras_() {
        Intent intent_ = getIntent();
        Bundle extras_ = intent_.getExtras();
        // With no extras, every field keeps its default. Each key is copied only if present, so a
        // missing key also keeps the default.
        if (extras_!= null) {
            if (extras_.containsKey("url")) {
                try {
                    // An extra of the wrong type is logged and skipped instead of failing
                    // start-up.
                    url = cast_(extras_.get("url"));
                } catch (ClassCastException e) {
                    Log.e("ImagePreviewUploadActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("localImg")) {
                try {
                    localImg = cast_(extras_.get("localImg"));
                } catch (ClassCastException e) {
                    Log.e("ImagePreviewUploadActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("mode")) {
                try {
                    mode = cast_(extras_.get("mode"));
                } catch (ClassCastException e) {
                    Log.e("ImagePreviewUploadActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("params")) {
                try {
                    params = cast_(extras_.get("params"));
                } catch (ClassCastException e) {
                    Log.e("ImagePreviewUploadActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void onUploadResult(final int rc) {
        // The base handler runs later on the main thread. A RuntimeException there is logged
        // instead of reaching the looper.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ImagePreviewUploadActivity_.super.onUploadResult(rc);
                } catch (RuntimeException e) {
                    Log.e("ImagePreviewUploadActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void showLoadedImg(final Bitmap bm) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ImagePreviewUploadActivity_.super.showLoadedImg(bm);
                } catch (RuntimeException e) {
                    Log.e("ImagePreviewUploadActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void downloadImg(final String url) {
        // Runs the base download on a BackgroundExecutor thread and returns before it finishes.
        // Runtime exceptions on that thread are logged.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ImagePreviewUploadActivity_.super.downloadImg(url);
                } catch (RuntimeException e) {
                    Log.e("ImagePreviewUploadActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Builds the launch intent for this activity. Each setter stores one extra under the key
     * injectExtras_ reads back.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ImagePreviewUploadActivity_.class);
        }

        public ImagePreviewUploadActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set earlier rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // A result comes back only when the context is an Activity. Any other context starts
            // the screen without one.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

        public ImagePreviewUploadActivity_.IntentBuilder_ url(String url) {
            intent_.putExtra("url", url);
            return this;
        }

        public ImagePreviewUploadActivity_.IntentBuilder_ localImg(String localImg) {
            intent_.putExtra("localImg", localImg);
            return this;
        }

        public ImagePreviewUploadActivity_.IntentBuilder_ mode(int mode) {
            // Stored as an int extra under the same key injectExtras_ reads.
            intent_.putExtra("mode", mode);
            return this;
        }

        public ImagePreviewUploadActivity_.IntentBuilder_ params(String params) {
            intent_.putExtra("params", params);
            return this;
        }

    }

}
