/*
 * Shows a refreshable list from the "cas" service's getTopPlsList method and opens a member
 * profile when a row is tapped. The view is built once in the constructor, and the first
 * viewSelected after construction or after invalidate fetches the list; swipe-to-refresh fetches
 * it again. Replies come back to webResultCallback, which stops the refresh spinner and either
 * fills the adapter or shows an error toast. Row taps reach OnSkyEvent from the adapter.
 */
package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pagePointTop
        extends PageFragmentInterface
        implements View.OnClickListener, OnSkyListener, SwipeRefreshLayout.OnRefreshListener {
    private String      tag                              = "pagePointTop";
    // ######################################
    // UI
    // ######################################
    private View        myView                           = null;
    private SwipeRefreshLayout swype = null;
    private ListView    lstMain                          = null;
    // ######################################
    // Variables
    // ######################################
    private PointTopListAdapter adapter;
    /**
     * Lets viewSelected fetch only once per selection cycle; invalidate clears it so the next
     * selection reloads.
     */
    private boolean     isLoaded                         = false;
    
    public final static int REQ_ACT_SEARCH_MEMBER        = 88888;
    
    /**
     * Only the layout is built here; the list is loaded lazily on first selection.
     */
    public pagePointTop(CommonActivity base) {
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
        myView = LayoutInflater.from(base).inflate(R.layout.page_point_top, null);
        lstMain = (ListView)myView.findViewById(R.id.lstMain);
        swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
        
        adapter = new PointTopListAdapter(base);
        lstMain.setAdapter(adapter);
        // Row taps in the list come back to OnSkyEvent through this listener.
        adapter.setOnSkyListener(this);
        
        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);
    }
    
    private void setUpData() {
    }
    
    @Override
    public void OnSkyEvent(SkyEvent e) {
        // Only list events are handled, and the event's extra value is taken to be the tapped row
        // map.
        if (e.obj.getId() == R.id.lstMain) {
            SkyDataMap clickRow = (SkyDataMap)e.extraValue;
            
            // Tapping one's own row, or any row in bypass mode, opens nothing; otherwise the row's
            // USR_SEQ is passed on as TAR_SEQ.
            if (doc.git().isMe(clickRow)) return;
            if (doc.git().isByPass()) return;
            
            Intent oneAct = new Intent(base, OneMemberView.class);
            oneAct.putExtra("TAR_SEQ", clickRow.getAsString("USR_SEQ"));
            // CLEAR_TOP with SINGLE_TOP reuses a OneMemberView already on the back stack instead
            // of stacking another copy.
            oneAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            base.startActivity(oneAct);
        }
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
        // Example: the first selection sets the flag and fetches, and later selections do nothing
        // until invalidate resets it.
        if (isLoaded) return;
        isLoaded = true;
        loadFromServer();
    }
    
    private void loadFromServer() {
        SkyDataMap sData = doc.git().getBaseParam();
        if (sData == null) {
            base.finish();
        }
        // The reply arrives later in webResultCallback under the method name getTopPlsList.
        SkyWebServiceCaller.webServiceAction(this, "cas", "getTopPlsList", sData, true);
    }
    
    @Override
    public void onRefresh() {
        loadFromServer();
    }
    
    @Override
    public void webResultCallback(String service, String method, int _state, SkyDataMap _resDt, SkyDataMap _sendData) {
        if (method.equals("getTopPlsList")) {
            // Stopped for every reply, success or failure, so a failed refresh does not leave the
            // spinner running.
            swype.setRefreshing(false);
            // State 1 means success; otherwise a server ErrSt message is shown if present, else
            // the generic network error string.
            if (_state == 1) {
                SkyDataList sList = _resDt.getAsSkyList("list");
                adapter.setList(sList);
            } else if (_resDt != null && _resDt.checkSt("ErrSt")) {
                Util.toastShort(_resDt.getAsString("ErrSt"));
            } else {
                Util.toastShort(R.string.err_inet_com);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.butSug) {
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
