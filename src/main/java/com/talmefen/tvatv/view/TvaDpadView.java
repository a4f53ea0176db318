/*
 * Shows a direction pad of five image buttons over a background image and reports each click to an
 * optional DPadListener as one of the OK, LEFT, UP, RIGHT or DOWN codes. The constructors inflate
 * combo_dpad and wire the buttons to this view, and onLayout then places every child itself by
 * scaling a 300-unit square design to the view.
 */
package com.talmefen.tvatv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralteza.homestar.mobile.R;

public class TvaDpadView extends FrameLayout implements OnClickListener{
	public static final int RIGHT = 3;
	public static final int LEFT = 1;
	public static final int UP = 2;
	public static final int OK = 0;
	public static final int DOWN=4;
	public TvaDpadView(Context context) {
		super(context);
		init();
	}
	public TvaDpadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public TvaDpadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	ImageButton btLeft;
	ImageButton btRight;
	ImageButton btUp;
	ImageButton btDown;
	ImageButton btOk;
	ImageView imgBg;
	private void init()
	{
		inflate(getContext(), R.layout.combo_dpad, this);
		afterSetContentView_();
		
	}
	DPadListener dPadListener;
	public void setDpadListener(DPadListener dp){this.dPadListener = dp;}
	void afterSetContentView_()
	{
		btOk = (ImageButton) findViewById(R.id.bt_ok);
		btLeft = (ImageButton) findViewById(R.id.bt_left);
		btRight = (ImageButton) findViewById(R.id.bt_right);
		btUp = (ImageButton) findViewById(R.id.bt_up);
		btDown = (ImageButton) findViewById(R.id.bt_down);
		imgBg = (ImageView) findViewById(R.id.img_bg);
		btOk.setOnClickListener(this);
		btLeft.setOnClickListener(this);
		btRight.setOnClickListener(this);
		btUp.setOnClickListener(this);
		btDown.setOnClickListener(this);
	}
	
	/**
	 * FrameLayout's own placement is not called; every child is measured exactly and positioned
	 * here.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
	       // reference design is 300x300 with a 230 arrow ring and a 125 OK button
	       int dw = 300;
			int w0= right-left;
			int h0 = bottom-top;
			int w = 0;
			int h = 0;
			int l = 0;
			int t = 0;
        	// The design square's side is the smaller of width and height, and the square is
        	// centered in the view.
        	w = w0>h0?h0:w0;
	        h = w;

	        int bgw = 0;
	        
	        int bg = 230;
	        int bb = 125;
	    
	        bgw = bg*w/dw;
	        int bbw = bb*w/dw;
	        int bbh= bbw;
	        // An arrow button's side is the gap between the OK button and the ring's edge: for w =
	        // 300, bgw = 230, bbw = 125 and bbi = 52.
	        int bbi = (bgw-bbw)/2;
	        l = left+(w0-w)/2;
	        t = top+(h0-h)/2;            
            imgBg.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            imgBg.layout(l, t, l+w, t+h);
            btOk.measure(MeasureSpec.makeMeasureSpec(bbw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bbh, MeasureSpec.EXACTLY));
            l=left + (w0-bbw)/2;
            t=top+ (h0-bbh)/2;
            btOk.layout(l, t, l+bbw, t+bbh);

            int btw = bbi;
            l = left+(w0-bgw)/2;
            t= top+(h0-bgw)/2;
            int ms = MeasureSpec.makeMeasureSpec(btw, MeasureSpec.EXACTLY);
            btLeft.measure(ms, ms);
            btRight.measure(ms, ms);
            btUp.measure(ms, ms);
            btDown.measure(ms, ms);
            // ix centers each arrow along its side of the ring square; in a 300x300 view the ring
            // starts at 35 and ix = 89, so the left arrow spans x 35 to 87 and y 124 to 176.
            int ix = (bgw -btw)/2;
            btLeft.layout(l, t+ix, l+btw, t+ix+btw);
            btRight.layout(l+ bgw-btw, t+ ix, l+bgw, t+ix+btw);
            btUp.layout(l+ix, t, l+ix+btw, t+btw);
            btDown.layout(l+ix,t+ bgw -btw, l+ix+btw, t+bgw);
	}
	@Override
	public void onClick(View v) {

		// With no listener, clicks are ignored; ids other than the five buttons' match no case.
		if (dPadListener != null)
		{
			switch (v.getId()){

			case R.id.bt_ok:
				dPadListener.onClick(OK);
				break;
			case R.id.bt_left:
				dPadListener.onClick(LEFT);
				break;
			case R.id.bt_right:
				dPadListener.onClick(RIGHT);
				break;
			case R.id.bt_up:
				dPadListener.onClick(UP);
				break;
			case R.id.bt_down:
				dPadListener.onClick(DOWN);
			}
		}
	}
	public interface DPadListener{
		public void onClick(int button);
	}
}
