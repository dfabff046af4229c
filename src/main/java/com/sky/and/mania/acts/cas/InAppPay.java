package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * 결제 화면 (doc.getPayActClass() 의 기본값) : Google Play 결제(billing)의 stand-in.
 * Google Play 결제는 이곳에서 쓸 수 없는 서비스라서, 상품을 골라도 결제는 되지 않고
 * "결제를 할 수 없습니다" 를 알린 뒤 RESULT_CANCELED 로 답한다.
 * 결제가 된 것으로 답하게 하는 길은 테스트 코드가 부르는 setPaidForTest(true) 하나뿐이다.
 *
 * extras : AS_POP, TITLE, BUY_WHAT (PST 하트 / STR_PNT 스타포인트 / 없으면 PAY 프리미엄 회원),
 *          PRD (고른 상품 하나의 trans string; 있으면 목록 없이 바로 그 상품을 산다).
 * 상품 목록 : cas/getPointItemList WHAT=BUY_WHAT. 결제된 구매 : cas/regIABLog (서버가 구매 내역에 남기고 상품을 적립한다).
 */
public class InAppPay extends CommonActivity {

	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private ListView lstMain = null;
	private PointPrdListAdapter adapter = null;

	private String buywhat = "PAY";
	private boolean isLoaded = false;

	private static boolean paidForTest = false;

	/** 테스트 전용 : 테스트 코드만 부른다. true 면 상품을 고를 때 결제가 된 것으로 답한다 (RESULT_OK). */
	static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
		setUpData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		isLoaded = false;
		setUpData();
	}

	private void setLayout() {
		setContentView(R.layout.act_inapppay);

		hdrLeft = (ImageView) findViewById(R.id.hdrLeft);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		lstMain = (ListView) findViewById(R.id.lstMain);

		adapter = new PointPrdListAdapter(this);
		adapter.setOnSkyListener(this);
		lstMain.setAdapter(adapter);

		hdrLeft.setOnClickListener(this);
	}

	private void setUpData() {
		if (getIntent().getStringExtra("TITLE") != null)
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));

		buywhat = getIntent().getStringExtra("BUY_WHAT");
		if (!Util.checkSt(buywhat))
			buywhat = "PAY";
	}

	@Override
	public void doResume() {
		if (isLoaded)
			return;
		isLoaded = true;

		String prdst = getIntent().getStringExtra("PRD");
		if (prdst != null) {
			SkyDataMap prd = new SkyDataMap();
			prd.parseFromTransSt(prdst);
			buyItem(prd);
			return;
		}
		loadFromServer();
	}

	private void loadFromServer() {
		SkyDataMap param = doc.git().getBaseParam();
		param.put("WHAT", buywhat);
		SkyWebServiceCaller.webServiceAction(this, "cas", "getPointItemList", param, true);
	}

	private void buyItem(SkyDataMap one) {
		if (!paidForTest) {
			Util.toastShort(R.string.senten_cannot_pay);
			setResult(RESULT_CANCELED);
			if (getIntent().getStringExtra("PRD") != null)
				finish();
			return;
		}

		// 결제된 구매는 서버에 등록한 뒤(cas/regIABLog : base + 상품 줄) 답한다.
		SkyDataMap param = doc.git().getBaseParam();
		param.putAll(one);
		SkyWebServiceCaller.webServiceAction(this, "cas", "regIABLog", param, true);
	}

	@Override
	public void doPause() {
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		if (event.obj.getId() == R.id.lstMain) {
			if (((View) event.objValue).getId() == R.id.layRow)
				buyItem((SkyDataMap) event.extraValue);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.hdrLeft)
			finish();
	}

	@Override
	public void doWebResultCallback(String service, String actionName, int resultCode, SkyDataMap result, SkyDataMap originParam) {
		if (actionName.equals("getPointItemList")) {
			if (resultCode == 1) {
				SkyDataList list = result.getAsSkyList("list");
				adapter.setList(list);
			} else if (result != null && result.checkSt("ErrSt")) {
				Util.toastShort(result.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		} else if (actionName.equals("regIABLog")) {
			if (resultCode == 1) {
				Intent ret = new Intent();
				ret.putExtra("BUY_WHAT", buywhat);
				ret.putExtra("RESULT", originParam.toTransString());
				setResult(RESULT_OK, ret);
				finish();
			} else if (result != null && result.checkSt("ErrSt")) {
				Util.toastShort(result.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}
}
