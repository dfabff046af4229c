/*
 * Builds a page that shows the user's chosen suggester (nickname and thumbnail) with buttons to
 * pick or remove one, above a refreshable list fetched from the "cas" service. The view is
 * inflated and wired once in the constructor, and the first viewSelected after construction or
 * after invalidate requests getSugList; swipe-to-refresh requests it again. Picking opens
 * SearchMember for a result, which onActivityResult turns into a setSugUser call, while removing
 * goes through a confirm dialog into delSugUser. All replies land in webResultCallback, where each
 * successful reply redraws the header through setSugUserUi.
 */
package com.sky.and.mania.acts.cas;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.SearchMember;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class pagePointSug
    extends PageFragmentInterface
    implements View.OnClickListener, OnSkyListener, ConfirmCallback, SwipeRefreshLayout.OnRefreshListener {
    private String      tag                              = "pagePointSug";
    // ######################################
    // UI
    // ######################################
    private View        myView                           = null;
    private ImageView   ivSugImg                         = null;
    private TextView    tvSugNick                        = null;
    private View        butSug                           = null;
    private View        butSugDel                        = null;
    private SwipeRefreshLayout swype = null;
    private ListView    lstMain                          = null;
    // ######################################
    // Variables
    // ######################################
    
    private PointSugListAdapter adapter;
    /**
     * Lets viewSelected fetch only once per selection cycle; invalidate clears it so the next
     * selection reloads.
     */
    private boolean     isLoaded                         = false;
    
    /**
     * Request code given to startActivityForResult for the member picker; onActivityResult acts
     * only on replies carrying it.
     */
    public final static int REQ_ACT_SEARCH_MEMBER        = 88888;
    /**
     * Tags the delete confirmation so confirmDialogResult can tell it apart.
     */
    private final static int CONFIRM_WHAT_DEL_SUG        = 80008;
    
    /**
     * base is assigned first because both setup steps use it as the context; no data is requested
     * here, and the first load waits for viewSelected.
     */
    public pagePointSug(CommonActivity base) {
        this.base = base;
        setUpLayout();
        setUpData();
    }
    
    @Override
    public void destroyFragmentView() {
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
    
    private void setUpLayout() {
        // Inflated without a parent; the host gets it through getFragmentView.
        myView = LayoutInflater.from(base).inflate(R.layout.page_point_sug, null);
        ivSugImg = (ImageView)myView.findViewById(R.id.ivSugImg);
        butSug = myView.findViewById(R.id.butSug);
        butSugDel = myView.findViewById(R.id.butSugDel);
        tvSugNick = (TextView)myView.findViewById(R.id.tvSugNick);
        lstMain = (ListView)myView.findViewById(R.id.lstMain);
        swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
        
        butSug.setOnClickListener(this);
        butSugDel.setOnClickListener(this);
        
        adapter = new PointSugListAdapter(base);
        lstMain.setAdapter(adapter);
        // Row taps in the list come back to OnSkyEvent through this listener.
        adapter.setOnSkyListener(this);
        
        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);
    }
    
    /**
     * Appends the explanation strings to whatever text the layout already holds in the two views.
     */
    private void setUpData() {
        ((TextView)myView.findViewById(R.id.tvExp1)).append(new SpannableStringBuilder(Util.getString(R.string.exp_pnt_sug1)));
        ((TextView)myView.findViewById(R.id.tvExp2)).append(new SpannableStringBuilder(Util.getString(R.string.exp_pnt_sug2)));
    }
    
    @Override
    public void OnSkyEvent(SkyEvent e) {
        // Only list events are handled, and the event's extra value is taken to be the tapped row
        // map.
        if (e.obj.getId() == R.id.lstMain) {
            SkyDataMap clickRow = (SkyDataMap)e.extraValue;
            
            // Tapping one's own row, or any row in bypass mode, opens nothing.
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
        // Example: the first selection sets the flag and fetches, and switching away and back does
        // nothing until invalidate resets it.
        if (isLoaded) return;
        isLoaded = true;
        loadFromServer();
    }
    
    private void loadFromServer() {
        SkyDataMap sData = doc.git().getBaseParam();
        if (sData == null) {
            base.finish();
        }
        // The reply arrives later in webResultCallback under the method name getSugList.
        SkyWebServiceCaller.webServiceAction(this, "cas", "getSugList", sData, true);
    }
    
    @Override
    public void onRefresh() {
        loadFromServer();
    }
    
    @Override
    public void webResultCallback(String service, String method, int _state, SkyDataMap _resDt, SkyDataMap _sendData) {
        if (method.equals("getSugList")) {
            // Stopped for every getSugList reply, success or failure, so a failed refresh does not
            // leave the spinner running.
            swype.setRefreshing(false);
            // State 1 means success; otherwise a server ErrSt message is shown if present, else
            // the generic network error string.
            if (_state == 1) {
                SkyDataList sList = _resDt.getAsSkyList("list");
                SkyDataMap priData = _resDt.getAsSkyMap("pnt");
                // One reply carries both the header's suggester under "pnt" and the list, so a
                // single call refreshes the whole page.
                setSugUserUi(priData);
                adapter.setList(sList);
            } else if (_resDt != null && _resDt.checkSt("ErrSt")) {
                Util.toastShort(_resDt.getAsString("ErrSt"));
            } else {
                Util.toastShort(R.string.err_inet_com);
            }
        } else if (method.equals("setSugUser")) {
            if (_state == 1) {
                SkyDataMap priData = _resDt.getAsSkyMap("pnt");
                setSugUserUi(priData);
            } else if (_resDt != null && _resDt.checkSt("ErrSt")) {
                Util.toastShort(_resDt.getAsString("ErrSt"));
            } else {
                Util.toastShort(R.string.err_inet_com);
            }
        } else if (method.equals("delSugUser")) {
            if (_state == 1) {
                SkyDataMap priData = _resDt.getAsSkyMap("pnt");
                setSugUserUi(priData);
            } else if (_resDt != null && _resDt.checkSt("ErrSt")) {
                Util.toastShort(_resDt.getAsString("ErrSt"));
            } else {
                Util.toastShort(R.string.err_inet_com);
            }
        }
    }
    
    private void setSugUserUi(SkyDataMap _priData) {
        // A null map or an unset SUG_SEQ counts as no suggester, so the delete button is hidden
        // and a placeholder prompt and default image are shown.
        if (_priData == null || _priData.checkSt("SUG_SEQ") == false) {
            butSugDel.setVisibility(View.GONE);
            tvSugNick.setText(Util.getString(R.string.senten_pnt_sug));
            ivSugImg.setImageResource(R.drawable.unkown_prf);
        } else {
            tvSugNick.setText(_priData.getAsString("SUG_NICK"));
            butSugDel.setVisibility(View.VISIBLE);
            // In bypass mode a fixed drawable stands in for the remote thumbnail; otherwise the
            // shared image loader fetches it by SUG_SEQ.
            if (doc.git().isByPass()) {
                ivSugImg.setImageResource(R.drawable.sel_sex_male);
            } else {
                ChangImgLoader.getInstance().addToList(_priData.getAsString("SUG_SEQ"), ivSugImg, R.string.prfThumbImgUrl, base,
                    250);
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.butSug) {
            Intent targetAct = new Intent(base, SearchMember.class);
            targetAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            targetAct.putExtra("HAS_RES_YN", "Y");
            targetAct.putExtra("TITLE", Util.getString(R.string.phase_pnt_select_sug));
            // The picked member is expected back in onActivityResult under REQ_ACT_SEARCH_MEMBER.
            base.startActivityForResult(targetAct, REQ_ACT_SEARCH_MEMBER);
        } else if (viewId == R.id.butSugDel) {
            // Nothing is sent here; confirmDialogResult sends the delete only when the user
            // accepts.
            ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_DEL_SUG, Util.getString(R.string.phase_want_del_pnt_sug),
                Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored, and a result without a RESULT
        // string is dropped below.
        if (requestCode == REQ_ACT_SEARCH_MEMBER && resultCode == Activity.RESULT_OK) {
            SkyDataMap targetDt = new SkyDataMap();
            String resSt = data.getStringExtra("RESULT");
            if (resSt == null) return;
            // The picker returns the chosen member as a serialized string, parsed back into a map
            // so USR_SEQ can be read.
            targetDt.parseFromTransSt(resSt);
            Log.d(tag, "target : " + targetDt.toString());
            
            SkyDataMap sData = doc.git().getBaseParam();
            // The chosen member's USR_SEQ travels as SUG_SEQ on top of the base parameters.
            sData.put("SUG_SEQ", targetDt.getAsString("USR_SEQ"));
            SkyWebServiceCaller.webServiceAction(this, "cas", "setSugUser", sData, true);
        }
    }
    
    @Override
    public void confirmDialogResult(boolean _isToDo, int _confirmWhat, Object _extraValue) {
        // A declined dialog does nothing.
        if (_isToDo) {
            if (_extraValue != null) {
                SkyDataMap data = (SkyDataMap)_extraValue;
            }
            switch (_confirmWhat) {
                case CONFIRM_WHAT_DEL_SUG: {
                    // Only the base parameters are sent; the reply's pnt map redraws the header in
                    // webResultCallback.
                    SkyWebServiceCaller.webServiceAction(this, "cas", "delSugUser", doc.git().getBaseParam(), true);
                    break;
                }
            }
        }
    }
}
