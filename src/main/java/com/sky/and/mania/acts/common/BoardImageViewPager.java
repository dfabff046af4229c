/*
 * Lets a zoomable page image take horizontal drags before the pager does. On each move, when the
 * host's current page is a pageImageView, the new X is compared with the last one. If the finger
 * moves right and the image can still go left, or moves left and it can still go right, the pager
 * declines to intercept. The image then pans instead of the page changing.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class BoardImageViewPager extends ViewPager{

	public BoardImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inflating context must be a BoardImageViewer, or this cast throws ClassCastException
		// when the view is created.
		base = (BoardImageViewer)context;	
	}

	private String tag = "BoardImageViewPager";
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		return super.onTouchEvent(event);
	}

	private float oldTouchValue = -1;
	private BoardImageViewer base = null;
	private boolean enabled = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {	
		Log.d(tag, "public boolean onInterceptTouchEvent(MotionEvent event) {");
		if(base.getCurrentPage() instanceof pageImageView){
			pageImageView view = (pageImageView)base.getCurrentPage();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldTouchValue = event.getX();
				break;
				case MotionEvent.ACTION_MOVE:
					float currentX = event.getX();				
					if(oldTouchValue < currentX ){
						// The stored X is updated before the check, so the next move event
						// compares against this one.
						oldTouchValue = currentX;		
				        if(view.canGoLeft()){
				            return false;
				        }
				    }				  
				    if(oldTouchValue > currentX ){
				    	oldTouchValue = currentX;
				        if(view.canGoRight()){
				            return false;
				        }
				    }			
				  break;			
			}	
			return super.onInterceptTouchEvent(event);	
		}else{
			return super.onInterceptTouchEvent(event);
		}
		
	}
}
