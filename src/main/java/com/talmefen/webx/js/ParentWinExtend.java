/*
 * Exposes a ParentWin object that lets page JavaScript hand code to the window second from the
 * top, as reported by the application. Success or failure depends only on whether such a window
 * exists.
 */
package com.talmefen.webx.js;

import android.webkit.JavascriptInterface;

import com.googlecode.androidannotations.annotations.App;
import com.googlecode.androidannotations.annotations.EBean;
import com.talmefen.tvatv.mobile.IRunCodeOnResume;
import com.talmefen.tvatv.mobile.TvatvApplication;
import com.talmefen.util.DEBUG;
import com.talmefen.webx.BaseJsExtendObject;

@EBean
public class ParentWinExtend extends BaseJsExtendObject{

    private static final String TAG = ParentWinExtend.class.getSimpleName();

    @App
    TvatvApplication app;


    @JavascriptInterface
    public void call(String js,String success,String fail)
    {
        DEBUG.i(TAG, "->call>S>" + success + ">F>" + fail);

        // app is filled by the subclass from an Activity context; without one it is null and this
        // line throws NullPointerException.
        IRunCodeOnResume last_win = app.getSecondTopRunCodeOnResume();
        if (last_win != null) {
            // Success means only that pushCode returned. Nothing here waits for the code to run.
            last_win.pushCode(js);
            runJs(success, "");
        }
        else {
            // When the application reports no second window, the code is dropped and the fail
            // callback runs.
            runJs(fail, "");
        }
    }
    protected ParentWinExtend() {
        jsName = "ParentWin";
    }


}
