/*
 * Shows a pull-to-refresh list of video items fetched page by page from the "getMdaList" action of
 * the "maniam" service, with MDA_KND_CD set to "MOV". viewSelected loads the first page once,
 * until invalidate clears isLoaded. onRefresh clears the list and reloads it. onScroll asks for
 * the next page near the end of the list, guarded by isGetting and the adapter's hasMore flag.
 * webResultCallback appends the returned rows and decides whether more pages exist, while row taps
 * arrive through OnSkyEvent and either open a board view or play the video.
 */
package com.sky.and.mania.acts.cont;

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
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageMov extends PageFragmentInterface  implements View.OnClickListener , SwipeRefreshLayout.OnRefreshListener, OnSkyListener, AbsListView.OnScrollListener
											  {
	private String tag = "pageMov";

	private View myView = null;
	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;


	/**
	 * Set after the first load in viewSelected and cleared by invalidate, so the next selection
	 * reloads. onScroll also requires it before paging, so scrolling before the page is first
	 * shown fetches nothing.
	 */
	private boolean isLoaded = false;
	/**
	 * True from the start of a request until the getMdaList callback arrives; it stops repeated
	 * scroll events from firing duplicate page requests.
	 */
	private boolean isGetting = false;

	private ContMovRowAdapter adapter;

	/**
	 * The view is built here, so getFragmentView returns the inflated layout straight after
	 * construction.
	 */
	public pageMov(Contents base) {
		this.base = base;
		setUpLayout();
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_cont_mov, null);

		swype  = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
		lstMain  = (ListView)myView.findViewById(R.id.lstMain);
		lstMain.setOnScrollListener(this);
		adapter = new ContMovRowAdapter(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);

		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);
	}

	private void setUpData(){
	}


	@Override
	public void onClick(View View) {
		int oid = View.getId();
	}


	@Override
	public void OnSkyEvent(SkyEvent event) {
		if(event.obj.getId() == R.id.lstMain) {

			// The adapter position of the tapped row, resolved through getItemWithRp.
			int selPos = event.intValue;

			SkyDataMap rowItem = (SkyDataMap)adapter.getItemWithRp(selPos);
			Log.d(tag, rowItem.toString());

			View view = (View)event.objValue;
			// The tapped view's tag prefix picks the action: "butBoard" opens BoardView with the
			// row serialized into the "board" extra, and "ivImg" plays the row's MOV_ID.
			if(view.getTag().toString().startsWith("butBoard")) {
				// 200023
				Intent intent = new Intent(base,  BoardView.class);
				intent.putExtra("board", rowItem.toTransString()  );
				// CLEAR_TOP with SINGLE_TOP reuses an existing BoardView on the task stack instead
				// of stacking another one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				base.startActivityForResult(intent, ACT_BRD_VIEW);

			}else	if(view.getTag().toString().startsWith("ivImg")) {
				Util.playYoutube(base, rowItem.getAsString("MOV_ID"));
			}
		}
	}

	@Override
	public void invalidate() {
		isLoaded =false;
	}

	@Override
	public void viewSelected() {
		if(!isLoaded){
			adapter.removeAll();
			loadFromServer();
			isLoaded = true;
		}
	}



	@Override
	public void onRefresh() {
		// Rows are dropped before reloading, so the fresh results replace the old list rather than
		// being appended to it.
		adapter.removeAll();
		loadFromServer();
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.lstMain) {
			boolean enable = false;
			// Pull-to-refresh is enabled only when row 0 is shown with its top at 0; otherwise
			// pulling down while scrolled would refresh instead of scrolling. An empty list leaves
			// it disabled.
			if (lstMain.getChildCount() > 0) {
				// check if the first item of the list is visible
				boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
				// check if the top of the first item is visible
				boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
				// enabling or disabling the refresh layout
				enable = firstItemVisible && topOfFirstItemVisible;
			}
			this.swype.setEnabled(enable);


			// load the next page when the end of the list is reached
			if(firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
				if(isGetting){
					return;
				}
				if(adapter.getHasMore() && isLoaded) {
					loadFromServer();
				}
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }


	private void loadFromServer() {

		isGetting = true;


		SkyDataMap aParam = doc.git().getBaseParam();
		// With no base parameters the host activity is closed and no request is sent.
		if(aParam==null){
			base.finish();
			return;
		}

		// START_SEQ is sent only when the adapter reports a positive last sequence, so the first
		// page omits it.
		if(adapter.getLastSeq() > 0) {
			aParam.put("START_SEQ", adapter.getLastSeq());
		}

		aParam.put("MDA_KND_CD", "MOV");

		SkyWebServiceCaller.webServiceAction(this, "maniam", "getMdaList", aParam, true);
	}

	@Override
	public View getFragmentView() {
		return this.myView;
	}


	@Override
	public void  webResultCallback(String svc, String action, int result, SkyDataMap resultData, SkyDataMap inputParam) {
		if(action.equals("getMdaList")){

			// The spinner and isGetting are reset whatever the result, so a failed page can be
			// retried by scrolling again.
			swype.setRefreshing(false);
			isGetting = false;
			if (result==1) {
				SkyDataList list = resultData.getAsSkyList("list");
				adapter.addAll(list);

				// A full page means more rows may exist. With ROW_NUM 20, 20 rows sets hasMore,
				// and 13 rows clears it, which stops onScroll paging.
				if(list.size() == resultData.getAsInt("ROW_NUM")){
					adapter.setHasMore(true);
				}else{
					adapter.setHasMore(false);
				}

			} else {
				// Shows the server's ErrSt text when present, otherwise a generic network error.
				if(resultData!=null && resultData.checkSt("ErrSt")){
					Util.toastShort(resultData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setDirection();
	}

	private void setDirection() {
		// Passes the current orientation to the adapter, then redraws the rows with it.
		adapter.setDirection(base.getResources().getConfiguration().orientation);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Request code for the BoardView launch in OnSkyEvent.
	 */
	private final static  int ACT_BRD_VIEW =  200023;

	@Override public void destroyFragmentView() {}

	@Override public void onActivityResult(int requestCode, int responseCode, Intent intent) { }
}
