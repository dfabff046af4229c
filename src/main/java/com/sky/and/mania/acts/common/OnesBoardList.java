/*
 * Lists the board posts written by one target user, passed in as the TAR_USR extra. The first page
 * loads on the first doResume, and scrolling to the bottom fetches further pages through the
 * getBoardList web service. Results arrive asynchronously in doWebResultCallback, which appends
 * rows and decides whether more pages exist. The isGetting and isLoaded flags keep requests from
 * overlapping. Tapping a row opens the post for a result. A MODIFY result refetches that post and
 * swaps it into the list, and a DELETE result removes it locally.
 */
package com.sky.and.mania.acts.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.board.BoardListAdatper;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class OnesBoardList extends CommonActivity implements AbsListView.OnScrollListener {
	/**
	 * Request code that onActivityResult matches to recognize a return from the post view.
	 */
	private final static int ACT_BRD_VIEW = 400023;		// 게시글 보기



	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private ListView lstMain = null;
	private BoardListAdatper adapter;
	/**
	 * isLoaded marks that the first page has been requested; isGetting marks a request in flight.
	 */
	private boolean isLoaded = false;
	private boolean isGetting = false;

	private SkyDataMap tar	= new SkyDataMap(); // 타겟친구

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up_in, 0);	// 액티비티 시작시 에니메이션

		String json = getIntent().getStringExtra("TAR_USR");
		this.tar.parseFromTransSt(json);

		setUpLayout();
		setUpData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		String json = getIntent().getStringExtra("TAR_USR");
		// A fresh map ensures no field from the previous target survives the reparse.
		this.tar = new SkyDataMap();
		this.tar.parseFromTransSt(json);

		setUpData();
		// Clearing both flags makes the next doResume empty the list and fetch the first page for
		// the new target.
		isLoaded = false;
		isGetting = false;
	}


	@Override
	public void doPause() {

	}

	@Override
	public void doResume() {
		// Only the first resume after creation or a new intent reloads, so returning from a post
		// keeps the list and its scroll position.
		if (!isLoaded) {
			adapter.removeAll();
			loadFromServer();
			isLoaded = true;
		}
	}

	private void setUpLayout() {
		setContentView(R.layout.act_ones_boardlist);
		hdrLeft = (ImageView) findViewById(R.id.hdrLeft);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		lstMain = (ListView) findViewById(R.id.lstMain);
		lstMain.setOnScrollListener(this);
		adapter = new BoardListAdatper(this);
		adapter.setShowKnd(true);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		hdrLeft.setOnClickListener(this);
	}

	private void setUpData(){
		hdrTitle.setText(tar.getAsString("NICK") + " 님의 게시글");
	}

	@Override
	public void OnSkyEvent(SkyEvent evt) {
		if (evt.obj.getId() == R.id.lstMain) {
			// intValue is the row position, and objValue is the child view that was tapped inside
			// that row.
			SkyDataMap mem = (SkyDataMap) this.adapter.getItem(evt.intValue);
			int id = ((View)evt.objValue).getId() ;
			if (id == R.id.layRow) {
				// 보기
				Intent i = new Intent(this, BoardView.class);
				i.putExtra("board", mem.toTransString());
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Started for a result so that edits or deletions made in the post view can be
				// reflected here.
				startActivityForResult(i, ACT_BRD_VIEW);
			}
		}
	}

	@Override
	public void onScroll(AbsListView v, int first, int visibleCnt, int totalCnt) {
		if (v.getId() == R.id.lstMain) {
			// This fires once the last item is visible. With 20 items and 8 visible it fires when
			// first is 12 or more. The nonzero check stops an empty list, where 0 >= 0, from
			// triggering a load.
			if (first >= (totalCnt - visibleCnt) && totalCnt != 0) {
				// onScroll fires repeatedly, so this guard stops duplicate requests while one is
				// pending.
				if (this.isGetting) {
					return;
				}
				if (adapter.getHasMore() == true && this.isLoaded) {
					loadFromServer();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView v,int scrollState) {
	}

	private void loadFromServer() {
		// The flag is set before the request goes out and is cleared only in the callback.
		isGetting = true;
		SkyDataMap    param = doc.git().getBaseParam();
		if (param == null) {
			finish();
			return;
		}
		param.put("TAR_SEQ", tar.getAsString("USR_SEQ")); // 타겟값
		// The first page omits START_SEQ; later pages continue from the sequence of the last
		// loaded row.
		if (this.adapter.getLastSeq() > 0) {
			param.put("START_SEQ", this.adapter.getLastSeq()); // 시작 위치
		}
		param.put("SCR", "ONES");
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardList", param, true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.hdrLeft) {
			finish();
		}
	}

	@Override
	public void doWebResultCallback(String serviceId, String actionId, int status, SkyDataMap mapResult, SkyDataMap mapEtc) {
		if (actionId.equals("getBoardList")) {
			// The flag is cleared on success and on failure, so a later scroll can retry.
			isGetting = false;
			if (status == 1) {
				SkyDataList list = mapResult.getAsSkyList("list");
				adapter.addAll(list);
				// A full page means more rows may exist. If ROW_NUM is 20, a page of 20 keeps
				// paging on and a page of 7 stops it. If exactly 20 rows remain, the next request
				// returns an empty list, addAll ignores it and hasMore becomes false.
				if (list.size() == mapResult.getAsInt("ROW_NUM")) {
					adapter.setHasMore(true);
				} else {
					adapter.setHasMore(false);
				}
			} else {
				// A server message in ErrSt takes priority over the generic network error text.
				if (mapResult != null && mapResult.checkSt("ErrSt")) {
					Util.toastShort(mapResult.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if (actionId.equals("getBoardForReplace")) {
			if (status == 1) {
				SkyDataMap brd = mapResult.getAsSkyMap("brd");
				// The refetched post replaces its old row in place.
				adapter.replaceBrd(brd);
			} else {
				if (mapResult != null && mapResult.checkSt("ErrSt")) {
					Util.toastShort(mapResult.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}



	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onActivityResult(int reqCode, int rstCode, Intent data) {
		if (reqCode == ACT_BRD_VIEW && rstCode == RESULT_OK) {
			if ("MODIFY".equals(data.getStringExtra("MODE"))) {

				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				param.put("BRD_SEQ", data.getStringExtra("BRD_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardForReplace", param, true);
			} else if ("DELETE".equals(data.getStringExtra("MODE"))) {
				// Deletion is applied only to the local list; no server call is made.
				adapter.deleteOne_brdseq(data.getStringExtra("BRD_SEQ"));
			}
	   	}
	}

}
