/*
 * Test activity that shows eight pageTest pages in a ViewPager, with a JcyActionBar bound to the
 * pager as its tab strip. setLayout builds the views and installs pageTestAdt. That adapter calls
 * back into getPageCount, getFragmentView, destroyFragmentView and getPageTitle. setLayout then
 * fills the tabs array and tells the action bar to refresh. Page selection, resume and
 * configuration changes are all forwarded to the current page.
 */
package com.sky.and.mania.acts.test;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.widget.JcyActionBar;

/**
 * @description : 테스터 코드
 */
public class Tester extends CommonActivity
        implements ViewPager.OnPageChangeListener {
    private ImageView hdrLeft = null;

    private ViewPager mPager = null;
    private JcyActionBar jcyAction = null;
    /**
     * The array length fixes the page count reported to the adapter; every slot must hold a page
     * before the pager asks for its view.
     */
    private PageFragmentInterface tabs[] = new PageFragmentInterface[8];

    private boolean isLoaded = false;

    /**
     * The pager position indexes straight into tabs, so this relies on the pager having been set
     * up in setLayout.
     */
    public PageFragmentInterface getCurrentPage() {
        return tabs[mPager.getCurrentItem()];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        setUpData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        tabs[mPager.getCurrentItem()].onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public int getPageCount() {
        // Returns tabs.length, which is 8 here; 1 is returned only if tabs is null.
        return tabs == null ? 1 : tabs.length;
    }

    public View getFragmentView(int pos) {
        return tabs[pos].getFragmentView();
    }

    public void destroyFragmentView(int pos) {
        tabs[pos].destroyFragmentView();
    }

    /* (non-Javadoc)
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
        Log.d(tag, "public void onPageScrollStateChanged(int state) {" + arg0);

    }

    /* (non-Javadoc)
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /* (non-Javadoc)
     * @see androidx.viewpager.widget.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int arg0) {
        Log.d(tag, "public void onPageSelected(int arg0) {" + arg0);
        // Selecting a page lets it refresh through viewSelected; doResume reuses this path.
        tabs[arg0].viewSelected();
    }

    @Override
    public boolean aliveOrDie() {
        return true;
    }

    @Override
    public void doPause() {

    }

    @Override
    public void doResume() {
        Log.d(tag, "Home resume!!!!!");
        // Both branches call onPageSelected on the current item, so the visible page refreshes on
        // every resume.
        if (!isLoaded) {
            onPageSelected(mPager.getCurrentItem());
        } else {

            onPageSelected(mPager.getCurrentItem());
        }

    }

    @Override
    public void doWebResultCallback(String ServiceName, String ActionName, int Result, SkyDataMap ResultData, SkyDataMap Param) {

    }

    @Override
    public void OnSkyEvent(SkyEvent e) {
        switch (e.obj.getId()) {

        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The left header icon closes the activity.
        if (v.getId() == R.id.hdrLeft) {
            finish();
        }
    }

    private void setLayout() {
        setContentView(R.layout.act_tester);

        hdrLeft = (ImageView) findViewById(R.id.hdrLeft);
        hdrLeft.setOnClickListener(this);

        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter reads count, views and titles back from this activity.
        mPager.setAdapter(new pageTestAdt(this));
        mPager.setOnPageChangeListener(this);

        jcyAction = (JcyActionBar) findViewById(R.id.jcyAction);
        jcyAction.setViewPager(mPager);

        setUpTabConts();
    }

    private void setUpTabConts() {
        tabs[0] = new pageTest(this);
        tabs[1] = new pageTest(this);
        tabs[2] = new pageTest(this);
        tabs[3] = new pageTest(this);
        tabs[4] = new pageTest(this);
        tabs[5] = new pageTest(this);
        tabs[6] = new pageTest(this);
        tabs[7] = new pageTest(this);

        // Called after all eight slots are filled, so the bar sees the final pages and titles.
        jcyAction.notifyData();
    }

    private void setSubTab(int pos) {

    }

    public CharSequence getPageTitle(int arg0) {
        // Titles are 1-based: position 0 gives "TAB 내용입니다. 1".
        return "TAB 내용입니다. " + (arg0 + 1);
    }

    private void setUpData() {
    }

}
