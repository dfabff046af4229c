/*
 * Reports when horizontal scrolling settles. Each scroll change records the new X and restarts a
 * 100 ms check. The listener fires only when a check finds X unchanged.
 */
package com.sky.and.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 스크롤이 멈추면 OnEndScrollListener 에 알려 주는 HorizontalScrollView
 */
public class JcyHorizontalScrollView extends HorizontalScrollView {

	public interface OnEndScrollListener {
		public void onEndScroll();
	}

	private static final int END_DELAY = 100;
	private OnEndScrollListener oesl = null;
	private int lastScrollX = 0;

	private Runnable endChecker = new Runnable() {
		@Override
		public void run() {
			if (lastScrollX == getScrollX()) {
				if (oesl != null)
					oesl.onEndScroll();
			} else {
				// X moved since the last check, so the new X is recorded and another check is
				// scheduled 100 ms later.
				lastScrollX = getScrollX();
				postDelayed(this, END_DELAY);
			}
		}
	};

	public JcyHorizontalScrollView(Context context) {
		super(context);
	}

	public JcyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JcyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnEndScrollListener(OnEndScrollListener l) {
		oesl = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		lastScrollX = l;
		// Removing first keeps only one check pending at a time.
		removeCallbacks(endChecker);
		postDelayed(endChecker, END_DELAY);
	}
}
