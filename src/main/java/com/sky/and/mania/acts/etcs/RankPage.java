/*
 * A single rank-list page with pull-to-refresh. Data is fetched from the "getRankList" service the
 * first time the page is selected, or whenever the user swipes to refresh. The callback stops the
 * spinner and fills the adapter. Row clicks reported by the adapter open either the RankOne detail
 * screen or the RankGivePop screen, each given the serialized row. Calling invalidate clears
 * isLoaded, so the next viewSelected fetches the list again.
 */
package com.sky.and.mania.acts.etcs;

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
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class RankPage extends PageFragmentInterface implements View.OnClickListener,OnSkyListener,SwipeRefreshLayout.OnRefreshListener{
	private String tag = "RankPage";
	private View myView = null;
	
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private RankAdapter adapter;

	public boolean isLoaded = false;
	/**
	 * Sent as the WHAT parameter and also passed to RankOne, so the detail screen uses the same
	 * period as the list.
	 */
	private String What = "DAY";
	/**
	 * Optional filter; it is sent as STR_KND only when Util.checkSt accepts it.
	 */
	private String strknd = null;
	
	
	//초기화
	public RankPage(CommonActivity base,String what,String strknd){
		this.base = base;
		
		this.What = what;
		this.strknd = strknd;
		
		
		setUpLayout();
	}
	
	
	//레이아웃 설정
	private void setUpLayout(){
		myView = LayoutInflater.from(base).inflate(R.layout.rank_page, null);
		
		swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);
		
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		
		
		adapter = new RankAdapter(base);
		adapter.setOnSkyListener(this);
		lstMain.setAdapter(adapter);
	}
	
	
	
	//OnSkyListener 구현
	public void OnSkyEvent(SkyEvent event){
		// Events come from the adapter: extraValue holds the row's data map and objValue the view
		// that was clicked, and its id selects which screen opens.
		if(event.obj.getId()==R.id.lstMain){
			SkyDataMap item = (SkyDataMap)event.extraValue;
			int viewId = ((View)event.objValue).getId();

			if (viewId == R.id.layRow ) {
				Intent intent = new Intent(base,RankOne.class);
				intent.putExtra("rank", item.toTransString());
				intent.putExtra("what", What);
				base.startActivity(intent);
			} else if (viewId == R.id.butGive) {
				Intent intent = new Intent(base,RankGivePop.class);
				intent.putExtra("rank", item.toTransString());
				base.startActivity(intent);
			}
		}
	}
	
	
	
	//SwipeRefreshLayout.OnRefreshListener 구현
	@Override
	public void onRefresh() {
		loadFromServer();
	}
	
	
	//서버에서 데이터 가져오는 부분
	private void loadFromServer(){
		// The old rows are cleared before the request, so the list stays empty until the callback
		// refills it.
		adapter.removeAll();
		
		SkyDataMap param = doc.git().getBaseParam();
		param.put("WHAT", What);
		if(Util.checkSt(strknd))
			param.put("STR_KND", strknd);
		SkyWebServiceCaller.webServiceAction(this,"maniam", "getRankList", param,true);
	}


	@Override
	public void invalidate() {
		isLoaded = false;
	}
	
	
	//팩스프래그 먼트 골격 함수
	@Override
	public void viewSelected() {
		// This guard makes repeated selections of the page reuse the loaded list instead of
		// calling the server again.
		if(!isLoaded){
			loadFromServer();
			isLoaded=true;
		}
	}
	@Override
	public void destroyFragmentView() {
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.layNoti){
		}
	}
	@Override
	public View getFragmentView() {
		return myView;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	@Override
	public void webResultCallback(String servcode,String method,int result,SkyDataMap data,SkyDataMap reqData) {
		if(method.equals("getRankList")){
			// The spinner is stopped on both success and failure, so a failed refresh does not
			// leave it running.
			swype.setRefreshing(false);
			if (result==1) {
				SkyDataList list = data.getAsSkyList("list");
				
				
				adapter.setList(What, list);
			}else{
				// A server-supplied ErrSt message is shown when present; otherwise a generic
				// network error is shown.
				if(data!=null && data.checkSt("ErrSt"))
					Util.toastShort(data.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
