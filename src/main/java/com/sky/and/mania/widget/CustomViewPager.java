/*
 * A ViewPager whose finger paging can be switched off with setPagingEnabled. While it is off, the
 * pager neither handles nor intercepts touches, so swipes pass to its children and dragging never
 * changes the page.
 */
package com.sky.and.mania.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 손가락으로 넘기기를 끌 수 있는 ViewPager (탭이 하나뿐일 때 등)
 */
public class CustomViewPager extends ViewPager {
	private boolean enabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabled)
			return false;
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!enabled)
			return false;
		return super.onInterceptTouchEvent(event);
	}
}
