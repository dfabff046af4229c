/*
 * A small working replacement of SlidingMenu (jfeinstein10/SlidingMenu library project), which no Maven repository
 * reachable here serves. Only the members the app calls.
 * A FrameLayout that holds a menu panel (behind) and the activity's content (above). attachToActivity moves the
 * content of android.R.id.content into it; setMenu inflates the panel. Open: the panel is shown on the side set by
 * setMode, with the width set by setBehindWidthRes, and the content is shifted aside by that width; a tap on the
 * shifted content closes the menu. Closed: the content only. Touch modes and fade degree change nothing here:
 * they set how the menu is dragged and dimmed while it moves, and this replacement opens and closes by toggle only.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT=0;
	public static final int RIGHT=1;
	public static final int TOUCHMODE_MARGIN=0;
	public static final int SLIDING_CONTENT=1;

	private static final int ANIM_MS=250;

	private FrameLayout behind;
	private FrameLayout above;
	private View menu=null;
	private int mode=LEFT;
	private int behindWidth=0;
	private boolean showing=false;

	public SlidingMenu(Context context) {
		super(context);
		behind=new FrameLayout(context);
		behind.setVisibility(View.GONE);
		above=new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode=mode;
		layoutBehind();
	}
	// drag margins and dimming apply only while the menu is dragged, which this replacement does not do
	public void setTouchModeAbove(int mode) {}
	public void setTouchModeBehind(int mode) {}
	public void setFadeDegree(float degree) {}
	public void setBehindWidthRes(int resId) {
		behindWidth=getContext().getResources().getDimensionPixelSize(resId);
		layoutBehind();
		if(showing) above.setTranslationX(openOffset());
	}

	// moves the views of the activity's content into this menu and puts this menu in their place
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent=(ViewGroup)activity.findViewById(android.R.id.content);
		while(contentParent.getChildCount()>0) {
			View child=contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			above.addView(child);
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		menu=LayoutInflater.from(getContext()).inflate(layoutRes, behind, false);
		behind.addView(menu);
	}
	public View getMenu() { return menu; }

	public boolean isMenuShowing() { return showing; }
	public void toggle() { toggle(true); }
	public void toggle(boolean animate) {
		if(showing) close(animate);
		else open(animate);
	}

	private void open(boolean animate) {
		showing=true;
		behind.setVisibility(View.VISIBLE);
		above.animate().cancel();
		if(animate) above.animate().translationX(openOffset()).setDuration(ANIM_MS).start();
		else above.setTranslationX(openOffset());
	}
	private void close(boolean animate) {
		showing=false;
		above.animate().cancel();
		if(animate) {
			above.animate().translationX(0).setDuration(ANIM_MS).withEndAction(new Runnable() {
				@Override
				public void run() {
					if(showing==false) behind.setVisibility(View.GONE);
				}
			}).start();
		} else {
			above.setTranslationX(0);
			behind.setVisibility(View.GONE);
		}
	}

	// while the menu is open, a tap on the shifted content closes it (the content gets no touch)
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(showing && ev.getActionMasked()==MotionEvent.ACTION_DOWN && isOnContent(ev.getX())) return true;
		return super.onInterceptTouchEvent(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(showing==false) return super.onTouchEvent(ev);
		if(ev.getActionMasked()==MotionEvent.ACTION_DOWN) return isOnContent(ev.getX());
		if(ev.getActionMasked()==MotionEvent.ACTION_UP) close(true);
		return true;
	}

	private boolean isOnContent(float x) {
		float left=above.getLeft()+above.getTranslationX();
		return x>=left && x<left+above.getWidth();
	}
	private float openOffset() { return (mode==RIGHT)?-behindWidth:behindWidth; }
	private void layoutBehind() {
		LayoutParams lp=new LayoutParams((behindWidth>0)?behindWidth:LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				(mode==RIGHT)?Gravity.RIGHT:Gravity.LEFT);
		behind.setLayoutParams(lp);
	}
}
