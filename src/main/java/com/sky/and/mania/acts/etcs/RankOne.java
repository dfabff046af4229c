/*
 * Shows a single rank entry as swipeable period tabs and lets the user replace that entry's image.
 * onCreate parses the "rank" extra and builds one RankOnePage per tab from the '@'-separated TABS
 * menu setting. It then selects the starting page from the "what" extra. A gallery pick opens a
 * confirmation dialog; accepting it uploads the image through setStrRankImg, and the web callback
 * refreshes the visible page.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.JcyActionBar;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

import java.io.File;

public class RankOne extends CommonActivity implements ViewPager.OnPageChangeListener, ConfirmCallback {

    private final static int CONFIRM_WHAT_ASK_IMG_CHANGE = 12312;
    /**
     * Static, so it outlives a single instance; onCreate clears it and the first doResume sets it,
     * so the page reset there happens once per creation.
     */
    public static boolean isLoaded = false;
    public final static int REQ_ACT_GALLERY = 45456;

    private ImageView hdrBack = null;
    private TextView hdrTitle = null;
    private JcyActionBar jcyAction;
    private PageFragmentInterface[] tabs = null;
    private SkyDataList tabdatalist = new SkyDataList();
    private ViewPager mPager;
    // 전달받은 데이터 !!
    private String What = "DAY";
    private SkyDataMap rank = new SkyDataMap();
    /**
     * Set when a gallery image returns and read only when the confirmation dialog is accepted, so
     * it carries the picked file between those two callbacks.
     */
    private File rawfile = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoaded = false;
        String str = getIntent().getStringExtra("rank");
        if (str == null) {
            finish();
            return;
        }
        rank.parseFromTransSt(str);

        setLayout();
        // setUpTabConts finishes the activity on an unknown tab code, so setup stops here instead
        // of touching pages that were never built.
        if (isFinishing()) return;
        // Read after setLayout because setUpTabConts overwrites What with the first tab's code;
        // reading the extra earlier would lose it.
        String what = getIntent().getStringExtra("what");
        if (what != null) {
            this.What = what;
        }
        setUpData();
    }

    private void setLayout() {
        setContentView(R.layout.act_rankone);
        hdrBack = (ImageView) findViewById(R.id.hdrBack);
        hdrTitle = (TextView) findViewById(R.id.hdrTitle);
        hdrTitle.setText(getString(R.string.app_name));
        hdrBack.setOnClickListener(this);
        setUpTabConts();
    }

    private void setUpTabConts() {
        String tabst = doc.git().getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.etcs.Rank").getAsString("TABS");
        // Without a usable setting, all four periods are shown; e.g. "DAY@WEEK" would instead give
        // two tabs titled 일일랭킹 and 주간랭킹.
        if (tabst == null || !Util.checkSt(tabst)) {
            tabst = "DAY@WEEK@MONTH@YEAR";
        }
        Util.log("tabst : " + tabst);
        String[] stacs = tabst.split("@");

        for (int i = 0; i < stacs.length; i++) {
            SkyDataMap Tab = new SkyDataMap();
            if ("DAY".equals(stacs[i])) {
                Tab.put("TIT", "일일랭킹");
            } else if ("WEEK".equals(stacs[i])) {
                Tab.put("TIT", "주간랭킹");
            } else if ("MONTH".equals(stacs[i])) {
                Tab.put("TIT", "월간랭킹");
            } else if ("YEAR".equals(stacs[i])) {
                Tab.put("TIT", "연간랭킹");
            } else {
                Util.toastShort("설정에 문제가 있습니다.");
                finish();
                return;
            }
            Tab.put("WHAT", stacs[i]);
            tabdatalist.add(Tab);
        }
        // Default selection is the first configured tab until onCreate applies the "what" extra.
        What = tabdatalist.get(0).getAsString("WHAT");

        jcyAction = (JcyActionBar) findViewById(R.id.jcyAction);
        jcyAction.setOnPageChangeListener(this);
        tabs = new PageFragmentInterface[tabdatalist.size()];
        for (int i = 0; i < tabdatalist.size(); i++) {
            // Every page receives the same rank map and differs only in its period code.
            tabs[i] = new RankOnePage(RankOne.this, rank, tabdatalist.get(i).getAsString("WHAT")); // 각 페이지 생성
        }
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new RankOnePageAdt(this));
        mPager.getAdapter().notifyDataSetChanged();
        jcyAction.setViewPager(mPager);
    }

    @Override
    public void doResume() {
        Log.d(tag, "Home resume!!!!!");
        // Clears each page's own loaded flag and then loads only the visible page; the other pages
        // load when onPageSelected reaches them.
        if (!isLoaded) {
            for (int i = 0; i < tabs.length; i++) {
                ((RankOnePage) tabs[i]).isLoaded = false;
            }
            tabs[mPager.getCurrentItem()].viewSelected();
            isLoaded = true;
        }
    }

    @Override
    public void doPause() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.hdrBack) {
            finish();
        }
    }

    @Override
    public void OnSkyEvent(SkyEvent evt) {
        int id = evt.obj.getId();
        if (id == R.id.hdrBack) {

        }
    }

    @Override
    public void doWebResultCallback(String service, String method, int result, SkyDataMap orgdata, SkyDataMap extra) {
        // Only the image-upload reply is handled; result 1 means success.
        if (method.equals("setStrRankImg")) {
            if (result == 1) {
                // Clears the static flag on Rank, then rebuilds and reloads the current tab so the
                // new image is shown.
                Rank.isLoaded = false;
                tabs[mPager.getCurrentItem()].invalidate();
                tabs[mPager.getCurrentItem()].viewSelected();
                Util.toastShort("이미지가 변경 되었습니다.");
            } else {
                // A server-supplied ErrSt text is preferred; otherwise the generic network error
                // string is shown.
                if (orgdata != null && orgdata.checkSt("ErrSt")) {    // 'ErrSt' 에러 표시 가능
                    Util.toastShort(orgdata.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ACT_GALLERY && resultCode == RESULT_OK) {
            // The returned content URI is turned into a file path and kept until the user
            // confirms.
            String path = Util.getImageMediaPath(this, data.getData());
            rawfile = new File(path);
            String msg = rank.getAsString("STR_NM") + "님의 이미지를 변경 하시겠습니까?";
            // No extra object is passed, so confirmDialogResult receives null as its last
            // argument.
            ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_IMG_CHANGE, Util.getString(msg), Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Titles are the Korean labels stored per tab in setUpTabConts.
     */
    public CharSequence getPageTitle(int position) {
        return Util.getString(tabdatalist.get(position).getAsString("TIT")); // 페이지 상단 이름 설정
    }

    /**
     * Page count equals the number of configured tabs.
     */
    public int getPageCount() {
        return tabs.length;
    }    // 생성할 페이지 개수

    public View getFragmentView(int position) {

        return tabs[position].getFragmentView();
    }

    public void destroyFragmentView(int position) { // 화면 이탈시

        tabs[position].destroyFragmentView();
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d(tag, "public void onPageSelected(int arg0) {" + position);
        // Keeps What in step with the visible tab before that page loads its data.
        What = tabdatalist.get(position).getAsString("WHAT");
        tabs[position].viewSelected();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(tag, "public void onPageScrollStateChanged(int state) {" + state);

    }

    private void setUpData() {
        if (getIntent().getStringExtra("TITLE") != null) {
            hdrTitle.setText(getIntent().getStringExtra("TITLE"));
        }
        hdrTitle.setText("기여자 랭킹");
        // Picks the tab whose WHAT equals What, falling back to page 0; e.g. tabs DAY@WEEK with
        // what "WEEK" gives page 1.
        int page = 0;
        for (int i = 0; i < tabdatalist.size(); i++) {
            if (tabdatalist.get(i).isEqual("WHAT", What)) {
                // 페이지 결정
                page = i;
            }
        }
        mPager.setCurrentItem(page);

    }

    @Override
    public boolean aliveOrDie() {
        return true;
    }

    @Override
    public void confirmDialogResult(boolean imOk, int whatDialog, Object extraLong) {
        if (imOk) {
            SkyDataMap param = null;
            if (extraLong != null) {
                param = (SkyDataMap) extraLong;
            }
            // Upload parameters are the base parameters plus this entry's STR_RNK_SEQ and the
            // current page's period. The chosen file is sent together with a temporary send file.
            // The reply arrives in doWebResultCallback under method setStrRankImg.
            if (whatDialog == CONFIRM_WHAT_ASK_IMG_CHANGE) {
                SkyDataMap param1 = doc.git().getBaseParam();
                param1.put("STR_RNK_SEQ", rank.getAsString("STR_RNK_SEQ"));
                param1.put("WHAT", ((RankOnePage) tabs[mPager.getCurrentItem()]).getWhat());
                if (param1 == null) {
                    finish();
                }
                File sendfile = Util.getSendTmpFile(RankOne.this);
                SkyWebServiceCaller.webServiceAction(RankOne.this, "maniam", "setStrRankImg", param1, Util.generateImageFileForSend(rawfile, sendfile), true);
            }
        }
    }
}
