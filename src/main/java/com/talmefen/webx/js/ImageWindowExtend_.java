/*
 * Binds a Context to ImageWindowExtend. Both getInstance_ and rebind store the context and run
 * init_, which copies it into the inherited Activity field only when it is an Activity.
 */
package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class ImageWindowExtend_
    extends ImageWindowExtend
{

    private Context context_;

    private ImageWindowExtend_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * Requires context_ to be an Activity, because the unchecked cast throws ClassCastException
     * for any other Context.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // For a non-Activity context the field keeps its earlier value, which is null on a fresh
        // instance.
        if (context_ instanceof Activity) {
            context = ((Activity) context_);
        }
    }

    public static ImageWindowExtend_ getInstance_(Context context) {
        return new ImageWindowExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
