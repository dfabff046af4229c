/*
 * Paged list of heart withdrawal requests from cas/getPstOutList. Every tab selection and every
 * pull-to-refresh reloads from the start and replaces the list. Scrolling to the bottom appends
 * the next page, which starts after the adapter's last sequence. needClear picks replace or append
 * in the callback, and isGetting stops a second request while one is in flight. Pull-to-refresh is
 * enabled only while the list is scrolled to its very top.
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

public class pagePstOutList
    extends PageFragmentInterface
    implements OnSkyListener, SwipeRefreshLayout.OnRefreshListener,
    AbsListView.OnScrollListener {
    private String      tag              = "pagePstOutList";
    
    // ######################################
    // UI
    // ######################################
    private View        myView           = null;
    private SwipeRefreshLayout swype = null;
    private ListView    lstMain          = null;
    
    // ######################################
    // Variables
    // ######################################
    private PstOutListAdapter adapter;
    /**
     * Set after the first request so scroll paging can start only after an initial load has been
     * asked for.
     */
    private boolean     isLoaded         = false;
    /**
     * Read by webResultCallback to choose between setList and addAll, so it always reflects the
     * latest request.
     */
    private boolean     needClear        = false;
    /**
     * True from request until reply, whether the reply succeeds or fails.
     */
    private boolean     isGetting        = false;
    
    public pagePstOutList(CommonActivity base) {
        this.base = base;
        setUpLayout();
    }
    
    @Override
    public void destroyFragmentView() {
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
    
    private void setUpLayout() {
        myView = LayoutInflater.from(base).inflate(R.layout.page_pstout_list, null);
        swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
        lstMain = (ListView)myView.findViewById(R.id.lstMain);
        
        adapter = new PstOutListAdapter(base);
        lstMain.setAdapter(adapter);
        adapter.setOnSkyListener(this);
        lstMain.setOnScrollListener(this);
        
        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);
    }
    
    @Override
    public void OnSkyEvent(SkyEvent e) {
        // Row events from the adapter are received but not acted on.
        int viewId = e.obj.getId();
    }
    
    @Override
    public View getFragmentView() {
        return myView;
    }
    
    @Override
    public void invalidate() {
        isLoaded = false;
    }
    
    @Override
    public void viewSelected() {
        // 인출 신청(pagePstOutForm) 뒤에도 새 목록을 보이도록 탭이 선택될 때마다 다시 읽는다.
        loadFromServer(true);
        // Paging by scroll is allowed only once this is true.
        isLoaded = true;
    }
    
    private void loadFromServer(boolean _needClear) {
        // Stored in a field because the reply callback must know which kind of request it answers.
        needClear = _needClear;
        isGetting = true;
        
        SkyDataMap sData = doc.git().getBaseParam();
        
        // A full reload sends no START_SEQ; an append sends the adapter's last sequence so the
        // server continues after it.
        if (needClear == false && Util.checkSt(adapter.getLastSeq())) {
            sData.put("START_SEQ", adapter.getLastSeq());
        }
        Log.d(tag, sData.toString());
        SkyWebServiceCaller.webServiceAction(this, "cas", "getPstOutList", sData, true);
    }
    
    @Override
    public void onRefresh() {
        loadFromServer(true);
    }
    
    @Override
    public void webResultCallback(String service, String method, int _state, SkyDataMap _resDt, SkyDataMap _sendData) {
        if (method.equals("getPstOutList")) {
            // The spinner and the in-flight flag are cleared on any outcome, so a failed request
            // does not block later paging.
            swype.setRefreshing(false);
            isGetting = false;
            if (_state == 1) {
                SkyDataList sList = _resDt.getAsSkyList("list");
                if (needClear) {
                    adapter.setList(sList);
                } else {
                    adapter.addAll(sList);
                }
                // A full page means there may be more; with ROW_NUM 20, a list of 20 keeps paging
                // on, while 7 turns it off.
                if (sList.size() == _resDt.getAsInt("ROW_NUM")) {
                    adapter.setHasMore(true);
                } else {
                    adapter.setHasMore(false);
                }
            } else if (_resDt != null && _resDt.checkSt("ErrSt")) {
                Util.toastShort(_resDt.getAsString("ErrSt"));
            } else {
                Util.toastShort(R.string.err_inet_com);
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view.getId() == R.id.lstMain) {
            boolean enable = false;
            // With no child rows the swipe stays disabled; otherwise it is enabled only when row 0
            // is first and its top edge sits at 0.
            if (lstMain.getChildCount() > 0) {
                // check if the first item of the list is visible
                boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
                // check if the top of the first item is visible
                boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
                // enabling or disabling the refresh layout
                enable = firstItemVisible && topOfFirstItemVisible;
            }
            swype.setEnabled(enable);
            
            // Fires when the last rows are on screen; with 30 items, 10 visible and the first
            // visible at 20, 20 >= 20 triggers. An empty list never triggers.
            if (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
                // Skips while a request is pending, since onScroll fires many times during one
                // fling.
                if (isGetting) return;
                if (adapter.getHasMore() && isLoaded) {
                    loadFromServer(false);
                }
            }
        }
    }
}
