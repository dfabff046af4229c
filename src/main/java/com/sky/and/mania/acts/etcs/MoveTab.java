/*
 * An activity that shows a swipeable row of tabs, one per channel listed in the CHLS intent extra.
 * setUpLayoutData parses the extras into tabdatalist. setUpTabLayout builds one pageMovetab per
 * entry, installs the pager adapter and binds the pager to the tab bar. setUpData applies the
 * title and the paging switch, and doResume picks the first page to show. The tabs array is built
 * from tabdatalist and the views are looked up after setLayout, so onCreate must keep this call
 * order. onNewIntent repeats the parse and rebuild on the same pager.
 */
package com.sky.and.mania.acts.etcs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import com.sky.and.mania.acts.board.NullAdtBoard;
import com.sky.and.mania.acts.common.EndPushDialog;
import com.sky.and.mania.widget.CustomViewPager;
import com.sky.and.mania.widget.JcyActionBar;
import com.sky.and.util.Util;

    public class MoveTab extends CommonActivity implements
            ViewPager.OnPageChangeListener,
            DialogInterface.OnDismissListener {

        private ImageView hdrMenu = null;
        private TextView hdrTitle = null;

        private CustomViewPager mPager = null;
        private JcyActionBar jcyAction = null;
        private PageFragmentInterface[] tabs = null;
        /**
         * False until doResume has applied the start tab once; onNewIntent clears it so the start
         * tab is chosen again.
         */
        private boolean isLoaded = false;

        private int tabtxtsize = 14;
        private String tabmode = "fit";
        private SkyDataList tabdatalist = new SkyDataList();
        /**
         * One-based tab number from TAB_IDX; -1 means no start tab was requested.
         */
        private int initTabIdx = -1;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setUpLayoutData();
            setLayout();
            setUpTabLayout();
            setUpData();
        }


        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // Replacing the stored intent lets setUpLayoutData read the new extras through
            // getIntent.
            setIntent(intent);
            setUpLayoutData();
            // setUpLayoutData calls finish when CHLS is absent, so the tabs are not rebuilt then.
            if(isFinishing()) return;
            setUpTabLayout();
            isLoaded = false;
            setUpData();
            doResume();
        }

        private void setLayout() {
            setContentView(R.layout.act_movetab);
            hdrMenu = (ImageView) findViewById(R.id.hdrMenu);
            hdrTitle = (TextView) findViewById(R.id.hdrTitle);
            hdrTitle.setText(getString(R.string.app_name));
            hdrMenu.setOnClickListener(this);
            makeSlideMenu();
        }



        private void setUpTabLayout() {

            jcyAction = (JcyActionBar) findViewById(R.id.jcyAction);
            jcyAction.setTextSize(tabtxtsize);
            jcyAction.setOnPageChangeListener(this);

            // On a rebuild, an empty adapter is set first so the pager lets go of its current
            // pages before tabs is replaced by a new array.
            if(mPager != null){
                mPager.setAdapter(new NullAdtBoard(this));
            }

            tabs = new PageFragmentInterface[tabdatalist.size()];
            Log.d(tag, "setUpTabLayout : "+ tabdatalist.size());
            for(int i = 0;i<tabdatalist.size();i++){
                tabs[i] = new pageMovetab(this, tabdatalist.get(i));
            }

            if(mPager == null){
                mPager = (CustomViewPager) findViewById(R.id.pager);
            }

            mPager.setAdapter(new pageMovetabAdt(this));
            mPager.getAdapter().notifyDataSetChanged();
            jcyAction.setViewPager(mPager);

        }
        public CharSequence getPageTitle(int position) {
            return Util.getString(tabdatalist.get(position).getAsString("TIT"));
        }

        private void setUpLayoutData(){
            initTabIdx = getIntent().getIntExtra("TAB_IDX",-1);
            tabdatalist.clear();
            // TXT_SIZE arrives as a string, and a non-numeric value throws NumberFormatException.
            if(getIntent().getStringExtra("TXT_SIZE") != null) tabtxtsize = Integer.parseInt(getIntent().getStringExtra("TXT_SIZE"));
            // A missing TAB extra sets the mode to "normal", not the field's starting value "fit".
            if(getIntent().getStringExtra("TAB") != null) tabmode = getIntent().getStringExtra("TAB");
            else tabmode = "normal";

            String chls = getIntent().getStringExtra("CHLS");
            if(chls == null){ finish(); return; }
            // Entries are separated by "!" and each holds "title@channel"; for example,
            // "News@10!Sports@20" gives two tabs: TIT News with CHL_ID 10, and TIT Sports with
            // CHL_ID 20.
            String[] totchls = chls.split("!");
            if(totchls.length == 0) { finish(); }

            for(int i=0;i<totchls.length;i++){
                Log.d(tag, totchls[i]);
                String[] tmps = totchls[i].split("@");
                SkyDataMap tmpdata = new SkyDataMap();
                tmpdata.put("TIT",tmps[0]);
                tmpdata.put("CHL_ID",tmps[1]);
                tabdatalist.add(tmpdata);
            }
            // The index is one-based, so with 3 tabs a TAB_IDX of 3 (the last tab) is kept and 4
            // is reset to -1.
            if(tabdatalist.size() < initTabIdx) initTabIdx = -1;
        }




        /**
         * Returns 0 while tabs has not been built yet.
         */
        public int getPageCount() {
            if(tabs == null) return 0;
            return tabs.length;
        }

        public View getFragmentView(int pos) { return tabs[pos].getFragmentView(); }

        public void destroyFragmentView(int pos) { tabs[pos].destroyFragmentView(); }


        @Override
        public void onPageSelected(int arg0) {
            Log.d(tag, "public void onPageSelected(int arg0) {"+arg0);
            // Also called directly by doResume, so the tab is told it is shown even when the page
            // does not change.
            tabs[arg0].viewSelected();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public boolean aliveOrDie() { return true; }

        @Override
        public void doPause(){}

        @Override
        public void doResume() {
            Log.d(tag, "Home resume!!!!!");
            if(!isLoaded){
                isLoaded = true;
                // TAB_IDX 2 selects pager item 1. The index is then cleared so later resumes stay
                // on the page the user is on.
                if(initTabIdx > 0){//처음 진입 0은 사용 불가..1부터...
                    mPager.setCurrentItem(initTabIdx-1);
                    onPageSelected((initTabIdx-1));
                    initTabIdx = -1;
                }else{
                    onPageSelected(0);
                }
            }else {
                onPageSelected(mPager.getCurrentItem());
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            jcyAction.onConfigurationChanged(newConfig);
            // Only the tab currently on screen gets the configuration change.
            tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
        }


        @Override
        public void onClick(View v) {
            super.onClick(v);
            if(v.getId() == R.id.hdrMenu){
                _left_main_menu.toggle();
            }

        }

        @Override
        public void doWebResultCallback(String key, String callPage, int resultCode, SkyDataMap result, SkyDataMap input) {
            // Only the "checkDupNick" call is handled. A result code other than 1 shows the
            // server's ErrSt text if it is present, and the generic network error otherwise.
            if(callPage.equals("checkDupNick")){
                if(resultCode != 1){
                    if(result != null && result.checkSt("ErrSt")) Util.toastShort(result.getAsString("ErrSt"));
                    else Util.toastShort(R.string.err_inet_com);
                }
            }
        }

        @Override
        public void onBackPressed() {
            // Back first closes an open slide menu. After that it leaves from the first tab, or
            // when there are no tabs, and it jumps to the first tab from any other tab.
            if(_left_main_menu != null && _left_main_menu.isMenuShowing()){
                _left_main_menu.toggle(); return;
            }
            if(tabs == null || tabs.length == 0 || mPager.getCurrentItem() == 0){
                // Any MENU_IDX other than 0, including a missing one read as -1, goes home instead
                // of just finishing.
                if(getIntent().getIntExtra("MENU_IDX",-1) != 0) goToHomeAndMyFinish();
                else finish();
            }else{
                mPager.setCurrentItem(0);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        }


        private void setUpData() {
            if(getIntent().getStringExtra("TITLE") != null) hdrTitle.setText(getIntent().getStringExtra("TITLE"));
            mPager.getAdapter().notifyDataSetChanged();
            // With a single tab, swiping is turned off.
            if(tabs.length == 1) mPager.setPagingEnabled(false);
            else mPager.setPagingEnabled(true);
        }



        @Override
        public void OnSkyEvent(SkyEvent event) {
            int vid = event.obj.getId();

        }

        @Override
        public void onDismiss(DialogInterface dlgi) {
            if(dlgi instanceof EndPushDialog){
                // The activity closes only when the dialog's response has RESULT equal to "OK".
                if(((EndPushDialog) dlgi).getResponse().isEqual("RESULT", "OK")){
                    finish();
                    pushCloseAd();
                }
            }
        }



    }
