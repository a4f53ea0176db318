/*
 * Draws its bitmap scaled to fit inside the view less a fixed margin, aligned top-right, and then
 * paints the bz drawable as a small square badge in the top-right corner over it. onLayout stores
 * the view size and onAttachedToWindow loads the badge; onDraw uses both. Without an image the
 * normal ImageView drawing is used.
 */
package com.talmefen.tvatv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralteza.homestar.mobile.R;

public class BzImageView extends ImageView {
    int w0 = 0;
    int h0 = 0;

    public BzImageView(Context context) {
        super(context);
    }

    public BzImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    Drawable bz;
    @Override
    protected void onAttachedToWindow() {
        bz = this.getContext().getResources().getDrawable(R.drawable.bz);
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        w0 = right-left;
        h0 = bottom-top;
        super.onLayout(changed, left, top, right, bottom);
    }

    int marg = 10;
    @Override
    protected void onDraw(Canvas canvas) {
        BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
        if (bd == null) {
            super.onDraw(canvas);
        } else {
            // The fit box is marg smaller in each direction, and the rectangle below is placed
            // marg from the top and right edges, so the bitmap stays inside the view.
            int w = w0 - marg;
            int h = h0 - marg;

            Bitmap bm = bd.getBitmap();
            int wb = bm.getWidth();
            int hb = bm.getHeight();

            float sw = w * 1f / wb;
            float sh = h * 1f / hb;

            // Takes the smaller factor so the whole bitmap fits. Example: a 210 by 110 view gives
            // a 200 by 100 box; a 400 by 100 bitmap gives sw 0.5 and sh 1.0, both become 0.5, and
            // it draws 200 by 50.
            if (sw > sh) sw = sh;
            else sh = sw;
            int dw = (int) (wb * sw);
            int dh = (int) (hb * sh);

            // Right edge sits marg in from the view's right, top edge marg down from the top, so
            // the bitmap grows leftward and downward.
            Rect rc = new Rect(w0-marg-dw, marg, w0-marg, marg+dh);
            bd.setBounds(rc);
            bd.draw(canvas);

            // Badge square is four margins (40 px) wide, flush with the top and right edges, drawn
            // after the bitmap so it lies on top.
            rc = new Rect(w0 - marg * 4, 0, w0 , marg * 4);
            this.bz.setBounds(rc);
            this.bz.draw(canvas);

        }
    }
}
