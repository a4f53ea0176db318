/*
 * Binds a Context to LeftWindowExtend. The constructor and rebind both run init_, which sets the
 * inherited field only when the context is a HomeActivity. For any other Context that field stays
 * null on a fresh instance, so show, hidden and showTip run their fail callbacks.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talmefen.tvatv.mobile.HomeActivity;

public final class LeftWindowExtend_
    extends LeftWindowExtend
{

    private Context context_;

    private LeftWindowExtend_(Context context) {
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
        // This check is narrower than the Activity check above: an Activity that is not a
        // HomeActivity leaves context unset.
        if (context_ instanceof HomeActivity) {
            context = ((HomeActivity) context_);
        }
    }

    public static LeftWindowExtend_ getInstance_(Context context) {
        return new LeftWindowExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
