package com.sky.and.mania.acts.nmc;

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
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class pageNmcDlg extends PageFragmentInterface implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnSkyListener, ConfirmCallback {
    private final static int CONFIRM_CHAT_EXIT = 121321;
    private final static int CONFIRM_ASK_REFUSE = 243222;
    private final static int CONFIRM_CANCEL = 243223;
    private final static int CONFIRM_ASK_BLOCK = 243224;
    private final static int CONFIRM_WHAT_ASK_SND_POS = 65459;
    public static boolean isLoaded = false;
    private String tag = "pageMmcDlg";
    private View myView = null;
    private SwipeRefreshLayout swype = null;
    private ListView lstMain = null;
    private NmcListAdatper adapter;
    private boolean isGetting = false;
    private SkyDataMap afterPayObj = null;

    public pageNmcDlg(Nmc base) {
        super();
        this.base = base;
        isLoaded = false;
        setUpLayout();
        setUpData();
    }

    private void setUpLayout() {
        myView = LayoutInflater.from(base).inflate(R.layout.page_nmc_dlg, null);
        swype = (SwipeRefreshLayout) myView.findViewById(R.id.swype);
        lstMain = (ListView) myView.findViewById(R.id.lstMain);
        adapter = new NmcListAdatper(base);
        lstMain.setAdapter(adapter);
        adapter.setOnSkyListener(this);
        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);
    }

    @Override
    public void OnSkyEvent(SkyEvent e) {
        if (e.obj.getId() != R.id.lstMain) return;
        SkyDataMap one = (SkyDataMap) e.extraValue;
        int id = ((View) e.objValue).getId();
        if (id == R.id.butCancel) {
            ConfirmDialog.pushConfirm(this, CONFIRM_CANCEL, Util.getString(R.string.form_nmc_want_canel_ask, one), Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), one);
        } else if (id == R.id.butRefuse) {
            if (!one.isEqual("NMC_FLG", "ASKD")) return;
            ConfirmDialog.pushConfirm(this, CONFIRM_ASK_REFUSE, Util.getString(R.string.form_nmc_want_refuse_ask, one), Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), one);
        } else if (id == R.id.butBlock) {
            ConfirmDialog.pushConfirm(this, CONFIRM_ASK_BLOCK, Util.getString(R.string.form_nmc_want_block_ask, one), Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), one);
        } else if (id == R.id.butView) {
            Intent intent = new Intent(base, NmcDlg.class);
            intent.putExtra("DATA", one.toTransString());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            base.startActivity(intent);
        } else if (id == R.id.butAppr) {
            afterPayObj = new SkyDataMap();
            afterPayObj.put("OBJ", one);
            afterPayObj.put("ACT", "APPNMC");
            doSomethingWithPayCheck();
        } else if (id == R.id.butExt) {
            exitChat(one);
        } else if (id == R.id.ivUsrImg) {
            Intent intent = new Intent(base, OneMemberView.class);
            intent.putExtra("TAR_SEQ", one.getAsString("TAR_SEQ"));
            intent.putExtra("MODE", "NMC");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            base.startActivity(intent);
        }
    }

    private void doSomethingWithPayCheck() {
        SkyDataMap one = (SkyDataMap) afterPayObj.getAsSkyMap("OBJ");
        if (afterPayObj.isEqual("ACT", "APPNMC")) {
            SkyDataMap sendParam = doc.git().getBaseParam();
            sendParam.put("NMC_SEQ", one.getAsString("NMC_SEQ"));
            sendParam.put("TAR_TLK_NM", one.getAsString("TAR_TLK_NM"));
            sendParam.put("TAR_SEQ", one.getAsString("TAR_SEQ"));
            SkyWebServiceCaller.webServiceAction(this, "nmc", "nmcAskApprove", sendParam, true);
        }
        afterPayObj = null;
    }

    public void exitChat(SkyDataMap one) {
        if (one.isEqual("NMC_FLG", "EXT")) {
            confirmDialogResult(true, CONFIRM_CHAT_EXIT, one);
        } else if (one.isEqual("NMC_FLG", "ING")) {
            ConfirmDialog.pushConfirm(this, CONFIRM_CHAT_EXIT, Util.getString(R.string.form_nmc_want_exit, one), Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), one);
        }
    }

    @Override
    public void invalidate() {
        isLoaded = false;
    }

    @Override
    public void viewSelected() {
        if (!isLoaded) {
            loadFromServer();
        } else if (afterPayObj != null) {
            doSomethingWithPayCheck();
        }
    }

    @Override
    public void onRefresh() {
        loadFromServer();
    }

    public void loadFromServer() {
        isGetting = true;
        isLoaded = true;
        SkyWebServiceCaller.webServiceAction(this, "nmc", "getMyNmcList", doc.git().getBaseParam(), true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public View getFragmentView() {
        return myView;
    }

    private Nmc getBase() {
        return (Nmc) base;
    }

    @Override
    public void webResultCallback(String actionName, String proc, int rst, SkyDataMap obj, SkyDataMap sndparam) {
        if (proc.equals("getMyNmcList")) {
            swype.setRefreshing(false);
            isGetting = false;
            if (rst == 1) {
                SkyDataList source = obj.getAsSkyList("list");
                if (adapter.setList(source)) base.touchBadge();
            } else if (obj == null || !obj.checkSt("ErrSt")) {
                Util.toastShort(R.string.err_inet_com);
            } else {
                Util.toastShort(obj.getAsString("ErrSt"));

            }
        } else if (proc.equals("nmcAskDenyCancel")) {
            if (rst == 1) {
                SkyDataMap newSource = obj.getAsSkyMap("nmc");
                if (newSource != null) {
                    getBase().processMyNmc(newSource);
                }
                Util.toastShort(R.string.senten_proccess_done);
                loadFromServer();
            } else if (obj == null || !obj.checkSt("ErrSt")) {
                Util.toastShort(R.string.err_inet_com);
            } else {
                Util.toastShort(obj.getAsString("ErrSt"));
            }
        } else if (proc.equals("nmcBlock")) {
            if (rst == 1) {
                SkyDataMap newSource = obj.getAsSkyMap("nmc");
                if (newSource != null) {
                    getBase().processMyNmc(newSource);
                }
                Util.toastShort(R.string.senten_proccess_done);
                loadFromServer();
            } else if (obj == null || !obj.checkSt("ErrSt")) {
                Util.toastShort(R.string.err_inet_com);
            } else {
                Util.toastShort(obj.getAsString("ErrSt"));
            }
        } else if (proc.equals("nmcAskApprove")) {
            if (rst == 1) {
                invalidate();
                Intent intent = new Intent(base, NmcDlg.class);
                intent.putExtra("DATA", sndparam.toTransString());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                base.startActivity(intent);
            } else if (rst == -2 || rst == -1) {
                loadFromServer();
                if (obj == null || !obj.checkSt("ErrSt")) {
                    Util.toastShort(R.string.err_inet_com);
                } else {
                    Util.toastShort(obj.getAsString("ErrSt"));
                }
            } else if (obj == null || !obj.checkSt("ErrSt")) {
                Util.toastShort(R.string.err_inet_com);
            } else {
                Util.toastShort(obj.getAsString("ErrSt"));
            }
        } else if (proc.equals("nmcChatExit")) {
            if (rst == 1) {
                loadFromServer();
            } else if (obj == null || !obj.checkSt("ErrSt")) {
                Util.toastShort(R.string.err_inet_com);
            } else {
                Util.toastShort(obj.getAsString("ErrSt"));
            }
        }
    }

    @Override
    public void destroyFragmentView() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent dat) {

    }

    @Override
    public void confirmDialogResult(boolean isYes, int requestCode, Object ext) {
        if (!isYes) return;
        if (requestCode == CONFIRM_CANCEL) {
            SkyDataMap one = (SkyDataMap) ext;
            SkyDataMap sendParam = doc.git().getBaseParam();
            sendParam.put("NMC_SEQ", one.getAsString("NMC_SEQ"));
            sendParam.put("TAR_TLK_NM", one.getAsString("TAR_TLK_NM"));
            sendParam.put("TAR_USR_SEQ", one.getAsString("TAR_USR_SEQ"));
            SkyWebServiceCaller.webServiceAction(this, "nmc", "nmcAskDenyCancel", sendParam, true);
        } else if (requestCode == CONFIRM_ASK_REFUSE) {
            SkyDataMap one = (SkyDataMap) ext;
            SkyDataMap sendParam = doc.git().getBaseParam();
            sendParam.put("NMC_SEQ", one.getAsString("NMC_SEQ"));
            sendParam.put("TAR_TLK_NM", one.getAsString("TAR_TLK_NM"));
            sendParam.put("TAR_USR_SEQ", one.getAsString("TAR_USR_SEQ"));
            SkyWebServiceCaller.webServiceAction(this, "nmc", "nmcAskDenyCancel", sendParam, true);
        } else if (requestCode == CONFIRM_ASK_BLOCK) {
            SkyDataMap one = (SkyDataMap) ext;
            SkyDataMap sendParam = doc.git().getBaseParam();
            sendParam.put("NMC_SEQ", one.getAsString("NMC_SEQ"));
            sendParam.put("TAR_TLK_NM", one.getAsString("TAR_TLK_NM"));
            sendParam.put("TAR_SEQ", one.getAsString("TAR_SEQ"));
            SkyWebServiceCaller.webServiceAction(this, "nmc", "nmcBlock", sendParam, true);

        } else if (requestCode == CONFIRM_CHAT_EXIT) {
            SkyDataMap one = (SkyDataMap) ext;
            SkyDataMap sendParam = doc.git().getBaseParam();
            sendParam.put("NMC_SEQ", one.getAsString("NMC_SEQ"));
            SkyWebServiceCaller.webServiceAction(this, "nmc", "nmcChatExit", sendParam, true);
        }
    }

    private void setUpData() {

    }

    public void onScrollStateChanged(AbsListView listView, int scrollState) {
    }

}
