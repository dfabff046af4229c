/*
 * Shows the talk list stored in the local DB as a ListView page and acts on taps inside its rows.
 * Each time the page is selected, the list is re-queried from DbHelper and handed whole to the
 * adapter. The adapter reports row taps through OnSkyEvent. A tap on the row body opens TalkDlg
 * for that talk. A tap on the delete button sends a "delTalk" web request, and webResultCallback
 * then removes the talk locally by its TLK_SEQ and reloads the list.
 */
package com.sky.and.mania.acts.talk;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageTalk extends PageFragmentInterface
        implements View.OnClickListener, OnSkyListener {

    private String tag = "pageTalk";

    private View myView = null;
    private ListView lstMain = null;

    private TalkListAdapter adapter = null;

    /**
     * base must be assigned before setUpLayout runs, because the inflater and the adapter both use
     * it as their context.
     */
    public pageTalk(Talk _base) {
        base = _base;

        setUpLayout();
        setUpData();
    }

    private void setUpLayout() {
        // Inflated with no parent; getFragmentView hands this view out and the pager container
        // attaches it.
        myView = LayoutInflater.from(base).inflate(
                R.layout.page_talk_talk, null);

        lstMain = (ListView) myView.findViewById(R.id.lstMain);
        adapter = new TalkListAdapter(base);
        lstMain.setAdapter(adapter);
        // Registering this page as the adapter's listener is what routes row taps into OnSkyEvent.
        adapter.setOnSkyListener(this);
    }

    /**
     * Delete-button visibility lives in the adapter; these two methods only pass it through.
     */
    public boolean getDelShow() {
        return adapter.getDelShow();
    }

    public void setDelShow(Boolean show) {
        adapter.setDelShow(show);
    }

    /**
     * 로컬 DB 에서 대화 리스트를 가져와 화면에 뿌린다.
     */
    public void loadTlkListFromLocal() {
        // Each call replaces the adapter's whole list with the full "selectTlkList" result, so
        // nothing is merged with the old rows.
        SkyDataList dbList = DbHelper.getInstance().selectForList("selectTlkList");
        Log.d(tag, dbList.toString());

        adapter.setList(dbList);
    }

    @Override
    public void OnSkyEvent(SkyEvent e) {
        // Only events from lstMain are handled; e.intValue is the item position and e.objValue is
        // the tapped child view, whose id picks the action.
        if (e.obj.getId() == R.id.lstMain) {
            SkyDataMap tlk = (SkyDataMap)adapter.getItem(e.intValue);
            int cid = ((View)e.objValue).getId();
            if(cid==R.id.layRow) {
                // 대화상세로 이동한다.
                Intent intent = new Intent(base, TalkDlg.class);
                intent.putExtra("TLK",tlk.toTransString());
                // CLEAR_TOP with SINGLE_TOP reuses a TalkDlg already on the stack instead of
                // stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                base.startActivity(intent);
            } else if(cid==R.id.butDel) {
                SkyDataMap param = doc.git().getBaseParam();

                // With no base parameters the host activity is closed and no delete request is
                // sent.
                if(param==null) {
                    base.finish();
                    return;
                }

                // TLK_SEQ travels in the request params, which come back as Param in
                // webResultCallback and identify the talk to delete locally.
                param.put("TLK_SEQ", tlk.getAsString("TLK_SEQ"));
                SkyWebServiceCaller.webServiceAction(this, "maniam",
                        "delTalk", param, true);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#destroyFragmentView()
     */
    @Override
    public void destroyFragmentView() {

    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#invalidate()
     */
    @Override
    public void invalidate() {

    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#viewSelected()
     */
    @Override
    public void viewSelected() {
        // Reloading on every selection makes talks changed by other screens show up when the user
        // returns to this page.
        loadTlkListFromLocal();
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#getFragmentView()
     */
    @Override
    public View getFragmentView() {
        return myView;
    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#webResultCallback(java.lang.String, java.lang.String, int, com.sky.and.data.SkyDataMap, com.sky.and.data.SkyDataMap)
     */
    @Override
    public void webResultCallback(String ServiceName, String ActionName, int Result, SkyDataMap ResultData, SkyDataMap Param) {
        // For "getMdaList", success does nothing; failure shows the server's ErrSt text if
        // present, otherwise the generic network error string.
        if (ActionName.equals("getMdaList")) {
            if (Result == 1) {
            } else {
                if (ResultData != null && ResultData.checkSt("ErrSt")) {
                    Util.toastShort(ResultData.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        } else if(ActionName.equals("delTalk")) {
            // The local record is deleted before the reload so the refreshed list no longer
            // contains the talk.
            doc.git().deleteTlkSeq(Param.getAsString("TLK_SEQ"));
            loadTlkListFromLocal();
        }
    }

    private void setUpData() {
    }

}
