/*
 * Shows a filterable, paged list of users of one sex inside an Nmc host screen, loaded from the
 * "nmc" service's "getNmcUserList" action. Purpose, location, minimum-age and maximum-age filters
 * are each backed by a code list. Picking a value in a ComboSelectDialog updates that filter's
 * label and reloads the list from the first page. Scrolling to the bottom appends the next page,
 * keyed by the adapter's last order value, while pull-to-refresh replaces the list. When the host
 * is position-based, each result page is ordered by distance in the callback. Tapping a row opens
 * a profile, and the ask button goes through a pay check before opening an ask dialog whose OK
 * result is handed to the host.
 */
package com.sky.and.mania.acts.nmc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.acts.util.MapCompareAsFloat;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.CodeData;
import com.sky.and.util.ComboSelectDialog;
import com.sky.and.util.Util;

import java.util.Collections;

public class pageNmcUser extends PageFragmentInterface implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnSkyListener, AbsListView.OnScrollListener, DialogInterface.OnDismissListener {
    private String tag = "pageNmcUser";
    private View myView = null;
    private TextView tvPurSt=null, tvLocSt=null, tvMinAge=null, tvMaxAge=null;
    private SwipeRefreshLayout swype = null;
    private ListView lstMain=null;
    private NmcUserListAdaterInterface adapter;
    /**
     * isLoaded is set after the first load in viewSelected and cleared by invalidate, so the next
     * selection reloads. isGetting blocks further page loads while a request is in flight.
     * isRefresh tells the callback whether to replace or append.
     */
    private boolean isLoaded=false;
    private boolean isGetting=false;
    private boolean isRefresh=false;
    private String WHAT="M";	// M or F 이다.
    private SkyDataList dsPur=null,dsLoc=null,dsMin=null,dsMax=null;
    private String listmode = "NOR";	// NOR or THUMB.

    // 유료버전에서 사용하기 위한 것이다.
    private SkyDataMap afterPayObj=null;

    private static final int ACT_BRD_VIEW = 100023;
    public void removeUser(String tarsq) {
        adapter.removeUser(tarsq);
        adapter.notifyDataSetChanged();
    }

    /**
     * Each filter list gets an "all" entry with a blank CD, marked selected, at index 0. dsMin and
     * dsMax come from two separate calls, so their selections are independent.
     */
    public pageNmcUser(Nmc base, String what) {
        this.base = base; WHAT=what;

        dsPur = CodeData.getNmcPur();
        dsLoc = CodeData.getLoc();
        dsMin = CodeData.getAge(Util.getString(R.string.word_age));
        dsMax = CodeData.getAge(Util.getString(R.string.word_age));

        SkyDataMap map = new SkyDataMap();
        map.put("CNT", Util.getString(R.string.phase_allloc));
        map.put("CD", ""); map.put("SELECT_YN", "Y");
        dsLoc.add(0, map);
        map = new SkyDataMap();
        map.put("CNT", Util.getString(R.string.phase_alltit));
        map.put("CD", ""); map.put("SELECT_YN", "Y");
        dsPur.add(0, map);

        // listmode must be read before setUpLayout, because the adapter type is chosen from it
        // there.
        String mode=getBase().getIntent().getStringExtra("LIST");
        if(mode!=null) listmode = mode;
        Log.d(tag, listmode);

        setUpLayout();
        setUpData();
    }

    private void setUpLayout() {
        myView = LayoutInflater.from(base).inflate(R.layout.page_nmc_user, null);
        tvPurSt = (TextView) myView.findViewById(R.id.tvPurSt);
        tvLocSt = (TextView) myView.findViewById(R.id.tvLocSt);
        tvMinAge = (TextView) myView.findViewById(R.id.tvMinAge);
        tvMaxAge = (TextView) myView.findViewById(R.id.tvMaxAge);

        myView.findViewById(R.id.butPurSt).setOnClickListener(this);
        myView.findViewById(R.id.butLocSt).setOnClickListener(this);
        myView.findViewById(R.id.butMinAge).setOnClickListener(this);
        myView.findViewById(R.id.butMaxAge).setOnClickListener(this);

        swype = (SwipeRefreshLayout) myView.findViewById(R.id.swype);
        lstMain= (ListView) myView.findViewById(R.id.lstMain);
        lstMain.setOnScrollListener(this);

        // "THUMB" picks the thumbnail adapter and any other value picks the normal one. Both are
        // cast to BaseAdapter for the ListView.
        if("THUMB".equals(listmode)) adapter = new NmcUserThumbListAdatper(base);
        else adapter = new NmcUserListAdatper(base);
        lstMain.setAdapter((BaseAdapter)adapter);
        adapter.setOnSkyListener(this);

        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);

