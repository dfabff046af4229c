/*
 * Shows the star-point product list and starts a purchase for the tapped row. The list is fetched
 * once per selection cycle. viewSelected calls loadFromServer only while isLoaded is false,
 * invalidate clears the flag, and webResultCallback puts the returned list into the adapter. A row
 * tap comes back through OnSkyEvent, and buyPoint opens the payment activity from the hosting
 * activity, so the result is delivered to that activity under RC_REQUEST.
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

/**
 * 스타포인트 구매 탭 (StarPoint 의 BUY).
 * 상품 목록(cas/getPointItemList WHAT=STR_PNT)에서 고른 상품을 결제 화면(doc.getPayActClass())으로 산다.
 * 화면으로 돌아오면 StarPoint 가 getMyPoint 로 내 포인트를 다시 읽는다.
 */
public class pageStarPointBuy extends PageFragmentInterface implements OnSkyListener {

	private String tag = "pageStarPointBuy";
	private View myView=null;
	private ListView lstMain=null;
	private PointPrdListAdapter adapter;
	private boolean isLoaded = false;

	/**
	 * Request code given to base.startActivityForResult. The payment result arrives through the
	 * host activity, and this page's onActivityResult only logs it.
	 */
	public static final int RC_REQUEST = 10001;

	public pageStarPointBuy(CommonActivity base){
		this.base=base;
		setUpLayout();
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_starpoint_buy, null);
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		adapter = new PointPrdListAdapter(base);
		adapter.setOnSkyListener(this);
		lstMain.setAdapter(adapter);
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		// Events from the list carry the clicked view in objValue and the row data in extraValue.
		// Only a click on layRow starts a purchase.
		if(event.obj.getId()==R.id.lstMain){
			final SkyDataMap one = (SkyDataMap)event.extraValue;
			if(((View)event.objValue).getId()==R.id.layRow){
				buyPoint(one);
			}
		}
	}

	private void buyPoint(SkyDataMap one){
		Intent it = new Intent(base, doc.git().getPayActClass());
		it.putExtra("AS_POP", "Y");
		it.putExtra("TITLE", Util.getString(R.string.phase_iab));
		it.putExtra("BUY_WHAT", "STR_PNT");
		// The whole product row is passed as its transfer string, and BUY_WHAT matches the WHAT
		// sent when the list was loaded.
		it.putExtra("PRD", one.toTransString());
		base.startActivityForResult(it, RC_REQUEST);
	}

	private void loadFromServer(){
		SkyDataMap param=doc.git().getBaseParam();
		param.put("WHAT","STR_PNT");
		SkyWebServiceCaller.webServiceAction(this, "cas", "getPointItemList", param ,true);
	}

	@Override
	public void invalidate() {
		isLoaded=false;
	}

	@Override
	public void viewSelected(){
		if(!isLoaded){
			loadFromServer();
			isLoaded=true;
		}
	}

	@Override
	public void onDestroy() {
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
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void webResultCallback(String service, String actionName, int resultCode, SkyDataMap result, SkyDataMap originParam){

		if(actionName.equals("getPointItemList")){
			// resultCode 1 means success. Otherwise the server's ErrSt message is shown if there
			// is one, and a generic network error if not.
			if(resultCode==1){
				SkyDataList list = result.getAsSkyList("list");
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
