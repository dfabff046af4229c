/*
 * ViewPager adapter that gets its page count and page views from ChatCont. It adds each view to
 * the pager when the page is instantiated, and when the page is destroyed it removes the view and
 * tells ChatCont. No pager state is saved or restored.
 */
package com.sky.and.mania.acts.chat;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class pageAdtChatCont extends PagerAdapter {
	private ChatCont base = null;
	
	public pageAdtChatCont(ChatCont mBase) {
		super();
		base = mBase;
	}
	
	@Override
	public int getCount() {
		
		return base.getPageCount();
	}
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the view itself as the page key, so an identity comparison is
		// enough.
		return arg0 == arg1;
	}
	@Override
	public Object instantiateItem(View container, int position) {
		View fv = base.getFragmentView(position);
		((ViewPager) container).addView(fv, 0);
		return fv;
	}
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		base.destroyFragmentView(position);
	}
	@Override
	public void finishUpdate(View arg0) {}
	
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {}
	
	@Override
	public Parcelable saveState() { return null; }
	@Override
	public void startUpdate(View arg0) {}
	
	@Override
    public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes every page be destroyed and rebuilt on
		// notifyDataSetChanged, so changes in ChatCont's pages always appear.
		return POSITION_NONE;
	}
	
}
