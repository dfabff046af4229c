/*
 * Shows a set of board tabs in a swipeable pager, built from the "BRDS" intent extra.
 * setUpLayoutData parses that extra into tabdatalist, setUpTabLayout makes one pageBoardNew per
 * entry and binds the pager and tab bar, and setUpData applies the title, notice flag and paging;
 * this order must hold, since each step reads what the previous one built. doResume then selects
 * the starting tab. A search token from SearchDialog is shared with every tab and cleared by back,
 * and a board view result updates or removes a board in the current tab.
 */
package com.sky.and.mania.acts.board;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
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
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.acts.common.SearchDialog;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.CustomViewPager;
import com.sky.and.mania.widget.JcyActionBar;
import com.sky.and.util.Util;

public class BoardNew extends CommonActivity implements ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener{
	/**
	 * Request code for the board view screen; onActivityResult only acts on results carrying this
	 * code.
	 */
	public static final int ACT_BRD_VIEW = 100023;

	public BoardNew() {}

	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	private TextView hdrToken = null;
	private ImageView hdrSearch = null;
	
	private JcyActionBar jcyAction = null;
	private CustomViewPager mPager = null;
	private PageFragmentInterface[] tabs = null;
	private boolean isLoaded = false;
	
	/**
	 * Current search token, pushed to every tab; empty means no search is active.
	 */
	private String _cur_token = "";

	private int tabtxtsize = 14;
	/**
	 * One map per tab, holding SCR, WRI_YN, TIT, optional FRM, DTM_YN and a KNDS list.
	 */
	private SkyDataList tabdatalist = new SkyDataList();
	private String tabmode = "fit";
	
	/**
	 * One-based tab index from the TAB_IDX extra, or -1 for none; doResume subtracts one before
	 * selecting.
	 */
	private int initTabIdx = -1;
	public static boolean ispay = false;
	public static boolean ispaysat = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() does not stop this method, so setup below still runs for the closing activity.
		if (doc.git().getMyInfo().getAsInt("USR_SEQ") < 1){
			finish();
		}

		SkyDataMap setting = super.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.setting.Setting");
		if (setting != null){
			// ispay needs PAY_YN "Y" and a PAY_TARGET containing "brd"; ispaysat needs PAY_YN "Y"
			// and a PAY_TARGET containing "sat", or no PAY_TARGET at all.
			ispay = setting.isEqual("PAY_YN", "Y");
			if (ispay){
				ispaysat = true;
				String payname = setting.getAsString("PAY_TARGET");
				if (payname == null) ispay = false;
				if (payname != null && payname.indexOf("brd") < 0) ispay = false;
				if (payname != null && payname.indexOf("sat") < 0) ispaysat = false;
			}
		}
		
		setUpLayoutData();
		// setUpLayoutData already called finish() when BRDS is missing; returning here skips
		// building views that have no tab data.
		if (getIntent().getStringExtra("BRDS") == null) return;
		setLayout();
		setUpTabLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// setIntent is needed so the getIntent() calls below read the new extras instead of the
		// ones from creation.
		setIntent(newIntent);
		if (getIntent().getStringExtra("BRDS") == null) {
			this.finish();
			return;
		}
		setUpLayoutData();				// 인자로 넘어온 intent 데이터 세팅.
		
		setUpTabLayout();				// 새로운 활동에 대한 새로운 TAB 세팅!!
		// Resetting the flag makes doResume select the starting tab again for the new intent.
		isLoaded = false;				// 새롭게 TAB이 세팅 되었음.
		
