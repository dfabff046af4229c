/*
 * Runs the point screen as a swipeable set of tab pages built from an '&'-separated tab list,
 * which comes from the menu's TAB, or from the intent's TAB when opened as a popup. genTabByParam
 * fills three parallel arrays (view ids, tab buttons, pages), and it must run before setLayout
 * because pageAdtPoint reads the page count and views from this activity. A swipe or a tab-button
 * tap ends in onPageSelected, which tells the page it is shown and turns on only its button. Each
 * resume reloads the point total through cas/getMyPoint and re-selects a page so it can refresh.
 */
package com.sky.and.mania.acts.cas;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ironsource.mediationsdk.IronSource;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.CustomViewPager;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * 무료포인트 화면 (메뉴 com.sky.and.mania.acts.cas.Point, CasAll 의 무료포인트 충전/내역).
 * 탭 : BUY(포인트 상품), GET(무료충전), SUG(추천인), TOP(포인트 순위), LOG(포인트 내역).
 * 탭 목록은 메뉴의 TAB, 팝업(AS_POP=Y)으로 열렸을 때는 intent 의 TAB.
 */
public class Point extends CommonActivity implements ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener {

	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	private TextView tvMyPoint = null;
	private boolean isLoaded = false;

	private CustomViewPager mPager = null;
	private int[] tabids = {};
	private ToggleButton[] tbuts;
	private PageFragmentInterface[] tabs;
	private SkyDataMap mypoint = new SkyDataMap();
	private SkyDataMap actparam = null;
	/**
	 * 1-based tab index taken from the TAB_IDX extra; -1 or 0 means the first tab. doResume opens
	 * index initTabIdx-1, so TAB_IDX=3 opens the third tab.
	 */
	private int initTabIdx=-1;
	private boolean isPop = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts the ad SDK with the key from resources; doResume and doPause forward the
		// lifecycle to it.
		IronSource.init(this, getResources().getString(R.string.IronSourceAppKey));

