package com.sky.and.mania.acts.board;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import com.sky.and.mania.CommonActivity;

/**
 * 탭을 다시 만들기 전에 ViewPager 를 비워 두는 빈 어댑터
 */
public class NullAdtBoard extends PagerAdapter {
	public NullAdtBoard(CommonActivity base) {
		super();
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
