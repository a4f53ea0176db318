/*
 * Builds a title bar from a title text, two buttons and a split-line image, with optional
 * background, text and image resources taken from XML attributes. The constructor stores the
 * resource ids, onSubViewsReady applies them once the child views are bound, and
 * onAttachedToWindow sizes the bar, its text and its buttons from the screen size.
 */
package com.talmefen.tvatv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.ralteza.homestar.mobile.R;

@EViewGroup(R.layout.title_bar)
public class TitleBarView extends FrameLayout{
	@ViewById(R.id.img_split)
	ImageView imgSplit;
	@ViewById(R.id.txt_title)
	TextView txtTitle;
	@ViewById(R.id.bt_left)
	Button btLeft;
	@ViewById(R.id.bt_right)
	Button btRight;
	
	/**
	 * Resource ids from the layout attributes; -1 means the attribute was absent, so the child
	 * keeps what its layout gives it.
	 */
	int bgLeft =-1;
	int bgRight=-1;
	int bgSplit=-1;
	int textLeft=-1;
	int textTitle=-1;
	int textRight=-1;
	
	public TitleBarView(Context context) {
		super(context, null);
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null)
		{
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView);
			bgLeft = ta.getResourceId(R.styleable.TitleBarView_bgLeft, -1);
			bgRight=ta.getResourceId(R.styleable.TitleBarView_bgRight, -1);
			bgSplit =ta.getResourceId(R.styleable.TitleBarView_bgSplit, -1);
			textLeft = ta.getResourceId(R.styleable.TitleBarView_textLeft, -1);
			textRight = ta.getResourceId(R.styleable.TitleBarView_textRight, -1);
			textTitle = ta.getResourceId(R.styleable.TitleBarView_textTitle, -1);
			ta.recycle();
		}
	}
	public Button getLeftButton(){return btLeft;}
	public Button getRightButton(){return btRight;}
	public TextView getTitleText(){return txtTitle;}
	@AfterViews
	void onSubViewsReady(){
		if (bgLeft != -1)
		{
			btLeft.setBackgroundResource(bgLeft);
		}
		if (bgRight != -1)
		{
			btRight.setBackgroundResource(bgRight);
		}
		if (textTitle != -1)
		{
			txtTitle.setText(textTitle);
		}
		if (textLeft != -1)
		{
			btLeft.setText(textLeft);
		}
		if (textRight != -1)
		{
			btRight.setText(textRight);
		}
		if (bgSplit != -1)
		{
			imgSplit.setImageResource(bgSplit);
		}
		
	}
	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			int maxw = w>h?w:h;
			// The bar height is 7% of the longer screen side, rounded up: on a 1920x1080 screen,
			// 0.07*1920 = 134.4 gives 135 px, and the title text becomes 54 px.
			int hl = (int)Math.ceil(0.07*maxw);
				// Assumes a parent has already given this view layout params.
				ViewGroup.LayoutParams lp = getLayoutParams();
				lp.height = hl;
			setLayoutParams(lp);
			BitmapDrawable bm = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.bottom_line);
			// Repeats the line image horizontally and clamps it to its edge pixels vertically.
			bm.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
			// The default line; a bgSplit image set in onSubViewsReady is kept.
			if (bgSplit == -1) imgSplit.setImageDrawable(bm);
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, hl*0.4f);
			setBtsize(btLeft, hl);
			setBtsize(btRight, hl);
		super.onAttachedToWindow();
	}
	private void setBtsize(Button bt, int maxh)
	{
		ViewGroup.LayoutParams lp = bt.getLayoutParams();

			// The text is checked at attach time, after onSubViewsReady may have set it; a button
			// with no text becomes a 90:50 box, so a 135 px bar gives a height of ceil(94.5) = 95
			// and a width of 95*90/50 = 171.
			if (bt.getText().toString().equals(""))
			{
				lp.height = (int) Math.ceil(maxh*0.7);
				lp.width = lp.height*90/50;
			}else{
				lp.height = (int) Math.ceil(maxh*0.7);
			}
		
		bt.setLayoutParams(lp);
		bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxh*0.3f);
		
	}
	
	
}
