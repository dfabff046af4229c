/*
 * Shows one page of QA board posts in a pull-to-refresh list. It requests getBoardList from the
 * server the first time the page is selected after loading or invalidation, on pull-to-refresh,
 * and when scrolling reaches the end, and the callback appends the returned rows. isGetting blocks
 * overlapping scroll-triggered loads until getBoardList's callback clears it. isLoaded holds back
 * the reload until the next selection after invalidate. Results returning with this request code
 * either refetch one edited post or remove a deleted one.
 */
package com.sky.and.mania.acts.etcs;

import android.app.Activity;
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
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageQa extends PageFragmentInterface implements View.OnClickListener,
															SwipeRefreshLayout.OnRefreshListener,
															OnSkyListener,
															AbsListView.OnScrollListener{


	/**
	 * Request code that onActivityResult requires before reading the MODE and BRD_SEQ extras.
	 */
	private final static int ACT_BRD_VIEW		= 100023;

	
	private QaListAdatper adapter = null;
	
	
	/**
	 * Sent as the SCR parameter of every list request; the constructor replaces this default.
	 */
	private String SCR = "MINE";
	private String tag = "pageQa";
	
	private View myView = null;
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;

	/**
	 * True once the list has been requested since the last invalidate; scroll paging also waits
	 * for it.
	 */
	private boolean isLoaded = false;
	/**
	 * Set when a list request starts and cleared only in the getBoardList callback.
	 */
	private boolean isGetting = false;
	
	public pageQa(QA b, String scr) {
		super();
		base = b;
		SCR = scr;
		
		// base must already be assigned, because setUpLayout inflates views with it.
		setUpLayout();
	}

	private void setUpLayout(){
		myView = LayoutInflater.from(base).inflate(R.layout.page_qa, null);
		
		swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		lstMain.setOnScrollListener(this);
		
		adapter = new QaListAdatper(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);
	}
	
	private void setUpData(){
		
	}

	public void invalidateList(){
		isLoaded = false;
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		if(event.obj.getId() == R.id.lstMain){
			// intValue carries the row position and objValue the clicked view inside that row.
			SkyDataMap map = (SkyDataMap)adapter.getItem(event.intValue);
			if(((View)event.objValue).getId() == R.id.layRow){
				// toggle the expanded state of the row
				if(map.isEqual("EXP_YN", "Y"))
					map.remove("EXP_YN");
				else
					map.put("EXP_YN", "Y");
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	@Override
	public void invalidate() {
		isLoaded = false;
	}

	@Override
	public void viewSelected() {
		// Reloads only once per invalidation; later selections keep the current rows.
		if(!isLoaded){
			adapter.removeAll();
			loadFromServer();
			isLoaded = true;
		}
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onRefresh() {
		// Clearing first makes the new batch replace the rows instead of being appended after
		// them.
		adapter.removeAll();
		loadFromServer();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ACT_BRD_VIEW && resultCode == Activity.RESULT_OK){
			if("MODIFY".equals(data.getStringExtra("MODE"))){
				// Without base parameters the hosting activity is closed instead of sending a
				// request.
				SkyDataMap bMap = doc.git().getBaseParam();
        		if(bMap == null){
        			base.finish();
        			return;
        		}
        		bMap.put("BRD_SEQ", data.getStringExtra("BRD_SEQ"));
        		
        		// Fetches only the edited post; the callback swaps it into the list with
        		// replaceBrd.
        		SkyWebServiceCaller.webServiceAction(this
						,"maniam"
						,"getBoardForReplace"
						,bMap
						,true);
			}else if("DELETE".equals(data.getStringExtra("MODE")))
				adapter.deleteOne_brdseq(data.getStringExtra("BRD_SEQ"));

		}
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(listView.getId() == R.id.lstMain){
			// pull-to-refresh only when the list is scrolled to the very top
			boolean enable = false;
			if(lstMain.getChildCount() > 0){
				boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
				boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			swype.setEnabled(enable);
			
			// Example: with 30 rows total and 10 visible, first item 20 gives 20 >= 20 and
			// triggers a load, while an empty list (total 0) never does.
			if((firstVisibleItem >= totalItemCount - visibleItemCount)
			     && (totalItemCount != 0))
				if(!isGetting)
					if(adapter.getHasMore() && isLoaded)
						loadFromServer();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}


	private void loadFromServer(){
		isGetting = true;
		
		SkyDataMap bMap = doc.git().getBaseParam();
		if(bMap == null){
			base.finish();
			return;
		}
		
		// The first request omits START_SEQ; later pages continue after the adapter's last
		// sequence.
		if(adapter.getLastSeq() > 0)
			bMap.put("START_SEQ", adapter.getLastSeq());
		
		bMap.put("SCR", SCR);
		bMap.put("BRD_KND_CD", "QA");
		
		SkyWebServiceCaller.webServiceAction(this
				,"maniam"
				,"getBoardList"
				,bMap
				,true);
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.layNoti)
			swype.setRefreshing(false);
	}
	
	
	@Override
	public void webResultCallback(String service, String method, int result, SkyDataMap mapData ,SkyDataMap extraData) {
		
		if(method.equals("getBoardList")){
			// The spinner stops whether the request succeeded or failed.
			swype.setRefreshing(false);
			
			isGetting = false;
			if(result == 1){
				SkyDataList list = mapData.getAsSkyList("list");
				adapter.addAll(list);
				// Example: ROW_NUM 20 and 20 rows received means more may exist; 12 rows means the
				// end was reached.
				if(list.size() == mapData.getAsInt("ROW_NUM"))
					adapter.setHasMore(true);
				else
					adapter.setHasMore(false);
			}else{
				// A server-supplied ErrSt message is shown in preference to the generic network
				// error.
				if(mapData != null && mapData.checkSt("ErrSt"))
					Util.toastShort(mapData.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
			}
		}else if(method.equals("getBoardForReplace")){
			if(result == 1){
				SkyDataMap map = mapData.getAsSkyMap("brd");
				adapter.replaceBrd(map);
			}else{
				if(mapData != null && mapData.checkSt("ErrSt"))
					Util.toastShort(mapData.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
			}
		}
	}
	
}
