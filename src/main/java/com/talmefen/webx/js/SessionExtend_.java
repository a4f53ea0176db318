/*
 * Builds a SessionExtend bound to a Context: getInstance_ constructs one, and init_ creates the
 * MyPref_ store. init_ fills the inherited context only when the Context is an Activity, otherwise
 * leaving it null. rebind swaps the Context and reruns init_.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talmefen.tvatv.mobile.MyPref_;

public final class SessionExtend_
    extends SessionExtend
{

    private Context context_;

    private SessionExtend_(Context context) {
        super();
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        // Throws ClassCastException unless the bound Context is an Activity.
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        myPref = new MyPref_(context_);
        if (context_ instanceof Activity) {
            context = ((Activity) context_);
        }
    }

    public static SessionExtend_ getInstance_(Context context) {
        return new SessionExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
