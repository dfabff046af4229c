/*
 * A settings screen that shows two pages in a ViewPager, each backed by a PageFragmentInterface
 * object stored in tabs at the same index as its toggle button in tabids. onCreate builds the
 * layout and creates both page objects. doResume selects page 0 on the first resume and the
 * current page after that. Selecting a page tells that page and lights only its toggle button. Tab
 * clicks move the pager, and activity results are routed to a page by request code.
 */
package com.sky.and.mania.acts.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

public class Setting extends CommonActivity implements ViewPager.OnPageChangeListener {

	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	private ViewPager mPager = null;
	
	private ToggleButton tabAlm = null;
	private ToggleButton tabMysat = null;
	
	
	private boolean isLoaded = false; //로딩(데이터 읽기) 을 이미 한적이 있는지 여부.
	
	/**
	 * Array order defines page order, and tabs is sized to match; setUpTabConts fills exactly
	 * slots 0 and 1, so a new id here needs a matching page object there.
	 */
	private int[] tabids = { R.id.tabAlm, R.id.tabMysat };
	
	private PageFragmentInterface[] tabs = new PageFragmentInterface[tabids.length];
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayout();
		this.setUpData();
	}
	
	/**
	 * setIntent is needed so that setUpData reads the TITLE of the new intent rather than the one
	 * the activity was started with.
	 */
	@Override protected void onNewIntent(Intent intent) { 
		super.onNewIntent(intent);
		this.setIntent(intent);
		this.setUpData();
	}
	
	/**
	 * Only the currently visible page is told about the configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration의 변경 내역을 인자로 얻는다. 
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		// Back handling goes in this order: close the open slide menu, then return to page 0 from
		// any other page, and only on page 0 leave the screen.
		if(this._left_main_menu != null &&_left_main_menu.isMenuShowing()) { 
			_left_main_menu.toggle(); 
			return; 
		} 
		
		if(tabs == null || tabs.length == 0) {
			this.goToHomeAndMyFinish(); //설정된 프레그먼트가 없으면 바로 끝냅니다..
			return;
		}
		if(this.mPager.getCurrentItem() != 0) {
			//메인 프래그먼트가 아닐 때는 메인으로 보냅니다.
			this.mPager.setCurrentItem(0);
			return;
		}
		
		//여기까지 왔으면 프래그먼트 내부로도 백할필요가 없다고 판별 되었으므로 바로 back 시켜버립니다.
		this.goToHomeAndMyFinish();
	}
	
	//이하 프레그먼트 스테이트 pager adapter용 함수들.............................
	public int getPageCount() { return this.tabids.length; }
	public View getFragmentView(int position) { 
		return tabs[position].getFragmentView();
	}
	public void destroyFragmentView(int position) { 
		tabs[position].destroyFragmentView(); 
	}
	
	@Override
	public void onPageSelected(int arg0) {
		Log.d(tag, "public void onPageSelected(int arg0) {" + arg0);
		// onPageSelected is also called directly from doResume, so a page reloads both when swiped
		// to and when the activity resumes.
		tabs[arg0].viewSelected(); //각 해당되는 View 들은, 페이지가 선택되었을 때 데이터 자료를 변경(재 로딩) 합니다.
		this.setSubTab(arg0);
	}
	
	private void setSubTab(int sel) {
		for(int i=0; i<this.tabids.length; i++) {
			// Exactly one toggle, the one at index sel, ends up on.
			if(i == sel) ((ToggleButton)findViewById(tabids[i])).setOnOff(true);
			else ((ToggleButton)findViewById(tabids[i])).setOnOff(false);
		}
	}
	
	@Override public void onPageScrollStateChanged(int arg0) {
		Log.d(tag, "public void onPageScrollStateChanged(int state) {" + arg0);
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) { }

	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pages encode their index in the request code as (index + 1) * 100000 plus a local code,
		// so 200123 / 100000 = 2, minus 1 gives tabs[1].
		int res = requestCode / 100000;
		res -= 1;
		Log.d(tag, "home res : " + res);
		this.tabs[res].onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//화면 구성 관련 함수들.............................
	private void setLayout() {
		this.setContentView(R.layout.act_setting);
		this.hdrMenu = (ImageView) this.findViewById(R.id.hdrMenu);
		this.hdrTitle = (TextView) this.findViewById(R.id.hdrTitle);
		
		this.mPager = (ViewPager)findViewById(R.id.pager);
		this.mPager.setAdapter(new pageAdtSetting(this));
		this.mPager.setOnPageChangeListener(this);
		
		this.tabAlm = (ToggleButton) this.findViewById(R.id.tabAlm);
		this.tabMysat = (ToggleButton) this.findViewById(R.id.tabMysat);
		
		this.hdrMenu.setOnClickListener(this);
		
		this.tabAlm.setOnClickListener(this);
		this.tabMysat.setOnClickListener(this);
		
		this.makeSlideMenu();
		// Runs after the adapter is set, so tabs is populated by the time onCreate returns.
		this.setUpTabConts();
	}
	private void setUpTabConts() {
		tabs[0] = new pageAlm(this);
		tabs[1] = new pageSetMysat(this);
	}
	private void setUpData() {
		// Without a TITLE extra, the header keeps the text it already shows.
		if(this.getIntent().getStringExtra("TITLE") != null) this.hdrTitle.setText(this.getIntent().getStringExtra("TITLE"));
	}
	
	@Override public boolean aliveOrDie() { 
		return true; 
	}
	@Override public void doPause() { /* 다른 화면 넘어간다던지 등의 경우에 실행될 곳 */ }
	@Override public void doResume() { 
		Log.d(tag, "Home resume!!!!!");
		// The first resume always shows page 0; later resumes reload whichever page the pager is
		// on.
		if(this.isLoaded == false) {
			this.isLoaded = true;
			this.onPageSelected(0); //로딩이 없었으면 0번 페이지를 로딩합니다. 
		}
		else {
			int cursel = this.mPager.getCurrentItem();
			this.onPageSelected(cursel);
		}
	}
	
	@Override public void OnSkyEvent(SkyEvent ev) {
		ev.obj.getId();
	}
	
	@Override public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		
		int i = 0;
		for(i=0; i<this.tabids.length; i++) {
			if(id == tabids[i]) {
				// The pager only moves when the clicked tab differs from the current page; the
				// page change then reaches onPageSelected, which syncs the toggles.
				if(this.mPager.getCurrentItem() != i) this.mPager.setCurrentItem(i);
			}
		}
		
		if(id == R.id.hdrMenu) {
			_left_main_menu.toggle();
		}
	}
	
	@Override public void doWebResultCallback(String prcd, String clsnm, int resultcode, SkyDataMap ordi, SkyDataMap ptad) {
		// Only the nickname duplicate check result is handled; on failure, the server's ErrSt
		// message is shown if present, otherwise a generic network error.
		if(!clsnm.equals("checkDupNick")) return;
		
		if(resultcode != 1) {
			if(ordi != null && ordi.checkSt("ErrSt")) Util.toastShort(ordi.getAsString("ErrSt"));
			else Util.toastShort(R.string.err_inet_com);
		}
	}
	
}
