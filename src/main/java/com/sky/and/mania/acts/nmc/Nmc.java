/*
 * Runs a tabbed screen whose pages are PageFragmentInterface objects in a CustomViewPager: two
 * user lists (M and F), a conversation page (DLG) and a settings page (SET). setLayout builds the
 * header and tab buttons, and setTabLayout maps each tab's WHAT key to one of the four page
 * objects. On each resume it asks the "nmc" web service for the user's own state through getMyNmc.
 * Replies to getMyNmc, doNmcAsk and setNmcMypos come back through doWebResultCallback, which
 * replaces mynmc, refreshes pages and switches tabs. Location sending registers with
 * LocationWorker, waits for a fix under 100 metres accuracy, may ask the user to confirm, then
 * posts the coordinates.
 */
package com.sky.and.mania.acts.nmc;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.board.NullAdtBoard;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.acts.common.SearchDialog;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.CustomViewPager;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

import java.util.Calendar;

public class Nmc extends CommonActivity
implements ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener, ConfirmCallback
{
    /**
     * Request code passed to ConfirmDialog and matched in confirmDialogResult, so the
     * send-position confirmation is told apart from other confirmations.
     */
    private static final int CONFIRM_WHAT_ASK_SND_POS = 65459;

    /**
     * Time in milliseconds of the last setNmcMypos request. It is static, so it outlives one
     * instance, and doResume uses it to hold back automatic sends for 10 minutes.
     */
    public static long lastpossend = 0;
    /**
     * Time in milliseconds of the last doNmcAsk request, set in processChatAsking.
     */
    public static long lastasksend = 0;

    /**
     * True after create or a new intent. While true, doResume invalidates every tab, and the first
     * successful getMyNmc reply may jump to the DLG tab before clearing it.
     */
    public static boolean isFirst = true;

    /**
     * Result of isPay("nmc"). When true and the account is not paid, doResume checks pay info and
     * a successful ask consumes points.
     */
    public static boolean ispay = false;


    private ImageView hdrMenu = null;
    private TextView hdrTitle = null;
    private TextView hdrExp = null;
    private ImageView hdrPos = null;

    private CustomViewPager mPager = null;

    private LinearLayout layTabs = null;

    /**
     * butTabs and tabs run parallel to tabdatalist, so index i of each refers to the same tab.
     */
    private ToggleButton[] butTabs = null;
    private PageFragmentInterface[] tabs = null;
    /**
     * The four page objects in fixed order M, F, DLG, SET; setTabLayout picks from this array by
     * position.
     */
    private PageFragmentInterface[] objtabs = null;

    /**
     * False until the first doResume after create or a new intent. That first resume sends
     * getMyNmc with ON_TOUCH and may send the position automatically.
     */
    private boolean isLoaded = false;

    private String _cur_token = "";

    private int tabtxtsize = 16;

    /**
     * One map per tab holding TIT, the button label, and WHAT, the key that getTabIndexWhat
     * searches.
     */
    private SkyDataList tabdatalist = new SkyDataList();

    /**
     * Last state map returned by the server; processMyNmc replaces it whole, and processChatAsking
     * reads TLK_NM from it.
     */
    private SkyDataMap mynmc = new SkyDataMap();

    /**
     * When true, the header shows position ordering. A confirmed user-started send sets it, and
     * tapping the header clears it.
     */
    public boolean isPosBase = false;

    /**
     * Gates every location feature; it is true only when the menu intent carries GEO_YN equal to
     * "Y".
     */
    public boolean canPos = false;

    /**
     * True when the current location send was started by the user. It decides whether a confirm
     * dialog appears, whether isPosBase is set and whether lists refresh after setNmcMypos.
     */
    private boolean __alramyn = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        isFirst = true;
        // Reads the menu intent data before the base onCreate runs, so canPos is already set when
        // layout and tabs are built.
        SkyDataMap param = super.getMyMemnuIntentAsSkyDataMap();
        if(param != null) {
            canPos = param.isEqual("GEO_YN", "Y");
        }
        super.onCreate(savedInstanceState);
        // A USR_SEQ below 1 in the user info closes the screen.
        if(doc.git().getMyInfo().getAsInt("USR_SEQ") < 1) {
            finish();
        }
        ispay = super.isPay("nmc");
        setLayout();
        setUpData();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);
        // Clearing isLoaded and isFirst makes the next doResume act like a first load: every tab
        // is invalidated, getMyNmc is sent with ON_TOUCH, and the DLG tab may open.
        isLoaded = false;

        isFirst = true;

        _cur_token = "";

        setUpData();
    }

    @Override
    protected void onDestroy()
    {
        SkyDataMap param = doc.git().getBaseParam();
        // Sends setNmcOut to the "nmc" service as the screen is destroyed.
        SkyWebServiceCaller.webServiceAction(this, "nmc", "setNmcOut", param, false);
        super.onDestroy();
    }

    public SkyDataMap getMyNmc()
    {
        return mynmc;
    }

    /**
     * Each known ASK_FLG value vibrates and rings unless MMC_V_VIB or MMC_V_SND is "N", then shows
     * a toast built from data. ASK also drops the sender from both user lists, opens DLG and
     * returns early. Every other flag, including an unknown one, falls through and refreshes the
     * DLG page.
     */
    public void nmcAskFired(SkyDataMap data)
    {
        SkyDataMap myinfo = doc.git().getMyInfo();
        if(data.isEqual("ASK_FLG", "ASK")) {	// 요청 받음
            Util.vibeRing(
                    !myinfo.isEqual("MMC_V_VIB", "N"),
                    !myinfo.isEqual("MMC_V_SND", "N")
            );
            Util.toastShort(Util.getString(R.string.form_nmc_ask, data));
            // 리스트 삭제
            removeUserFromList(data.getAsString("USR_SEQ"));
            // 대화 탭으로 이동
            moveTab("DLG", true);
            return;
        }
        else if(data.isEqual("ASK_FLG", "CAN")) {	// 요청 취소,닫음
            Util.vibeRing(
                    !myinfo.isEqual("MMC_V_VIB", "N"),
                    !myinfo.isEqual("MMC_V_SND", "N")
            );
            Util.toastShort(Util.getString(R.string.form_nmc_ask_cancel, data));
        }
        else if(data.isEqual("ASK_FLG", "DEN")) {	// 요청 거절
            Util.vibeRing(
                    !myinfo.isEqual("MMC_V_VIB", "N"),
                    !myinfo.isEqual("MMC_V_SND", "N")
            );
            Util.toastShort(Util.getString(R.string.form_nmc_refuse, data));
        }
        else if(data.isEqual("ASK_FLG", "APR")) {	// 요청 승인
            Util.vibeRing(
                    !myinfo.isEqual("MMC_V_VIB", "N"),
                    !myinfo.isEqual("MMC_V_SND", "N")
            );
            Util.toastShort(Util.getString(R.string.form_nmc_accept, data));
        }
        else if(data.isEqual("ASK_FLG", "EXT")) {
            Util.vibeRing(
                    !myinfo.isEqual("MMC_V_VIB", "N"),
                    !myinfo.isEqual("MMC_V_SND", "N")
            );
            // 대화 종료 메시지
            Util.toastShort(Util.getString(R.string.form_nmc_exit, data));
        }
        else if(data.isEqual("ASK_FLG", "FRD_ASK")) {	// 친구 신청
            Util.vibeRing(
                    !myinfo.isEqual("MMC_V_VIB", "N"),
                    !myinfo.isEqual("MMC_V_SND", "N")
            );
            Util.toastShort(Util.getString(R.string.form_nmc_frd_ask, data));
        }
        else if(data.isEqual("ASK_FLG", "FRD_OK")) {	// 친구 수락
            Util.vibeRing(
                    !myinfo.isEqual("MMC_V_VIB", "N"),
                    !myinfo.isEqual("MMC_V_SND", "N")
            );
            Util.toastShort(Util.getString(R.string.form_nmc_frd_done, data));
        }
        else if(data.isEqual("ASK_FLG", "FRD_DEN")) {	// 친구 거절
            Util.vibeRing(
                    !myinfo.isEqual("MMC_V_VIB", "N"),
                    !myinfo.isEqual("MMC_V_SND", "N")
            );
            Util.toastShort(Util.getString(R.string.form_nmc_frd_refuse, data));
        }

        int dlg_idx = getTabIndexWhat("DLG");
        if(dlg_idx >= 0) {
            tabs[dlg_idx].invalidate();
        }
        // viewSelected is called only when the DLG page is the one showing.
        if(dlg_idx == mPager.getCurrentItem()) {
            ((pageNmcDlg)tabs[dlg_idx]).viewSelected();
        }
    }

    @Override
    public void touchBadge()
    {
        super.touchBadge();
        // 대화 카운트만 다시 해서 변경
        int dlg_idx = getTabIndexWhat("DLG");
        if(dlg_idx < 0) return;
        // Any row from selectNmcForBadge puts the "N" badge on the DLG button; an empty result
        // clears the badge.
        SkyDataList asks = DbHelper.getInstance().selectForList("selectNmcForBadge");
        if(asks.size() > 0) {
            butTabs[dlg_idx].setBadge("N");
        }
        else {
            butTabs[dlg_idx].setBadge(null);
        }
    }

    /**
     * Shows a count beside the M or F tab label; for example, num "12" shows "(12)". Any other
     * who, or a tab that is not present, changes nothing.
     */
    public void setUserNumber(String who, String num)
    {
        int idx = getTabIndexWhat(who);
        if(idx >= 0) {
            if("M".equals(who)) {
                butTabs[idx].setText2("(" + num + ")");
            }
            else if("F".equals(who)) {
                butTabs[idx].setText2("(" + num + ")");
            }
        }
    }

    /**
     * Linear search of tabdatalist that returns the first tab whose WHAT matches, or -1 when none
     * does.
     */
    private int getTabIndexWhat(String what)
    {
        for(int i = 0 ; i < tabdatalist.size() ; i++) {
            if(tabdatalist.get(i).isEqual("WHAT", what)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void finish()
    {
        // When this activity is the task root and was opened without MENU_IDX (the default is -1),
        // it goes home before finishing and turns off the closing animation.
        if(isTaskRoot()) {
            if(getIntent().getIntExtra("MENU_IDX", -1) < 0) {
                goToHome();
                super.finish();
                overridePendingTransition(0, 0);
            }
            else {
                super.finish();
            }
        }
        else {
            super.finish();
        }
    }

    /**
     * Sends doNmcAsk with the target's USR_SEQ as TAR_SEQ, the user's own TLK_NM and the given
     * ASK_ST. The reply is handled in doWebResultCallback.
     */
    public void processChatAsking(SkyDataMap data)
    {
        SkyDataMap param = doc.git().getBaseParam();
        param.put("TAR_SEQ", data.getAsString("USR_SEQ"));
        param.put("TLK_NM", mynmc.getAsString("TLK_NM"));
        param.put("ASK_ST", data.getAsString("ASK_ST"));
        SkyWebServiceCaller.webServiceAction(this, "nmc", "doNmcAsk", param, true);
        lastasksend = Calendar.getInstance().getTimeInMillis();
    }

    private void setLayout()
    {
        setContentView(R.layout.act_nmc);

        hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
        hdrTitle = (TextView)findViewById(R.id.hdrTitle);
        hdrExp = (TextView)findViewById(R.id.hdrExp);
        hdrPos = (ImageView)findViewById(R.id.hdrPos);

        hdrTitle.setText(this.getString(R.string.app_name));
        //이벤트
        hdrMenu.setOnClickListener(this);
        hdrPos.setOnClickListener(this);
        hdrExp.setOnClickListener(this);

        layTabs = (LinearLayout)findViewById(R.id.layTabs);

        mPager = (CustomViewPager)findViewById(R.id.pager);
        mPager.setOnPageChangeListener(this);
        // setTabLayout replaces this adapter with pageAdtNmc once the tab arrays exist.
        mPager.setAdapter(new NullAdtBoard(this));

        makeSlideMenu();

        // Must run after mPager and layTabs are found, because setTabLayout uses both.
        createTabObjs();
    }

    private void createTabObjs()
    {
        // setTabLayout relies on this order (0 M, 1 F, 2 DLG, 3 SET).
        objtabs = new PageFragmentInterface[] {
                new pageNmcUser(this, "M"),
                new pageNmcUser(this, "F"),
                new pageNmcDlg(this),
                new pageNmcSet(this)
        };
        setTabLayout();
    }

    private void setTabLayout()
    {
        // 메인 탭 설정
        tabdatalist.clear();
        // 남자 여자 여부 판별
        if(doc.git().getMyInfo().isEqual("SEX", "M")) {
            SkyDataMap map = new SkyDataMap();
            map.put("TIT", Util.getString(R.string.word_female));
            map.put("WHAT", "F");
            tabdatalist.add(map);

            map = new SkyDataMap();
            map.put("TIT", Util.getString(R.string.word_male));
            map.put("WHAT", "M");
            tabdatalist.add(map);
        }
        else {
            SkyDataMap map = new SkyDataMap();
            map.put("TIT", Util.getString(R.string.word_male));
            map.put("WHAT", "M");
            tabdatalist.add(map);

            map = new SkyDataMap();
            map.put("TIT", Util.getString(R.string.word_female));
            map.put("WHAT", "F");
            tabdatalist.add(map);
        }

        // 대화 설정
        SkyDataMap map = new SkyDataMap();
        map.put("TIT", Util.getString(R.string.word_chat));
        map.put("WHAT", "DLG");
        tabdatalist.add(map);

        map = new SkyDataMap();
        map.put("TIT", Util.getString(R.string.word_nmc_set));
        map.put("WHAT", "SET");
        tabdatalist.add(map);

        layTabs.removeAllViews();
        // 툴바 생성
        butTabs = new ToggleButton[tabdatalist.size()];
        tabs = new PageFragmentInterface[tabdatalist.size()];
        for(int i = 0 ; i < tabdatalist.size() ; i++) {
            // Only the first button starts on, matching the pager's starting page 0.
            ToggleButton b = new ToggleButton(this, tabdatalist.get(i).getAsString("TIT"), tabtxtsize, (i == 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            b.setLayoutParams(params);
            layTabs.addView(b);
            b.setOnClickListener(this);
            butTabs[i] = b;
            if(tabdatalist.get(i).isEqual("WHAT", "DLG")) {
                tabs[i] = objtabs[2];
            }
            else if(tabdatalist.get(i).isEqual("WHAT", "M")) {
                tabs[i] = objtabs[0];
            }
            else if(tabdatalist.get(i).isEqual("WHAT", "F")) {
                tabs[i] = objtabs[1];
            }
            else if(tabdatalist.get(i).isEqual("WHAT", "SET")) {
                tabs[i] = objtabs[3];
            }
        }
        // The adapter goes in only after butTabs and tabs are filled, since pageAdtNmc reads pages
        // through getPageCount and getFragmentView.
        mPager.removeAllViews();
        mPager.setAdapter(new pageAdtNmc(this));
        mPager.getAdapter().notifyDataSetChanged();
    }


    /**
     * Returns 0 until setTabLayout has built the tabs.
     */
    public int getPageCount()
    {
        if(tabs == null) return 0;
        return tabs.length;
    }

    public View getFragmentView(int position)
    {
        return tabs[position].getFragmentView();
    }

    public void destroyFragmentView(int position)
    {
        tabs[position].destroyFragmentView();
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int arg0)
    {
        // Refreshes the header first, then lets the new page update itself, then switches on only
        // its button.
        genPosHdr();
        tabs[arg0].viewSelected();
        setSubTab(arg0);
    }

    /**
     * Shows the ordering text and icon only on an M or F tab and only with location permission;
     * every other tab hides both. isPosBase picks position ordering or activity ordering.
     */
    private void genPosHdr()
    {
        // Pos 선정 타입
        int pos = mPager.getCurrentItem();
        hdrExp.setVisibility(View.GONE);
        hdrPos.setVisibility(View.GONE);
        if((tabdatalist.get(pos).isEqual("WHAT", "M") || tabdatalist.get(pos).isEqual("WHAT", "F"))
                && LocationWorker.hasLocationPermission(this)
        ) {
            hdrExp.setVisibility(View.VISIBLE);
            hdrPos.setVisibility(View.VISIBLE);
            if(isPosBase) {
                hdrExp.setText(Util.getString(R.string.phase_pos_order));
                hdrPos.setImageResource(R.drawable.hdr_pos);
            }
            else {
                hdrExp.setText(Util.getString(R.string.phase_act_order));
                hdrPos.setImageResource(R.drawable.hdr_user);
            }
        }
    }

    /**
     * Leaves exactly one button on, the one at index p.
     */
    private void setSubTab(int p)
    {
        for(int j = 0 ; j < butTabs.length ; j++) {
            if(j == p) {
                butTabs[j].setOnOff(true);
            }
            else {
                butTabs[j].setOnOff(false);
            }
        }
    }
    @Override
    public void onPageScrollStateChanged(int state)
    {
        // 1은 드래깅중, 2는 세틀링(손이 떼진 후 완전히 자리 잡힐때까지), 0은 idle..아무것도 안하는 상태
        if(state == 1) {
            // When the user starts dragging away from the SET tab, that page is asked to save any
            // pending settings.
            if(mPager.getCurrentItem() == getTabIndexWhat("SET")) ((pageNmcSet)tabs[mPager.getCurrentItem()]).checkNeedSave();
        }
    }

    @Override
    public void doResume()
    {
        // Removes any shown notification with either of these ids on every resume.
        clearAskNoti();
        if(tabs != null) {
            if(isFirst) {
                for(int j = 0 ; j < tabs.length ; j++) {
                    tabs[j].invalidate();
                }
            }
        }
        if(!isLoaded) {
            isLoaded = true;
            loadMmcStatus(true);
            // Automatic, silent send: it needs permission, canPos, GPS on, MMC_POS "Y" and more
            // than 600000 ms since lastpossend. For example, a send 5 minutes ago skips it, and
            // one 11 minutes ago allows it.
            if(	LocationWorker.hasLocationPermission(this)
                    && canPos
                    && LocationWorker.isOnGps(this)
                    && doc.git().getMyInfo().isEqual("MMC_POS", "Y")
                    && Calendar.getInstance().getTimeInMillis() - lastpossend > (1000*60*10)
            ) {
                locationSend(false);
            }
        }
        else {
            loadMmcStatus(false);
        }
        // The current page is told it is selected on every resume, because no page change fires
        // then.
        if(tabs != null && tabs.length != 0) {
            tabs[mPager.getCurrentItem()].viewSelected();
        }
        // 페이 상태 체크
        if(ispay) {
            if(!doc.git().isPayed()) {
                // 페이 상태 체크 웹 서비스 호출
                checkMyPayInfo();
            }
        }
    }

    @Override
    public void doPause()
    {

    }

    private void clearAskNoti()
    {
        NotificationManager NM = (NotificationManager)doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        NM.cancel(805212);
        NM.cancel(805213);
    }

    /**
     * touch adds ON_TOUCH=Y; doResume passes true only on the first load after create or a new
     * intent.
     */
    private void loadMmcStatus(boolean touch)
    {
        SkyDataMap ps = doc.git().getBaseParam();
        if(touch) ps.put("ON_TOUCH", "Y");
        SkyWebServiceCaller.webServiceAction(this, "nmc", "getMyNmc", ps, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only the page that is showing receives the configuration change.
        tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        int id = v.getId();
        // A tab button tap moves the pager to that button's index unless it is already there.
        if(v instanceof ToggleButton) {
            for(int j = 0 ; j < butTabs.length ; j++) {
                if(v.equals(butTabs[j])) {
                    if(mPager.getCurrentItem() != j) {
                        mPager.setCurrentItem(j);
                    }
                }
            }
        }
        if(id == R.id.hdrMenu) {
            _left_main_menu.toggle();
        }
        else if(id == R.id.hdrSearch) {
            SearchDialog d = new SearchDialog(this, _cur_token);
            d.setOnDismissListener(this);
        }
        else if(id == R.id.hdrExp || id == R.id.hdrPos) {
            // Header ordering taps do nothing without location permission or when canPos is false.
            if(	!LocationWorker.hasLocationPermission(this)
                    || !canPos
            ) {
                return;
            }
            // When already in position ordering, the tap returns to activity ordering and reloads
            // both user lists. Otherwise it starts a send the user asked for.
            if(isPosBase) {
                isPosBase = false;
                for(int j = 0 ; j < tabdatalist.size() ; j++) {
                    if(tabdatalist.get(j).isEqual("WHAT", "M") || tabdatalist.get(j).isEqual("WHAT", "F")) {
                        ((pageNmcUser)tabs[j]).invalidate();
                    }
                }
                if(tabdatalist.get(mPager.getCurrentItem()).isEqual("WHAT", "M")
                        || tabdatalist.get(mPager.getCurrentItem()).isEqual("WHAT", "F")
                ) {
                    ((pageNmcUser)tabs[mPager.getCurrentItem()]).viewSelected();
                }
                genPosHdr();
            }
            else {	// 거리 시스템으로
                locationSend(true);
            }
        }
    }

    /**
     * With alm true and GPS off, offers a dialog that opens the system location settings. The
     * observer is registered either way, so a fix can still arrive later.
     */
    private void locationSend(boolean alm)
    {
        __alramyn = alm;
        if(!LocationWorker.isOnGps(this) && alm) {
            // GPS 설정이 꺼져 있으면 설정으로 이동 다이얼로그 띄워주기.
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle(Util.getString(R.string.phase_send_pos));
            ad.setMessage(Util.getString(R.string.phase_gps_setting));
            ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent it = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(it);
                }
            });
            ad.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            ad.create().show();
        }

        // 위치 수신 등록
        LocationWorker.getInstance().addLocationObserver(this);
        if(alm) {
            Util.toastLong(R.string.senten_alram_gps);
        }
    }

    @Override
    public void LocationChanged(Location l)
    {
        // getAccuracy is in metres, so only fixes closer than 100 m count: 150 keeps waiting and
        // 40 proceeds. Removing the observer after the first accepted fix gives one send per
        // request.
        if(l.getAccuracy() < 100) {
            if(__alramyn) {
                ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_SND_POS, Util.getString(R.string.senten_wnat_send_gps), Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), l);
            }
            else {
                // Silent sends skip the dialog and go straight to the confirmed path.
                confirmDialogResult(true, CONFIRM_WHAT_ASK_SND_POS, l);
            }
            LocationWorker.getInstance().removeLocationObserver(this);
        }
    }

    public void processMyNmc(SkyDataMap map)
    {
        Log.d(tag, "public void processMyMmc(SkyDataMap nmc) : " + map);
        // A null map leaves the previous state as it is; otherwise mynmc is fully replaced.
        if(map != null) {
            mynmc.clear();
            mynmc.putAll(map);
        }
    }

    /**
     * result 1 means success. Otherwise the server's ErrSt text is shown when present, or else a
     * generic network error.
     */
    @Override
    public void doWebResultCallback(String service, String action, int result,
                                    SkyDataMap returnData, SkyDataMap param)
    {
        if(action.equals("getMyNmc")) {
            if(result == 1) {
                processMyNmc(returnData.getAsSkyMap("mynmc"));
                // Only the first successful load after create or a new intent opens DLG, and only
                // when NUM_TOT is above 0.
                if(isFirst) {
                    if(mynmc.getAsInt("NUM_TOT") > 0) moveTab("DLG", true);
                }
                isFirst = false;
            }
            else if(returnData != null && returnData.checkSt("ErrSt")) {
                Util.toastShort(returnData.getAsString("ErrSt"));
            }
            else {
                Util.toastShort(R.string.err_inet_com);
            }
        }
        else if(action.equals("doNmcAsk")) {
            if(result == 1) {
                Log.d(tag, "Nmc.ispay : " + ispay + ", doc.git().isPayed()" + doc.git().isPayed());
                if(ispay) {
                    if(!doc.git().isPayed()) {
                        // 페이 상태 포인트 사용
                        consumePntForPay();
                    }
                }

                // On a successful ask, the reply's mynmc names the target in TAR_SEQ, which is
                // removed from the lists before mynmc is replaced.
                SkyDataMap mmc = returnData.getAsSkyMap("mynmc");
                Log.d(tag, mmc.toString());
                moveTab("DLG", true);
                // 리스트 삭제
                removeUserFromList(mmc.getAsString("TAR_SEQ"));
                // 리셋
                processMyNmc(mmc);
            }
            else if(result == -2) {	// 오래 된 요청 동작임
                // 리스트 삭제
                removeUserFromList(param.getAsString("TAR_SEQ"));
                // For -2, the target comes from the request's TAR_SEQ, so it is removed from the
                // lists along with showing the server's message.
                Util.toastShort(returnData.getAsString("ErrSt"));
            }
            else if(returnData != null && returnData.checkSt("ErrSt")) {
                Util.toastShort(returnData.getAsString("ErrSt"));
            }
            else {
                Util.toastShort(R.string.err_inet_com);
            }
        }
        else if(action.equals("setNmcMypos")) {
            if(result == 1) {
                // Only a send the user started reloads the user lists; a silent send leaves them
                // as they are.
                if(__alramyn) {
                    for(int j = 0 ; j < tabdatalist.size() ; j++) {
                        if(tabdatalist.get(j).isEqual("WHAT", "M") || tabdatalist.get(j).isEqual("WHAT", "F")) {
                            ((pageNmcUser)tabs[j]).invalidate();
                        }
                    }
                    if(tabdatalist.get(mPager.getCurrentItem()).isEqual("WHAT", "M")
                            || tabdatalist.get(mPager.getCurrentItem()).isEqual("WHAT", "F")
                    ) {
                        ((pageNmcUser)tabs[mPager.getCurrentItem()]).viewSelected();
                    }
                }
            }
            else if(returnData != null && returnData.checkSt("ErrSt")) {
                Util.toastShort(returnData.getAsString("ErrSt"));
            }
            else {
                Util.toastShort(R.string.err_inet_com);
            }
        }
    }

    /**
     * Removes seq from both user lists, since the user may sit in either one.
     */
    private void removeUserFromList(String seq) {
        int m = getTabIndexWhat("M");
        if(m >= 0) {
            ((pageNmcUser)tabs[m]).removeUser(seq);
        }
        int f = getTabIndexWhat("F");
        if(f >= 0) {
            ((pageNmcUser)tabs[f]).removeUser(seq);
        }
    }

    private void moveTab(String who, boolean refresh)
    {
        int idx = getTabIndexWhat(who);
        // With refresh set, the page is invalidated before it is shown.
        if(idx >= 0) if(refresh) tabs[idx].invalidate();
        if(idx >= 0) {
            if(mPager.getCurrentItem() != idx) {
                mPager.setCurrentItem(idx, true);
            }
            // Called directly so the page updates even when it is already current, when
            // onPageSelected does not fire.
            tabs[idx].viewSelected();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the side menu, then returns to tab 0, and only then leaves the screen.
        if(_left_main_menu != null && _left_main_menu.isMenuShowing()) {
            _left_main_menu.toggle();
        }
        else {
            if(tabs != null && tabs.length != 0) {
                if(mPager.getCurrentItem() != 0) {
                    mPager.setCurrentItem(0);
                }
                else {
                    // A missing MENU_IDX reads as -1, which is not 0, so the screen goes home;
                    // only MENU_IDX 0 plainly finishes.
                    if(getIntent().getIntExtra("MENU_IDX", -1) != 0) {
                        goToHomeAndMyFinish();
                    }
                    else {
                        finish();
                    }
                }
            }
            else {
                if(getIntent().getIntExtra("MENU_IDX", -1) != 0) {
                    goToHomeAndMyFinish();
                }
                else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        // The current page handles the result before the base class does.
        tabs[mPager.getCurrentItem()].onActivityResult(reqCode, resCode, data);
        super.onActivityResult(reqCode, resCode, data);
    }

    private void setUpData()
    {
        // Fills the title, refreshes the adapter, and shows the tabs with swiping turned on.
        hdrTitle.setText(getMyTitle());

        mPager.getAdapter().notifyDataSetChanged();

        layTabs.setVisibility(View.VISIBLE);
        mPager.setPagingEnabled(true);
    }

    /**
     * Worked out once per instance from the menu intent's TITLE, or else from the default name, so
     * later intents do not change it.
     */
    private String mytitle = null;
    private String getMyTitle()
    {
        if(mytitle == null) {
            SkyDataMap map = super.getMyMemnuIntentAsSkyDataMap();
            if(map != null) {
                mytitle = map.getAsString("TITLE");
            }
            else {
                mytitle = "" + Util.getString(R.string.mmc_name);
            }
        }
        return mytitle;
    }

    @Override
    public void OnSkyEvent(SkyEvent evt)
    {
        evt.obj.getId();
    }

    @Override
    public void onDismiss(DialogInterface d)
    {
        // An EndPushDialog closed with RESULT "OK" finishes the screen and then calls pushCloseAd.
        if(d instanceof EndPushDialog) {
            SkyDataMap response = ((EndPushDialog)d).getResponse();
            if(response.isEqual("RESULT", "OK")) {
                finish();
                pushCloseAd();
            }
        }
    }

    @Override
    public boolean aliveOrDie()
    {
        return true;
    }

    /**
     * Reached from the confirm dialog or straight from LocationChanged for silent sends. The
     * coordinates go as decimal strings, so a latitude of 37.5 is sent as "37.5". ALM_YN is always
     * "Y".
     */
    @Override
    public void confirmDialogResult(boolean isOk, int what, Object data)
    {
        if(isOk) {
            if(what == CONFIRM_WHAT_ASK_SND_POS) {
                Location l = (Location)data;
                String lat = String.valueOf(l.getLatitude());
                String log = String.valueOf(l.getLongitude());
                SkyDataMap param = doc.git().getBaseParam();
                param.put("POS_LAT", lat);
                param.put("POS_LOG", log);

                param.put("ALM_YN", "Y");
                // Only a send the user started switches the header to position ordering.
                if(__alramyn) {
                    isPosBase = true;
                    genPosHdr();
                }

                // The timestamp is set before the request, so doResume holds back automatic sends
                // for 10 minutes even if the request fails.
                lastpossend = Calendar.getInstance().getTimeInMillis();
                SkyWebServiceCaller.webServiceAction(this, "nmc", "setNmcMypos", param, false);
            }
        }
    }
}
