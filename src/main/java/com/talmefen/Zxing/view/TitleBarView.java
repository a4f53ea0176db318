/*
 * A frame layout that inflates a title bar with left and right buttons, a title text and a
 * split-line image, then sizes them all from the screen. The attribute constructor first reads
 * optional resource ids from XML into fields. It then runs initViews, which finds the child views
 * and calls onSubViewsReady to apply every id that is not -1. The one-argument constructor reads
 * no attributes, so nothing is applied there. When the bar is attached to a window, its height is
 * set to 7% of the longer screen side, and the title text and buttons are scaled from that height.
 */
package com.talmefen.Zxing.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmefen.Zxing.R;

/**
 * 标题栏
 *
 */
public class TitleBarView extends FrameLayout {

    /**
     * -1 means the attribute was not given, and onSubViewsReady skips any of these fields still at
     * -1.
     */
    int bgLeft=-1;//背景图片
    int bgRight=-1;//背景图片
    int bgSplit=-1;// split line background
    int textLeft=-1;// left text title
    int textTitle=-1;// title title
    int textRight=-1;// right text title
    Button btLeft;
    Button btRight;
    TextView txtTitle;
    ImageView imgSplit;

    public TitleBarView(Context context) {
        super(context,null);
        initViews();
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.TitleBarView);
            bgLeft = ta.getResourceId(R.styleable.TitleBarView_bgLeft, -1);
            bgRight = ta.getResourceId(R.styleable.TitleBarView_bgRight, -1);
            bgSplit = ta.getResourceId(R.styleable.TitleBarView_bgSplit, -1);
            textLeft = ta.getResourceId(R.styleable.TitleBarView_textLeft, -1);
            textRight = ta.getResourceId(R.styleable.TitleBarView_textRight, -1);
            textTitle = ta.getResourceId(R.styleable.TitleBarView_textTitle, -1);
            ta.recycle();
        }
        // This must come after the attributes are read, because onSubViewsReady applies these
        // fields as soon as the children are found.
        initViews();
    }

    public Button getLeftButton() {
        return btLeft;
    }

    public Button getRightButton() {
        return btRight;
    }

    public TextView getTitleText() {
        return txtTitle;
    }

    void initViews() {
        // Because this view is the root, the inflated children attach to this frame, and lookups
        // on v find them.
        View v = View.inflate(getContext(), R.layout.title_bar, this);
        btLeft = (Button) v.findViewById(R.id.bt_left);
        btRight = (Button) v.findViewById(R.id.bt_right);
        imgSplit = (ImageView) v.findViewById(R.id.img_split);
        txtTitle = (TextView) v.findViewById(R.id.txt_title);
        onSubViewsReady();
    }

    void onSubViewsReady() {
        if (bgLeft != -1)
            btLeft.setBackgroundResource(bgLeft);
        if (bgRight != -1)
            btRight.setBackgroundResource(bgRight);
        if (textTitle != -1)
            txtTitle.setText(textTitle);
        if (textLeft != -1)
            btLeft.setText(textLeft);
        if (textRight != -1)
            btRight.setText(textRight);
        if (bgSplit != -1)
            imgSplit.setImageResource(bgSplit);
    }

    @Override
    protected void onAttachedToWindow() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int max = width > height ? width : height;

        // On a 1920x1080 screen, max is 1920 and barHeight is ceil(134.4) = 135 px, so the title
        // text is 54 px.
        int barHeight = (int) Math.ceil(max * 0.07);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = barHeight;
        setLayoutParams(layoutParams);

        // The bottom line repeats across the width and is clamped vertically, and it replaces any
        // bgSplit image set in onSubViewsReady.
        BitmapDrawable bm = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.bottom_line);
        bm.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        imgSplit.setImageDrawable(bm);

        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, barHeight * 0.4F);

        setBtsize(btLeft, barHeight);
        setBtsize(btRight, barHeight);

        super.onAttachedToWindow();
    }

    /**
     * Both button kinds get 70% of the bar height, and an empty-text button also gets a 90:50
     * width. With maxh 135, height is ceil(94.5) = 95, width is 95*90/50 = 171, and the text is
     * 40.5 px.
     */
    private void setBtsize(Button button, int maxh) {
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (button.getText().toString().equals("")) {
            params.height = (int) Math.ceil(maxh * 0.7);
            params.width = params.height * 90 / 50;
        } else {
            params.height = (int) Math.ceil(maxh * 0.7);
        }
        button.setLayoutParams(params);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                maxh * 0.3F);

    }


}
