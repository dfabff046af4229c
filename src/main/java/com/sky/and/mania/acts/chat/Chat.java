package com.sky.and.mania.acts.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.acts.common.SimpleInputDialog;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class Chat extends CommonActivity
        implements ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener {
    private ImageView   hdrMenu = null;
    private TextView    hdrTitle = null;
    private TextView    hdrToken = null;
    private ImageView   hdrSearch = null;
    private ViewPager   mPager=null;
    private ToggleButton[] tabObjs=null;
    private View        layMine = null;
    private TextView    tvMyTit = null;
    private TextView    tvMyBadge = null;
    private TextView    tvMyEtc = null;
    private boolean     isLoaded = false;
    private SkyDataMap  mychat = null;
    private int[]       tabids = {R.id.tabOne, R.id.tabTwo, R.id.tabThree};
    private PageFragmentInterface[] tabs = new PageFragmentInterface[tabids.length];
    private SkyDataMap  ipmrt = new SkyDataMap();

    public  static boolean needRefresh = true;
    private static final int SI_TOKEN_INPUT = 7457;
    private static final int REQ_ACT_CHAT_FORM = 39499;
    public  static final int REQ_ACT_CHAT_VIEW = 39500;

    private boolean bsactive = false;
    private boolean newyn = true;

    public  static boolean ispay = false;

    public boolean bsActive() {return this.bsactive;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkyDataMap tt = super.getMemnuIntentAsSkyDataMap(Chat.class.getName());
        if(tt == null) {
            finish();
            return;
        } else {
            bsactive = tt.isEqual("BS_YN", "Y");
            newyn = !tt.isEqual("NEW_YN", "N");
        }
        if(loadIntentParameter()==false) {
            finish();
            return;
        }
        SkyDataMap appinfo = Util.getDocDatAsMap("appinfo");
        if(appinfo!=null) {
            ispay = appinfo.isEqual("PAY_YN", "Y");
            if(ispay) {
                String arg = appinfo.getAsString("PAY_TARGET");
                if(arg==null) ispay = false;
                if(arg!=null && arg.indexOf("cht")<=0) ispay = false;
            }
        }
        setLayout();
        setUpData();
    }

    /**
     * ipmrt 구조
     * TITLE : 메인타이틀
     * MODR : 상위탭 지정, 예) ALL_TIT&MINE_BAND
     * TABS : 상위탭 정보 [{WHAT, VIEW, TIT}]
     * SODR : 하위탭 지정
     */
    private boolean loadIntentParameter() {
        Intent rt = getIntent();
        ipmrt.put("TITLE", rt.getStringExtra("TITLE"));
        ipmrt.put("MODR", rt.getStringExtra("MODR"));
        if(!ipmrt.checkSt("MODR"))
            ipmrt.put("MODR", "ALL_TIT&MINE_BAND");

        SkyDataList tabArr = new SkyDataList();
        String[] modrs = ipmrt.getAsString("MODR").split("&");
        for(int i=0;i<modrs.length;i++) {
            SkyDataMap st = new SkyDataMap();
            String[] parts = modrs[i].split("_");
            st.put("WHAT", parts[0]);
            if(parts.length > 1)
                st.put("VIEW", parts[1]);
            else
                st.put("VIEW", "BAND");
            if(parts.length > 2)
                st.put("TIT", parts[2]);
            else {
                if(st.isEqual("WHAT", "ALL"))
                    st.put("TIT", getResources().getString(R.string.tab_chat_all));
                else if(st.isEqual("WHAT", "NEW"))
                    st.put("TIT", getResources().getString(R.string.tab_chat_new));
                else
                    st.put("TIT", getResources().getString(R.string.tab_chat_mine));
            }
            tabArr.add(st);
        }
        if(tabArr.size()==2) {
            SkyDataMap par = new SkyDataMap();
            par.put("WHAT", "NEW");
            par.put("TIT", getResources().getString(R.string.tab_chat_new));
            par.put("VIEW", "TIT");
            tabArr.add(1, par);
        }
        if(tabArr.size()!=3) {
            return false;
        }
        ipmrt.put("TABS", tabArr);
        ipmrt.put("SODR", Util.getString(rt.getStringExtra("SODR")));
        if(!ipmrt.checkSt("SODR")) {
            ipmrt.put("SODR", Util.getString(
                    "CHAT_#phase_cht_dialog#&BRD_#phase_cht_dlg#_NOR&NOTI_#phase_cht_noti#_NOR"));
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        setUpData();
        return;
    }

    public void reloadNewChat(SkyDataMap cht) {
        pageChat pg = (pageChat) tabs[mPager.getCurrentItem()];
        pg.checkNews(false);
        setMyChatUnread();
    }

    public void removeCht(SkyDataMap cht) {
        tabs[mPager.getCurrentItem()].invalidate();
        tabs[mPager.getCurrentItem()].viewSelected();
    }
    public void setMyChat(SkyDataMap cht) {
        this.mychat = cht;
        if(this.mychat!=null&&this.mychat.checkSt("CHT_SEQ")) {
            findViewById(R.id.flbutNew).setVisibility(View.GONE);
            layMine.setVisibility(View.VISIBLE);
            tvMyTit.setText(mychat.getAsString("TIT"));
            tvMyEtc.setText(Util.getString(R.string.form_jon_num,
                    new SkyDataMap("NUM", mychat.getAsString("JON_NUM"))));
            setMyChatUnread();
        } else {
            findViewById(R.id.flbutNew).setVisibility(View.VISIBLE);
            layMine.setVisibility(View.GONE);
        }
        if(!this.newyn) {
            findViewById(R.id.flbutNew).setVisibility(View.GONE);
        }
    }
    public SkyDataMap getMyChat() {
        if(this.mychat!=null&&this.mychat.checkSt("CHT_SEQ")) {
            return this.mychat;
        }else {
            return null;
        }
    }
    private void setMyChatUnread() {
        if(this.mychat==null) return;
        SkyDataMap unmp = DbHelper.getInstance().selectForMap("selectMyCht_chtseq", mychat);
        if(unmp==null) {
            this.mychat.put("UN_RED_NUM", 0);
        } else {
            this.mychat.put("UN_RED_NUM", unmp.getAsInt("UN_RED_NUM"));
        }
        if(this.mychat.getAsInt("UN_RED_NUM")>0) {
            tvMyBadge.setVisibility(View.VISIBLE);
            tvMyBadge.setText("N");
        } else {
            tvMyBadge.setVisibility(View.GONE);
        }
    }

    public boolean hasNewThis(SkyDataMap cht, SkyDataList memcht) {
        if(memcht==null || memcht.size() == 0) return false;
        for(int i=0;i<memcht.size();i++) {
            if(cht.getAsInt("CHT_SEQ") > 0
                    && cht.getAsInt("CHT_SEQ") == memcht.get(i).getAsInt("CHT_SEQ")) {
                if(cht.isEqual("JON_YN", "Y")) {
                    memcht.get(i).put("USE_YN", "Y");
                    if(memcht.get(i).getAsInt("UN_RED_NUM")<=0
                            && !memcht.get(i).isEqual("NEW_BRD_YN", "Y")
                            && !memcht.get(i).isEqual("NEW_NOT_YN", "Y")
                            ) {
                        return false;
                    }
                    return true;
                } else {
                    DbHelper.getInstance().excuteSql("deleteCht", cht);
                    return false;
                }
            }
        }
        return false;
    }

    public String getSearchToken() {
        return hdrToken.getText().toString();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
    }



    @Override
    public void onBackPressed() {
        if(_left_main_menu!=null && _left_main_menu.isMenuShowing()) {
            _left_main_menu.toggle();
        } else {
            if(Util.checkSt(hdrToken.getText().toString())) {
                hdrToken.setText("");
                ((pageChat) tabs[mPager.getCurrentItem()]).invalidate();
                onPageSelected(mPager.getCurrentItem());
            } else {
                if (this.tabs == null || this.tabs.length == 0
                        || mPager.getCurrentItem() == 0) {
                    //home menu 일때만
                    if(getIntent().getIntExtra("MENU_IDX", -1) != 0) {
                        super.goToHomeAndMyFinish();
                    } else {
                        new EndPushDialog(this).setOnDismissListener(this);
                    }
                } else {
                    mPager.setCurrentItem(0);
                }
            }
        }
    }


    public int getPageCount() {return this.tabids.length;}
    public View getFragmentView(int idx) {return tabs[idx].getFragmentView();}
    public void destroyFragmentView(int idx) {tabs[idx].destroyFragmentView();}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }
    @Override
    public void onPageSelected(int arg0) {
        Log.d(tag, "public void onPageSelected(int arg0) {"+arg0);
        tabs[arg0].viewSelected();
        setSubTab(arg0);
    }
    @Override
    public void onPageScrollStateChanged(int arg0) {
        Log.d(tag, "public void onPageScrollStateChanged(int state) {"+arg0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQ_ACT_CHAT_FORM && resultCode == ChatForm.RES_CHAT_NEW) {
            if(data==null || data.getStringExtra("DATA")==null) {
                return;
            }
            String result = data.getStringExtra("DATA");
            Intent intent = new Intent(this, ChatCont.class);
            intent.putExtra("DATA", result);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        } else if(requestCode==REQ_ACT_CHAT_VIEW && resultCode == ChatView.RES_CHAT_IN) {
            if(data==null || data.getStringExtra("DATA")==null) {
                return;
            }
            String result = data.getStringExtra("DATA");
            Intent intent = new Intent(this, ChatCont.class);
            intent.putExtra("DATA", result);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        } else if(requestCode==REQ_ACT_CHAT_VIEW && resultCode == -1) {
            if (data == null || data.getStringExtra("DATA") == null) {
                return;
            }
            String result = data.getStringExtra("DATA");
            if (result != null) {
                SkyDataMap cht = new SkyDataMap();
                cht.parseFromTransSt(result);
                for (int i = 0; i < this.tabs.length; i++) {
                    pageChat pg = (pageChat) tabs[i];
                    pg.replaceOne(cht);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setLayout() {
        setContentView(R.layout.act_chat);
        hdrMenu = (ImageView) findViewById(R.id.hdrMenu);
        hdrTitle = (TextView) findViewById(R.id.hdrTitle);
        hdrToken = (TextView) findViewById(R.id.hdrToken);
        hdrSearch = (ImageView) findViewById(R.id.hdrSearch);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new pageAdtChat(this));
        mPager.setOnPageChangeListener(this);
        tabObjs = new ToggleButton[] {
                (ToggleButton)findViewById(R.id.tabOne),
                (ToggleButton)findViewById(R.id.tabTwo),
                (ToggleButton)findViewById(R.id.tabThree)
        };
        hdrMenu.setOnClickListener(this);
        hdrSearch.setOnClickListener(this);
        for(int i=0;i<tabObjs.length;i++) {
            tabObjs[i].setOnClickListener(this);
        }

        findViewById(R.id.flbutNew).setOnClickListener(this);
        layMine = findViewById(R.id.layMine);
        tvMyBadge = (TextView)findViewById(R.id.tvMyBadge);
        tvMyTit = (TextView)findViewById(R.id.tvMyTit);
        tvMyEtc = (TextView)findViewById(R.id.tvMyEtc);
        layMine.setOnClickListener(this);

        makeSlideMenu();
        setUpTabConts();
    }

    private void setUpTabConts() {
        SkyDataList tabs = ipmrt.getAsSkyList("TABS");
        for(int i=0;i<tabs.size();i++) {
            SkyDataMap tab = tabs.get(i);
            this.tabs[i] = new pageChat(this, tab.getAsString("WHAT"), tab.getAsString("VIEW"));
            this.tabObjs[i].setText(tab.getAsString("TIT"));
        }
    }

    private void setSubTab(int idx) {
        for (int i = 0; i < tabids.length; i++) {
            if (i == idx)
                ((ToggleButton) findViewById(tabids[i])).setOnOff(true);
            else
                ((ToggleButton) findViewById(tabids[i])).setOnOff(false);
        }
    }

    private void setUpData() {
        if(ipmrt.checkSt("TITLE"))
            hdrTitle.setText(ipmrt.getAsString("TITLE"));
    }

    @Override public void doResume() {
        Log.d(tag, "Home resume!!!!!");
        setMyChatUnread();
        if(needRefresh || this.isLoaded == false) {
            this.isLoaded = true;
            needRefresh = false;
            loadMychatStat();
            for(int i=0;i<this.tabs.length;i++) {
                pageChat pg = (pageChat) tabs[i];
                pg.invalidate();
            }
            tabs[mPager.getCurrentItem()].viewSelected();
        }

        if(Chat.ispay && !doc.git().isPayed()) {
            super.checkMyPayInfo();
        }

    }
    private void loadMychatStat() {
        SkyWebServiceCaller.webServiceAction(this, "maniam", "getMyChatStat",
                doc.git().getBaseParam(), true);
    }
    @Override public void doPause() {}

    @Override
    public void OnSkyEvent(SkyEvent event) {
        int vid = event.obj.getId();
    }
    @Override public boolean aliveOrDie() {return true;}

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int vid = view.getId();
        for(int i=0;i<tabids.length;i++) {
            if(vid==tabids[i]) {
                if(mPager.getCurrentItem()!=i)
                    mPager.setCurrentItem(i);
            }
        }
        if(vid==R.id.hdrMenu) {
            _left_main_menu.toggle();
        } else if(vid==R.id.hdrSearch) {
            new SimpleInputDialog(this, SI_TOKEN_INPUT,
                    Util.getString(R.string.inputhint_search),
                    hdrToken.getText().toString(), true).setOnDismissListener(this);
        } else if(vid==R.id.flbutNew) {
            if(Chat.ispay && !doc.git().isPayed() && !doc.git().hasEnoughPnt()) {
                Intent intent = new Intent(this, doc.git().getPayActClass());
                intent.putExtra("AS_POP", "Y");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return;
            }
            makeNewChat();
        } else if(vid==R.id.layMine) {
            if(this.mychat==null) return;
            Intent intent = new Intent(this, ChatCont.class);
            intent.putExtra("DATA", mychat.toTransString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    public void makeNewChat() {
        Intent newform = new Intent(this, ChatForm.class);
        newform.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(newform, Chat.REQ_ACT_CHAT_FORM);
    }

    @Override
    public void doWebResultCallback(String service, String oper, int result, SkyDataMap response, SkyDataMap param) {
        if(oper.equals("getMyChatStat")) {
            if(result==1) {
                SkyDataMap mychat = response.getAsSkyMap("mychat");
                if(mychat.checkSt("CHT_SEQ")) {
                    setMyChat(mychat);
                } else {
                    setMyChat(null);
                }
                int scrIdx = -1;
                if(mychat.getAsInt("JON_NUM") > 0) {
                    scrIdx = getWhatScrIdx("MINE");
                } else {
                    scrIdx = getWhatScrIdx("ALL");
                }
                mPager.setCurrentItem(scrIdx, false);
                if(scrIdx==0)
                    onPageSelected(0);
            } else {
                mPager.setCurrentItem(0, false);
                if(response!=null && response.checkSt("ErrSt")) {
                    Util.toastShort(response.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    private int getWhatScrIdx(String what) {
        SkyDataList tabs = ipmrt.getAsSkyList("TABS");
        for(int i=0;i<tabs.size();i++) {
            if(tabs.get(i).isEqual("WHAT", what)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(dialog instanceof SimpleInputDialog) {
            SkyDataMap retv = ((SimpleInputDialog) dialog).getResponse();
            if(retv.isEqual("RESULT", "CANCEL")) {
                return;
            }
            if(retv.getAsInt("WHAT") == SI_TOKEN_INPUT) {
                String token = retv.getAsString("CNT");
                hdrToken.setText(token);
                ((pageChat) tabs[mPager.getCurrentItem()]).invalidate();
                tabs[mPager.getCurrentItem()].viewSelected();
            }
        } else if(dialog instanceof EndPushDialog) {
            if(((EndPushDialog)dialog).getResponse().isEqual("RESULT", "OK")) {
                super.finish();
            }
        }
    }
}
