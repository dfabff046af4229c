/*
 * Lists notice posts with pull-to-refresh and paging on scroll, and opens NoticeView for the
 * tapped post. loadFromServer requests one page of NOTI board posts and records in needClear
 * whether the reply replaces or extends the list. doWebResultCallback then applies the reply and
 * sets the adapter's hasMore flag. isGetting stays set while a request is out and blocks further
 * scroll-triggered requests, and the first load happens in doResume.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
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
 * 공지사항 목록 (Home, pageBoardNew 의 공지 버튼). 공지 게시판(BRD_KND_CD=NOTI)을 maniam/getBoardList 로 읽고,
 * 줄을 누르면 NoticeView 가 그 공지를 보여준다.
 */
public class Notices extends CommonActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private NoticeListAdatper adapter = null;

	private boolean isLoaded = false;
	/**
	 * Read by doWebResultCallback to choose setList or addAll, so it must be set before each
	 * request goes out.
	 */
	private boolean needClear = false;
	private boolean isGetting = false;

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
		setContentView(R.layout.act_notices);

		hdrLeft = (ImageView) findViewById(R.id.hdrLeft);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		swype = (SwipeRefreshLayout) findViewById(R.id.swype);
		lstMain = (ListView) findViewById(R.id.lstMain);

		adapter = new NoticeListAdatper(this);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		lstMain.setOnScrollListener(this);

		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);

		hdrLeft.setOnClickListener(this);
	}

	private void setUpData() {
		if (getIntent().getStringExtra("TITLE") != null)
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
		else
			hdrTitle.setText(Util.getString(R.string.word_notices));
	}

	@Override
	public void doResume() {
		if (!isLoaded) {
			isLoaded = true;
			loadFromServer(true);
		}
	}

	@Override
	public void doPause() {
	}

	private void loadFromServer(boolean clear) {
		needClear = clear;
		isGetting = true;

		SkyDataMap param = doc.git().getBaseParam();
		param.put("BRD_KND_CD", "NOTI");
		param.put("SCR", "ALL");
		// START_SEQ is sent only when appending and when the adapter already has a last sequence
		// above 0, so a refresh always starts from the top.
		if (!needClear && adapter.getLastSeq() > 0)
			param.put("START_SEQ", adapter.getLastSeq());
		Log.d(tag, param.toString());
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardList", param, true);
	}

	@Override
	public void onRefresh() {
		loadFromServer(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.lstMain) {
			boolean enable = false;
			// Swipe refresh is enabled only when the first row is shown with its top at 0, so
			// pulling down in the middle of the list scrolls instead of refreshing.
			if (lstMain.getChildCount() > 0) {
				boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
				boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			swype.setEnabled(enable);

			// Fires when the last row is in view. With 20 items and 8 visible, firstVisibleItem 12
			// gives 12 >= 12 and requests the next page, unless a request is already running or
			// hasMore is false.
			if (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
				if (isGetting) return;
				if (adapter.getHasMore() && isLoaded)
					loadFromServer(false);
			}
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent e) {
		if (e.obj.getId() == R.id.lstMain) {
			SkyDataMap one = (SkyDataMap) e.extraValue;
			Intent itt = new Intent(this, NoticeView.class);
			itt.putExtra("board", one.toTransString());
			// CLEAR_TOP with SINGLE_TOP removes activities above an existing NoticeView and
			// delivers this intent to it instead of stacking a second one.
			itt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(itt);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.hdrLeft)
			finish();
	}

	@Override
	public void doWebResultCallback(String service, String method, int result, SkyDataMap data, SkyDataMap param) {
		if (method.equals("getBoardList")) {
			// The spinner and isGetting are cleared on every getBoardList reply, success or not,
			// so paging can resume after an error.
			swype.setRefreshing(false);
			isGetting = false;
			if (result == 1) {
				SkyDataList list = data.getAsSkyList("list");
				if (needClear)
					adapter.setList(list);
				else
					adapter.addAll(list);

				// A full page means more posts may exist: a size equal to ROW_NUM, e.g. 20 of 20,
				// keeps paging on, and a shorter page, e.g. 7, ends it.
				if (list.size() == data.getAsInt("ROW_NUM"))
					adapter.setHasMore(true);
				else
					adapter.setHasMore(false);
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
