/*
 * Injects the application and root activity into DialogExtend. It reroutes the three
 * dialog-showing methods onto a Handler, so JavaScript calls arriving on other threads build their
 * dialogs on that Handler's thread. hideLoading differs: it runs at once when already on the main
 * looper and posts otherwise. rebind swaps the context and runs the same injection again.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.talmefen.tvatv.mobile.TvatvApplication;

import java.util.List;

public final class DialogExtend_
    extends DialogExtend
{

    private Context context_;

    private DialogExtend_(Context context) {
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

    /**
     * Both app and context are assigned only for an Activity context; with any other Context they
     * keep their earlier values. The app cast assumes the application class is TvatvApplication.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
            app = ((TvatvApplication) activity.getApplication());
        }
        if (context_ instanceof Activity) {
            context = ((Activity) context_);
        }
    }

    public static DialogExtend_ getInstance_(Context context) {
        return new DialogExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Created during construction, so its looper is the constructing thread's; the posting relies
     * on that thread being the UI thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void showButonListDlg(final List<DialogExtend.ButtonItem> ls) {
        // Always posted, even from the main thread, so the dialog shows on a later loop pass. A
        // RuntimeException is logged rather than thrown into the looper.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    DialogExtend_.super.showButonListDlg(ls);
                } catch (RuntimeException e) {
                    Log.e("DialogExtend_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showDialog(final String msg, final String successCallback, final String failedCallBack) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    DialogExtend_.super.showDialog(msg, successCallback, failedCallBack);
                } catch (RuntimeException e) {
                    Log.e("DialogExtend_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void showLoadingDlg(final String text, final int ms) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    DialogExtend_.super.showLoadingDlg(text, ms);
                } catch (RuntimeException e) {
                    Log.e("DialogExtend_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void hideLoading() {
        // Running directly on the main looper keeps this synchronous there. So the hideLoading
        // call inside showLoadingDlg, which already runs posted on the main thread, closes the
        // previous dialog before the new one replaces lastLoadingDlg.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.hideLoading();
            return;
        }
        handler_.post(new Runnable() {


            public void run() {
                try {
                    DialogExtend_.super.hideLoading();
                } catch (RuntimeException e) {
                    Log.e("DialogExtend_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
