package com.sky.and.mania;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.sky.and.net.WebServiceCallback;

/**
 * ViewPager 탭 한 장(page)의 기본형. 탭 화면(Activity)이 PageFragmentInterface[] 로 들고 있고,
 * PagerAdapter 가 getFragmentView()/destroyFragmentView() 로 화면을 받아 간다.
 */
public abstract class PageFragmentInterface implements WebServiceCallback {

	/** 이 page 를 담고 있는 화면 */
	protected CommonActivity base = null;

	public Context getContext() {
		return base;
	}

	public void onDestroy() {
	}

	public abstract void viewSelected();
	public abstract View getFragmentView();
	public abstract void destroyFragmentView();
	public abstract void invalidate();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void onConfigurationChanged(Configuration newConfig);

}
