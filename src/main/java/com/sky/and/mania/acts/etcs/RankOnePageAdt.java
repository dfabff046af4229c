/*
 * Pager adapter that passes every page question to its RankOne host. Page count, page views,
 * titles and teardown all come from RankOne. The adapter itself only adds each returned view to
 * the ViewPager container, or removes it from there.
 */
package com.sky.and.mania.acts.etcs;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class RankOnePageAdt extends PagerAdapter{
	private RankOne base = null;
	public RankOnePageAdt(RankOne base) {
		this.base = base;
	}
	
	@Override
	public void finishUpdate(View arg0) {}

	@Override
	public int getCount() {
		return base.getPageCount();
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page reports as changed, so the pager drops and rebuilds all pages whenever the
		// data set changes.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View frag = base.getFragmentView(position);
		((ViewPager) container).addView(frag, 0);
	     return frag;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		base.destroyFragmentView(position);
	}

	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// With no saved state, pages come back from RankOne rather than from a restored pager
		// state.
		return null;
	}
	public void startUpdate(View arg0) {
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return base.getPageTitle(position); 
	}

}
