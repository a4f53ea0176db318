/*
 * Shows volume up and down buttons over a background image and reports clicks to an optional
 * VolListener as VOL_UP or VOL_DOWN. onLayout scales a 218x418 artwork evenly to fit, centers it,
 * and makes each button a square as wide as the scaled artwork, one at its top and one at its
 * bottom.
 */
package com.talmefen.tvatv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralteza.homestar.mobile.R;

public class VolUpDownView extends FrameLayout  implements OnClickListener{
	public VolUpDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public VolUpDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public VolUpDownView(Context context) {
		super(context);
		init();
	}
	public static final int VOL_UP = 1;
	public static final int VOL_DOWN = 2;
	Button btUp;
	Button btDown;
	ImageView imgBg;
	VolListener volListener;
	public void setVolListener(VolListener l){
		volListener = l;
	}
	public interface VolListener{
		public void onClick(int what);
	}
	private void init()
	{
		inflate(getContext(), R.layout.combo_vol_up_down, this);
		afterInflate();
	}
	private void afterInflate()
	{
		btUp = (Button) findViewById(R.id.bt_vol_up);
		btDown = (Button) findViewById(R.id.bt_vol_down);
		imgBg = (ImageView) findViewById(R.id.img_bg);
		btUp.setOnClickListener(this);
		btDown.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if (volListener == null) return;
		switch(v.getId()){
		case R.id.bt_vol_up:
			volListener.onClick(VOL_UP);
			break;
		case R.id.bt_vol_down:
			volListener.onClick(VOL_DOWN);
			break;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		imgBg.getDrawable();
		// reference size of the background artwork
		int dw = 218;
		int dh = 418;
		
		int w0= right-left;
		int h0 = bottom-top;
	
		int w = 0;
		int h = 0;
		int l = 0;
		int t = 0;
		
		float sw= w0*1.0f/dw;
		float sh = h0*1.0f/dh;
		// Taking the smaller scale keeps the whole artwork visible: a 109x300 view gives sw = 0.5
		// and sh of about 0.72, so s = 0.5, w = 109, h = 209 and the top offset is 45.
		float s = sw>sh?sh:sw;
		
		w =(int)(dw*s);
		h=(int)(dh *s);
			
			l = left+(w0-w)/2;
			t = top+(h0-h)/2;
		
		imgBg.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		imgBg.layout(l, t, l+w, t+h);
		int ms = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		btUp .measure(ms, ms);
		btUp.layout(l, t, l+w, t+w);
		btDown.measure(ms, ms);
		// The down square ends at the bottom of the scaled artwork; in that example it spans y 145
		// to 254, while the up square spans 45 to 154.
		btDown.layout(l, t+h-w, l+w, t+h);
	}
}
