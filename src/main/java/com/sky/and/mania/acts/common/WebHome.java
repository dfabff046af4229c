/*
 * Hosts a JavaScript-enabled WebView home page with pull-to-refresh and a slide menu. onCreate
 * builds the layout, then setUpData builds the page URL from the doc host, the ManiaCode resource
 * and the user's USR_SEQ. The page loads on the first doResume while the static isLoaded flag is
 * false, and again on every swipe refresh. Page script reaches the activity through
 * WebHomeJavaScriptBridge under the name "webhome", which calls toggleMenu or mainMenuActReal. The
 * header menu button also toggles _left_main_menu.
 */
package com.sky.and.mania.acts.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.util.Util;

public class WebHome extends CommonActivity implements DialogInterface.OnDismissListener, SwipeRefreshLayout.OnRefreshListener {

    private String   url = null;

    private TextView hdrTitle = null;
    private ImageView hdrMenu    = null;

    private SwipeRefreshLayout swype = null;
    private WebView wvCont = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset before super.onCreate so each new instance loads the page on its first doResume,
        // even if an earlier instance set the static flag.
        isLoaded = false;

        super.onCreate(savedInstanceState);
        setLayout();
        setUpData();
    }

    private void setLayout(){
        setContentView(R.layout.act_webhome);

        hdrMenu = (ImageView) findViewById(R.id.hdrMenu);
        hdrMenu.setOnClickListener(this);
        hdrTitle    = (TextView)findViewById(R.id.hdrTitle);

        swype = (SwipeRefreshLayout)findViewById(R.id.swype);
        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);

        wvCont = (WebView)findViewById(R.id.wvCont);
        wvCont.getSettings().setLoadWithOverviewMode(true);
        wvCont.getSettings().setJavaScriptEnabled(true);
        wvCont.getSettings().setSupportZoom(true);
        wvCont.getSettings().setDisplayZoomControls(false);
        wvCont.getSettings().setBuiltInZoomControls(true);

        // Page script calls the bridge's @JavascriptInterface methods through the global name
        // "webhome".
        wvCont.addJavascriptInterface(new WebHomeJavaScriptBridge(this), "webhome");

        makeSlideMenu();
    }

    @Override
    public void onRefresh() {
        loadFromServer();
    }

    private void loadFromServer(){
        // url is set by setUpData during onCreate, before any resume or refresh can reach here.
        // loadUrl returns at once, so the spinner is cleared without waiting for the page to
        // finish.
        wvCont.loadUrl(url);
        swype.setRefreshing(false);
    }

    /**
     * Static, so one flag is shared by every WebHome instance in the process.
     */
    public static boolean isLoaded = false;
    @Override
    public void doResume(){
        Log.d(tag,"Web Home resume!!!!!");
        if (!isLoaded){
            loadFromServer();
            isLoaded = true;
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.hdrMenu){
            _left_main_menu.toggle();
        }
    }

    public void toggleMenu(){
        // Posted to the UI thread because bridge methods called from page JavaScript run on a
        // WebView background thread, not the main thread.
        runOnUiThread(new Runnable() { public void run() { _left_main_menu.toggle(); } });
    }


    @Override
    public void doWebResultCallback(String reqId, String method, int result, SkyDataMap resultMap, SkyDataMap orgParam) {
        // Only getRankList results are handled: the spinner stops, and a result other than 1 shows
        // the server's ErrSt or else a generic network error.
        if (method.equals("getRankList")) {
            swype.setRefreshing(false);
            if (result != 1) {
                if (resultMap != null && resultMap.checkSt("ErrSt"))
                    Util.toastShort(resultMap.getAsString("ErrSt"));
                else
                    Util.toastShort(R.string.err_inet_com);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }


    private void setUpData(){
        hdrTitle.setText(getString(R.string.app_name));
        doc doc = com.sky.and.mania.doc.git();

        // For example, a host H, code C and user sequence S give H +
        // "/etcs/webhome.sky?MNA_CD=C&USR_SEQ=S".
        url = doc.getHttpHost() + "/etcs/webhome.sky?MNA_CD=" + getResources().getString(R.string.ManiaCode) + "&USR_SEQ=" + doc.getMyInfo().getAsString("USR_SEQ");
    }

    @Override
    public void OnSkyEvent(SkyEvent event) {
        // Only events from lstMain are examined; extraValue carries the row map and objValue the
        // tapped view.
        if (event.obj.getId() == R.id.lstMain) {
            SkyDataMap selItem = (SkyDataMap) event.extraValue;
            View button  = (View)event.objValue;

            if (button.getId() == R.id.layRow) {
            }
        }
    }


    @Override
    public void doPause(){}
    @Override
    public boolean aliveOrDie(){return true;}
    @Override
    public void onDismiss(DialogInterface dialogInterface) {}
}
