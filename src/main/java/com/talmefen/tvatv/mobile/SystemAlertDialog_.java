/*
 * Subclass of SystemAlertDialog, created through getInstance_, that sets the context and wm fields
 * and then calls onReady before any other use. show and hide go through a handler bound to the
 * thread that creates the instance. Both return at once, and the superclass bodies run later on
 * that thread in the order they were posted.
 */
package com.talmefen.tvatv.mobile;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

public final class SystemAlertDialog_
    extends SystemAlertDialog
{

    private Context context_;
    private Handler handler_ = new Handler();

    private SystemAlertDialog_(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
        wm = ((WindowManager) context_.getSystemService(Context.WINDOW_SERVICE));
        context = context_;
        onReady();
    }

    public static SystemAlertDialog_ getInstance_(Context context) {
        // Returns a new object on every call; no instance is shared between callers.
        return new SystemAlertDialog_(context);
    }

    @Override
    public void show(final int timeout) {
        // timeout is final so the runnable can capture it; the value is fixed when show is called,
        // not when the body runs.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    SystemAlertDialog_.super.show(timeout);
                } catch (RuntimeException e) {
                    Log.e("SystemAlertDialog_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void hide() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    SystemAlertDialog_.super.hide();
                } catch (RuntimeException e) {
                    Log.e("SystemAlertDialog_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
