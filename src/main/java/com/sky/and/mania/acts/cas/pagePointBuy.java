/*
 * Shows the purchasable point items from the "cas" service's "getPointItemList" action and starts
 * a payment activity when a row is tapped. The list is fetched once per selection of the page
 * until invalidate resets isLoaded. A purchase shows a wait popup, launches the payment activity
 * for a result with RC_REQUEST, and hides the popup when onActivityResult sees that same request
 * code.
 */
package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pagePointBuy extends PageFragmentInterface implements View.OnClickListener, OnSkyListener{
	
	private String tag = "pagePointBuy";
	private View myView=null;
	private ListView lstMain=null;
	private PointPrdListAdapter adapter;
	private boolean isLoaded = false;

	/**
	 * Pairs the activity launch in buyPoint with the check in onActivityResult.
	 */
	public static final int RC_REQUEST = 10001; 

	public pagePointBuy(CommonActivity base){
		this.base=base;
		
		base.getResources().getString(R.string.inapp_base64_pubkey);
	    setUpLayout();
	}
	
	private void setUpLayout() {
	    myView = LayoutInflater.from(base).inflate(R.layout.page_point_buy, null);
	    lstMain = (ListView)myView.findViewById(R.id.lstMain);
		adapter = new PointPrdListAdapter(base);
	    adapter.setOnSkyListener(this);
	    lstMain.setAdapter(adapter);
	}
	
	// 리스트 항목의 이벤트가 연결되는 부분
	@Override
	public void OnSkyEvent(SkyEvent event) {
		if(event.obj.getId()==R.id.lstMain){
			final SkyDataMap one = (SkyDataMap)event.extraValue;
			// Only taps on a row's layRow view start a purchase; other events from the list are
			// ignored.
			if(((View)event.objValue).getId()==R.id.layRow){
				buyPoint(one);
			}
		}
	}
	
	private void buyPoint(SkyDataMap one){
		// The popup stays up until onActivityResult receives RC_REQUEST.
		Util.pushWaitPopup();
		Log.d(tag, "Launching purchase flow for infinite gas subscription.");
		Intent it = new Intent(base, doc.git().getPayActClass());
		// AS_POP is "Y", BUY_WHAT "PST" matches the WHAT sent when listing items, and PRD carries
		// the tapped item as produced by toTransString.
		it.putExtra("AS_POP", "Y");
		it.putExtra("BUY_WHAT", "PST");
		it.putExtra("PRD", one.toTransString());
		base.startActivityForResult(it, RC_REQUEST);
	}

	private void setUpData(){
	}

	private void loadFromServer(){
		SkyDataMap param=doc.git().getBaseParam();
		param.put("WHAT","PST");
		SkyWebServiceCaller.webServiceAction(this, "cas", "getPointItemList", param ,true);
	}
	
	
	@Override
	public void invalidate() {
		isLoaded=false;
	}

	@Override
	public void viewSelected(){
		// The flag is set after the request is issued, so the list is fetched once until
		// invalidate clears it.
		if(!isLoaded){
			loadFromServer();
			isLoaded=true;
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onClick(View v){

		int vid=v.getId();

		if(vid==R.id.layNoti){
		}
	}
	
	@Override
	public View getFragmentView() {
		return this.myView;
	}
	
	@Override
	public void destroyFragmentView() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		Log.d(tag, "onActivityResult handled by IABUtil.");
		// Results for other request codes leave the wait popup as it is.
		if(requestCode==RC_REQUEST) Util.hideWaitPopup();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}


	@Override
	public void webResultCallback(String service, String actionName, int resultCode, SkyDataMap result, SkyDataMap originParam){
		
		if(actionName.equals("getPointItemList")){
			if(resultCode==1){
				SkyDataList list = result.getAsSkyList("list");
				// Each successful response replaces the whole list; this page has no paging.
				adapter.setList(list);
			}
			else if(result!=null && result.checkSt("ErrSt")){
				Util.toastShort(result.getAsString("ErrSt"));
			}
			else{
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}

}
