/*
 * Exposes a RightWindow object that lets page JavaScript show the right panel of HomeActivity or
 * hide it by switching back to the center window. Each method reports through the success
 * callback, or through the fail callback when no HomeActivity is bound.
 */
package com.talmefen.webx.js;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.talmefen.tvatv.mobile.HomeActivity;
import com.talmefen.webx.BaseJsExtendObject;

@EBean
public class RightWindowExtend extends BaseJsExtendObject{

    private static final String TAG = RightWindowExtend.class.getSimpleName();

    @RootContext
    HomeActivity context;

    @JavascriptInterface
    public void show(String success,String fail){

        Log.v(TAG, "->show");
        // context is null when the bean was bound to a Context that is not a HomeActivity.
        if (context == null) {
            runJs(fail, "");
        } else {
            context.showRightWindow();
            runJs(success, "");
        }
    }
    @JavascriptInterface
    public void hidden(String success,String fail){
        Log.v(TAG, "->hidden");
        if (context == null) {
            runJs(fail, "");
        } else {
            // Hiding works the same way as in LeftWindowExtend: HomeActivity switches to its
            // center window.
            context.showCenterWindow();
            runJs(success, "");
        }
    }


    protected RightWindowExtend() {
        jsName = "RightWindow";
    }


}
