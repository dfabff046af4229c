/*
 * Hosts three tab pages (friend list, talk list, blocked list) in a ViewPager, with one toggle
 * button per page and a header whose right-side button changes meaning with the selected page.
 * onCreate builds views and page objects first, then reads title and search options from the
 * intent; onNewIntent re-reads only those options. doResume picks the starting page on its first
 * call and refreshes the talk tab's unread badge on every call. Page selection, back presses,
 * configuration changes, activity results and friend-related pushes are all routed to the page
 * object at the pager's current index.
 */
package com.sky.and.mania.acts.talk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

public class Talk extends CommonActivity implements ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener {
	/**
	 * Request code for the member search screen; its result refreshes the friend page instead of
	 * going through the hundred-thousands routing in onActivityResult.
	 */
	public static final int REQ_ACT_SEARCH_MEMBER = 88888;
	
	private ImageView hdrMenu = null;
	private TextView  hdrTitle = null;
	private TextView  hdrToken = null;
	private ImageView hdrRight = null;

	private ViewPager mPager   = null;
	private ToggleButton tabFrd = null;
	private ToggleButton tabTalk  = null;
	private ToggleButton tabBlock  = null;

	private boolean           isLoaded = false;

	private boolean      canSearch = true;
	private int          initTabIdx = -1;
	/**
	 * Parallel to tabs: index 0 is the friend page, 1 the talk page, 2 the blocked page, matching
	 * setUpTabConts and the tab button ids.
	 */
	private int[] tabids = {R.id.tabFrd, R.id.tabTalk, R.id.tabBlock};
	private PageFragmentInterface[] tabs = new PageFragmentInterface[tabids.length];

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {		
	    super.onCreate(savedInstanceState);
	    setLayout();
	    setUpData();
	    PushProcessor.git().clearMsgNoti();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
		setUpData();
	}
	
	@Override
	public void onBackPressed() {
		// An open slide menu takes the back press first, so back closes the menu before it changes
		// tabs or leaves the screen.
		if(_left_main_menu != null && _left_main_menu.isMenuShowing()){//좌측 메뉴 Close
			_left_main_menu.toggle();
			return ;
		}	

		if(tabs != null && tabs.length != 0 && mPager.getCurrentItem() != 0) { //첫번째 탭이 아니면 첫번째 탭으로 전환
			mPager.setCurrentItem(0);
			return;
		}

		//첫번째 탭에서 Back 했을 경우.
		if(getIntent().getIntExtra("MENU_IDX", -1) != 0) {//메뉴의 Home이 아닌 경우, 메인으로~
			goToHomeAndMyFinish();
		}else {//메뉴의 시작이 Home 인경우는 그냥 종료만 한다.
			finish();
		}
	}
	
	public void onConfigurationChanged(Configuration cfg){
		super.onConfigurationChanged(cfg);

		// Only the page currently shown gets the new configuration; the other pages are not told.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(cfg);
	}

	@Override
	public void pushMsgFromPush(SkyDataMap pushMap) {
		if(pushMap == null) return;
		// Only pushes whose WHT is FRD are handled: the text is always toasted, but the list
		// reloads only when the friend page is the one on screen.
		if(pushMap.isEqual("WHT", "FRD")) {
			Util.toastShort(pushMap.getAsString("CNT"));
			if (tabs[mPager.getCurrentItem()] instanceof pageFrd) {
				((pageFrd) tabs[mPager.getCurrentItem()]).reloadFromServer();
			}
		}
    }

	public void loadTlkListFromLocal() {
		if(tabs[mPager.getCurrentItem()] instanceof pageTalk){//현재 탭이 Talk 인 경우에만.....
			((pageTalk)tabs[mPager.getCurrentItem()]).loadTlkListFromLocal();
		}
		// The talk tab badge is refreshed from the local database even when another page is shown,
		// so the count stays current.
		SkyDataMap tknMap = DbHelper.getInstance().selectForMap("getTotalUnredTlk");
		tabTalk.setBadgeNumber(tknMap.getAsInt("TOT_UN_RED_NUM"));
	}


	@Override
	public boolean aliveOrDie() {	return true;	}

