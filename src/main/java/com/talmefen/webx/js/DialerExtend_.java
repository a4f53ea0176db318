/*
 * Wires the root context into the dialer and reroutes makeCall onto a Handler, so the confirmation
 * dialog is built on that Handler's thread. Instances come from getInstance_, and rebind swaps in
 * a new context and runs the same wiring again.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public final class DialerExtend_
    extends DialerExtend
{

    private Context context_;

    private DialerExtend_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    /**
     * Assumes context_ is an Activity; any other Context makes the cast throw.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    /**
     * context is assigned only when the supplied context is an Activity; otherwise it keeps its
     * earlier value, which is null on a fresh instance.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        if (context_ instanceof Activity) {
            context = ((Activity) context_);
        }
    }

    public static DialerExtend_ getInstance_(Context context) {
        return new DialerExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private Handler handler_ = new Handler();

    @Override
    public void makeCall(final String number) {
        // The call is posted even from the main thread, so the dialog appears on a later loop
        // pass. A RuntimeException is logged instead of escaping into the looper.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    DialerExtend_.super.makeCall(number);
                } catch (RuntimeException e) {
                    Log.e("DialerExtend_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
