/*
 * Hosts a two-page pager, one page of images and one of videos, switched by swiping or by two
 * toggle buttons that act as tabs. tabids and tabs are parallel arrays: entry i is the button and
 * the page object for pager position i, and the position-based methods delegate into tabs. Page
 * selection, configuration changes and activity results are forwarded to the matching page object,
 * and onPageSelected keeps the toggle buttons in step with the pager. The intent's TITLE extra
 * sets the header title on creation and on each new intent.
 */
package com.sky.and.mania.acts.cont;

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

public class Contents extends CommonActivity implements ViewPager.OnPageChangeListener {
	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	private ImageView hdrSearch = null;
	
	private ViewPager mPager = null;
	private ToggleButton tabImg = null;
	private ToggleButton tabMov = null;
	
	/**
	 * Distinguishes the first doResume, which selects page 0, from later ones.
	 */
	private boolean isLoaded = false;
	
	/**
	 * Button ids in page order; its length also fixes the page count and the size of tabs.
	 */
	private int[] tabids = {R.id.tabImg, R.id.tabMov};
	
	private PageFragmentInterface[] tabs = new PageFragmentInterface[tabids.length];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setLayout must run before setUpData, which writes into the header title view that
		// setLayout finds.
		super.onCreate(savedInstanceState);
		setLayout();
		setUpData();
	}
	
	@Override  
    protected void onNewIntent(Intent intent) {  
        super.onNewIntent(intent);
        // Replacing the stored intent lets setUpData read the new TITLE extra through getIntent.
        setIntent(intent);
        setUpData();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Only the page currently shown hears about the change.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed(){
		// Back closes an open slide menu first, then returns from a later page to the first, and
		// leaves for home only from the first page.
		if(_left_main_menu != null && _left_main_menu.isMenuShowing()){
			_left_main_menu.toggle();
		}else if(tabs != null 
				&& tabs.length != 0 
				&& mPager.getCurrentItem() != 0){
			mPager.setCurrentItem(0);
		}else{
			goToHomeAndMyFinish();
		}
	}
	
	public int getPageCount(){
		return tabids.length;
	}
	
	public View getFragmentView(int position){
		return tabs[position].getFragmentView();
	}
	
	public void destroyFragmentView(int position){
		tabs[position].destroyFragmentView();
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Tells the newly selected page it is shown, then turns its toggle button on and the others
	 * off.
	 */
	@Override
	public void onPageSelected(int position) {
		Log.d(tag, "public void onPageSelected(int arg0) {"+position);
		
		tabs[position].viewSelected();
		setSubTab(position);
		
	}
	
	private void setSubTab(int position){
		for(int i=0;i<tabids.length;i++){
			if(i==position) 
				((ToggleButton)findViewById(tabids[i])).setOnOff(true);
			else 
				((ToggleButton)findViewById(tabids[i])).setOnOff(false);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		Log.d(tag, "public void onPageScrollStateChanged(int state) {"+state);
	}
	
	/**
	 * Routes the result to the page encoded in the request code, e.g. 200003 gives 200003/100000-1
	 * = 1, the video page, before the base class handles it.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// request codes carry the owning tab index in units of 100000
		int position = (requestCode/100000)-1;
		Log.d(tag, "home res : " + position);
		tabs[position].onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	private void setLayout(){
		setContentView(R.layout.act_content);
		hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		hdrSearch = (ImageView)findViewById(R.id.hdrSearch);
		mPager = (ViewPager)findViewById(R.id.pager);
		pageAdtContent padt = new pageAdtContent(this);
		mPager.setAdapter(padt);
		mPager.setOnPageChangeListener(this);
		tabImg = (ToggleButton)findViewById(R.id.tabImg);
		tabMov = (ToggleButton)findViewById(R.id.tabMov);
		
		hdrMenu.setOnClickListener(this);
		hdrSearch.setOnClickListener(this);
		tabImg.setOnClickListener(this);
		tabMov.setOnClickListener(this);
		
		makeSlideMenu();
		
		setUpTabConts();
	}
	
	/**
	 * Page order here must match tabids: index 0 for images, index 1 for videos.
	 */
	private void setUpTabConts(){
		tabs[0] = new pageImg(this);
		tabs[1] = new pageMov(this);
	}
	
	private void setUpData(){
		// Leaves the current title unchanged when the intent has no TITLE extra.
		if(getIntent().getStringExtra("TITLE")!=null)
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	/**
	 * Every later resume selects the current page again, so it runs viewSelected once more and the
	 * tab buttons are resynced.
	 */
	@Override
	public void doResume() {
		Log.d(tag, "Home resume!!!!!");
		if(!isLoaded){
			isLoaded = true;
			onPageSelected(0);
		}else{
			onPageSelected(mPager.getCurrentItem());
		}
		
	}

	@Override
	public void doPause() {
		
	}
	
	@Override
	public void OnSkyEvent(SkyEvent se){
		se.obj.getId();
	}
	
	/**
	 * The base class handles the click first; a tab button moves the pager only when its page is
	 * not already shown, and the pager's listener then syncs the buttons.
	 */
	@Override
	public void onClick(View v){
		super.onClick(v);
		int id = v.getId();
		for(int i=0;i<tabids.length;i++){
			if(id == tabids[i] && mPager.getCurrentItem() != i){
				mPager.setCurrentItem(i);
			}
		}
		if(id == R.id.hdrMenu){
			_left_main_menu.toggle();
		}
	}
	
	
	/**
	 * Reacts only to a checkDupNick call with a result code other than 1, showing the ErrSt
	 * message when the result carries one and a generic network error otherwise.
	 */
	@Override
	public void doWebResultCallback(String cmdId, String callbackAction,
			int resultCode, SkyDataMap resultMap, SkyDataMap obj) {
		if(callbackAction.equals("checkDupNick") && resultCode != 1){
			if(resultMap == null || !resultMap.checkSt("ErrSt"))
				Util.toastShort(R.string.err_inet_com);
			else Util.toastShort(resultMap.getAsString("ErrSt"));
		}
	}
}
