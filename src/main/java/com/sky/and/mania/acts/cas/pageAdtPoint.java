package com.sky.and.mania.acts.cas;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager adapter that delegates every page to the Point activity: the count comes from
 * getPageCount, and page views are created and released through getFragmentView and
 * destroyFragmentView. The page view itself is the pager's key object, so isViewFromObject
 * compares by identity. POSITION_NONE makes the pager rebuild every page whenever the data set
 * changes. Nothing is saved or restored across state changes.
 */
public class pageAdtPoint extends PagerAdapter {
	private Point base = null;

	public pageAdtPoint(Point base) {
		this.base = base;
	}

	@Override
	public int getCount() {
		return base.getPageCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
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
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void finishUpdate(View container) {}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	@Override
	public Parcelable saveState() { return null; }

	@Override
	public void startUpdate(View container) {}

}
