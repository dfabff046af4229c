/*
 * PagerAdapter that fetches the page count, the page views and the titles from its Tester
 * activity. Pages are attached to the ViewPager container as views and detached again when
 * destroyed. No paging state is saved or restored.
 */
package com.sky.and.mania.acts.test;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class pageTestAdt extends PagerAdapter {

	private Tester base = null;
	
	public pageTestAdt(Tester activity) {
		base = activity;
	}
	
	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return base.getPageCount();
	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#finishUpdate(android.view.View)
	 */
	@Override
	public void finishUpdate(View container) {

	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#getItemPosition(java.lang.Object)
	 */
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every item as changed on a data-set change, so it
		// destroys and re-creates all pages.
		return POSITION_NONE;
	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#instantiateItem(android.view.View, int)
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		// The page's view doubles as the key object, which isViewFromObject checks by identity.
		View v = base.getFragmentView(position);
		
		((ViewPager) container).addView(v, 0);
		return v;
	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#restoreState(android.os.Parcelable, java.lang.ClassLoader)
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#saveState()
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#startUpdate(android.view.View)
	 */
	@Override
	public void startUpdate(View container) {

	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#destroyItem(android.view.View, int, java.lang.Object)
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		// After the view is detached, the page itself is told to drop it.
		base.destroyFragmentView(position);
	}

	/* (non-Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#getPageTitle(int)
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		return base.getPageTitle(position);
	}

}
