/*
 * Subclass of TvatvService that sets nm and dlg and calls ready before the superclass onCreate
 * runs, posts showPopDlg to handler_, and builds the intent that starts it. dlg is a new
 * SystemAlertDialog_ created with this service as its context.
 */
package com.talmefen.tvatv.mobile;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public final class TvatvService_
    extends TvatvService
{

    /**
     * Created together with the service object, so it uses the Looper of that thread; Android
     * creates services on the main thread.
     */
    private Handler handler_ = new Handler();

    private void init_() {
        nm = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        dlg = SystemAlertDialog_.getInstance_(this);
        ready();
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    public static TvatvService_.IntentBuilder_ intent(Context context) {
        return new TvatvService_.IntentBuilder_(context);
    }

    @Override
    public void showPopDlg(final IReservationManager.ItemInfo info) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    TvatvService_.super.showPopDlg(info);
                } catch (RuntimeException e) {
                    Log.e("TvatvService_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, TvatvService_.class);
        }

        /**
         * Returns the builder's own Intent, so later flags calls still change it, and a caller can
         * bind or stop the service with the same Intent.
         */
        public Intent get() {
            return intent_;
        }

        public TvatvService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Returns the component that was started, or null when no such service exists, as
         * startService reports.
         */
        public ComponentName start() {
            return context_.startService(intent_);
        }

    }

}
