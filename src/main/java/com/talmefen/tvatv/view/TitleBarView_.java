/*
 * Subclass that inflates the title_bar layout into itself, binds the four child views by id and
 * then calls onSubViewsReady. The build methods create an instance from code and call
 * onFinishInflate directly, since no XML inflation would call it for them.
 */
package com.talmefen.tvatv.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralteza.homestar.mobile.R;

public final class TitleBarView_
    extends TitleBarView
{

    /**
     * Keeps the layout from being inflated and bound a second time if onFinishInflate runs again.
     */
    private boolean mAlreadyInflated_ = false;

    private Context context_;

    public TitleBarView_(Context context) {
        super(context);
        init_();
    }

    public TitleBarView_(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Runs after inflation so findViewById can find the children; onSubViewsReady has to come
     * after this binding because it uses these fields.
     */
    private void afterSetContentView_() {
        imgSplit = ((ImageView) findViewById(R.id.img_split));
        txtTitle = ((TextView) findViewById(R.id.txt_title));
        btLeft = ((Button) findViewById(R.id.bt_left));
        btRight = ((Button) findViewById(R.id.bt_right));
        onSubViewsReady();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.title_bar, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static TitleBarView build(Context context) {
        TitleBarView_ instance = new TitleBarView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static TitleBarView build(Context context, android.util.AttributeSet attrs) {
        TitleBarView_ instance = new TitleBarView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

}
