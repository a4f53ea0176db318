// Stand-in for the GIF view library's GifView: an ImageView showing the GIF resource it is given
// (its first frame, decoded by Android's BitmapFactory).
package com.ant.liao;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {
	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
	}
}