	public void doResume(){		
	    Log.d(tag, "Home resume!!!!!");
	    
		// isLoaded makes the starting-page choice run once per activity instance; later resumes
		// only re-run onPageSelected for the current page so it refreshes itself.
		if(isLoaded == false) {
			isLoaded = true;

			// TAB_IDX is 1-based: TAB_IDX 2 gives pager index 1, the talk page. Zero or -1 falls
			// to the first page, and the value is cleared so it is not reapplied.
			if(initTabIdx > 0){
				mPager.setCurrentItem(initTabIdx-1);
				onPageSelected(initTabIdx-1);
				initTabIdx = -1;
			}else{
				mPager.setCurrentItem(0);
				onPageSelected(0);
			}
		}else{
			onPageSelected(mPager.getCurrentItem());
		}

		SkyDataMap tknMap = DbHelper.getInstance().selectForMap("getTotalUnredTlk");
		if(tknMap != null){
			tabTalk.setBadgeNumber(tknMap.getAsInt("TOT_UN_RED_NUM"));
		}
	}

	public void doPause(){	
	}
	
	/**
	 * Page count, view creation and view release all come from the tabs and tabids arrays, so
	 * adding a page means extending both.
	 */
	public int  getPageCount() {	return tabids.length;	}
	public View getFragmentView(int Position) {	return tabs[Position].getFragmentView();	}
	public void destroyFragmentView(int Position) {	tabs[Position].destroyFragmentView();	}

