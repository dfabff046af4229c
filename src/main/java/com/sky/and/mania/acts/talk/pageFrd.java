/*
 * A talk page with the user's own profile header above a friend list. The constructor inflates the
 * layout, attaches a MemberAdapter that reports row events back here, and fills the header from
 * doc.git().getMyInfo(), queuing the user's own thumbnail with ChangImgLoader. Each viewSelected
 * or reloadFromServer call requests getFriendList with curMode. webResultCallback sorts the rows
 * by NICK, sets the friend count and hands the rows to the adapter. A row's talk button opens
 * TalkDlg with that row, and the info button opens MyInfo. The ChangImgLoaderInterface methods
 * round profile thumbnails, choose a cache lifetime per image URL resource, and put each bitmap
 * into its target ImageView.
 */
package com.sky.and.mania.acts.talk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.util.MapCompareAsString;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

import java.util.Collections;

public class pageFrd extends PageFragmentInterface implements View.OnClickListener , OnSkyListener, ChangImgLoaderInterface{
	private String tag = "pageFrd";  

	private View myView = null;
	private ImageView ivUsrImg = null;
	private TextView tvNick = null;
	private TextView tvStsSt = null;
	private ImageView butInfo = null;
	private TextView tvFrdNum = null;
	private ListView lstMain = null;
	private MemberAdapter adapter = null;
	
	public pageFrd(Talk base){
		this.base = base;
		setUpLayout();
		setUpData();
	}
	
	private void setUpLayout(){
		myView = LayoutInflater.from(base).inflate(R.layout.page_talk_frd, null);
		
		ivUsrImg = (ImageView)myView.findViewById(R.id.ivUsrImg);
		tvNick = (TextView)myView.findViewById(R.id.tvNick);
		tvStsSt = (TextView)myView.findViewById(R.id.tvStsSt);
		butInfo = (ImageView)myView.findViewById(R.id.butInfo);
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		tvFrdNum = (TextView)myView.findViewById(R.id.tvFrdNum);
		
		adapter = new MemberAdapter(base);
		lstMain.setAdapter(adapter);
		// Registering the page as the adapter's listener routes row button taps into OnSkyEvent.
		adapter.setOnSkyListener(this); 

		
		butInfo.setOnClickListener(this);
	}
	
	private void setUpData(){
		SkyDataMap myInfo = doc.git().getMyInfo();
		
		// ivUsrImg is passed as the target view, so changAfterApplyProcess receives it directly.
		// The prfThumbImgUrl resource makes changImgGenProcessor circle the image and makes
		// changCacheSecond use prfImgAliveSeconds.
		ChangImgLoader.getInstance().addToList(myInfo.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		tvNick.setText(myInfo.getAsString("NICK"));
		tvStsSt.setText(myInfo.getAsString("USR_STS_ST"));
		
	}
	
	@Override
	public void OnSkyEvent(SkyEvent event) {
		if(event.obj.getId() == R.id.lstMain){  
			SkyDataMap item = (SkyDataMap)adapter.getItem(event.intValue);

			if(((View)event.objValue).getId() == R.id.butTalk){
				Intent intent = new Intent(base, TalkDlg.class);
				// The whole row goes to the dialog as a string under TAR_USR.
				intent.putExtra("TAR_USR", item.toTransString()); 
				// With CLEAR_TOP and SINGLE_TOP, an already running TalkDlg is brought forward and
				// gets the new intent, instead of a second copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				base.startActivity(intent);
			}
		}
		
	}
	
	private boolean isLoaded = false;
	@Override
	public void invalidate() {
		isLoaded = false;
	}
	
	@Override
	public void viewSelected() {
		// The flag is reset just before it is checked, so every selection of this page reloads the
		// list.
		isLoaded = false;
		if(!isLoaded){
			loadFromServer();
			isLoaded = true;
		}
	}
	
	/**
	 * Sent as MODE with each friend list request; this class only ever sets it to "ALL".
	 */
	private String curMode = "ALL";
	public void reloadFromServer(){
		loadFromServer();
	}

	private void loadFromServer(){
		SkyDataMap param = doc.git().getBaseParam();
		// Without base request parameters the hosting activity is closed and no request is sent.
		if(param == null){
			base.finish();
			return;
		}
		param.put("MODE", curMode);
		SkyWebServiceCaller.webServiceAction(this, "maniam","getFriendList", param, true);
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.butInfo){
			Intent intent = new Intent(base, MyInfo.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			base.startActivity(intent);
			
		}
	}
	
	@Override
	public View getFragmentView(){ return myView; }

	@Override
	public void webResultCallback(String webService, String method, int result, SkyDataMap data, SkyDataMap param) {
		if(method.equals("getFriendList")){
			if(result == 1){
				SkyDataMap frdsts = data.getAsSkyMap("frdsts");
				SkyDataList list = data.getAsSkyList("list");
				// The list is sorted in place by NICK before the adapter gets it, so rows show in
				// nickname order.
				Collections.sort(list, new MapCompareAsString("NICK", 0));
				// The count is the sum of MY_NUM, T_NUM and TAR_NUM from frdsts, not the list
				// size. For example, 2 + 5 + 1 shows 8.
				tvFrdNum.setText(Util.getString(R.string.form_frd_num, new SkyDataMap("NUM", Integer.valueOf(frdsts.getAsInt("MY_NUM") + frdsts.getAsInt("T_NUM") + frdsts.getAsInt("TAR_NUM")))));
				
				adapter.setList(list);
			} else {
				if(data != null && data.checkSt("ErrSt")){
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}
	  
	@Override
	public Context getContext() {  return base; }

	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int resId) {
		// Only profile thumbnails are turned into circles; every other image is returned
		// unchanged.
		if(resId == R.string.prfThumbImgUrl){
			Bitmap compressImage = Util.getCircledBitmap(bitmap);
			return compressImage;
		} else {
			return bitmap;
		}
	}
 
	@Override
	public int changCacheSecond(int resId) {
		// The cache lifetime depends on which URL resource the image came from: profile
		// thumbnails, emoticon icons, or the default for everything else.
		if(resId == R.string.prfThumbImgUrl){
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else if(resId == R.string.emoIcoUrl){
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		} else {
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View view, int resId) {
		// Only ImageView targets get the bitmap; any other view is left alone.
		if(view instanceof ImageView){
			if(bitmap == null || view == null) return;
			((ImageView)view).setImageBitmap(bitmap);
		}
	}
	

	@Override
	public void destroyFragmentView() {
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	}

}
