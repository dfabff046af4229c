/*
 * Shows a set of web pages as swipeable tabs, built entirely from intent extras. setUpLayoutData
 * parses the WEBS extra into title and URL items. setUpTabLayout turns each item into a pageWebtab
 * and binds the pages to the pager and the JcyActionBar tab strip, and setUpData applies the title
 * and the paging lock. The tabs array is the shared state that the pager callbacks, back handling
 * and doResume index into, so it must be rebuilt before any of them run. A new intent repeats
 * these steps on the existing activity and then reselects a tab.
 */
package com.sky.and.mania.acts.etcs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.board.NullAdtBoard;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.widget.CustomViewPager;
import com.sky.and.mania.widget.JcyActionBar;
import com.sky.and.util.Util;

public class WebTab extends CommonActivity implements ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener {
	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;

	private CustomViewPager mPager = null;
	private JcyActionBar jcyAction = null;
	private PageFragmentInterface[] tabs = null;

	private int tabtxtsize = 14;
	private String tabmode = "fit";
	private SkyDataList tabdatalist = new SkyDataList();
	private int initTabIdx = -1;
	private boolean isLoaded = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order matters here: the tab data must be parsed before the tabs are built, the
		// content view must exist before views are looked up, and setUpData needs hdrTitle and
		// mPager to be set.
		setUpLayoutData();

		setLayout();
		setUpTabLayout();
		setUpData();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		// The existing layout is kept, but the tab data and pages are rebuilt from the new intent.
		// isLoaded is cleared so that doResume applies the new TAB_IDX instead of just reselecting
		// the current page.
		setUpLayoutData();

		setUpTabLayout();

		isLoaded = false;
		setUpData();

		doResume();
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	public CharSequence getPageTitle(int position) {
		return Util.getString(tabdatalist.get(position).getAsString("TIT"));
	}

	private void setLayout() { // 변수에 각 뷰 객체 할당.
		setContentView(R.layout.act_webtab);

		hdrMenu = (ImageView) findViewById(R.id.hdrMenu);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);

		hdrTitle.setText(getString(R.string.app_name));
		hdrMenu.setOnClickListener(this);