		// isPop has to be set before genTabByParam, because only a popup lets the intent's TAB
		// replace the menu's tab list.
		if("Y".equals(getIntent().getStringExtra("AS_POP"))){
			this.isPop=true;
		}
		genTabByParam();
		setLayout();
		setUpData();
	}

	private void genTabByParam(){
		this.initTabIdx=getIntent().getIntExtra("TAB_IDX",-1);

		this.setContentView(R.layout.act_point);

		actparam=super.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.cas.Point");

		// Default order when neither source gives a TAB; for example "GET&LOG" would give two
		// pages, free charge and log.
		String tabst="BUY&GET&SUG&TOP&LOG";
		if(actparam!=null && actparam.checkSt("TAB")){
			tabst = actparam.getAsString("TAB");
		}
		if(isPop){
			if(getIntent().getStringExtra("TAB")!=null)
				tabst=getIntent().getStringExtra("TAB");
		}

		Log.i(tag, "tab : "+tabst);
		// Each token becomes one page at the same index in tabids, tbuts and tabs; tokens are
		// matched exactly and case-sensitively.
		String[] tinfo=tabst.split("&");
		this.tabids =new int[tinfo.length];
		this.tbuts  =new ToggleButton[tinfo.length];
		this.tabs	=new PageFragmentInterface[tinfo.length];

		LinearLayout layTabButton=(LinearLayout)findViewById(R.id.layTabButton);
		layTabButton.removeAllViews();

		for(int i=0; i<tinfo.length; i++){

			if("BUY".equals(tinfo[i])){
				tabids[i] =R.id.tabBuy;
				// Only the button at index 0 starts switched on; setSubTab keeps the buttons in
				// step afterwards.
				tbuts [i] =new ToggleButton(this,Util.getString(R.string.phase_iab),14,i==0?true:false);
				tabs  [i] =new pagePointBuy(this);
			}
			else if("GET".equals(tinfo[i])){
				tabids[i] =R.id.tabGet;
				tbuts [i] =new ToggleButton(this,Util.getString(R.string.phase_free_charge),14,i==0?true:false);
				tabs  [i] =new pageStarPointGet(this);
			}
			else if("SUG".equals(tinfo[i])){
				tabids[i] =R.id.tabSug;
				tbuts [i] =new ToggleButton(this,Util.getString(R.string.pnt_tab_sug),14,i==0?true:false);
				tabs  [i] =new pagePointSug(this);
			}
			else if("TOP".equals(tinfo[i])){
				tabids[i] =R.id.tabTop;
				tbuts [i] =new ToggleButton(this,Util.getString(R.string.pnt_tab_top),14,i==0?true:false);
				tabs  [i] =new pagePointTop(this);
			}
			else if("LOG".equals(tinfo[i])){
				tabids[i] =R.id.tabLog;
				tbuts [i] =new ToggleButton(this,Util.getString(R.string.word_log),14,i==0?true:false);
				tabs  [i] =new pagePntLog(this);
			}

			tbuts[i].setId(tabids[i]);

			// Drops an out-of-range TAB_IDX; with 3 tabs, TAB_IDX=4 gives 3 < 4 and is reset to
			// -1, while TAB_IDX=3 is kept because it is 1-based.
			if(tbuts.length < initTabIdx)
				initTabIdx=-1;

			// Zero width with weight 1 gives every tab button an equal share of the bar.
			LinearLayout.LayoutParams rparam = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
			rparam.weight=1;
			tbuts[i].setLayoutParams(rparam);

			layTabButton.addView(tbuts[i]);
			// Taps reach onClick, which maps the button id back to its pager index.
			tbuts[i].setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Lets each page release its own resources before the activity is destroyed.
		for(int i=0; i<tabids.length; i++){
			tabs[i].onDestroy();
		}
		super.onDestroy();
	}

	public int getPageCount() {
		return tabids.length;
	}

	/**
	 * Called by pageAdtPoint.instantiateItem; the page object keeps its own view, so the same view
	 * is handed back each time.
	 */
	public View getFragmentView(int pos) {
		return tabs[pos].getFragmentView();
	}

	/**
	 * Called by pageAdtPoint.destroyItem after the view has been removed from the pager.
	 */
	public void destroyFragmentView(int pos) {
		tabs[pos].destroyFragmentView();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// ViewPager does not report the page shown first, so doResume calls this directly. It
		// tells the page it is visible, which is where pages load their data, and then updates the
		// buttons.
		Log.d(tag, "public void onPageSelected(int arg0) {" + position);
		tabs[position].viewSelected();
		setSubTab(position);
	}

	private void setSubTab(int pos){
		for(int i=0; i<tabids.length; i++){
			// Finds the buttons by view id in the activity instead of using tbuts, so the ids set
			// in genTabByParam must stay unique.
			if(i==pos)
				((ToggleButton)findViewById(tabids[i])).setOnOff(true);
			else
				((ToggleButton)findViewById(tabids[i])).setOnOff(false);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		setUpData();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the page on screen is told about the configuration change.
		tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
	}

	public void onBackPressed() {
		// Outside a popup: an open slide menu is closed first. On the first tab the activity
		// leaves, going home unless MENU_IDX is 0, in which case it just finishes. On any other
		// tab back jumps to tab 0.
		if(!isPop){
			if(super._left_main_menu!=null && super._left_main_menu.isMenuShowing()) {
				super._left_main_menu.toggle();
				return;
			}
			if(this.tabs==null || this.tabs.length==0 || mPager.getCurrentItem() == 0) {
				if(getIntent().getIntExtra("MENU_IDX", -1)!=0){
					goToHomeAndMyFinish();
				}else{
					finish();
				}
			} else {
				mPager.setCurrentItem(0);
			}
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results go only to the page that is visible now.
		tabs[mPager.getCurrentItem()].onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setLayout(){
		hdrMenu=(ImageView)findViewById(R.id.hdrMenu);
		hdrTitle=(TextView)findViewById(R.id.hdrTitle);
		tvMyPoint=(TextView)findViewById(R.id.tvMyPoint);
		mPager = (CustomViewPager) findViewById(R.id.pager);
		// The adapter asks getPageCount right away, so the tab arrays must already be filled.
		mPager.setAdapter(new pageAdtPoint(this));
		mPager.setOnPageChangeListener(this);

		hdrMenu.setOnClickListener(this);

		// A popup has no menu button and no slide menu, which is why onBackPressed checks
		// _left_main_menu for null.
		if(isPop)
			hdrMenu.setVisibility(ImageView.GONE);
		else{
			hdrMenu.setVisibility(ImageView.VISIBLE);
			this.makeSlideMenu();
		}
	}

	private void setUpData(){
		if(getIntent().getStringExtra("TITLE")!=null){
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
		}

		// With one tab the tab bar is hidden and swiping is turned off.
		if(tbuts.length==1) {
			((LinearLayout) findViewById(R.id.layTabButton)).setVisibility(ImageView.GONE);
			mPager.setPagingEnabled(false);
		}
	}

	@Override
	public void doResume() {
		IronSource.onResume(this);
		// The point total is fetched on every resume, not only the first one.
		loadFromServer();
		if(!isLoaded){
			isLoaded=true;
			// On the first resume, a positive initTabIdx moves the pager and selects that page,
			// then is cleared so later resumes keep the page the user is on. Later resumes
			// re-select the current page.
			if(initTabIdx>0){
				mPager.setCurrentItem(initTabIdx-1);
				onPageSelected(initTabIdx-1);
				initTabIdx=-1;
			}else{
				onPageSelected(0);
			}
		}else{
			onPageSelected(mPager.getCurrentItem());
		}
	}

	private void loadFromServer(){
		SkyDataMap param=doc.git().getBaseParam();
		SkyWebServiceCaller.webServiceAction(this, "cas", "getMyPoint", param ,true);
	}

	public void setMyPointUi(SkyDataMap pnt){
		this.mypoint = pnt;
		// A missing PNT shows as "0 P"; otherwise the value is formatted by Util.currencyNumber.
		tvMyPoint.setText(Util.currencyNumber(this.mypoint.checkSt("PNT") ? this.mypoint.getAsString("PNT") : "0")+" P");
	}

	public void doPause() {
		IronSource.onPause(this);
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		event.obj.getId();
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int vid = v.getId();
		// Maps the tapped button to its index; setCurrentItem is skipped for the page already
		// shown, and the change listener then calls onPageSelected.
		if(v instanceof ToggleButton){
			for(int i=0; i<tabids.length; i++){
				if(vid==tabids[i]){
					if (mPager.getCurrentItem() != i) {
						mPager.setCurrentItem(i);
					}
				}
			}
		}
		if(vid==R.id.hdrMenu){
			_left_main_menu.toggle();
		}
	}

	@Override
	public void doWebResultCallback(String service, String actionName, int resultCode, SkyDataMap result, SkyDataMap originParam){

		// resultCode 1 is success. Otherwise the server's ErrSt is shown if present, else a
		// generic network error.
		if(actionName.equals("getMyPoint")){
			if(resultCode==1){
				setMyPointUi(result.getAsSkyMap("pnt"));
			}
			else if(result!=null && result.checkSt("ErrSt")){
				Util.toastShort(result.getAsString("ErrSt"));
			}
			else{
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closes the screen only when the EndPushDialog reports RESULT=OK, then shows the close
		// ad.
		if(dialog instanceof EndPushDialog){
			if(((EndPushDialog) dialog).getResponse().isEqual("RESULT","OK")){
				finish();
				this.pushCloseAd();
			}
		}
	}
}
