/*
 * Binds a Context to LoginWindowExtend, and init_ fills the three inherited fields. The
 * application is taken from an Activity context, the preference object is built from any context,
 * and the activity is the context itself. getInstance_ and rebind both run init_, so rebinding
 * replaces the preference object and, for an Activity, the other two fields as well.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talmefen.tvatv.mobile.MyPref_;
import com.talmefen.tvatv.mobile.TvatvApplication;

public final class LoginWindowExtend_
    extends LoginWindowExtend
{

    private Context context_;

    private LoginWindowExtend_(Context context) {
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
            // Assumes the Activity's Application is a TvatvApplication, because any other
            // Application class makes this cast throw ClassCastException.
            app = ((TvatvApplication) activity.getApplication());
        }
        // Unlike the other two fields, this one is created for a non-Activity context as well.
        myPref = new MyPref_(context_);
        if (context_ instanceof Activity) {
            context = ((Activity) context_);
        }
    }

    public static LoginWindowExtend_ getInstance_(Context context) {
        return new LoginWindowExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
