/*
 * Shows a paged list of log entries fetched from the "cas" web service, with pull-to-refresh at
 * the top and more rows loaded when the list is scrolled to its end. onCreate builds the views and
 * adapter, then reads the TITLE and WHAT extras; onNewIntent reads the extras again for a new
 * intent. doResume reloads from the first page. loadFromServer records whether the reply should
 * replace or extend the list, marks a request as pending and calls getPSTLogList or getIABLogList.
 * doWebResultCallback clears those flags, fills the adapter and decides whether more pages remain.
 */
package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.content.res.Configuration;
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

public class CasLogList extends CommonActivity 
	implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener
{
	private ImageView hdrLeft 			= null;
	private TextView hdrTitle 			= null;
	
	private SwipeRefreshLayout swype	= null;
	private ListView lstMain			= null;

	/**
	 * Set on the first doResume; scroll-triggered paging is ignored until then.
	 */
	private boolean isLoaded = false;
	/**
	 * Holds the mode of the most recent request, so the callback knows whether to replace the
	 * adapter's rows or append to them.
	 */
	private boolean needClear = false;
	/**
	 * True while a list request is pending; it stops onScroll, which fires repeatedly, from
	 * sending more page requests.
	 */
	private boolean isGetting = false;
	
	/**
	 * After setUpData this is only ever "PSTLOG" or "IABLOG", and it chooses which service method
	 * is called.
	 */
	private String what = "IABLOG";
	/*****************************************************
	 * Activity Override Methods
	 *****************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setLayout();
		this.setUpData();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Without this, getIntent would still return the first intent and setUpData would read
        // stale extras.
        setIntent(intent);
        
        this.setUpData();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRefresh() {
		this.loadFromServer(true);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if( view.getId() == R.id.lstMain )
		{
            // Pull-to-refresh is enabled only when the first row sits exactly at the top, so
            // pulling down in mid-list scrolls instead of refreshing. An empty list leaves it
            // disabled.
            boolean enable = false;
            if(this.lstMain.getChildCount() > 0) {
                // check if the first item of the list is visible
                boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
                // check if the top of the first item is visible
                boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
                // enabling or disabling the refresh layout
                enable = firstItemVisible && topOfFirstItemVisible;
            }
            this.swype.setEnabled(enable);
            
        	// End-of-list test: with 20 rows, 8 visible and row 12 first, 12 >= 12 triggers. An
        	// empty list (total 0) never does.
        	if (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0 )
			{
        		if( isGetting == true ) return;
		        if( adapter.getHasMore() == true && isLoaded == true ){
		        	this.loadFromServer(false);
		        }
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/*****************************************************
	 * Selector Methods
	 *****************************************************/

	/**
	 * 로그리스트 현재 어댑터 변수
	 */
	private CasLogListAdapter adapter;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setLayout() 
	{
		setContentView( R.layout.act_caslog );
		
		swype	= (SwipeRefreshLayout) findViewById( R.id.swype );
		lstMain	= (ListView) findViewById( R.id.lstMain );

		adapter = new CasLogListAdapter(this );
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener( this );
		
		lstMain.setOnScrollListener(this);
		
        swype.setColorSchemeResources( R.color.swipe_color1 );
        swype.setOnRefreshListener(this);

		hdrLeft			= (ImageView) findViewById(R.id.hdrLeft);
		hdrTitle 		= (TextView) findViewById(R.id.hdrTitle);

		hdrLeft.setOnClickListener(this);
	}

	/**
	 * 선언된 화면구성 변수의 초기화 메쏘드를 호출한다. (텍스트, 이미지설정 등)
	 */
	private void setUpData() 
	{
		if( this.getIntent().getStringExtra("TITLE") != null )
			hdrTitle.setText( this.getIntent().getStringExtra("TITLE") );
		
		// Any other value, including a missing extra (null), falls back to IABLOG.
		what = this.getIntent().getStringExtra("WHAT");
		if( "PSTLOG".equals(what) ) what = "PSTLOG";
		else what = "IABLOG";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#doResume()
	 */
	@Override
	public void doResume() 
	{
		if( isLoaded == false ) {
			isLoaded = true;
		}
		
		// Each resume reloads the first page and replaces the current rows.
		this.loadFromServer( true );
	}

	/*****************************************************
	 * Server Interface Methods
	 *****************************************************/

	/**
	 * 서버로부터 로그 목록을 가져온다.  
	 */
	private void loadFromServer( boolean clear) 
	{
		this.needClear = clear;
		isGetting = true;
		
		SkyDataMap baseparam = doc.git().getBaseParam();

		// Append requests continue after the adapter's last sequence via START_SEQ, but only when
		// Util.checkSt accepts that value; otherwise the first page is requested again.
		if( this.needClear == false && Util.checkSt( adapter.getLastSeq() )) 
		{
			Log.d(tag,"asdfasdasdfasdf"+adapter.getLastSeq());
			Log.d(tag,"adapter.getLastSeq() : " + adapter.getLastSeq() );
			baseparam.put( "START_SEQ", adapter.getLastSeq() );
		}
		Log.d(tag, baseparam.toString() );
		if( what.equals("PSTLOG") )
		{
			SkyWebServiceCaller.webServiceAction( this, "cas", "getPSTLogList", baseparam, true );
		}
		else 
		{
			SkyWebServiceCaller.webServiceAction( this, "cas", "getIABLogList", baseparam, true );
		}
	}
	@Override
	public void doWebResultCallback(String serviceName, String methodName, int errorCode, SkyDataMap result, SkyDataMap parammap) 
	{
		// The spinner and pending flag are reset before the error check, so a failed call still
		// allows later refreshes and paging.
		if( methodName.equals("getIABLogList") || methodName.equals("getPSTLogList") )
		{
			swype.setRefreshing(false);
			isGetting = false;
			
			// Only errorCode 1 is treated as success.
			if( errorCode == 1 )
			{
				SkyDataList list = result.getAsSkyList( "list" );
				if( needClear == true )
					adapter.setList( list );
				else
					adapter.addAll( list );
				
				// A full page means more rows may exist: if ROW_NUM is 20 and 20 rows arrive,
				// paging stays on; 15 rows turn it off and stop scroll loading.
				if( list.size() == result.getAsInt("ROW_NUM") )
					adapter.setHasMore( true );
				else
					adapter.setHasMore( false );
			}
			else
			{
				// The server's ErrSt text is shown when present, otherwise a generic network error
				// string.
				if( result != null && result.checkSt("ErrSt") )
					Util.toastShort( result.getAsString("ErrSt") );
				else
					Util.toastShort( R.string.err_inet_com );
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#aliveOrDie()
	 */
	@Override
	public boolean aliveOrDie() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#doPause()
	 */
	@Override
	public void doPause() {
	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#OnSkyEvent(com.sky.and.event.SkyEvent)
	 */
	@Override
	public void OnSkyEvent(SkyEvent e) {
		int id = e.obj.getId();
	}

	/* (non-Javadoc)
	 * @see com.sky.and.mania.CommonActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		
		// The header's left icon closes this screen.
		if( id == R.id.hdrLeft ) 
		{
			finish(); 
		}
	}
}
