/*
 * A full-window dialog that pins a supplied view to the bottom edge, slides it up when created and
 * slides it down before really closing. `PopButtonList` builds that view itself: a vertical list
 * of icon buttons from `ButtonDesc` entries plus a cancel button. It passes the list to the base
 * class through `setMyView` before calling the base `onCreate`, which needs the view already set.
 * The constructor requires an `Activity` context, whose window and display metrics size the
 * layout.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralteza.homestar.mobile.R;
import com.talmefen.tvatv.mobile.util.MyImageUtil;
import com.talmefen.tvatv.view.IconButton;

import java.util.List;

public class IphonePopDialog extends Dialog {
	/** 要显示的视图 */
	View v;
	/**
	 * Holds the constructor's context cast to Activity, so any other Context type fails with a
	 * ClassCastException.
	 */
	Activity context=null;
    public IphonePopDialog(Context context) {
        super(context,R.style.MyDialog);
        this.context=(Activity)context;
    }
    
    public void setMyView(View v){
    	this.v=v;
    }
	
	/**
	 * An empty or null icon means a text-only button, and a null click leaves the button without a
	 * listener.
	 */
	public static class ButtonDesc {
		public String text="",icon="";
		public View.OnClickListener click=null;
	}
	
	public static class PopButtonList extends IphonePopDialog {
		/** 按钮列表 */
		List<ButtonDesc> buttons=null;
		/** 图像URL的基础路径，用于解析相对路径 */
		String baseUrl="";
		public void setButtons(List<ButtonDesc> list) {
			buttons=list;
		}
		public PopButtonList(Context context) {
			super(context);
		}
		
		public void setBaseUrl(String baseUrl){
			this.baseUrl = baseUrl;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// With no buttons the method returns before the base onCreate, so no content view is
			// set.
			if (buttons == null || buttons.size() == 0) {
				return;
			}
			//根据系统定义的尺寸，以及分辨率表里的图像，配置窗口
			int h0 = context.getResources().getDimensionPixelSize(
				R.dimen.vc_button_height_xl);
			int ht = context.getResources().getDimensionPixelSize(
					R.dimen.vc_button_text_l);
			int marg = context.getResources().getDimensionPixelSize(
					R.dimen.vc_margin_n);
			int marg2 = marg *2;
			//执行动态布局
			LinearLayout lay = new LinearLayout(context); 
			lay.setGravity(Gravity.CENTER_HORIZONTAL);
			// The layout must be handed over before super.onCreate, which adds it to the
			// bottom-aligned container.
			super.setMyView(lay);
			super.onCreate(savedInstanceState);
			
			lay.setOrientation(LinearLayout.VERTICAL);
			lay.setPadding(marg2, marg2, marg2, marg2);
			lay.setBackgroundResource(R.drawable.bg_pop_buttom);
			LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, h0);
			// One LayoutParams instance is shared by every button, giving each half a margin above
			// and below.
			lpi.setMargins(0, marg/2, 0, marg/2);
			for (ButtonDesc one:buttons) {
				IconButton btc = new IconButton(context);
				if (one.icon!=null && !one.icon.equals("")) {
					// A relative icon path is resolved against baseUrl; if it does not resolve,
					// the button keeps no icon.
					Drawable icon = MyImageUtil.getDrawableFromHtmlDir(one.icon, baseUrl);
					if (icon != null) {
						btc.setIcon(icon);
					}
				}
				btc.setTitle(one.text);
				btc.setTitleColor(Color.BLACK);
				if (one.click != null) {
					btc.setOnClickListener(one.click);
				}
				btc.setBackgroundResource(R.drawable.sel_bt_pop);
				lay.addView(btc, lpi);
				btc.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX,ht);
			}
			//追加取消按钮
			IconButton cancel = new IconButton(context);
			cancel.setTitle(context.getString(android.R.string.cancel));
			cancel.setPadding(marg, marg, marg, marg);
			cancel.setTitleColor(Color.WHITE);
			cancel.getText().setTextSize(TypedValue.COMPLEX_UNIT_PX,ht);
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			cancel.setBackgroundResource(R.drawable.sel_bt_pop_cancel);
			lay.addView(cancel, lpi);
			// This replaces the padding set above, so the final inset equals the button text size.
			lay.setPadding(ht, ht, ht, ht);
			// Focus goes to the first caller-supplied button, because the list is known to be
			// non-empty here.
			lay.getChildAt(0).requestFocus();
		}
	}
	
    /**
     * Wraps v in a RelativeLayout aligned to the bottom, then sizes it to the screen width and to
     * the height minus the status bar. The status bar height is taken as the top of the activity's
     * visible frame.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	RelativeLayout lay = new RelativeLayout(getContext()); 
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// v must be set through setMyView before the dialog is shown.
		lay.addView(v,lp);
		setContentView(lay);
        //dynamic scale this layout
		Rect frame = new Rect();
		context.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		lay.getLayoutParams().width = w;
		lay.getLayoutParams().height = h
				- statusBarHeight;
		
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
		// setAnimation attaches the slide-up so that it starts when the view is next drawn.
		v.setAnimation(anim);
		v.requestLayout();
    }
    
    @Override
    public void dismiss()
    {
    	// Every dismiss, including the cancel button's, waits for the push-down animation and only
    	// then calls the real Dialog.dismiss. Without a view it closes at once.
    	if (v!=null){
    		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.push_down_out);
    		anim.setAnimationListener(new Animation.AnimationListener()
			{
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
			    	IphonePopDialog.super.dismiss();
				}
			});
    		v.startAnimation(anim);
    	} else {
    		super.dismiss();
    	}
    }
}
