/*
 * Shows a web page whose title and URL come from the "title" and "url" intent extras. onCreate and
 * onNewIntent read the extras, and setUpData puts the title in the header. doResume loads the URL
 * again on every resume. Back walks the WebView history until the current page equals the starting
 * URL, and then closes the activity.
 */
package com.sky.and.mania.acts.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.etcs.WebTabViewClient;

public class WebShow extends CommonActivity {

    private TextView hdrTitle = null;
    private WebView wvCont = null;

    private String title = "";
    private String url = "";

    /**
     * Returns true for this activity.
     */
    protected boolean isCanBeforeLogin(){
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // getStringExtra returns null when an extra is absent.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");




        setUpLayout();
        setUpData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; its URL is loaded by the next doResume.
        setIntent(intent);


        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        setUpData();
    }

    @Override
    public void onBackPressed(){
        String curUrl = wvCont.getUrl();
        Log.d(tag,curUrl);

        // For example, starting at page A and following a link to B: Back from B calls goBack to
        // A, and Back at A closes the activity.
        if (url != null && url.equals(curUrl))
            super.onBackPressed();
        else
            wvCont.goBack();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    private void setUpLayout(){
        setContentView(R.layout.act_web_show);

        findViewById(R.id.hdrLeft).    setOnClickListener(this);

        hdrTitle    = (TextView)findViewById(R.id.hdrTitle);

        wvCont = (WebView)findViewById(R.id.wvCont);
        wvCont.getSettings().setLoadWithOverviewMode(true);
        wvCont.getSettings().setJavaScriptEnabled(true);
        wvCont.getSettings().setSupportZoom(true);
        wvCont.getSettings().setDisplayZoomControls(false);
        wvCont.getSettings().setBuiltInZoomControls(true);
        wvCont.setWebViewClient(new WebTabViewClient(WebShow.this));
    }
    
    private void setUpData(){


        hdrTitle.setText(title);
    }



    @Override
    public void doResume(){
        // The page loads again on every resume, not only the first, so an onNewIntent URL is shown
        // and an earlier page is replaced by the start URL.
        wvCont.loadUrl(url);
    }

    @Override
    public void doPause(){}

    @Override
    public void onClick(View view) {
        // Only the header back button is handled; unlike WebHome, super.onClick is not called.
        if (view.getId() == R.id.hdrLeft)
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

    }

    @Override
    public void doWebResultCallback(String reqId, String method, int result, SkyDataMap resultMap, SkyDataMap orgParam) {
    }

    @Override
    public void OnSkyEvent(SkyEvent event) {
        event.obj.getId();
    }

    @Override
    public boolean aliveOrDie(){
        return true;
    }
}