        // The location button is hidden when the nmc_loc_yn resource is "N". dsLoc keeps its
        // preselected "all" entry.
        if("N".equals(getBase().getResources().getString(R.string.nmc_loc_yn)))
            myView.findViewById(R.id.butLocSt).setVisibility(View.GONE);
    }
    private void setUpData() {
        CodeData.setLabel(tvPurSt, dsPur);
        CodeData.setLabel(tvLocSt, dsLoc);
        CodeData.setLabel(tvMinAge, dsMin);
        CodeData.setLabel(tvMaxAge, dsMax);
    }

    /**
     * The adapter reports row events with the user map in extraValue and the clicked view in
     * objValue. The view's tag tells the ask button apart from the row itself.
     */
    @Override public void OnSkyEvent(SkyEvent event) {
        if(event.obj.getId()==R.id.lstMain) {
            SkyDataMap usrObj = (SkyDataMap) event.extraValue;

            View butObj = (View)event.objValue;
            String tag = (String) butObj.getTag();

            // The pending action is stored before the pay test. If the user must still pay, the
            // pay page opens as a popup and afterPayObj survives, so the action can run when this
            // page is selected again.
            if("butAsk".equals(tag)) {
                afterPayObj = new SkyDataMap();
                afterPayObj.put("OBJ", usrObj);
                afterPayObj.put("ACT", "ASKNMC");
                if(Nmc.ispay && !doc.git().isPayed() && !doc.git().hasEnoughPnt()) {
                    Intent inn = new Intent(base, doc.git().getPayActClass());    // 결제 페이지이다.
                    inn.putExtra("AS_POP", "Y");
                    inn.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    base.startActivity(inn);
                    return;
                }
                doSomethingWithPayCheck();
            } else if("layOne".equals(tag)) {
                // Tapping your own row opens MyInfo. Any other row opens OneMemberView for that
                // user's USR_SEQ in NMC mode.
                if(doc.git().isMe(usrObj, "USR_SEQ")) {
                    Intent i = new Intent(getBase(), MyInfo.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getBase().startActivity(i);
                } else {
                    Intent i = new Intent(base, OneMemberView.class);
                    i.putExtra("TAR_SEQ", usrObj.getAsString("USR_SEQ"));
                    i.putExtra("MODE", "NMC");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    base.startActivity(i);
                }
            }
        }
    }

    /**
     * Callers in this class only reach this method with afterPayObj set. In pay mode it re-checks
     * payment or points and shows a toast if still not allowed. afterPayObj is cleared on both
     * paths, so a pending action runs at most once.
     */
    private void doSomethingWithPayCheck() {
        if(Nmc.ispay && ((Nmc.ispay && !doc.git().isPayed() && !doc.git().hasEnoughPnt()) || afterPayObj==null)) {
            Util.toastShort(R.string.senten_only_payuser);
            afterPayObj = null;
            return;
        }

        SkyDataMap obj = afterPayObj.getAsSkyMap("OBJ");
        if(afterPayObj.isEqual("ACT", "ASKNMC")) {
            // Copies the host's own ASK_TMP_ST into the target user map before the dialog reads
            // it.
            obj.put("ASK_TMP_ST", getBase().getMyNmc().getAsString("ASK_TMP_ST"));
            NmcAskDlg dlg = new NmcAskDlg(base, obj);
            // The dismiss listener routes the dialog's response to onDismiss.
            dlg.setOnDismissListener(this);
        }

        afterPayObj=null;
    }

    @Override public void invalidate() {isLoaded=false;}
    /**
     * The first selection triggers a full load. Later selections resume any action left pending by
     * the pay page.
     */
    @Override public void viewSelected() {
        if(isLoaded==false) {
            loadFromServer(true); isLoaded=true;
        } else {
            if(afterPayObj!=null) doSomethingWithPayCheck();
        }
    }

    @Override public void onRefresh() {loadFromServer(true);}
    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
    /**
     * Runs on every scroll. It gates swipe-to-refresh and triggers paging.
     */
    @Override public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if(view.getId()==R.id.lstMain) {
            // swype 을 처리한다.
            boolean enable = false;
            // Refresh is enabled only when row 0 is visible with its top at 0, so pulling down
            // while scrolled into the list scrolls instead of refreshing.
            if(lstMain.getChildCount() > 0){
                // check if the first item of the list is visible
                boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
                // check if the top of the first item is visible
                boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
                // enabling or disabling the refresh layout
                enable = firstItemVisible && topOfFirstItemVisible;
            }
            swype.setEnabled(enable);

            // 이제 더 해야 하는지를 처리한다.
            if(firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
                if(isGetting) return;
                if(adapter.getHasMore() && isLoaded) {
                    loadFromServer(false);
                }
            }
        }
    }

    /**
     * Builds the request from the base parameters, the sex value and the geo flag, plus each
     * filter whose selected entry has a CD. isGetting stays true until webResultCallback clears
     * it.
     */
    private void loadFromServer(boolean isRefreshing) {
        isGetting=true; isRefresh=isRefreshing;
        String sGeo=getBase().isPosBase?"Y":"N";

        SkyDataMap param = doc.git().getBaseParam();
        param.put("SEX", WHAT);	// 이게 남녀구분값이다.
        param.put("GEO_YN", sGeo);	// GEO 용 이다.

        SkyDataMap pur = CodeData.getSelected(dsPur);
        SkyDataMap loc = CodeData.getSelected(dsLoc);
        SkyDataMap miage = CodeData.getSelected(dsMin);
        SkyDataMap maage = CodeData.getSelected(dsMax);
        if(pur!=null&&pur.checkSt("CD")) {	// 값이 있는 경우에만 적용한다.
            param.put("PUR_CD", pur.getAsString("CD"));
        }
        if(loc!=null&&loc.checkSt("CD")) {
            param.put("LOC_CD", loc.getAsString("CD"));
        }
        if(miage!=null&&miage.checkSt("CD")) {
            param.put("MIN_AGE", miage.getAsString("CD"));
        }
        if(maage!=null&&maage.checkSt("CD")) {
            param.put("MAX_AGE", maage.getAsString("CD"));
        }

        // Only appends send LST_ORD, so the server continues after the last shown row. A refresh
        // starts from the top.
        if(isRefresh==false&&adapter.getLastOrd()!=null) param.put("LST_ORD", adapter.getLastOrd());

        // The reply arrives in webResultCallback together with the parameters sent, which is where
        // GEO_YN is read back.
        SkyWebServiceCaller.webServiceAction(this, "nmc", "getNmcUserList", param, true);
    }
    /**
     * Each dialog carries a key ("loc", "pur", "minage" or "maxage") that onDismiss returns as
     * WHAT to pick the matching list and label.
     */
    @Override public void onClick(View v) {
        final int id= v.getId();
        if(id == R.id.butLocSt) {
            new ComboSelectDialog(base, Util.getString(R.string.phase_sel_loc), dsLoc, "CNT", "loc").setOnDismissListener(this);
        } else if(id == R.id.butPurSt) {
            new ComboSelectDialog(base, Util.getString(R.string.phase_nmc_pur), dsPur, "CNT", "pur").setOnDismissListener(this);
        } else if(id == R.id.butMinAge) {
            new ComboSelectDialog(base, Util.getString(R.string.phase_min_age), dsMin, "CNT", "minage").setOnDismissListener(this);
        } else if(id == R.id.butMaxAge) {
            new ComboSelectDialog(base, Util.getString(R.string.phase_max_age), dsMax, "CNT", "maxage").setOnDismissListener(this);
        }
    }
    @Override public View getFragmentView() {return myView;}
    @Override public void destroyFragmentView() {}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    /**
     * The spinner and isGetting are reset on success and failure alike, so paging can resume after
     * an error.
     */
    @Override public void webResultCallback(String serviceName, String actName, int resultAction, SkyDataMap jObj, SkyDataMap sendParamObj) {
        if(actName.equals("getNmcUserList")) {
            swype.setRefreshing(false); isGetting=false;
            if(resultAction==1) {
                SkyDataList list = (SkyDataList) jObj.getAsSkyList("list");

                // 만일 가까운 순서 필요한 경우라면에는 여기서 처리를 해야 한다.
                if(sendParamObj.isEqual("GEO_YN", "Y")) {
                    Location myLocation = LocationWorker.getInstance().getValidCurrentLocation();
                    if(myLocation!=null) {
                        for(int i=0; i<list.size(); i++) {
                            try {
                                Location targetLoc = new Location(LocationManager.GPS_PROVIDER);
                                targetLoc.setLatitude(Float.parseFloat(list.get(i).getAsString("POS_LAT")));
                                targetLoc.setLongitude(Float.parseFloat(list.get(i).getAsString("POS_LOG")));

                                float dist = myLocation.distanceTo(targetLoc);
                                list.get(i).put("_DISTANCE", dist);
                                if(dist<1000) list.get(i).put("DIST_ST", Util.getString(R.string.phase_under1km));
                                else list.get(i).put("DIST_ST", Util.getDistanceSt(dist));

                                // MMC_FLG 가 FREE 가 아닌 사람은 멀리 둔다.
                                if(list.get(i).isEqual("MMC_FLG", "FREE")==false) {
                                    list.get(i).put("_DISTANCE", dist+1e8);
                                }
                            } catch(Exception e) {
                                list.get(i).put("_DISTANCE", 1e12);
                                list.get(i).put("DIST_ST", "- -");
                            }
                        }
                        // Orders the page on the _DISTANCE values set above.
                        Collections.sort(list, new MapCompareAsFloat("_DISTANCE", 0));
                    }
                }

                // A full page means more may follow. For example, ROW_NUM 20 with 20 rows sets
                // hasMore, while 13 rows clears it and stops scroll loading.
                if(list.size() == jObj.getAsInt("ROW_NUM"))
                    adapter.setHasMore(true);
                else adapter.setHasMore(false);
                // Refreshes replace the adapter's rows and page loads append.
                if(isRefresh) adapter.setList(list);
                else adapter.addAll(list);

                Log.d(tag, jObj.toString());
                if(jObj.checkSt("LST_NUM")==false)
                    ;	// 처리할 필요가 없다.
            } else {
                // Shows the server's ErrSt when present, otherwise a generic network error.
                if(jObj!=null && jObj.checkSt("ErrSt")) Util.toastShort(jObj.getAsString("ErrSt"));
                else Util.toastShort(R.string.err_inet_com);
            }
        }
    }
    @Override public void onConfigurationChanged(Configuration newConfig){setDirection();}
    /**
     * Passes the current orientation to the adapter and forces a redraw so rows re-layout.
     */
    private void setDirection() {
        adapter.setDirection(base.getResources().getConfiguration().orientation);
        ((BaseAdapter)adapter).notifyDataSetChanged();    // 화면을 항상 강제로 변경한다.
    }

    /**
     * An NmcAskDlg with RESULT OK hands the response to the host to start a chat. For a
     * ComboSelectDialog, a cancel changes nothing. Otherwise the chosen CD is applied to the list
     * named by WHAT and the list reloads from the first page.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        if(dialog instanceof NmcAskDlg) {
            SkyDataMap result = ((NmcAskDlg)dialog).getResponse();

            if(result.isEqual("RESULT", "OK")) {
                getBase().processChatAsking(result);	// 대화 상대방 찾고, 대화를 시작해야한다.
            }
        } else if(dialog instanceof ComboSelectDialog) {
            SkyDataMap map = ((ComboSelectDialog)dialog).getResponse();

            if(map.isEqual("RESULT", "CANCEL")) return;
            SkyDataMap data = map.getAsSkyMap("DATA");
            if(map.isEqual("WHAT", "loc")) {
                CodeData.setLabel(tvLocSt, dsLoc, data.getAsString("CD"));
            } else if(map.isEqual("WHAT", "minage")) {
                CodeData.setLabel(tvMinAge, dsMin, data.getAsString("CD"));
            } else if(map.isEqual("WHAT", "maxage")) {
                CodeData.setLabel(tvMaxAge, dsMax, data.getAsString("CD"));
            } else if(map.isEqual("WHAT", "pur")) {
                CodeData.setLabel(tvPurSt, dsPur, data.getAsString("CD"));
            }
            loadFromServer(true);
        }
    }

    public void setMmcSts(SkyDataMap miner) {
    }

    /**
     * base is assigned an Nmc in the constructor, so this cast holds for any page built through
     * it.
     */
    private Nmc getBase() {return ((Nmc)base);}
}
