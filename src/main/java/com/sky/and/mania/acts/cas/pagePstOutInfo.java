/*
 * Read-only withdrawal notice: on first selection it requests cas/getPstOutInfo and shows the
 * minimum amount and cash per heart from its info map, plus the CNT value passed through
 * Util.getString. invalidate lets the next selection request it again.
 */
package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * CasAll 의 INFO 탭 "인출정보" : 하트 인출 안내 (cas/getPstOutInfo 의 info).
 */
public class pagePstOutInfo extends PageFragmentInterface {

	private String tag = "pagePstOutInfo";
	private View myView = null;
	private TextView tvExp = null;
	private TextView tvCnt = null;
	private boolean isLoaded = false;

	public pagePstOutInfo(CommonActivity base) {
		this.base = base;
		setUpLayout();
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_pstout_info, null);
		tvExp = (TextView) myView.findViewById(R.id.tvExp);
		tvCnt = (TextView) myView.findViewById(R.id.tvCnt);
	}

	private void setInfoUi(SkyDataMap info) {
		// A reply without info leaves the texts unchanged.
		if (info == null)
			return;
		tvExp.setText("최소 인출 하트 : " + Util.currencyNumber(info.getAsString("MIN_AMT")) + " 개\n"
				+ "1 하트 = " + Util.currencyNumber(info.getAsString("CASH_PER")) + " 원");
		tvCnt.setText(Util.getString(info.getAsString("CNT")));
	}

	private void loadFromServer() {
		SkyWebServiceCaller.webServiceAction(this, "cas", "getPstOutInfo", doc.git().getBaseParam(), true);
	}

	@Override
	public void viewSelected() {
		// Requests once per load cycle; invalidate resets the flag.
		if (!isLoaded) {
			isLoaded = true;
			loadFromServer();
		}
	}

	@Override
	public void invalidate() {
		isLoaded = false;
	}

	@Override
	public View getFragmentView() {
		return myView;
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
	public void webResultCallback(String service, String method, int result, SkyDataMap data, SkyDataMap param) {
		if (method.equals("getPstOutInfo")) {
			if (result == 1) {
				setInfoUi(data.getAsSkyMap("info"));
			} else if (data != null && data.checkSt("ErrSt")) {
				Util.toastShort(data.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
