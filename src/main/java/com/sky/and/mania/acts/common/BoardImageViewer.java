/*
 * Shows a swipeable, full-screen pager of images for either a board post or a user album. The DATA
 * extra picks the mode: board if BRD_SEQ is present, user if only USR_SEQ is. The first resume
 * asks the "maniam" web service for the image list, and the reply builds one page per image, opens
 * the page matching the optional imgseq extra, and then lets pages start. Until that list arrives,
 * tabs stays null and every page query falls back to one placeholder page. The header's right
 * button leads through a report menu and a confirm dialog to a "cop" request for the image on
 * screen.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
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
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;
import java.util.Calendar;

public class BoardImageViewer extends CommonActivity 
												implements ViewPager.OnPageChangeListener, MenuDialogCallback, ConfirmCallback{
	//메뉴 요청
	private final static int MENU_WHAT_COP = 70006;
	/**
	 * Request codes that menuDialogCallback and confirmDialogResult compare against requestWhat,
	 * so they only react to their own dialogs.
	 */
	private final static int CONFIRM_WHAT_COP = 80011;
	
	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private TextView hdrCount = null;
	private BoardImageViewPager mPager = null;
	/**
	 * One page per image, in list order, so a pager position indexes this array directly; it stays
	 * null until a non-empty list arrives.
	 */
	private PageFragmentInterface[] tabs = null;
	/**
	 * Placeholder page, created in setLayout, that stands in for every position while tabs is
	 * null.
	 */
	private PageFragmentInterface nulltab = null;
	/**
	 * Makes the image list be requested only on the first resume; later resumes only re-select the
	 * current page.
	 */
	private boolean isLoaded = false;
	private SkyDataMap data = new SkyDataMap();
	/**
	 * Sequence number of the image to open first; -1 or any value of zero or less opens the first
	 * page.
	 */
	private int startseq = -1;
	//BRD 게시판 이미지보기, USR - 유저 이미지 보기
	private String what = "BRD";

	/**
	 * Deletes plain files in the "viewer" folder whose age in whole days is strictly greater than
	 * the boardImgAliveDays resource. Milliseconds are divided down to minutes, hours and days,
	 * with the remainder dropped: a file modified 36 hours ago gives 2160 minutes, 36 hours, 1
	 * day. Subfolders are skipped, and a missing folder means nothing is done.
	 */
	public static void generateCache(Context context) throws Exception{
		File extPath = context.getExternalFilesDir(null);
		File directory = new File(extPath, "viewer");
		if(!directory.exists()) {
			return;
		}
		
		File[] cachefiles = directory.listFiles();
		for (int i = 0; i < cachefiles.length; i++) {
			if(cachefiles[i].isFile()){				
				long now = Calendar.getInstance().getTimeInMillis();
				long itemTime = cachefiles[i].lastModified();
				int record = (int) ((now - itemTime) / 60000 / 60 / 24);
				if(record > context.getResources().getInteger(R.integer.boardImgAliveDays)){					
					cachefiles[i].delete();
				}
			}
		}
	}
	
	/**
	 * Deletes every plain file in the "viewer" folder, whatever its age, and leaves subfolders in
	 * place.
	 */
	public static void truncateCache(Context context){
		File extPath = context.getExternalFilesDir(null);
		File directory = new File(extPath, "viewer");
		if(!directory.exists()) {
			return;
		}
		
		File[] cachefiles = directory.listFiles();
		for (int i = 0; i < cachefiles.length; i++) {
			if(cachefiles[i].isFile()){		
				cachefiles[i].delete();				
			}
		}
	}
	
	public PageFragmentInterface getCurrentPage() {
		if(tabs==null){
			return nulltab;
		}else{
			return tabs[mPager.getCurrentItem()];
		}		
	}

	
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);		
		String transData = getIntent().getStringExtra("DATA");		
		data.parseFromTransSt(transData);
		if(getIntent().getStringExtra("imgseq")!=null){
			// imgseq arrives as a string; a non-numeric value makes parseInt throw
			// NumberFormatException.
			startseq = Integer.parseInt(getIntent().getStringExtra("imgseq"));
		}		
		// BRD_SEQ is checked first, so board mode wins when both keys are present; with neither
		// key, finish() is called but layout setup below still runs in this call.
		if(data.checkSt("BRD_SEQ")){
			what = "BRD";
		}else if(data.checkSt("USR_SEQ")){
			what = "USR";
		}else{
			finish();
		}
		// Must come after the mode is chosen, because the header title depends on what.
		setLayout();
		setUpData();
	}	
	
	private void setUpData(){
		
	}
	
	@Override
	protected void onNewIntent(Intent paramIntent) {
		super.onNewIntent(paramIntent);
		// Replaces the stored intent so getIntent below reads the new extras; isLoaded is left as
		// it is, so doResume does not request a list again.
		setIntent(paramIntent);
		String transData = getIntent().getStringExtra("DATA");
		data.parseFromTransSt(transData);
		if(getIntent().getStringExtra("imgseq")!=null){
			startseq = Integer.parseInt(getIntent().getStringExtra("imgseq"));
		}
		if(data.checkSt("BRD_SEQ")){
			what = "BRD";
		}else if(data.checkSt("USR_SEQ")){
			what = "USR";
		}else{
			finish();
		}
		setUpData();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(tabs==null){
			nulltab.onConfigurationChanged(newConfig);
		}else{
			tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);		
		}		
	}
	
	@Override
	public boolean aliveOrDie() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// The cast holds because setUpTabConts only ever fills tabs with pageImageView pages.
		if(tabs!=null){
			for (int i = 0; i < tabs.length; i++) {
				((pageImageView)tabs[i]).recycleBitmap();
			}
		}		
		super.onDestroy();
	}
	
	/**
	 * Reports one page before the list loads, so the pager can show the placeholder.
	 */
	public int getPageCount(){ 
		if(tabs==null){
			return 1;
		}else{
			return tabs.length; 
		}		
	}
	
	public View getFragmentView(int pos){
		if(tabs==null){
			return nulltab.getFragmentView();
		}else{
			return tabs[pos].getFragmentView(); 
		}
	}
	
	public void destroyFragmentView(int pos){
		if(tabs==null){
			nulltab.destroyFragmentView();
		}else{
			tabs[pos].destroyFragmentView();
		}
	}
	
	private void setLayout(){
		setContentView(R.layout.act_board_image_viewer);
		hdrLeft = (ImageView) findViewById(R.id.hdrLeft);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		hdrCount = (TextView) findViewById(R.id.hdrCount);
		if("BRD".equals(what)){
			hdrTitle.setText(R.string.phase_board_image);
		}else{
			hdrTitle.setText(R.string.phase_user_album);
		}		
		hdrLeft.setOnClickListener(this);
		mPager = (BoardImageViewPager)findViewById(R.id.pager);
		findViewById(R.id.hdrRight).setOnClickListener(this);
		// The placeholder is created before the adapter is attached, so the pager's first queries
		// already have a page to use.
		nulltab = new pageImageNull(this);		
		mPager.setAdapter(new pageImgAdt(BoardImageViewer.this));
		mPager.setOnPageChangeListener(BoardImageViewer.this);
	}
	
	private void setUpTabConts(SkyDataList list){
		// An empty list leaves tabs null, so the placeholder stays and the report button's
		// visibility is not touched.
		if(list.size() == 0){
			return;
		}
		if("BRD".equals(what)){
			// Reporting is offered only for board images.
			findViewById(R.id.hdrRight).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.hdrRight).setVisibility(View.GONE);
		}
		tabs = new PageFragmentInterface[list.size()];
		if("BRD".equals(what)){
			for (int idx = 0; idx < list.size(); idx++) {
				// Board pages are keyed by MDA_SEQ with the BrdImgUrl template; user pages use
				// FIL_SEQ with UsrImgUrl.
				tabs[idx] = new pageImageView(BoardImageViewer.this, R.string.BrdImgUrl
						, list.get(idx).getAsInt("MDA_SEQ")
						, list.get(idx).getAsString("MNA_CD")
						);
			}
		}		
		
		if("USR".equals(what)){
			for (int idx = 0; idx < list.size(); idx++) {
				tabs[idx] = new pageImageView(BoardImageViewer.this, R.string.UsrImgUrl
						, list.get(idx).getAsInt("FIL_SEQ")
						, list.get(idx).getAsString("MNA_CD")
						);
			}
		}		
		
		// Tells the pager that the page count and pages have changed, now that tabs is filled.
		mPager.getAdapter().notifyDataSetChanged();
		
		// Finds the list index whose sequence equals startseq: for MDA_SEQ values 10, 12, 15 and
		// startseq 12, selected is 1 and the header shows "2/3". With no match it stays 0.
		int selected = 0;
		if(startseq > 0){
			if("BRD".equals(what)){
				for (int i = 0; i < list.size(); i++) {
					if(list.get(i).getAsInt("MDA_SEQ")==startseq){
						selected = i;
						break;
					}
				}
			}else if("USR".equals(what)){
				for (int i = 0; i < list.size(); i++) {
					if(list.get(i).getAsInt("FIL_SEQ")==startseq){
						selected = i;
						break;
					}
				}
			}			
		}
		
		Log.d(tag,"selected Index : " +selected);
		
		hdrCount.setText((selected+1) + "/" +list.size());
		mPager.setCurrentItem(selected);
		
		// Pages may only start once the pager has been positioned; the chosen page is then
		// selected directly.
		for (int i = 0; i < list.size(); i++) {
			((pageImageView)tabs[i]).canStart = true;			
		}
		tabs[selected].viewSelected();
	}
	
	@Override
	public void doResume() {
		Log.d(tag, "Home resume!!!!!");
		if(!isLoaded){
			isLoaded = true;
			// Without base parameters the activity closes and sends no request.
			SkyDataMap param = doc.git().getBaseParam();
			if(param==null){
				finish();
				return;
			}
			if("BRD".equals(what)){
				param.put("BRD_SEQ", data.getAsString("BRD_SEQ"));
				// The reply comes back through doWebResultCallback, keyed by this method name.
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardImgList", param, true);
			}else if("USR".equals(what)){
				param.put("USR_SEQ", data.getAsString("USR_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getUserImageList", param, true);
			}			
		}else{
			// On later resumes, re-running selection restarts the current page and tells the other
			// pages they are unselected.
			onPageSelected(mPager.getCurrentItem());
		}		
	}

	@Override
	public void doPause() {		

	}

	@Override
	public void OnSkyEvent(SkyEvent event) {		
		View sender = event.obj;	
		sender.getId();
	}

	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.hdrLeft){
			this.finish();
		}else if(v.getId()==R.id.hdrRight){
			SkyDataList menu = new SkyDataList();		
			menu.add(MenuDialog.makeMenuItem(BoardImageViewer.this, R.string.cop_sex));
			menu.add(MenuDialog.makeMenuItem(BoardImageViewer.this, R.string.cop_ad));
			menu.add(MenuDialog.makeMenuItem(BoardImageViewer.this, R.string.cop_violence));
			menu.add(MenuDialog.makeMenuItem(BoardImageViewer.this, R.string.cop_again));
			menu.add(MenuDialog.makeMenuItem(BoardImageViewer.this, R.string.cop_fuck));
			menu.add(MenuDialog.makeMenuItem(BoardImageViewer.this, R.string.cop_cont));
			new MenuDialog(this, MENU_WHAT_COP, menu, null);
		}
		
	}	

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {		
	}

	@Override
	public void onPageSelected(final int arg0) {
		Log.d(tag, "public void onPageSelected(int arg0) {" + arg0);
		if(tabs==null){
			nulltab.viewSelected();
		}else{
			
			// Starts the newly shown page, tells every other image page it is unselected, and
			// updates the one-based counter: position 2 of 5 shows "3/5".
			tabs[arg0].viewSelected();
			for (int i = 0; i < tabs.length; i++) {
				if(i!=arg0){
					if(tabs[i] instanceof pageImageView){
						((pageImageView)tabs[i]).viewUnselected();
					}
				}				
			}	
			hdrCount.setText((arg0+1) + "/" +tabs.length);
		}		
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		Log.d(tag, "public void onPageScrollStateChanged(int state) {" + arg0);
	}

	@Override
	public void doWebResultCallback(String service, String method, int result, SkyDataMap response,
			SkyDataMap request) {
		// On success the list is read from "imgs" for board images or "list" for user images. On
		// failure the server's ErrSt text is shown if present, otherwise a generic network error,
		// and the viewer closes.
		if(method.equals("getBoardImgList")){
			if(result == 1){
				setUpTabConts(response.getAsSkyList("imgs"));
			}else{
				if(response != null && response.checkSt("ErrSt")){
					Util.toastShort(response.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
				finish();
			}
		}else if(method.equals("getUserImageList")){
			if(result == 1){
				setUpTabConts(response.getAsSkyList("list"));
			}else{
				if(response != null && response.checkSt("ErrSt")){
					Util.toastShort(response.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
				finish();
			}
		}else if(method.equals("cop")){
			// For a report, 1 means accepted and -1 means already reported; other results show an
			// error, and the viewer stays open.
			if(result == 1){
				Util.toastShort(R.string.senten_cop_after);
			}else if(result == -1){
				Util.toastShort(R.string.senten_already_coped);
			}else{
				if(response != null && response.checkSt("ErrSt")){
					Util.toastShort(response.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}		
	}

	@Override
	public void menuDialogCallback(int requestWhat, int position, Object obj) {
		if (requestWhat == MENU_WHAT_COP) {
			// The value passed as position is resolved as a string resource id; its text is kept
			// under COP_CNT for the confirm step to send as CNT.
			data.put("COP_CNT", getResources().getString(position));
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_COP,
					Util.getString(R.string.exp_cop), Util.getString(R.string.word_ok),
					Util.getString(R.string.word_cancel), null);
		}
	}

	@Override
	public void confirmDialogResult(boolean ok, int requestWhat, Object obj) {
		// A cancel, or any other request code, sends nothing.
		if (ok && requestWhat == CONFIRM_WHAT_COP) {
			SkyDataMap param = doc.git().getBaseParam();
			if(param == null){
				finish();
				return;
			}
			param.put("TAR_SEQ", data.getAsString("USR_SEQ"));
			param.put("COP_KND", "IMG" );
			param.put("MAN_SEQ", data.getAsString("BRD_SEQ") );
			// Identifies the reported image by the sequence of the page now on screen, which needs
			// tabs to be loaded.
			param.put("SUB_SEQ", ((pageImageView)tabs[mPager.getCurrentItem()]).getImgSeq() );
			param.put("CNT", data.getAsString("COP_CNT") );			
			
			SkyWebServiceCaller.webServiceAction(this, "maniam", "cop", param, true);
		}
	}
	
	
}
