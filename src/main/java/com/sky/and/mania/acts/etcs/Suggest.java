/*
 * Activity that shows two suggestion pages in a ViewPager, with a toggle button for each as its
 * tab. Clicking a tab moves the pager. Each page selection tells that page it is visible and
 * lights the matching tab. The tabs array holds the page objects that the pager's adapter reaches
 * through getPageCount, getFragmentView and destroyFragmentView. doResume fires a page selection
 * directly, so the visible page loads its data.
 */
package com.sky.and.mania.acts.etcs;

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
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

public class Suggest extends CommonActivity implements ViewPager.OnPageChangeListener{
	public static final int REQ_ACT_SEARCH_MEMBER = 88888;
	
	
	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	private TextView hdrToken = null;
	private ImageView hdrRight = null;
	private ViewPager mPager = null;
	private ToggleButton tabSms = null;
	private ToggleButton tabApp = null;

	
	
	private boolean isLoaded = false;
	
	/**
	 * Position in this array is the pager index: 0 is the SMS page and 1 is the App page. tabs is
	 * a parallel array of the same length.
	 */
	private int[] tabids = {R.id.tabSms,R.id.tabApp};
	private PageFragmentInterface[] tabs = new PageFragmentInterface[tabids.length];
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
		
		setUpData();
		
		//메시지 알림 체크 해제
		PushProcessor.git().clearMsgNoti();
	}
	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets setUpData and onBackPressed read the new extras rather
		// than the launch ones.
		setIntent(intent);
		setUpData();
	}
	@Override
	public void onBackPressed() {
		if(_left_main_menu != null && _left_main_menu.isMenuShowing())
			_left_main_menu.toggle();
		else{
			// A missing MENU_IDX defaults to -1, so only an explicit 0 gets the normal back
			// behavior; any other value returns home.
			if(getIntent().getIntExtra("MENU_IDX",-1)!=0){
				goToHomeAndMyFinish();
			}else{
				super.onBackPressed();
			}
		}
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the page currently shown receives the configuration change.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}
	
	public int getPageCount(){
		//tab 갯수
		return tabids.length;
	}
	/**
	 * pos must be a valid tabs index (0 or 1), and setUpTabConts must already have filled that
	 * slot.
	 */
	public View getFragmentView(int pos){
		return tabs[pos].getFragmentView();
	}
	public void destroyFragmentView(int pos){
		tabs[pos].destroyFragmentView();
	}
	
	
	
	@Override
	public void onPageScrollStateChanged(int state) {
		Log.d(tag, "public void onPageScrollStateChanged(int state) {"+state);
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		tabs[position].viewSelected();
		setSubTab(position);
	}

	/**
	 * Exactly one toggle ends up on: the one at index, with all others switched off.
	 */
	private void setSubTab(int index){
		for(int i=0;i<tabids.length;i++){
			if(i == index){
				((ToggleButton)findViewById(tabids[i])).setOnOff(true);
			}else{
				((ToggleButton)findViewById(tabids[i])).setOnOff(false);
			}
		}
	}

	@Override
	public void pushMsgFromPush(SkyDataMap pushedData) {
		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	//레이아웃 설정
	private void setLayout(){
		setContentView(R.layout.act_suggest);
		
		
		hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		hdrRight = (ImageView)findViewById(R.id.hdrRight);

		hdrMenu.setOnClickListener(this);
		hdrRight.setOnClickListener(this);


		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(new pageAdtSuggest(this));
		mPager.setOnPageChangeListener(this);
		
		
		
		tabSms = (ToggleButton)findViewById(R.id.tabSms);
		tabApp = (ToggleButton)findViewById(R.id.tabApp);

		
		tabSms.setOnClickListener(this);
		tabApp.setOnClickListener(this);

		
		makeSlideMenu();
		setUpTabConts();
	}
	
	
	
	//기능 탭 아래 영역들을 초기화한다.
	private void setUpTabConts(){
		// The slot order must match tabids, or the tabs would light up for the wrong page.
		tabs[0] = new pageSuggestSms(this);
		tabs[1] = new pageSuggestApp(this);
	}
	
	//데이터 셋팅
	private void setUpData(){
		// The header title changes only when a TITLE extra exists; otherwise the layout's text
		// stays.
		if(getIntent().getStringExtra("TITLE") != null)
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
	}


	//OnSkyListener 구현
	public void OnSkyEvent(SkyEvent event){
		event.obj.getId();
	}
	
	
	

	
	public void doResume() {
		Log.d(tag, "Home resume!!!!!");
		if(!isLoaded){
			isLoaded = true;
			// On the first resume, page 0 is selected explicitly. Later resumes repeat the current
			// page, so it gets viewSelected again.
			onPageSelected(0);
		}else{
			onPageSelected(mPager.getCurrentItem());
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		int id = v.getId();
	    if (id == R.id.hdrMenu) {
			_left_main_menu.toggle();
		}else{
			for(int i=0;i<tabids.length;i++){
				// The pager moves only when the clicked tab is not already current. The resulting
				// onPageSelected then updates the toggles.
				if(id==tabids[i] && mPager.getCurrentItem()!=i)mPager.setCurrentItem(i);
			}
		}
	}
	
	
	
	@Override
	public void doWebResultCallback(String servCode, String methodName,int rt, SkyDataMap data,SkyDataMap reqData) {
		// Only the "checkDupNick" result is handled. On failure, the server's ErrSt text is
		// preferred over the generic network message.
		if(methodName.equals("checkDupNick")){
			if(rt == 1){
				
			}else{
				if(data!=null && data.checkSt("ErrSt"))
					Util.toastShort(data.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
			}
		}
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}
	@Override
	public void doPause() {
		
	}

	

}
