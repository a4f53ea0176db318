/*
 * Lays out three children as a sliding panel: child 0 sits at the left edge and child 1 at the
 * right edge, each at its own measured width, and child 2 covers the whole view and is drawn last.
 * A GestureDetector turns horizontal drags and flings into diff, the offset of child 2's content,
 * clamped to [-wRight, wLeft]. Pages 0, 1 and 2 mean diff = wLeft, 0 and -wRight, and a finished
 * drag snaps to the nearest of them. The left, right and center fields are set only by onLayout,
 * so updateCurrentPage should run after the first layout.
 */
package com.talmefen.tvatv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SlideView extends ViewGroup {
	private static final String TAG = SlideView.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final void TRACE(String msg)
	{
		if (DEBUG) Log.d(TAG, msg);
	}

	int width;
	int height;
	View left;
	View right;
	View center;
	/**
	 * scrollTo receives the negation of diff, so a positive diff moves the center's content to the
	 * right.
	 */
	float diff;
	
	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlideView(Context context) {
		super(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		width=r-l;
		height = b-t;
		// With fewer than three children nothing is laid out, and left, right and center keep
		// their earlier values, which are null before the first full layout.
		if (getChildCount()< 3) return;
		
		left = getChildAt(0);
		right = getChildAt(1);
		center = getChildAt(2);
		
		wLeft = measureChildWidth(left,false, width, height);
		wRight = measureChildWidth(right,false, width, height);
		measureChildWidth(center,true, width, height);
		
		if (curPage <=0) {
			right.layout(r - wRight, t, r, b);
			left.layout(l, t, l + wLeft, b);
		} else {
			left.layout(l, t, l + wLeft, b);
			right.layout(r - wRight, t, r, b);
		}
		
		// The drag offset lives in the center's scroll position, not in its bounds, so a relayout
		// does not reset it.
		center.layout(l, t, r, b);
	}

	// Measures the child freely, clamps the width to this view, then re-measures it exactly.
	private int measureChildWidth(View child, boolean force, int wmax, int hmax) {
		child.measure(MeasureSpec.makeMeasureSpec(wmax, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(hmax, MeasureSpec.UNSPECIFIED));
		int w = child.getMeasuredWidth();
		if (w<0 )w=width;
		else if (w > width) w=width;

		// force replaces the clamped natural width with wmax; the height below is always made
		// exactly hmax.
		if (force) w = wmax;
		
		child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hmax, MeasureSpec.EXACTLY));
		return child.getMeasuredWidth();
	}
	int wLeft = 0;
	int wRight = 0;
	boolean isDraging =false;

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		TRACE("onInterceptTouchEvent ev.action="+action);
		boolean my_handle = gd.onTouchEvent(ev);
        TRACE("my handle = "+my_handle);
        // Downs still pass through so the detector records where the gesture starts; only a move
        // that onScroll accepts as horizontal takes the gesture from the children.
        if (my_handle&& action == MotionEvent.ACTION_MOVE) return true;
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean my_handle = true;
		int action = ev.getAction();
		// Up and cancel are not passed to the detector here; they end a drag by snapping to the
		// nearest page.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			if (isDraging)
			{
				autodock(diff);
				isDraging = false;
			}
		}
		 else my_handle = gd.onTouchEvent(ev);
		return my_handle;
	}
	private GestureDetector gd =new GestureDetector(new GestureDetector.OnGestureListener(){

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down keeps the rest of the gesture coming to the detector.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			float adx = Math.abs(distanceX );
			float ady = Math.abs(distanceY);
			boolean result = true;
			// only mostly horizontal scrolls move the center view
			if (adx < 2*ady) result =false;
			else
			{
					// distanceX is the previous x minus the current x, so a finger moving 30 px to
					// the right gives -30 and raises diff by 30.
					diff -= distanceX;
					if (diff < -wRight) diff = -wRight;
					else if (diff >wLeft) diff = wLeft;
				invalidateDiff(diff);
				isDraging = true;
			}
			return result;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			float avx = Math.abs(velocityX);
			float avy = Math.abs(velocityY);
			boolean result = false;
			// Needs |vx| >= 2|vy| and at least 200 px/s. A positive vx (finger moving right) goes
			// toward page 0; a fling past page 0 or page 2 stays there.
			if (avx < 2*avy || avx < 200) result = false;
			else{
				
				if (velocityX > 0)
				{
					//left 2 right
					dockToPage(Math.max(curPage - 1, 0));
				}else if (velocityX < 0)
				{
					dockToPage(Math.min(curPage + 1, 2));
				}
				TRACE("Fling to page ="+curPage);
				result = true;
			}
			return result;
		}});

	private void invalidateDiff(float df) {
		if (center != null) center.scrollTo(-(int)df, 0);
		requestLayout();
		invalidate();
	}
	private void autodock(float curDx) {
		TRACE("wL="+wLeft+",wR="+wRight+",dx="+curDx);
		// Halfway thresholds with integer division: for wLeft 200 and wRight 100, a diff of -60
		// docks to page 2, 120 docks to page 0, and anything from -50 to 100 docks to page 1.
		if (curDx < -(wRight/2))
		{
			dockToPage(2);
		}else if (curDx> wLeft/2)
		{
			dockToPage(0);
		}
		else {
			//dock to center
			dockToPage(1);
		}
	}
	private int curPage=0;
	/**
	 * Re-measures both side children so the docked offset matches their current widths, then
	 * re-applies the current page.
	 */
	public void updateCurrentPage() {
		wLeft = measureChildWidth(left,false, width, height);
		wRight = measureChildWidth(right,false, width, height);
		TRACE("wL="+wLeft+",wR="+wRight);
		requestFocus();
		dockToPage(curPage);
	}
	
	public int getCurrentPageIndex(){return curPage;};

	public void dockToPage(int idx){
		
		TRACE("dock to"+idx);
		// An index outside 0 to 2 leaves diff unchanged but is still stored as curPage.
		switch (idx){
		case 0:
			diff = wLeft;
			break;
		case 1:
			diff = 0;
			break;
		case 2:
			diff = -wRight;
			break;
		}
		if (center != null) center.scrollTo(-(int)diff, 0);
		curPage = idx;
		requestLayout();
		invalidate();
	}
	private int firstpage=0;
	/**
	 * Stores the initial page index.
	 * @param page
	 */
	public void setInitPage(int page) {
		firstpage = page;
		
	}
	
}
