/*
 * Shows the phone chat list with pull-to-refresh and a slide menu. The list layout is fixed from
 * the FRM extra when the activity is created, while a new intent only updates the title. Every
 * load requests the whole list from getPhoneChatList and replaces the adapter contents, and the
 * first load starts in doResume. A row event either dials the row's NUM or opens PhoneChatDetail.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

/**
 * 폰채팅 목록 (메뉴 com.sky.and.mania.acts.etcs.PhoneChat, 남성 회원에게만 보인다).
 * 목록은 maniam/getPhoneChatList 의 list {PHO_LST_SEQ, TIT, NICK, NUM}. 메뉴의 FRM 으로 목록 모양을 고른다
 * (BMG 큰 이미지, TIT 제목형, 그 밖에는 한 줄에 둘). 줄을 누르면 PhoneChatDetail, 전화 버튼은 바로 전화 걸기.
 */
public class PhoneChat extends CommonActivity implements SwipeRefreshLayout.OnRefreshListener {

	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private PhoneChatListInterface adapter = null;
	private boolean isLoaded = false;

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
		setUpData();
	}

	private void setLayout() {
		setContentView(R.layout.act_phonechat);

		hdrMenu = (ImageView) findViewById(R.id.hdrMenu);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		swype = (SwipeRefreshLayout) findViewById(R.id.swype);
		lstMain = (ListView) findViewById(R.id.lstMain);

		String frm = getIntent().getStringExtra("FRM");
		// BMG and TIT each pick their own adapter, and any other value, including a missing extra,
		// picks the default one. The choice is not revisited in onNewIntent.
		if ("BMG".equals(frm))
			adapter = new PhoneChatListAdapterBmg(this);
		else if ("TIT".equals(frm))
			adapter = new PhoneChatListAdatperTit(this);
		else
			adapter = new PhoneChatListAdatper(this);
		// Each adapter chosen above must also be a BaseAdapter, because the interface type is cast
		// for setAdapter.
		lstMain.setAdapter((BaseAdapter) adapter);
		adapter.setOnSkyListener(this);

		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);

		hdrMenu.setOnClickListener(this);
		makeSlideMenu();
	}

	private void setUpData() {
		if (getIntent().getStringExtra("TITLE") != null)
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
	}

	@Override
	public void doResume() {
		if (!isLoaded) {
			isLoaded = true;
			loadFromServer();
		}
	}

	@Override
	public void doPause() {
	}

	private void loadFromServer() {
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getPhoneChatList", doc.git().getBaseParam(), true);
	}

	@Override
	public void onRefresh() {
		loadFromServer();
	}

	@Override
	public void onBackPressed() {
		// An open slide menu is closed first. Otherwise a MENU_IDX other than 0, including a
		// missing one read as -1, goes home, and only index 0 uses the normal back behaviour.
		if (_left_main_menu != null && _left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
		} else if (getIntent().getIntExtra("MENU_IDX", -1) != 0) {
			goToHomeAndMyFinish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent e) {
		if (e.obj.getId() == R.id.lstMain) {
			SkyDataMap one = (SkyDataMap) e.extraValue;
			View v = (View) e.objValue;
			// The call button is matched either by its id or by the tag "butCall". Any other view
			// in the row opens the detail screen.
			if (v.getId() == R.id.butCall || "butCall".equals(v.getTag())) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(one.getAsString("NUM")));
				startActivity(callIntent);
			} else {
				Intent it = new Intent(this, PhoneChatDetail.class);
				it.putExtra("data", one.toTransString());
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(it);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.hdrMenu)
			_left_main_menu.toggle();
	}

	@Override
	public void doWebResultCallback(String service, String method, int result, SkyDataMap data, SkyDataMap param) {
		if (method.equals("getPhoneChatList")) {
			// The refresh spinner is stopped on every reply, whether it is a success or an error.
			swype.setRefreshing(false);
			if (result == 1) {
				SkyDataList list = data.getAsSkyList("list");
				adapter.setList(list);
			} else if (data != null && data.checkSt("ErrSt")) {
				Util.toastShort(data.getAsString("ErrSt"));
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
