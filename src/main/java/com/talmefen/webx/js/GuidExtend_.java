/*
 * Sets the application, the TelephonyManager and the root activity for GuidExtend from the
 * supplied context; rebind runs the same setup again.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.talmefen.tvatv.mobile.TvatvApplication;

public final class GuidExtend_
    extends GuidExtend
{

    private Context context_;

    private GuidExtend_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    /**
     * Assumes an Activity context; another type makes the cast throw.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
            app = ((TvatvApplication) activity.getApplication());
        }
        // The telephony service is looked up for any Context type, while app and context are set
        // only for an Activity. So get depends only on this lookup succeeding.
        telephonyManager = ((TelephonyManager) context_.getSystemService(Context.TELEPHONY_SERVICE));
        if (context_ instanceof Activity) {
            context = ((Activity) context_);
        }
    }

    public static GuidExtend_ getInstance_(Context context) {
        return new GuidExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
