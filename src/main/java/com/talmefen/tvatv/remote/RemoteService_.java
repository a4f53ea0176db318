/*
 * Calls onReady before the parent's onCreate, and posts toastError to handler_ so errors raised on
 * worker threads are shown through the main thread. IntentBuilder_ starts this subclass as a
 * service.
 */
package com.talmefen.tvatv.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public final class RemoteService_
    extends RemoteService
{

    /**
     * A service is constructed on the main thread, so this handler posts there.
     */
    private Handler handler_ = new Handler();

    private void init_() {
        onReady();
    }

    @Override
    public void onCreate() {
        // onReady runs before super.onCreate, not after it.
        init_();
        super.onCreate();
    }

    public static RemoteService_.IntentBuilder_ intent(Context context) {
        return new RemoteService_.IntentBuilder_(context);
    }

    @Override
    public void toastError(final int code) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    RemoteService_.super.toastError(code);
                } catch (RuntimeException e) {
                    Log.e("RemoteService_", "A runtime exception was thrown while executing code in a runnable", e);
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
            intent_ = new Intent(context, RemoteService_.class);
        }

        /**
         * get() returns the intent itself, for example for bindService; start() instead calls
         * startService and returns its result, which is null when no such service is found.
         */
        public Intent get() {
            return intent_;
        }

        public RemoteService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public ComponentName start() {
            return context_.startService(intent_);
        }

    }

}