		makeSlideMenu(); // 슬라이드 메뉴 생성
	}

	private void setUpTabLayout() {
		// TAB_IDX is 1-based; -1 (absent) or 0 means the first tab, as resolved in doResume.
		initTabIdx = getIntent().getIntExtra("TAB_IDX", -1);

		jcyAction = (JcyActionBar) findViewById(R.id.jcyAction);
		jcyAction.setTextSize(tabtxtsize);
		jcyAction.setOnPageChangeListener(this);

		// On a repeated call the pager first gets an empty adapter, so it lets go of the previous
		// tabs before the array is replaced. On the first call mPager is still null.
		if (mPager != null) {
			mPager.setAdapter(new NullAdtBoard(this));
		}

		this.tabs = new PageFragmentInterface[this.tabdatalist.size()];

		Log.d(tag, "setUpTabLayout : " + this.tabdatalist.size());
		for (int i = 0; i < this.tabdatalist.size(); i++) {
			this.tabs[i] = new pageWebtab(this, this.tabdatalist.get(i));
		}

		// A value above the tab count falls back to the first tab. A value equal to the count
		// still maps to the last tab; for example, 3 tabs with TAB_IDX 3 selects index 2.
		if (tabs.length < initTabIdx) {
			initTabIdx = -1;
		}

		if (mPager == null) {
			mPager = (CustomViewPager) findViewById(R.id.pager);
		}

		mPager.setAdapter(new pageWebtabAdt(this));
		mPager.getAdapter().notifyDataSetChanged();
		jcyAction.setViewPager(mPager);
	}

	private void setUpLayoutData() {
		tabdatalist.clear();

		if (getIntent().getStringExtra("TXT_SIZE") != null)
			tabtxtsize = Integer.parseInt(getIntent().getStringExtra("TXT_SIZE"));

		if (getIntent().getStringExtra("TAB") != null)
			tabmode = getIntent().getStringExtra("TAB");
		else
			tabmode = "normal"; // 디폴트값

		String menustring = getIntent().getStringExtra("WEBS");
		if (menustring == null) {
			finish();
			return;
		}
		// Items are separated by '!' and each one is split at '@' into title and URL, so "A@x!B@y"
		// gives two tabs. An item without '@' has no titurl[1] and throws.
		String[] menus = menustring.split("!");

		if (menus.length == 0)
			finish();

		// 각 항목은 "제목@URL" 형식
		for (int i = 0; i < menus.length; i++) {
			Log.d(tag, menus[i]);
			String[] titurl = menus[i].split("@");
			SkyDataMap item = new SkyDataMap();
			item.put("TIT", titurl[0]);
			item.put("URL", titurl[1]);

			tabdatalist.add(item);
		}
	}

	public int getPageCount() {
		if (this.tabs == null) {
			return 0;
		}

		return this.tabs.length;
	}

	public View getFragmentView(int position) {
		return this.tabs[position].getFragmentView();
	}

	public void destroyFragmentView(int position) {
		this.tabs[position].destroyFragmentView();
	}

	@Override
	public void onPageSelected(int arg0) {
		Log.d(tag, "public void onPageSelected(int arg0) {" + arg0);
		this.tabs[arg0].viewSelected();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onConfigurationChanged(Configuration newConfig) { // 안드로이드 방향 전환 변수들이
																	// 자동으로 바뀌도록!!
		super.onConfigurationChanged(newConfig);
		jcyAction.onConfigurationChanged(newConfig);

		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}

	public void doPause() {
	}

	@Override
	public void doResume() {
		Log.d(tag, "Home resume!!!!!");
		if (tabs == null || tabs.length == 0) return;
		if (!isLoaded) {
			isLoaded = true;
			// Resume 될때 데이터Load
			if (initTabIdx > 0) {
				// A requested 1-based tab is turned into a page index and selected once, then
				// cleared; TAB_IDX 2 selects page 1. onPageSelected is called directly so the page
				// loads its content whether or not a page change is reported.
				mPager.setCurrentItem(initTabIdx - 1);
				onPageSelected(initTabIdx - 1);
				initTabIdx = -1;
			} else
				onPageSelected(0);
		} else {
			onPageSelected(mPager.getCurrentItem());
		}
	}

	@Override
	public void onClick(View arg0) { // 버튼 클릭했을 때
		super.onClick(arg0);
		if (arg0.getId() == R.id.hdrMenu) {
			_left_main_menu.toggle();
		}
	}

	@Override
	public void doWebResultCallback(String strUrl, String cmd, int rst, SkyDataMap ret, SkyDataMap pm) {
		// Only a failed checkDupNick call is reported: the server's ErrSt text if present,
		// otherwise a generic network error toast.
		if (cmd.equals("checkDupNick")) if (rst != 1) {
			if (ret == null || !ret.checkSt("ErrSt")) Util.toastShort(R.string.err_inet_com);
			else Util.toastShort(ret.getAsString("ErrSt"));
		}
	}
	
	public void onBackPressed() {
		// Back first closes the slide menu, then returns to the first tab, and only then leaves.
		// It leaves through goToHomeAndMyFinish unless MENU_IDX is 0, in which case the activity
		// just finishes.
		if ((_left_main_menu != null) && _left_main_menu.isMenuShowing())
        {
            _left_main_menu.toggle();
        } else if ((this.tabs != null) && (this.tabs.length != 0) && (mPager.getCurrentItem() != 0)) {
			mPager.setCurrentItem(0);
		} else {
			if (getIntent().getIntExtra("MENU_IDX", -1) != 0) {
				goToHomeAndMyFinish();
			} else {
				finish();
			}
		}

	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		switch (event.obj.getId()) {
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setUpData() {
		if (getIntent().getStringExtra("TITLE") != null)
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));

		mPager.getAdapter().notifyDataSetChanged();

		// With a single tab there is nowhere to swipe to, so paging is turned off.
		if (this.tabs.length == 1) 	mPager.setPagingEnabled(false);
		else 						mPager.setPagingEnabled(true);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof EndPushDialog) {
			SkyDataMap response = ((EndPushDialog) dialog).getResponse();
			// When an EndPushDialog closes with RESULT set to OK, the activity finishes and
			// pushCloseAd is called.
			if (response.isEqual("RESULT", "OK")) {
				finish();
				pushCloseAd();
			}
		}
	}
}
