package com.talmefen.tvatv.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Subclass of UploadTaskService that the manifest names; it has nothing to inject, and gives the
 * intent builder that starts and binds the service.
 */
public final class UploadTaskService_
    extends UploadTaskService
{

    public static UploadTaskService_.IntentBuilder_ intent(Context context) {
        return new UploadTaskService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, UploadTaskService_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * Replaces all flags set before rather than adding to them.
         */
        public UploadTaskService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public ComponentName start() {
            return context_.startService(intent_);
        }

    }

}
