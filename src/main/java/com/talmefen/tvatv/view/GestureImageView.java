/*
 * Shows one bitmap that the user can drag with one finger and pinch to zoom, and can cut out the
 * part under a centred clip box as a new bitmap. The image size is recorded in setImageBitmap and
 * setImageDrawable. The first layout with a known size centres the image and picks a fit-to-view
 * scale. Touches then go through an MpGestureDetector, whose listener moves imgCenter or
 * multiplies scale and redraws. onDraw and getClipBitmap build the drawn rectangle from the same
 * imgCenter, viewCenter and scale, the latter shifted so the clip box's corner becomes the bitmap
 * origin.
 */
package com.talmefen.tvatv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.talmefen.util.DEBUG;

public class GestureImageView extends ImageView {

	int imgW = 0;
	int imgH = 0;
	int viewW = 0;
	int viewH = 0;
	/**
	 * Drawn pixels per bitmap pixel; fitted to the view on the first layout and then multiplied by
	 * each zoom step.
	 */
	float scale = 1.0f;
	
	/**
	 * Lets the fit-and-centre step run once, so later layouts keep the user's pan and zoom.
	 */
	boolean firstLayouted = false;
	
	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Divides the detector's baseline: a larger value gives a smaller baseline and so faster zoom
	 * for the same finger movement.
	 */
	float sensity = 1.0f;
	
	public void setSensity(float s) {
		this.sensity = s;
	} 
	
	/**
	 * Clip box size in view pixels; also the size of the bitmap getClipBitmap returns.
	 */
	int clipW = 1;
	int clipH = 1;
	int clipBoxColor = Color.parseColor("#cf5c20");
	int clipMask = Color.parseColor("#80000000");
	boolean clipEnable = false;
	
	PointF imgCenter = new PointF();     //绘图图片中心点位置
	PointF viewCenter = new PointF();	 //View窗口中心点
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Image rectangle at the current scale: centred when imgCenter equals viewCenter, shifted
		// by their difference. Example: view 400x300, image drawn 200x100, imgCenter (250,150)
		// gives dx 100 and left 250-200+100 = 150, top 100.
		int dw = (int) Math.ceil(imgW * scale);
		int dh = (int) Math.ceil(imgH * scale);
		int dx = (viewW - dw) / 2;
		int dy = (viewH - dh) / 2;
		
		int x = (int)Math.floor(imgCenter.x - viewCenter.x + dx);
		int y = (int)Math.floor(imgCenter.y - viewCenter.y + dy);
		
		Rect rc = new Rect(x, y, x + dw, y + dh);
		// Until an image is set only the clip box is drawn.
		if (this.getDrawable() != null) {
			this.getDrawable().setBounds(rc);
			this.getDrawable().draw(canvas);
		}
		
