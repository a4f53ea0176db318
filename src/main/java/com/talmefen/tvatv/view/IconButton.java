/*
 * A horizontal, centred row holding an ImageView icon followed by a TextView title, both built in
 * code during construction. The setters forward to these two child views, and getText exposes the
 * title view for further styling.
 */
package com.talmefen.tvatv.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconButton extends LinearLayout {

	public IconButton(Context context) {
		// Delegating makes both constructors build the children before any setter can run.
		this(context, null);
	}
	
	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMe(context);
	}
	
	TextView txtTitle;
	ImageView imgIcon;
	
	private void initMe(Context context) {
		imgIcon = new ImageView(context);
		
		txtTitle = new TextView(context);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		this.addView(imgIcon);
		this.addView(txtTitle);
	}
	
	public void setTitle (String title) {
		txtTitle.setText(title);
	}
	public void setIcon (Drawable icon){
		imgIcon.setImageDrawable(icon);
	}
	public void setTitleColor (int color) {
		txtTitle.setTextColor(color);
	}
	
	public TextView getText() {
		return txtTitle;
	}
}
