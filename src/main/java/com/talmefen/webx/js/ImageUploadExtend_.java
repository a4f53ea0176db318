/*
 * Binds the root context to ImageUploadExtend when it is a HandleResultActivity, and makes upload
 * run on the main looper. A call already on the main looper goes straight through. A call from
 * another thread, as WebView JavaScript interface calls are, is posted to handler_.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.talmefen.tvatv.mobile.HandleResultActivity;

public final class ImageUploadExtend_
    extends ImageUploadExtend
{

    private Context context_;

    private ImageUploadExtend_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // Only a HandleResultActivity is assigned to context; a plain Activity leaves it at its
        // earlier value.
        if (context_ instanceof HandleResultActivity) {
            context = ((HandleResultActivity) context_);
        }
    }

    public static ImageUploadExtend_ getInstance_(Context context) {
        return new ImageUploadExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Bound to the looper of the constructing thread, which the posting assumes is the main one.
     */
    private Handler handler_ = new Handler();

    @JavascriptInterface
    @Override
    public void upload(final String postUrl, final String params, final String successCallback, final String failCallback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.upload(postUrl, params, successCallback, failCallback);
            return;
        }
        // The pop-up and its listeners are created on the UI thread. A RuntimeException inside is
        // logged instead of thrown into the looper.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    ImageUploadExtend_.super.upload(postUrl, params, successCallback, failCallback);
                } catch (RuntimeException e) {
                    Log.e("ImageUploadExtend_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
