/*
 * Shows a page of point log entries fetched from the "cas" service's "getPointLogList" action,
 * with pull-to-refresh and automatic loading of further pages when the list is scrolled to its
 * end. The first selection of the page loads the first page, and invalidate makes the next
 * selection load again. Each request records in needClear whether its response should replace the
 * list or be appended, because the response arrives later in webResultCallback. isGetting stays
 * set from the request until the callback, so scrolling cannot start overlapping page requests.
 */
package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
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
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pagePntLog extends PageFragmentInterface implements View.OnClickListener, OnSkyListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener
{

	private String tag = "pagePntLog";
	private View myView = null;
    private SwipeRefreshLayout swype = null;
	private ListView				lstMain = null;
	private PointLogListAdapter		adapter ;

	private boolean isLoaded = false;
	private boolean needClear=false;
	/**
	 * Set when a request starts and cleared in the callback for every result code, success or not.
	 */
	private boolean isGetting=false;

	public pagePntLog(CommonActivity base)
	{
		this.base = base;
		setUpLayout();
	}


	private void setUpLayout()
	{

		myView = LayoutInflater.from(base).inflate(R.layout.page_point_log, null);

        swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);

		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		adapter = new PointLogListAdapter(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);

		lstMain.setOnScrollListener(this);
        swype.setColorSchemeResources(R.color.swipe_color1);
        // A pull gesture calls onRefresh, which reloads from the first page.
        swype.setOnRefreshListener(this);
	}


	@Override
	public void OnSkyEvent(SkyEvent event)
	{

		if(event.obj.getId()==R.id.lstMain)
		{
			final SkyDataMap one = (SkyDataMap)event.extraValue;
		}

	}

	private void setUpData()
	{

	}


	@Override
	public void invalidate()
	{
		// Only resets the flag; the shown rows stay until the next viewSelected reloads and
		// replaces them.
		isLoaded=false;
	}

	@Override
	public void viewSelected()
	{
		if(!isLoaded)
		{
			// Set before the request, so selecting the page again while it loads does not send a
			// second request.
			isLoaded=true;
			loadFromServer(true);
		}
	}

	private void loadFromServer(boolean needClear)
	{
		this.needClear=needClear;
        isGetting=true;
		SkyDataMap param= doc.git().getBaseParam();
		// Without base parameters the host activity is closed and no request is sent.
		if(param==null){base.finish(); return;}
		// When appending, START_SEQ tells the server where the next page begins; a clearing load
		// omits it and so gets the first page.
		if(!this.needClear && Util.checkSt(adapter.getLastSeq())){
				Log.d(tag,"asdfasdasdfasdf"+adapter.getLastSeq());
				Log.d(tag,"adapter.getLastSeq() : "+adapter.getLastSeq());
				param.put("START_SEQ",adapter.getLastSeq());
		}

		Log.d(tag, param.toString());
		SkyWebServiceCaller.webServiceAction(this, "cas", "getPointLogList", param ,true);
	}

	@Override
	public void onClick(View v)
	{

		int vid=v.getId();

		if(vid==R.id.layNoti)
		{
		}

	}

	@Override
	public View getFragmentView()
	{
		return this.myView;
	}

	@Override
	public void destroyFragmentView()
	{
	}

	@Override
	public void onRefresh() {
		this.loadFromServer(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId()==R.id.lstMain){

			// 리페쉬 유무
			boolean enable = false;
			// Refresh is allowed only at the very top: first position 0 and its row's top edge at
			// 0; an empty list keeps it disabled.
			if(lstMain.getChildCount() > 0){
				boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
				boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			swype.setEnabled(enable);

			// 더보기 유무
			if(firstVisibleItem >= totalItemCount-visibleItemCount && totalItemCount != 0){

				// Reached once the visible window touches the end: with 20 items and 8 visible,
				// firstVisibleItem 12 gives 12 >= 20-8; an empty list never reaches here.
				if(isGetting){
					return;
				}

				// isLoaded keeps paging from starting before the first load or after invalidate.
				if(adapter.getHasMore() && isLoaded){
					this.loadFromServer(false);
				}

			}

		}
	}

	@Override
	public void webResultCallback(String service, String actionName, int resultCode, SkyDataMap result, SkyDataMap originParam){

		if(actionName.equals("getPointLogList")){
            swype.setRefreshing(false);
            isGetting=false;
			if(resultCode==1){

				SkyDataList list = result.getAsSkyList("list");
				if(this.needClear)
					adapter.setList(list);
				else
					adapter.addAll(list);
				
				// A returned page as long as ROW_NUM means more rows may follow; for example,
				// ROW_NUM 20 with 20 rows keeps paging on, while 13 rows marks the last page.
				if(list.size()==result.getAsInt("ROW_NUM"))
					adapter.setHasMore(true);
				else
					adapter.setHasMore(false);

			}
			else if(result!=null && result.checkSt("ErrSt"))
				Util.toastShort(result.getAsString("ErrSt"));
			else
				Util.toastShort(R.string.err_inet_com);
		}


	}


}
