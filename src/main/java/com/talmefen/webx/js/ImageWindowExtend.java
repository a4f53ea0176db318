/*
 * Exposes an ImageWindow object to page JavaScript, and its one bridge method opens the image
 * preview activity in preview mode for a URL, then reports success. The constructor sets the
 * bridge name, and the subclass binds the hosting activity into context before show is called.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.ImagePreviewUploadActivity;
import com.talmefen.tvatv.mobile.ImagePreviewUploadActivity_;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;

@EBean
public class ImageWindowExtend extends BaseJsExtendObject{

    private static final String TAG = ImageWindowExtend.class.getSimpleName();

    @RootContext
    protected Activity context;


    @JavascriptInterface
    public void show(String url,String successCallback,String failedCallBack) {
        DEBUG.i(TAG, "->show");
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing preview activity forward and clears what sits
        // above it, instead of stacking another copy.
        ImagePreviewUploadActivity_.intent(context).mode(ImagePreviewUploadActivity.MODE_PREVIEW).url(url).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        context.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        // Success is reported as soon as the activity is started, not after the user leaves the
        // preview.
        runJs(successCallback, "");

    }
    protected ImageWindowExtend() {

        jsName = "ImageWindow";
    }


}
