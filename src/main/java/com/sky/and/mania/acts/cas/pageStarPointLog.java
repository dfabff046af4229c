package com.sky.and.mania.acts.cas;

import android.annotation.SuppressLint;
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

public class pageStarPointLog  extends PageFragmentInterface
            implements View.OnClickListener, OnSkyListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    private String    	    tag = "pageStarPointLog";
    private View            myView = null;
    private SwipeRefreshLayout swype = null;
    private ListView        lstMain = null;
    private StarPointLogListAdapter adapter = null;
    private boolean         isLoaded = false;
    private boolean         needClear = false;
    private boolean         isGetting = false;

    public pageStarPointLog(CommonActivity base) {
        this.base = base;
        setUpLayout();
    }

    @SuppressLint("InflateParams")
    private void setUpLayout() {
        myView = LayoutInflater.from(base).inflate(R.layout.page_starpoint_log, null);
        swype   = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
        lstMain = (ListView)myView.findViewById(R.id.lstMain );

        adapter = new StarPointLogListAdapter(base);
        lstMain.setAdapter(adapter);
        adapter.setOnSkyListener(this);
        lstMain.setOnScrollListener(this);

        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);
    }
    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(view.getId() == R.id.lstMain) {
            boolean enable = false;
            if (lstMain.getChildCount() > 0) {
                // check if the first item of the list is visible
                boolean firstItemVisible = (lstMain.getFirstVisiblePosition() == 0);
                // check if the top of the first item is visible
                boolean topOfFirstItemVisible = (lstMain.getChildAt(0).getTop() == 0);
                // enabling or disabling the refresh layout
                enable = firstItemVisible && topOfFirstItemVisible;
            }
            swype.setEnabled(enable);
            //더보기용
            if(firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
                if(isGetting) {
                    // already loading..so ignore...
                } else {
                    if (adapter.getHasMore()) {
                        if (isLoaded)
                            loadFromServer(false);
                    }
                }
            }
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {}
    @Override public void destroyFragmentView() {}
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override public void OnSkyEvent(SkyEvent event) {
        if(event.obj.getId() == R.id.lstMain) {
            SkyDataMap retval = (SkyDataMap) event.extraValue;
        }
    }
    @Override public void invalidate() { this.isLoaded = false; }
    @Override
    public void viewSelected() {
        if(!isLoaded) {
            this.isLoaded = true;
            loadFromServer(true);
        }
    }

    private void loadFromServer(boolean boolClear) {
        this.needClear = boolClear;
        this.isGetting = true;
        SkyDataMap param = doc.git().getBaseParam();
        if(param == null) {
            base.finish();
            return;
        }
        if(!this.needClear && Util.checkSt(adapter.getLastSeq()))
            param.put("START_SEQ", adapter.getLastSeq());
        Log.d(tag, param.toString());
        SkyWebServiceCaller.webServiceAction(this, "cas", "getStarPointLogList", param, true);
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if(vid==R.id.layNoti) {

        } else {

        }
    }

    @Override public View getFragmentView() { return myView; }
    @Override public void onRefresh() { loadFromServer(true); }

    @Override
    public void webResultCallback(String service, String oper, int result, SkyDataMap response, SkyDataMap param) {
        if (oper.equals("getStarPointLogList")) {
            swype.setRefreshing(false);
            this.isGetting = false;
            if(result==1) {
                SkyDataList lst = response.getAsSkyList("list");
                if(this.needClear) {
                    adapter.setList(lst);
                } else {
                    adapter.addAll(lst);
                }
                if(lst.size() == response.getAsInt("ROW_NUM")) {
                    adapter.setHasMore(true);
                } else {
                    adapter.setHasMore(false);
                }
            } else {
                if(response!=null && response.checkSt("ErrSt")) {
                    Util.toastShort(response.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    private void setUpData() {

    }
}
