/*
 * Extends GestureDetector with two-finger zoom: one-finger events go to the standard detector, and
 * a second finger switches to a mode that turns changes in finger distance into a scale factor for
 * onZoom. mode becomes MOVE on the first touch, ZOOM when a second finger lands, and NONE when any
 * finger lifts or the gesture is cancelled. The factor is either the distance change over baseLine
 * or the ratio of new to old distance, chosen by useBaseLine; prevP, prevQ and prevDist carry the
 * last finger pair between moves.
 */
package com.talmefen.tvatv.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MpGestureDetector extends GestureDetector {

	public interface OnMpGestureListener extends GestureDetector.OnGestureListener {
		public boolean onZoom (MotionEvent me, float s);
		public boolean onRotate (MotionEvent me, float deg, PointF center);
	}
	
	OnMpGestureListener listener;
	
	public MpGestureDetector(Context context, OnMpGestureListener listener) {
		super(context, listener);
		this.listener = listener;
	}

	float prevDist;
	/*
	 * 表示两个点之间的距离
	 */
	float distance (PointF a, PointF b) {
		float dx = Math.abs(a.x - b.x);
		float dy = Math.abs(a.y - b.y);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	
	MotionEvent lastEv;
	PointF prevP, prevQ;       //两个点的上次记录位置
	float lastX = 0, lastY = 0;
	int mode = NONE;
	
	static int NONE = 0;
	static int ZOOM = 1;
	static int MOVE = 2;
	
	/**
	 * A distance change equal to baseLine gives factor 2, and a change of minus baseLine gives 0.
	 */
	float baseLine = 1000f;
	boolean useBaseLine = true;
	
	
	public boolean onTouchEvent(MotionEvent ev) {
		if (listener == null) return false;
		
		// Masking removes the pointer index bits, so a second finger's down and up arrive as
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		int act = ev.getAction() & MotionEvent.ACTION_MASK;            //是什么手势啊
		float x, y;
		boolean result = false;
		
		switch (act) {
		case MotionEvent.ACTION_DOWN:
			mode = MOVE;
			// The down goes to the standard detector, whose result, from the listener's onDown,
			// decides whether later events follow.
			return super.onTouchEvent(ev);

		case MotionEvent.ACTION_POINTER_DOWN:      //第二个手指点屏幕
			mode = ZOOM;

			prevP = new PointF(ev.getX(0), ev.getY(0));       //记住两个手指在屏上的位置
			prevQ = new PointF(ev.getX(1), ev.getY(1));
			// Starting distance for the first zoom step.
			prevDist = distance(prevP, prevQ);
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting any finger ends zoom; moves after that are neither scrolled nor zoomed until
			// a new first-finger down.
			mode = NONE;
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			x = ev.getX();
			y = ev.getY();
			
			if (mode == MOVE) {
				result = super.onTouchEvent(ev);
			} else if (mode == ZOOM) {
				PointF p = new PointF(ev.getX(0), ev.getY(0));        //记住两个手指在屏上的位置
				PointF q = new PointF(ev.getX(1), ev.getY(1));
				float dist = distance(p, q);
				
				float s = 0f;
				if (useBaseLine) {
					// Baseline mode: 1 plus the change over baseLine, e.g. a 100 px spread with
					// baseLine 1000 gives 1.1; a shrink larger than baseLine gives 0.
					float dDelta  = dist - prevDist;
					if (dDelta < -baseLine) 
						s = 0f;
					else
						s = 1f + dDelta / baseLine;
				} else {
					float epslon = 1e-5f;
					// Ratio mode: a distance going from 200 to 220 gives 1.1. From fingers at one
					// point it gives 1, no zoom.
					if (prevDist < epslon) {
						s = 1f;
					} else
						s = dist / prevDist;
				}
				result = listener.onZoom(ev, s);
				
				// Storing the new pair makes each factor relative to the previous move rather than
				// the first touch, which is why the view multiplies them together.
				prevP = p;
				prevQ = q;
				prevDist = dist;
			} 
			
			lastX = x;
			lastY = y;
			return result;

		default:
			break;
		}

		// Pointer-down and unlisted actions also reach the standard detector.
		return super.onTouchEvent(ev);
	}
	
	
	/**
	 * 获取赤道的长度位置，根据背板的尺寸
	 * @return
	 */
	public float getBaseLine() {
		return baseLine;
	}
	
	/**
	 * 设置赤道的位置，可不设置，但是建议参考对象（如图片）的长短中的较大值
	 * @param baseLine
	 */
	public void setBaseLine(float baseLine) {
		this.baseLine = baseLine;
	}
	
	/**
	 * 是否采用赤道模式，建议采用，并设置赤道
	 * @see setUseBaseLine
	 * @return
	 */
	public boolean isUseBaseLine() {
		return useBaseLine;
	}
	
	/**
	 * 设置是否采用赤道模式
	 * @param useBaseLine
	 */
	public void setUseBaseLine(boolean useBaseLine) {
		this.useBaseLine = useBaseLine;
	}
	
}
