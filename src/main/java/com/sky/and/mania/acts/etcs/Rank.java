/*
 * A ranking screen with one ViewPager tab per period. The '@'-separated "TABS" extra chooses the
 * tabs from DAY, WEEK, MONTH and YEAR, and all four are used when the extra is absent or empty.
 * setUpTabConts builds one RankPage per tab, passing the period and the STR_KND extra, and sets up
 * the pager and the JcyActionBar. tabdatalist and tabs share the pager's position indices, and the
 * public page methods expose them by index. The static isLoaded flag controls whether doResume
 * makes the pages reload.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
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
import com.sky.and.mania.widget.JcyActionBar;
import com.sky.and.util.Util;

public class Rank extends CommonActivity
	implements ViewPager.OnPageChangeListener {
	/*** Constract ***/
	public static boolean isLoaded = false;
	/*** Values ***/
	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	/** tabs **/
	private JcyActionBar jcyAction = null;
	/**
	 * Holds one page per tabdatalist entry, at the same index as its pager position. setUpTabConts
	 * rebuilds it on each call.
	 */
	private PageFragmentInterface[] tabs = null;
	private SkyDataList tabdatalist = new SkyDataList();
	private ViewPager mPager = null;
	/**
	 * Holds the WHAT key of the current page. It is reset to the first tab on setup and updated in
	 * onPageSelected.
	 */
	private String What = "DAY";
	/**
	 * Read from the STR_KND extra, so it may be null, and handed to every RankPage when the tabs
	 * are built.
	 */
	private String strknd = null;	//지역심볼릭.

	/**** Overrided ****/
	public String getStrKnd() { return strknd; }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Clearing the shared flag before setup lets doResume reload the current page instead of
		// returning early.
		isLoaded = false;
		super.onCreate(savedInstanceState);
		/** Init Datas **/
		strknd = getIntent().getStringExtra("STR_KND");
		setLayout();
		setUpData();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		super.setIntent(intent);
		
		// setIntent has already run, so this reads the new intent. The tabs are then rebuilt from
		// scratch, because the new TABS extra may list different periods.
		strknd = getIntent().getStringExtra("STR_KND");
		setUpTabConts();
		setUpData();
	}
	/* Layout */
	private void setLayout() {
		setContentView(R.layout.act_rank);

		hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		hdrTitle.setText(getString(R.string.app_name));

		hdrMenu.setOnClickListener(this);
		hdrMenu.setOnClickListener(this);

		setUpTabConts();
		makeSlideMenu();
	}

	/**** Events ****/
	@Override
	public void onBackPressed() {
		// Back first closes an open side menu and does nothing else.
		if(_left_main_menu!=null && _left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
			return;
		}
		// A missing MENU_IDX gives -1, which also goes through home. Only an explicit 0 simply
		// finishes.
		if( getIntent().getIntExtra("MENU_IDX", -1) != 0 ) {
			goToHomeAndMyFinish();  //Home으로 갔다가 종료시킨다.
		} else {
			finish();
		}
	}
	@Override
	public void doPause() {
	}
	@Override
	public void doResume() {
		Log.d(this.tag, "Home resume!!!!!");
		
		// While the static flag is true, resuming keeps the pages as they are.
		if(isLoaded==true) {
			return;
		} else {
			// The cast holds because setUpTabConts fills tabs only with RankPage objects. After
			// every page's flag is cleared, only the visible page is asked to reload, and the
			// others reload when selected.
			for(int i=0;i<tabs.length;i++) ((RankPage)tabs[i]).isLoaded=false;
			tabs[mPager.getCurrentItem()].viewSelected();
		}
	}
	@Override
	public void onClick(View _v) {
		super.onClick(_v);
		
		if(_v.getId() == R.id.hdrMenu) {
			_left_main_menu.toggle();
		}
	}
	/* about tabs */
	private void setUpTabConts() {
		// This also runs from onNewIntent, so the entries from the earlier intent are cleared
		// first.
		tabdatalist.clear();
		jcyAction = (JcyActionBar) findViewById(R.id.jcyAction);
		
		String tabst = getIntent().getStringExtra("TABS");
		// For example, no TABS extra gives "DAY@WEEK@MONTH@YEAR", which makes four tabs in that
		// order, while "DAY@MONTH" makes two.
		if(tabst==null || !Util.checkSt(tabst)) tabst = "DAY@WEEK@MONTH@YEAR";
		
		Util.log("tabst : " + tabst);
		String[] tabs_ = tabst.split("@");
		
		for(int i=0 ; i<tabs_.length; i++) {
    		SkyDataMap tempdm = new SkyDataMap();
    		
			if("DAY".equals(tabs_[i])) {
				tempdm.put("TIT", "일일랭킹");
			} else if("WEEK".equals(tabs_[i])) {
				tempdm.put("TIT", "주간랭킹");
			} else if("MONTH".equals(tabs_[i])) {
				tempdm.put("TIT", "월간랭킹");
			} else if("YEAR".equals(tabs_[i])) {
				tempdm.put("TIT", "연간랭킹");
			} else {
				Util.toastShort("설정에 문제가 있습니다.");
				finish();
				return;
			}
			tempdm.put("WHAT", tabs_[i]);
			tabdatalist.add(tempdm);
		}
		// Reaching this line means at least one entry exists, since split returns at least one
		// token and each token either adds an entry or returns.
		What = tabdatalist.get(0).getAsString("WHAT");
		jcyAction.setOnPageChangeListener(this);

		/* Set PageFragmentInterfaces */
		tabs = new PageFragmentInterface[tabdatalist.size()];
		for(int i=0 ; i<tabdatalist.size() ; i++) {
			tabs[i] = new RankPage(this, tabdatalist.get(i).getAsString("WHAT"), strknd);
		}
		/* Make ViewPager */
		mPager = (ViewPager) findViewById(R.id.pager);
		RankPageAdt _PagerAdapter = new RankPageAdt(this);
		// A fresh adapter is created on every rebuild, so the pager reads the new tabs array
		// rather than cached pages.
		mPager.setAdapter(_PagerAdapter);
		mPager.getAdapter().notifyDataSetChanged();

		// The bar is attached after the adapter is set, so it can read the pages and titles.
		jcyAction.setViewPager(mPager);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/* implements ViewPager */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { }
	@Override
	public void onPageSelected(int arg0) {
		Log.d(this.tag, "public void onPageSelected(int arg0) {" + arg0);
		// The position indexes tabdatalist and tabs in the same order, so the period and the page
		// always match.
		What = tabdatalist.get(arg0).getAsString("WHAT");
		/* Call Selected View */
		tabs[arg0].viewSelected();
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		Log.d(this.tag, "public void onPageScrollStateChanged(int state) {" + arg0);
	}
	/** 뷰페이저 관련 **/
	public int getPageCount() {
		return tabs.length;
	}
	public View getFragmentView(int index) {
		return tabs[index].getFragmentView();
	}
	public void destroyFragmentView(int index) {
		tabs[index].destroyFragmentView();
	}
	public CharSequence getPageTitle(int index) {
		// TIT is one of the fixed titles set in setUpTabConts, one for each period.
		return Util.getString(tabdatalist.get(index).getAsString("TIT"));
	}

	/** Data **/
	private void setUpData() {
		// An optional TITLE extra replaces the app name in the header.
		if(getIntent().getStringExtra("TITLE")!=null) hdrTitle.setText(getIntent().getStringExtra("TITLE"));
	}

	/** Http Request Callback **/
	@Override
	public void doWebResultCallback(String apiName, String methodName, int resultCode,
									SkyDataMap resultMap, SkyDataMap requestParams) {
	}
	/** Events **/
	@Override
	public void OnSkyEvent(SkyEvent e) {
		int id = e.obj.getId();

	}
	@Override
	public boolean aliveOrDie() {
		return true;
	}
}
