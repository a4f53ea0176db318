package com.talmefen.webx.js;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talmefen.tvatv.mobile.HandleResultActivity;

public final class ImageUploadExtend_
    extends ImageUploadExtend
{

    private Context context_;

    private ImageUploadExtend_(Context context) {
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

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        if (context_ instanceof HandleResultActivity) {
            context = ((HandleResultActivity) context_);
        }
    }

    public static ImageUploadExtend_ getInstance_(Context context) {
        return new ImageUploadExtend_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
