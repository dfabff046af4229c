/*
 * A ScrollView that ignores touch for scrolling. It never intercepts its children's events, and it
 * declines every ACTION_DOWN because mScrollable stays false, so a touch gesture never reaches its
 * scrolling.
 */
package com.sky.and.mania.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NoTouchScrollView extends ScrollView {
	private boolean mScrollable = false;
	
	public NoTouchScrollView(Context context) {
		super(context);
	}
	
	public NoTouchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoTouchScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return mScrollable;
            default:
                return super.onTouchEvent(event);
        }
    }
}
