/*
 * Binds a Context to ScanQRCodeExtend and moves its UiThread methods onto a Handler. callSuccess
 * and open are overridden to post the inherited implementation to that Handler. A caller on
 * another thread, such as the WebView's JavaScript bridge thread, returns at once while the work
 * runs later on the Handler's looper. init_ stores the context in the inherited Activity field
 * when it is an Activity.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class ScanQRCodeExtend_
    extends ScanQRCodeExtend
{

    /**
     * new Handler() binds to the looper of the thread that builds this object, so getInstance_
     * must run on the main thread for posted work to run there; on a thread without a looper this
     * throws.
     */
    private Handler handler_ = new Handler();
    private Context context_;

    private ScanQRCodeExtend_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * The unchecked cast throws ClassCastException unless context_ is an Activity.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        if (context_ instanceof Activity) {
            context = ((Activity) context_);
        }
    }

    public static ScanQRCodeExtend_ getInstance_(Context context) {
        return new ScanQRCodeExtend_(context);
    }

    /**
     * Only the context is replaced here; handler_ stays tied to the thread that created the
     * instance.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void callSuccess(final String arg) {
        // Because the work is posted, the callback stack is popped later and not during this call,
        // so a start made before the runnable runs pushes onto the same stack first.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ScanQRCodeExtend_.super.callSuccess(arg);
                } catch (RuntimeException e) {
                    // A RuntimeException from the posted work is logged and swallowed, so it does
                    // not crash the looper thread, and the original caller never sees it.
                    Log.e("ScanQRCodeExtend_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void open(final String title, final String url, final String jsCode) {
        // Posted the same way as callSuccess, so webview.getUrl() is read on the Handler's thread
        // rather than on the caller's.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    ScanQRCodeExtend_.super.open(title, url, jsCode);
                } catch (RuntimeException e) {
                    Log.e("ScanQRCodeExtend_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