		if(tabs != null) {
			for(int i=0;i<tabs.length;i++) {
				if(tabs[i] instanceof pageBoardNew) {
					((pageBoardNew) tabs[i]).invalidate();
				}
			}
		}
		_cur_token = "";
		setUpData();
	}	
	@Override
	public void LocationChanged(Location loc){
		super.LocationChanged(loc);
		for(int i=0;i<tabs.length;i++){
			if (tabs[i] instanceof pageBoardNew){
				((pageBoardNew)tabs[i]).localDataChanged();
			}
		}
	}
	
	private void setLayout(){
		this.setContentView(R.layout.act_board_new);
		
		this.hdrMenu = (ImageView)this.findViewById(R.id.hdrMenu);
		this.hdrTitle = (TextView)this.findViewById(R.id.hdrTitle);
		this.hdrToken = (TextView)this.findViewById(R.id.hdrToken);
		this.hdrSearch = (ImageView)this.findViewById(R.id.hdrSearch);
		hdrTitle.setText(this.getString(R.string.app_name));
		hdrMenu.setOnClickListener(this);
		hdrSearch.setOnClickListener(this);
		
		makeSlideMenu();
	}
	
	
	
	
	///////////////////////////////////////////////////////////////////
	private void setUpTabLayout(){
		// The size check below keeps an index equal to the tab count, since it is one-based: with
		// 3 tabs, TAB_IDX 3 stays and selects page 2, while TAB_IDX 4 becomes -1 and page 0 is
		// used.
		this.initTabIdx = getIntent().getIntExtra("TAB_IDX", -1);
		this.jcyAction = (JcyActionBar)this.findViewById(R.id.jcyAction);	
		
		this.jcyAction.setTextSize(this.tabtxtsize);
		this.jcyAction.setOnPageChangeListener(this);
		
		// The existing pager is given an empty adapter before the tabs array is replaced, so it is
		// moved off the adapter built on the old tabs.
		if (mPager != null) mPager.setAdapter(new NullAdtBoard(this));
			
		tabs = new PageFragmentInterface[tabdatalist.size()];
		for (int i=0;i<tabdatalist.size();i++){
			tabs[i] = new pageBoardNew(this,tabdatalist.get(i));
		}
		
		if (tabdatalist.size() < this.initTabIdx) this.initTabIdx = -1;
		
		if (mPager == null) mPager = (CustomViewPager)findViewById(R.id.pager);
		mPager.setAdapter(new pageAdtBoardNew(this));
		mPager.getAdapter().notifyDataSetChanged();
		jcyAction.setViewPager(mPager);
	}
	
	public CharSequence getPageTitle(int position){
		return Util.getString(tabdatalist.get(position).getAsString("TIT"));
	}
	private void setUpLayoutData(){
		this.tabdatalist.clear();
		
		if (getIntent().getStringExtra("TXT_SIZE") != null)	tabtxtsize = Integer.parseInt(getIntent().getStringExtra("TXT_SIZE"));
		if (getIntent().getStringExtra("TAB") != null) 		tabmode = getIntent().getStringExtra("TAB");
		else												tabmode = "normal";
		
		String brds = getIntent().getStringExtra("BRDS");
		if (brds == null) {
			this.finish();
			return;
		}
		
		// Each "!"-separated item is "codes_SCR_WRI_TIT[_FRM[_DTM]]"; for example "A&B_x_Y_News"
		// gives two KNDS entries, SCR "x", WRI_YN "Y", TIT "News" and DTM_YN "Y" by default. An
		// item with fewer than four "_" fields throws.
		String[] items = brds.split("!");
		if (items.length == 0) this.finish();
		
		for (int i=0;i<items.length;i++){
			Log.d(this.tag, items[i]);
			String[] data = items[i].split("_");
			SkyDataMap map = new SkyDataMap();
			String brdKndCd = data[0];
			map.put("SCR", data[1]);
			map.put("WRI_YN", data[2]);
			map.put("TIT", data[3]);
			if (data.length > 4) map.put("FRM", data[4]);
			if (data.length > 5) map.put("DTM_YN", data[5]);
			else map.put("DTM_YN", "Y");
			
			// KND_CD -> BRD_KND_CD 
			SkyDataList kdts = new SkyDataList();
			// Each "&"-separated code becomes one map, merged with the kind data from getBrdKnd
			// when that returns one.
			String[] k = brdKndCd.split("&");
			for (int j=0;j<k.length;j++){
				SkyDataMap km = new SkyDataMap();
				km.put("BRD_KND_CD", k[j]);
				SkyDataMap bk = doc.git().getBrdKnd(k[j]);
				if (bk != null) km.putAll(bk);
				kdts.add(km);
			}
			map.put("KNDS",kdts);
			this.tabdatalist.add(map);
		}
		
	}
		
	// 탭을 주 클래스에서 추가하고 탭에 대한 정보를 프래그먼트로 보내기 위해서...사용됨.
	public int getPageCount(){ return tabs == null ? 0 : tabs.length;}
	public View getFragmentView(int index){ return tabs[index].getFragmentView();}
	public void destroyFragmentView(int index){ tabs[index].destroyFragmentView(); }
			
	///////////////////////////////////////////////////////////////////
	
	// 내부정의 OnPageChangeListener 
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}
	@Override
	public void onPageSelected(int arg0) {
		Log.d(this.tag, "public void onPageSelected(int arg0) {" + arg0);
		tabs[arg0].viewSelected();
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {}
	

	
	@Override
	public boolean aliveOrDie(){ return true; }
	
	@Override 
	public void doResume(){
		Log.d(this.tag, "Home resume!!!!!");
		// 아직은 TAB으로 로드 된 적이 없다는 뜻 -> 최초 실행.
		if (!isLoaded){
			isLoaded = true;
			
			if (this.getPageCount() > 0){
				// A value of 0 or -1 falls to the else branch and opens the first tab.
				if (initTabIdx > 0 ) {							// tab으로 진입하는경우... 그리고 해당 tab index 가 존재하는 경우에만....
					mPager.setCurrentItem(initTabIdx -1);
					// onPageSelected is called directly so the tab's viewSelected runs even when
					// the pager is already on that item.
					onPageSelected(this.initTabIdx - 1);
					initTabIdx = -1;
				}else{
					mPager.setCurrentItem(0);		
					onPageSelected(0);
				}				
			}
		}else{
			// On later resumes the visible tab is reselected so it can refresh.
			if (this.getPageCount() > 0) onPageSelected(mPager.getCurrentItem());	
		}
		
		// The pay info check runs on each resume while ispay is set and isPayed() is false.
		if (ispay && !doc.git().isPayed()){
			this.checkMyPayInfo();
		}
	}
	
	@Override
	public void doPause(){
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
		this.jcyAction.onConfigurationChanged(config);
		tabs[mPager.getCurrentItem()].onConfigurationChanged(config);
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.hdrMenu) {
			this._left_main_menu.toggle(); 
		} else if (id == R.id.hdrSearch) {
			new SearchDialog(this,this._cur_token).setOnDismissListener(this);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open slide menu, then clears an active search, then returns to tab
		// 0, and only on tab 0 leaves the screen.
		if (this._left_main_menu != null && this._left_main_menu.isMenuShowing()){
			this._left_main_menu.toggle();
			return;
		}
		
		if (Util.checkSt(this._cur_token)){
			this._cur_token = "";
			this.hdrToken.setText(this._cur_token);
			
			for (int i=0;i<tabs.length;i++){
				if (tabs[i] instanceof pageBoardNew) ((pageBoardNew)tabs[i]).setSearchToken(this._cur_token);	
			}
			// Reselecting the current page makes it reload with the cleared token.
			onPageSelected(mPager.getCurrentItem());

		}else if (this.tabs == null || this.tabs.length == 0 || this.mPager.getCurrentItem() == 0){
			// MENU_IDX 0 simply finishes; any other value, including a missing extra, goes home
			// first.
			if (getIntent().getIntExtra("MENU_IDX", -1) != 0){
				this.goToHomeAndMyFinish();
			}else{
				this.finish();				
			}
		}else{
			this.mPager.setCurrentItem(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Check which request we're responding to
		if (requestCode == BoardNew.ACT_BRD_VIEW) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// MODE "MODIFY" replaces and "DELETE" removes the board named by BRD_SEQ in the
				// current tab, which is cast to pageBoardNew.
				if ("MODIFY".equals(data.getStringExtra("MODE"))){
					((pageBoardNew)tabs[mPager.getCurrentItem()]).replaceBoard(data.getStringExtra("BRD_SEQ"));
				}else if ("DELETE".equals(data.getStringExtra("MODE"))){
					((pageBoardNew)tabs[mPager.getCurrentItem()]).removeBoard(data.getStringExtra("BRD_SEQ"));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	public void voiceSearch(){
		new SearchDialog(this,this._cur_token, true).setOnDismissListener(this);
	}
	
	
	
	private void setUpData(){
		if (this.getIntent().getStringExtra("TITLE") != null)	hdrTitle.setText(this.getIntent().getStringExtra("TITLE"));
		// Only the first tab gets showNoti, and only when the screen was opened with MENU_IDX 0.
		if (this.getIntent().getIntExtra("MENU_IDX", -1) == 0)	((pageBoardNew)tabs[0]).showNoti = true;
		else													((pageBoardNew)tabs[0]).showNoti = false;

		mPager.getAdapter().notifyDataSetChanged();
		
		// A single tab turns paging off, so the pager cannot be swiped.
		if (tabs.length == 1) mPager.setPagingEnabled(false);
		else mPager.setPagingEnabled(true);
		
	}
	
	@Override
	public void doWebResultCallback(String svccd, String trcode, int resultCode, SkyDataMap request,SkyDataMap response) {
		
	}

	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		switch(se.obj.getId()){
		}
		
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog instanceof SearchDialog){
			SkyDataMap data = ((SearchDialog) dialog).getResponse();
			// A cancelled search leaves the current token and tabs unchanged.
			if (data.isEqual("RESULT", "CANCEL")) return;
			this._cur_token = data.getAsString("TOKEN");
			this.hdrToken.setText(this._cur_token);
			
			for (int i=0;i<tabs.length;i++){
				if (tabs[i] instanceof pageBoardNew) ((pageBoardNew)tabs[i]).setSearchToken(this._cur_token);	
			}
			onPageSelected(mPager.getCurrentItem());

			
		}else if (dialog instanceof EndPushDialog){
			SkyDataMap re = ((EndPushDialog) dialog).getResponse();
			// On an OK result the activity finishes and then calls pushCloseAd.
			if (re.isEqual("RESULT", "OK")){
				this.finish();
				this.pushCloseAd();
			}			
		}
	}
	
	

}
