/*
 * Shows a BoardImageViewer's pages in a ViewPager: the viewer supplies the page count and builds
 * and releases each page view, while this adapter only adds those views to the pager and removes
 * them.
 */
package com.sky.and.mania.acts.common;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class pageImgAdt extends PagerAdapter {
	
	private BoardImageViewer base = null;
	
	public pageImgAdt(BoardImageViewer base){
		this.base = base;
	}
	
	@Override
	public int getCount() {
		return base.getPageCount();
	}

	@Override
	public Object instantiateItem(View container, int position) {		
		// The returned view doubles as the page key, which isViewFromObject matches by identity.
		View view = base.getFragmentView(position);
		((ViewPager) container).addView(view, 0);
		return view;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		base.destroyFragmentView(position);
	}
	

	@Override
	public void finishUpdate(View arg0) {}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes every data-set change rebuild all pages from the viewer.
		return POSITION_NONE;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}


	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so pages are rebuilt after a restore.
		return null;
	}

	@Override
	public void startUpdate(View arg0) {}

}
