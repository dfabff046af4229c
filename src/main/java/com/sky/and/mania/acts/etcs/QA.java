/*
 * Shows a two-page ViewPager of question lists, page 0 built with "MINE" and page 1 with "ALL",
 * and keeps the two toggle tabs in step with the page on show. Tab clicks move the pager, and
 * onPageSelected then tells that page it was selected and switches on only its toggle. The header
 * right button opens QAForm for a result; on return every page's list is invalidated and the
 * current page is reselected. Other activity results are routed to a page by the hundred-thousands
 * digit of the request code.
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
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

public class QA extends CommonActivity implements ViewPager.OnPageChangeListener{
	
	/**
	 * Below 100000, so it never collides with the page-routed codes decoded in onActivityResult.
	 */
	private static final int REQ_ACT_QAFORM = 12333 ;
	
	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	
	private ViewPager mPager;

	private ToggleButton tabMyqa = null;
	private ToggleButton tabAllqa = null;
	
	private boolean isLoaded = false ;
	
	/**
	 * Index i links tab button i, tabs[i] and pager page i, so these arrays must keep the same
	 * order.
	 */
	private int[] tabids = {R.id.tabMyqa, R.id.tabAllqa} ;
	private PageFragmentInterface[] tabs = new PageFragmentInterface[tabids.length] ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setLayout();
        setUpData();
	}

	@Override
	protected void onNewIntent(Intent nit) {
		super.onNewIntent(nit);
		// Replacing the stored intent lets setUpData read the new intent's title.
		setIntent(nit);
		setUpData();
	}
	
	@Override
	public void doPause() {
	}
	
	@Override
	public boolean aliveOrDie() {
		return true ;
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the page on show hears of the change.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig) ;
	}	
	
	@Override
	public void onBackPressed() {
		if(_left_main_menu != null && _left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle() ;
		} else {
			goToHomeAndMyFinish() ;
		}
	}
	
	public int getPageCount() {
		return tabids.length ;
	}

	public View getFragmentView(int page) {
		return tabs[page].getFragmentView() ;
	}
	
	public void destroyFragmentView(int page) {
		tabs[page].destroyFragmentView() ;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		Log.d(tag,"public void onPageScrollStateChanged(int state) {"+ state) ;		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		Log.d(tag,"public void onPageSelected(int arg0) {"+ position) ;
		tabs[position].viewSelected() ;
		this.setSubTab(position) ;
	}
	
	private void setSubTab(int cidx) {
		for(int i = 0; i < tabids.length; i++) {
			// Exactly one toggle ends up on: the one for the selected page.
			if(i == cidx) ((ToggleButton) findViewById(tabids[i])).setOnOff(true) ;
			else ((ToggleButton) findViewById(tabids[i])).setOnOff(false) ;
		}			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if(requestCode == this.REQ_ACT_QAFORM) { //문의내용을 새로썼으면 Page들 다시 읽기
			for(int i = 0; i < tabs.length; i++) {
				((pageQa) tabs[i]).invalidateList();
			}
			// Reselecting lets the visible page reload at once instead of waiting for a swipe.
			tabs[mPager.getCurrentItem()].viewSelected() ;
			return ;
		}
		
		// A page's request code must be (page + 1) * 100000 plus an offset: 100005 gives 1 - 1 =
		// page 0, and 200010 gives page 1.
		int home = (requestCode / 100000) - 1 ;
		Log.d(tag, "home res : " +home) ;
		tabs[home].onActivityResult(requestCode, resultCode, intent);
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private void setLayout() {
		setContentView(R.layout.act_qa);
		
		hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		findViewById(R.id.hdrRight).setOnClickListener(this);
		
		mPager = (ViewPager)findViewById(R.id.pager);		
		
		pageAdtQa adapter = new pageAdtQa(this);
		mPager.setAdapter(adapter);
		// The activity listens itself so tabs and pages stay synced on swipes as well as on
		// clicks.
		mPager.setOnPageChangeListener(this);
		
		tabMyqa = (ToggleButton)findViewById(R.id.tabMyqa);
		tabAllqa = (ToggleButton)findViewById(R.id.tabAllqa);
		
		hdrMenu.setOnClickListener(this);
		tabMyqa.setOnClickListener(this);
		tabAllqa.setOnClickListener(this);
		
		setUpTabConts() ;
		makeSlideMenu() ;
	}

	private void setUpTabConts() {
		tabs[0] = new pageQa(this, "MINE") ;
		tabs[1] = new pageQa(this, "ALL") ;  	
	}	
	
	private void setUpData() {
		// Without a TITLE extra the header keeps the title from the layout.
		if((getIntent().getStringExtra("TITLE")) != null) hdrTitle.setText(getIntent().getStringExtra("TITLE"));
	}

	@Override
	public void doResume() {	
		Log.d(tag, "Home resume!!!!!") ;
		
		//처음에는 첫 페이지, 이후에는 현재 페이지를 선택
		if(!this.isLoaded) {
			this.isLoaded = true ;
			// Calls onPageSelected directly so page 0 is selected and its toggle lit on the first
			// resume; later resumes reselect whatever page is showing.
			this.onPageSelected(0) ;			
		} else {
			this.onPageSelected(mPager.getCurrentItem()) ;
		}
	}

	@Override
	public void doWebResultCallback(String callerName, String cmd, int resno, SkyDataMap result, SkyDataMap files) {

		// Only nickname checks are handled: a failure shows the server's ErrSt text when present,
		// otherwise the generic network-error message.
		if (cmd.equals("checkDupNick")) {
			if (resno != 1) {
				if (result == null || !result.checkSt("ErrSt")) Util.toastShort(R.string.err_inet_com);
				else Util.toastShort(result.getAsString("ErrSt"));
			}		
		}			
	}
	
	@Override
	public void OnSkyEvent(SkyEvent e) {
		int id = e.obj.getId();
	}

	@Override
	public void onClick(View v) {
		// The base class handles shared clicks first, and a tab click moves the pager only when
		// that page is not already showing.
		super.onClick(v);
		int id = v.getId() ;
		
		for(int i = 0; i < tabids.length; i ++) {
			if(id == tabids[i] && mPager.getCurrentItem() != i) {
				mPager.setCurrentItem(i);
			}
		}
		
		if(id == R.id.hdrMenu){
			_left_main_menu.toggle();
		} else if(id == R.id.hdrRight){
			Intent ny = new Intent(this, QAForm.class);
			// CLEAR_TOP with SINGLE_TOP reuses a QAForm already at the top of the task instead of
			// stacking a second one.
			ny.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(ny, this.REQ_ACT_QAFORM);			
		}
	}

}
