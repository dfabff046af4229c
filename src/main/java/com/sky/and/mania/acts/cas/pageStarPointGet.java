/*
 * Offers one button that opens the IronSource offerwall when one is available and otherwise shows
 * a no-offerwall toast. The page makes no server calls and keeps no load state, so every lifecycle
 * and callback override is empty.
 */
package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

import com.ironsource.mediationsdk.IronSource;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.util.Util;

/**
 * 무료충전 탭 (StarPoint, Point 의 GET).
 * 무료충전소(IronSource 오퍼월)를 연다. 적립은 서버에서 되고, 화면으로 돌아오면 호스트가 getMyPoint 로 다시 읽는다.
 */
public class pageStarPointGet extends PageFragmentInterface implements View.OnClickListener {

	private String tag = "pageStarPointGet";
	private View myView = null;
	private View butStart = null;

	public pageStarPointGet(CommonActivity base){
		this.base=base;
		setUpLayout();
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_starpoint_get, null);
		butStart = myView.findViewById(R.id.butStart);
		butStart.setOnClickListener(this);
	}

	@Override
	public void onClick(View v){
		if(v.getId()==R.id.butStart){
			// Availability is checked on each tap, so the toast appears whenever no offerwall is
			// ready at that moment.
			if(IronSource.isOfferwallAvailable())
				IronSource.showOfferwall();
			else
				Util.toastShort(R.string.senten_no_offerwall);
		}
	}

	@Override
	public void invalidate() {
	}

	@Override
	public void viewSelected(){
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
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void webResultCallback(String service, String actionName, int resultCode, SkyDataMap result, SkyDataMap originParam){
	}
}