		if (this.isClipEnable()) {    //绘制一个剪切框
			// Clip box centred on the view; the mask is four rectangles around it, so the box
			// itself stays undimmed.
			x = (int) (-clipW/2 + viewCenter.x);
			y = (int) (-clipH/2 + viewCenter.y);
			Rect rc1 = new Rect(x, y, x + clipW, y + clipH);
			
			Paint pm = new Paint();
			pm.setColor(clipMask);
			canvas.drawRect(new Rect(0, 0, viewW, rc1.top), pm);
			canvas.drawRect(new Rect(0, rc1.bottom, viewW, viewH), pm);
			canvas.drawRect(new Rect(0, rc1.top, rc1.left, rc1.bottom), pm);
			canvas.drawRect(new Rect(rc1.right, rc1.top, viewW, rc1.bottom), pm);
			
			Paint pb = new Paint();
			pb.setColor(clipBoxColor);
			pb.setStrokeMiter(1f);
			canvas.drawLine(rc1.left, rc1.top, rc1.left, rc1.bottom, pb);
			canvas.drawLine(rc1.right, rc1.top, rc1.right, rc1.bottom, pb);
			canvas.drawLine(rc1.left, rc1.top, rc1.right, rc1.top, pb);
			canvas.drawLine(rc1.left, rc1.bottom, rc1.right, rc1.bottom, pb);
		}
	}
	
	public Bitmap getClipBitmap() {
		Bitmap result = null;
		
		if (!isClipEnable()) {
			result = null;
		} else {
			// Same rectangle as onDraw, shifted by sx and sy so the clip box's top-left lands at
			// the bitmap's origin; returns null while clipping is off.
			result = Bitmap.createBitmap(clipW, clipH, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			
			Drawable d = this.getDrawable();
		
			int dw = (int) Math.ceil(imgW * scale);
			int dh = (int) Math.ceil(imgH * scale);
			int dx = (viewW - dw) / 2;
			int dy = (viewH - dh) / 2;
			
			int sx = -(viewW - clipW) / 2;
			int sy = -(viewH - clipH) / 2;
			int x = (int)Math.floor(imgCenter.x - viewCenter.x + dx + sx);
			int y = (int)Math.floor(imgCenter.y - viewCenter.y + dy + sy);
			
			Rect rc = new Rect(x, y, x + dw, y + dh);
			d.setBounds(rc);
			d.draw(canvas);
		}
		return result;
	}
	
	public void setClipSize(int w, int h) {
		this.clipW = w;
		this.clipH = h;
	}
	
	public boolean isClipEnable() {
		return clipEnable;
	}

	public void setClipEnable(boolean clipEnable) {
		this.clipEnable = clipEnable;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		this.viewW = right - left;
		this.viewH = bottom - top;
		
		// Recomputed on every layout so the image and clip box stay centred after a resize.
		this.viewCenter = new PointF(viewW/2, viewH/2);         //中心点窗口一变就要变化
		
		// Baseline is the longer side over sensity; e.g. a 1080 by 720 view with sensity 1 gives
		// 1080, so spreading the fingers 108 px zooms by 1.1.
		int bl = (viewW > viewH) ? viewW : viewH;
		// gd stays null until attach, so the baseline is only set once the detector exists.
		if (gd != null) gd.setBaseLine(bl / sensity);
		
		// Needs a known image size; an image set after the first layout is fitted on the next
		// layout pass.
		if (imgW > 0 && imgH > 0 && !this.firstLayouted) {
			this.imgCenter = new PointF(viewW/2, viewH/2);

			float sw = viewW * 1.0f / imgW;
			float sh = viewH * 1.0f / imgH;
			// Smaller factor so the whole image fits: an 800x400 image in a 400x300 view gives 0.5
			// and 0.75, so scale is 0.5.
			this.scale = (sw > sh) ? sh : sw;
			
			firstLayouted = true;
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void setImageResource(int resId) {
		// Goes through setImageDrawable so the bitmap size gets recorded.
		Drawable d = this.getContext().getResources().getDrawable(resId);
		this.setImageDrawable(d);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			this.imgW = bm.getWidth();
			this.imgH = bm.getHeight();
		}
		
		super.setImageBitmap(bm);
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// The cast requires a BitmapDrawable; any other drawable type throws ClassCastException
		// here.
		BitmapDrawable  bmp = (BitmapDrawable)drawable;
		if (bmp != null) {
			this.imgW = bmp.getBitmap().getWidth();
			this.imgH = bmp.getBitmap().getHeight();
		}
		
		super.setImageDrawable(drawable);
	}
	
	MpGestureDetector gd;
	@Override
	protected void onAttachedToWindow() {
		// A fresh detector on each attach; the listener below receives its scroll and zoom
		// callbacks.
		gd = new MpGestureDetector(this.getContext(), gestureListener);
		gd.setUseBaseLine(true);
		super.onAttachedToWindow();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gd != null) {
			boolean r = gd.onTouchEvent(event);
			// Events the detector consumes stop here; the rest fall back to the ImageView.
			if (r) return true;
		}
		return super.onTouchEvent(event);
	}
	
	MpGestureDetector.OnMpGestureListener gestureListener = new MpGestureDetector.OnMpGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Clamps imgCenter to at most one drawn width or height outside the view. Example:
			// view 400 wide with image drawn 200 wide keeps x between -200 and 600. Before an image is
			// set there is nothing to move.
			if (getDrawable() == null) return false;
			Rect rc = getDrawable().getBounds();  //预留一幅宽度
			float x = imgCenter.x;
			float y = imgCenter.y;
			float nx = x - distanceX;
			float ny = y - distanceY;
			
			int x0 = -rc.width()/1;
			int x1 = viewW + rc.width()/1;
			int y0 = -rc.height()/1;
			int y1 = viewH + rc.height()/1;
			if (nx < x0) nx = x0;
			else if (nx > x1) nx = x1;
			
			if (ny < y0) ny = y0;
			else if (ny > y1) ny = y1;
			
			imgCenter = new PointF(nx, ny);
			
			invalidate();
			
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for the down event makes the detector report it consumed, so the view
			// keeps receiving the moves that become scrolls.
			return true;
		}
		
		@Override
		public boolean onZoom(MotionEvent me, float s) {
			DEBUG.d("View", "onZoom");
			// Zoom is cumulative and unbounded: each step factor multiplies the current scale.
			scale *= s;
			invalidate();
			return true;
		}
		
		@Override
		public boolean onRotate(MotionEvent me, float deg, PointF center) {
			return false;
		}
	};
}
