/*
 * Lists records from the "getMySatList" web service in a pull-to-refresh ListView and opens a
 * tapped record in BoardView. A pull-to-refresh reloads everything through loadFromServer(true).
 * Reaching the bottom of the list requests the next page, starting after the adapter's last
 * sequence. webResultCallback then replaces or appends rows according to the needClear flag that
 * the request set. While a request is pending, isGetting blocks further paging. isLoaded, set by
 * viewSelected and cleared by invalidate, must be true before scrolling can fetch more.
 */
package com.sky.and.mania.acts.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageSetMysat extends PageFragmentInterface implements View.OnClickListener, 
																OnSkyListener,
																SwipeRefreshLayout.OnRefreshListener,
																AbsListView.OnScrollListener{
	private String tag = "pageSetMysat";
	
	private static final int ACT_BRD_VIEW	= 100023;  // 게시글 표시
	
	private View myView	= null;

	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	
	private MySatAdapter adapter = null;
	
	private boolean isLoaded = false;
	private boolean isGetting = false;
	/**
	 * Records whether the pending request is a full reload, so the callback knows whether to
	 * replace or append rows; each new request overwrites it.
	 */
	private boolean needClear = false;

	public pageSetMysat(CommonActivity base){
		this.base = base;
		setUpLayout();
	}
	
	private void setUpLayout(){
		// The page view is built once, in the constructor, and getFragmentView returns this same
		// instance.
		myView = LayoutInflater.from(base).inflate(R.layout.page_setting_mysat, null);
		swype = (SwipeRefreshLayout) myView.findViewById(R.id.swype);
		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);
		lstMain = (ListView) myView.findViewById(R.id.lstMain);
		lstMain.setOnScrollListener(this);
		adapter = new MySatAdapter(base);
		adapter.setOnSkyListener(this);
		lstMain.setAdapter(adapter);
		
	}
	
	
	@Override
	public void OnSkyEvent(SkyEvent e) {
		// Row click events carry the ListView as their source and the row's data map in
		// extraValue.
		if(e.obj.getId() == R.id.lstMain){
			SkyDataMap one = (SkyDataMap) e.extraValue;
			Intent it = new Intent(this.base, BoardView.class);
			it.putExtra("board", one.toTransString());
			// CLEAR_TOP with SINGLE_TOP reuses an existing BoardView in the task: activities above
			// it are closed and it receives the intent through onNewIntent instead of being
			// recreated.
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			base.startActivity(it);
		}
	}

	@Override
	public void destroyFragmentView() {
		
	}

	@Override
	public void onRefresh() {
		loadFromServer(true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){

		case R.id.layNoti:
			break; 
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.lstMain) {
			boolean enable = false;
			// Pull-to-refresh is allowed only when row 0 is showing and its top edge is exactly at
			// the list top. Otherwise a downward swipe in mid-list would start a refresh instead
			// of scrolling.
			if(lstMain.getChildCount() > 0){
				boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
				boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			swype.setEnabled(enable);
			// The bottom has been reached when the first visible index plus the visible count
			// covers the total. For example, 10 >= 15 - 5 is true. An empty list (total 0) never
			// triggers paging.
			if (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
				if (isGetting)
					return;
				if (adapter.getHasMore() && isLoaded) {
					loadFromServer(false);
				}
			}
		} 
	}

	private void loadFromServer(boolean all){
		needClear = all;
		isGetting = true;
		SkyDataMap param = doc.git().getBaseParam();
		// Appending continues after the adapter's last sequence. A full reload, or an adapter with
		// no sequence yet (0 or less), sends no START_SEQ.
		if (!needClear && adapter.getLastSeq() > 0){
			param.put("START_SEQ", adapter.getLastSeq());
		}
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getMySatList", param, true);
	}
	
	@Override
	public View getFragmentView() {
		return myView;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void webResultCallback(String tr_cd, String tr_nm, int res_cd, SkyDataMap data, SkyDataMap param) {
		if (tr_nm.equals("getMySatList")) {
			// The spinner and the isGetting flag are reset before the result code is checked, so
			// failed calls also re-enable paging.
			swype.setRefreshing(false);
			isGetting = false;

			if (res_cd == 1) {
				SkyDataList list = data.getAsSkyList("list");
				if (needClear)
					adapter.setList(list);
				else
					adapter.addAll(list);
				// A full page means more may follow. With ROW_NUM 20, receiving 20 rows keeps
				// paging on, while receiving 7 turns it off.
				if (list.size() == data.getAsInt("ROW_NUM")) {
					adapter.setHasMore(true);
				} else {
					adapter.setHasMore(false);
				}
			} else{
				// A server-supplied ErrSt message is shown if present; otherwise a generic network
				// error string is shown.
				if(data != null && data.checkSt("ErrSt"))	Util.toastShort(data.getAsString("ErrSt"));
				else										Util.toastShort(R.string.err_inet_com);
			}
		}
	}
	
	@Override
	public void viewSelected() {
		// Runs once per load cycle: it empties the adapter and sets isLoaded, which scroll paging
		// requires; invalidate resets the cycle.
		if (!isLoaded) {
			loadFromServer();
			isLoaded = true;
		}
	}
	
	@Override
	public void invalidate() {
		isLoaded = false;
	}
	
	private void setUpData(){
	}
	
	private void loadFromServer(){
		adapter.removeAll();
		
	}

}
