/*
 * Shows a single notice or app message in a WebView inside an activity. The notice comes from the
 * "board" extra or, failing that, "POP_DATA"; only when neither is present is the "appinfo" extra
 * read. A notice with BRD_SEQ has its stored alarm deleted and its push notification cleared.
 * After that, setUpData sets the header and button, and doResume loads the page. Pages can call
 * loadWeb through the "mania" JavaScript object to open a link in an outside viewer.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.doc;

    public class NoticeView extends CommonActivity {


        private TextView hdrTitle = null;
        private WebView wvCont = null;

        private View butClose = null;
        private View butView = null;

        private SkyDataMap board = new SkyDataMap();
        private SkyDataMap appinfo = new SkyDataMap();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String boardStr = getIntent().getStringExtra("board");
            if(boardStr != null){
                board.parseFromTransSt(boardStr);
            }

            if(boardStr == null){
                boardStr = getIntent().getStringExtra("POP_DATA");
                if(boardStr != null){
                    board.parseFromTransSt(boardStr);
                }
            }


            if(boardStr == null){
                String infoStr = getIntent().getStringExtra("appinfo");
                appinfo.parseFromTransSt(infoStr);
            }



            // tmp is a copy that also holds BRD_SEQ under REL_SEQ for the "deleteBasAlm"
            // statement; board itself is left unchanged.
            if(board.checkSt("BRD_SEQ")){
                SkyDataMap tmp = new SkyDataMap(board);
                tmp.copyField("BRD_SEQ", "REL_SEQ");
                DbHelper.getInstance().excuteSql("deleteBasAlm", tmp);
                PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));
            }

            // setUpLayout must run first, because setUpData uses the views it looks up.
            setUpLayout();
            setUpData();

        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            setIntent(intent);
            // Fresh maps, so fields from the previous intent don't carry over to the new notice.
            board = new SkyDataMap();
            appinfo = new SkyDataMap();
            String boardStr = getIntent().getStringExtra("board");
            if(boardStr != null){
                board.parseFromTransSt(boardStr);
            }
            if(boardStr == null){
                boardStr = getIntent().getStringExtra("POP_DATA");
                if(boardStr != null){
                    board.parseFromTransSt(boardStr);
                }
            }


            if(boardStr == null){
                String infoStr = getIntent().getStringExtra("appinfo");
                appinfo.parseFromTransSt(infoStr);
            }

            if(board.checkSt("BRD_SEQ")){
                SkyDataMap tmp = new SkyDataMap(board);
                tmp.copyField("BRD_SEQ","REL_SEQ");
                DbHelper.getInstance().excuteSql("deleteBasAlm", tmp);
                PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));

            }
            // The views already exist from onCreate, so only the header and button are refreshed
            // here.
            setUpData();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

        private void setUpLayout() {

            setContentView(R.layout.act_notice_view);
            hdrTitle = (TextView) findViewById(R.id.hdrTitle);
            butClose = findViewById(R.id.butClose);
            butView = findViewById(R.id.butView);
            wvCont = (WebView) findViewById(R.id.wvCont);
            wvCont.getSettings().setLoadWithOverviewMode(true);
            wvCont.getSettings().setJavaScriptEnabled(true);
            wvCont.setWebViewClient(new WebViewClient());
            wvCont.getSettings().setDisplayZoomControls(false);
            wvCont.getSettings().setBuiltInZoomControls(true);
            // Exposes WebJavascriptBrigde to page scripts as the object "mania"; JavaScript is
            // enabled above for this.
            wvCont.addJavascriptInterface(new WebJavascriptBrigde(), "mania");
            butClose.setOnClickListener(this);
            butView.setOnClickListener(this);
        }




        private void setUpData() {


            // butView starts hidden and is shown only for an appinfo message with NOTI_URL plus
            // NOTI_CLS or NOTI_MNU; such a message also hides the title.
            butView.setVisibility(View.GONE);

            if(board.checkSt("BRD_SEQ")) {
                hdrTitle.setVisibility(View.VISIBLE);
                hdrTitle.setText(board.getAsString("TIT"));
            }
            if(appinfo.checkSt("NOTI_URL")) {
                hdrTitle.setVisibility(View.GONE);
                if(appinfo.checkSt("NOTI_CLS") || appinfo.checkSt("NOTI_MNU")){
                    butView.setVisibility(View.VISIBLE);
                }
            }
        }


        @Override
        public void doResume() {
            String url = null;
            // A notice URL is built from the host, the ManiaCode string and BRD_SEQ; a NOTI_URL in
            // appinfo, if set, replaces it.
            if(board.checkSt("BRD_SEQ")) {
                url = doc.git().getHttpHost()+"/etcs/mob_notice_cont.sky";
                url += "?MNA_CD=" + getResources().getString(R.string.ManiaCode);
                url += "&BRD_SEQ=" + board.getAsString("BRD_SEQ");

            }
            if(appinfo.checkSt("NOTI_URL")){
                url = appinfo.getAsString("NOTI_URL");
            }

            if(url != null){
                // Relative URLs get the host in front: "/etcs/a.sky" becomes host + "/etcs/a.sky".
                // Nothing loads when neither source gave a URL.
                if(!url.startsWith("http")) url = doc.git().getHttpHost()+url;
                wvCont.loadUrl(url);
            }

        }
        @Override
        public void doPause() {

        }

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if(vid == R.id.butClose){
                finish();
            }else if(vid == R.id.butView){
                // Same as butClose, except needAfterPop is set to true first.
                needAfterPop = true;
                finish();
            }
        }

        @Override
        public void finish() {
            // As the task's root, closing would leave no screen behind, so goToHome runs first and
            // the exit animation is turned off.
            if (isTaskRoot()) {
                goToHome();
                super.finish();
                overridePendingTransition(0, 0);
            }else{
                super.finish();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        }


        private class WebJavascriptBrigde {
            @JavascriptInterface
            public void loadWeb(final String arg) {
                // JavaScript calls arrive on a WebView background thread, so the work is posted to
                // handler, which was created on the activity's thread when the activity was built.
                handler.post(new Runnable() {
                    public void run() {
                        Log.i("loadweb", "arg");
                        String url = arg;
                        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });
            }
        }
        private final Handler handler = new Handler();




        @Override
        public void OnSkyEvent(SkyEvent event) {
            int vid = event.obj.getId();

        }

        protected boolean isCanBeforeLogin() { return true; }


        @Override
        public boolean aliveOrDie() { return true; }

        @Override
        public void doWebResultCallback(String key, String callPage, int resultCode, SkyDataMap result, SkyDataMap input) {

        }
    }