	public void onPageSelected(int Position) {	
		tabs[Position].viewSelected(); //각 탭에서 별도의 처리

		setSubTab(Position);
		// The header depends on the page type: the friend page shows search only when canSearch is
		// on, the talk page shows the delete toggle reflecting its current delete mode, and any
		// other page hides both header buttons.
		if(tabs[Position] instanceof pageFrd){
			if(canSearch){
				hdrRight.setVisibility(View.VISIBLE);
				hdrToken.setVisibility(View.VISIBLE);
				hdrRight.setImageResource(R.drawable.hdr_search);				
			}else{
				hdrRight.setVisibility(View.GONE);
				hdrToken.setVisibility(View.GONE);
			}
		}else if(tabs[Position] instanceof pageTalk){
			hdrRight.setVisibility(View.VISIBLE);
			hdrToken.setVisibility(View.GONE);
			if(((pageTalk)tabs[Position]).getDelShow()){
				hdrRight.setImageResource(R.drawable.hdr_delon);	
			}else{
				hdrRight.setImageResource(R.drawable.hdr_deloff);	
			}
		}else{
			hdrRight.setVisibility(View.GONE);
			hdrToken.setVisibility(View.GONE);				
		}
	}
	private void setSubTab(int Position) {	
		for(int ii=0; ii<tabids.length; ii++){
			if(ii == Position) {
				((ToggleButton)findViewById(tabids[ii])).setOnOff(true);
			}else {
				((ToggleButton)findViewById(tabids[ii])).setOnOff(false);
			}
		}
	}
	public void onPageScrolled(int Position, float positionOffset, int positionOffsetPixels) {	}
	public void onPageScrollStateChanged(int state) {	Log.d(tag, "public void onPageScrollStateChanged(int state) {"+state);	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent results) {
		if(requestCode == REQ_ACT_SEARCH_MEMBER) {
			if(tabs[mPager.getCurrentItem()] instanceof pageFrd){				
				tabs[mPager.getCurrentItem()].viewSelected();//해당 탭에 대한 새로고침 수행...
			}
		}else{
			//요청코드의 10만 단위 자리로 탭 인덱스를 구한다.
			int nCvtIdx = (requestCode/100000)-1;
			tabs[nCvtIdx].onActivityResult(requestCode, resultCode, results);
		}
		super.onActivityResult(requestCode, resultCode, results);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////	
	private void setLayout() {
		setContentView(R.layout.act_talk);

	    hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
	    hdrTitle= (TextView)findViewById(R.id.hdrTitle);
	    hdrToken= (TextView)findViewById(R.id.hdrToken);
	    hdrRight= (ImageView)findViewById(R.id.hdrRight);
	    // The activity is the click listener for header and tab buttons; onClick passes each click
	    // to the base class first.
	    hdrMenu.setOnClickListener(this);
	    hdrToken.setOnClickListener(this);
	    hdrRight.setOnClickListener(this);

	    mPager = (ViewPager)findViewById(R.id.pager);
	    mPager.setAdapter(new pageAdtTalk(this));
	    mPager.setOnPageChangeListener(this);
	    
		tabFrd = (ToggleButton)findViewById(R.id.tabFrd);
		tabTalk = (ToggleButton)findViewById(R.id.tabTalk);
		tabBlock = (ToggleButton)findViewById(R.id.tabBlock);
		tabFrd.setOnClickListener(this);
		tabTalk.setOnClickListener(this);
		tabBlock.setOnClickListener(this);

	    makeSlideMenu();//메뉴 구성	

		// Values above 3 are discarded here; the rest is applied once in doResume.
		initTabIdx = getIntent().getIntExtra("TAB_IDX", -1);
		if(3 < initTabIdx){
			initTabIdx = -1;
		}
	    // Fills tabs in the same order as tabids.
	    setUpTabConts();
	}

	private void setUpTabConts() {
		tabs[0] = (pageFrd)new pageFrd(this);
		tabs[1] = (pageTalk)new pageTalk(this);
		tabs[2] = (pageBlock)new pageBlock(this);
	}

	private void setUpData() {
		if(getIntent().getStringExtra("TITLE") != null){
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
		}
		
		if(getIntent().getStringExtra("SEARCH_YN") != null){
			// Any value other than "N" turns search on; when the extra is absent the previous
			// value, initially true, is kept.
			canSearch = !"N".equals(getIntent().getStringExtra("SEARCH_YN"));
		}
	}

	public void onClick(View v) {	
		super.onClick(v); //기본 클릭 수행...
		
		int vwid = v.getId();

		if(vwid == R.id.hdrMenu){//타이틀 왼쪽 메뉴 버튼 클릭시...
			_left_main_menu.toggle();
		}else if(vwid == R.id.hdrRight || vwid == R.id.hdrToken){//우측 검색 또는 삭제 
			 if(tabs[mPager.getCurrentItem()] instanceof pageFrd){
				Intent Intnt = new Intent(this, SearchMember.class); 
				Intnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(Intnt, REQ_ACT_SEARCH_MEMBER);
			 }else if(tabs[mPager.getCurrentItem()] instanceof pageTalk){
				 if (((pageTalk) tabs[mPager.getCurrentItem()]).getDelShow()) {
					 ((pageTalk) tabs[mPager.getCurrentItem()]).setDelShow(false);
					 hdrRight.setImageResource(R.drawable.hdr_deloff);
				 } else {
					 ((pageTalk) tabs[mPager.getCurrentItem()]).setDelShow(true);
					 hdrRight.setImageResource(R.drawable.hdr_delon);
				 }
				 return;
			 }else{
				 return;
			 }
		}

		for(int ii=0; ii<tabids.length; ii++) {
			if(vwid == tabids[ii]) {
				// Re-clicking the current tab does nothing; otherwise changing the pager item
				// makes the pager call onPageSelected, which updates toggles and header.
				if(mPager.getCurrentItem() == ii) 	continue;
				mPager.setCurrentItem(ii);
			}
		}
	}

	public void OnSkyEvent(SkyEvent event) {
		event.obj.getId();//발생자의 ID
	}

	public void doWebResultCallback(String cmdKey, String callName, int callState, SkyDataMap okData, SkyDataMap errData) {
		if(callName.equals("checkDupNick")){
			// Any callState other than 1 toasts the server's ErrSt message if present, else a
			// generic network error.
			if (callState != 1){	
				if(errData != null && errData.checkSt("ErrSt")){
					Util.toastShort(errData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}		    				
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only an EndPushDialog dismissed with RESULT OK closes the screen, followed by
		// pushCloseAd.
		if(dialog instanceof EndPushDialog && ((EndPushDialog)dialog).getResponse().isEqual("RESULT", "OK")){
			finish();
			pushCloseAd();
		}
	}

}
