/*
 * Shows YouTube videos in a pull-to-refresh list, either from a keyword search or, in "MINE" mode,
 * from the authenticated account's own videos (forMine=true) sorted by date using an access token
 * stored in the local database. searchAct builds the request URL on the UI thread and runs the
 * HTTPS call on a worker thread. That thread parses the JSON into a SkyDataList of maps and posts
 * it to searchHandler, which restores the UI and fills the adapter. Row taps toggle a numbered
 * selection, capped by the base activity's max_sel, and the play icon hands the video id to an
 * external viewer. In MINE mode, a 401 response refreshes and stores the token before one retry.
 */
package com.sky.and.mania.acts.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class pageYoutubeSearch extends PageFragmentInterface implements View.OnClickListener,OnSkyListener, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Base query asks only for videos, at most 50, with fields trimmed to id kind, videoId, title,
     * description and default thumbnail URL; order, key, access_token and q are appended by
     * searchAct.
     */
    private final String searchurl = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&fields=items(id/kind,id/videoId,snippet/title,snippet/description,snippet/thumbnails/default/url)&type=video&maxResults=50";
    private final String SEARCH_ADD = "&order=relevance";
    private final String MINE_ADD = "&order=date";

    private String tag = "pageYoutubeSearch";

    private View myView = null;
    private EditText etToken = null;
    private Button butSearch = null;
    private SwipeRefreshLayout swype = null;
    private ListView lstMain = null;
    private YoutubeMovAdapter adapter = null;
    private View layExp = null;
    private View tvMineExp = null;

    /**
     * Set after the first automatic MINE load in viewSelected and cleared by invalidate, so the
     * next selection of this page reloads.
     */
    private boolean isLoaded = false;
    /**
     * setUpLayout tests for "MINE" while onRefresh and searchAct test for "SEARCH", so only these
     * two values give matching layout and request behavior.
     */
    private String SCR = "SEARCH";

    public String channelid = null; // 채널 고유아이디
    public String certoken = null;

    /**
     * SCR must be assigned before setUpLayout, which reads it to choose which hint views to show.
     */
    public pageYoutubeSearch(YoutubeSearch base, String scr){
        this.base = base;
        SCR = scr;
        setUpLayout();
    }

    /**
     * Inflates the page with no parent and wires the button, the list adapter's events and the
     * swipe refresh to this object.
     */
    private void setUpLayout(){
        myView = LayoutInflater.from(base).inflate(R.layout.page_youtube,null);

        layExp = myView.findViewById(R.id.layExp);
        tvMineExp = myView.findViewById(R.id.tvMineExp);
        etToken = (EditText)myView.findViewById(R.id.etToken);
        butSearch = (Button)myView.findViewById(R.id.butSearch);
        butSearch.setOnClickListener(this);
        lstMain = (ListView)myView.findViewById(R.id.lstMain);
        adapter = new YoutubeMovAdapter(this.base);
        lstMain.setAdapter(adapter);
        adapter.setOnSkyListener(this);
        swype = (SwipeRefreshLayout)myView.findViewById(R.id.swype);
        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);

        // tvMineExp is hidden in both modes; only layExp differs, and searchHandler later hides it
        // again once results arrive.
        if(SCR.equals("MINE")){
            layExp.setVisibility(View.GONE);
            tvMineExp.setVisibility(View.GONE);
        }else{
            layExp.setVisibility(View.VISIBLE);
            tvMineExp.setVisibility(View.GONE);
        }
    }

    @Override
    public void OnSkyEvent(SkyEvent event) {
        if(event.obj.getId()==R.id.lstMain){
            final SkyDataMap data = (SkyDataMap)adapter.getItem(event.intValue);
            int id = ((View)event.objValue).getId();
            if(id == R.id.layRow){
                // Unselecting clears SEL_YN and ORD; selecting takes ORD from adapter.genOrd()
                // before marking the row Y.
                if(data.isEqual("SEL_YN","Y")){
                    data.put("SEL_YN","N");
                    data.remove("ORD");
                    adapter.genOrd();
                }else{
                    // A max_sel of zero or less means no limit; with max_sel 3 and three rows
                    // selected, a fourth tap only shows a toast and leaves the row unchanged.
                    if(getBase().max_sel>0){
                        if(adapter.getSelected().size()>=getBase().max_sel){
                            Util.toastShort(R.string.senten_too_manyselected);
                            return;
                        }
                    }
                    data.put("ORD", adapter.genOrd());
                    data.put("SEL_YN","Y");

                    // Rows that parseJson marked PUB_YN N are still selected; the user only gets a
                    // long warning toast.
                    if(data.isEqual("PUB_YN","N")){
                        Util.toastLong(R.string.senten_youtube_setup);
                    }
                }
                // Runs for both select and unselect so the list and the base activity's message
                // reflect the new selection.
                adapter.notifyDataSetChanged();
                getBase().setMessage();
            }else if(id == R.id.ivPlay){
                String id_t = data.getAsString("id");
                // The video id goes both into the vnd.youtube URI and into the VIDEO_ID extra for
                // whichever app handles the intent.
                Intent inFullScreen = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id_t));
                inFullScreen.putExtra("VIDEO_ID", id_t);
                base.startActivity(inFullScreen);
            }

        }
    }

    @Override
    public void onRefresh() {
        if(SCR.equals("SEARCH")){
            swype.setRefreshing(false);
            Util.toastShort(R.string.senten_youtube_search);
            return;
        }
        searchAct();
    }

    @Override
    public void invalidate() {
        isLoaded = false;
    }

    @Override
    public void viewSelected() {
        // isLoaded is set as soon as the request starts, not on success, so a failed load is not
        // retried here until invalidate is called or the user pulls to refresh.
        if(SCR.equals("MINE") && !isLoaded){
            searchAct();
            isLoaded = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id != R.id.layNoti && id == R.id.butSearch){
            searchAct();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setDirection();
    }
    private void setDirection(){

    }

    @Override
    public View getFragmentView() {
        return myView;
    }

    /**
     * The constructor takes a YoutubeSearch, so this cast holds for the base assigned there.
     */
    private YoutubeSearch getBase(){
        return (YoutubeSearch)base;
    }

    @Override
    public void destroyFragmentView() {

    }

    public void onScrollStateChanged(AbsListView arg0, int scrollState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    public SkyDataList getSelected(){
        return adapter.getSelected();
    }

    /**
     * SEARCH mode requires a non-empty search term, while MINE mode allows an empty one and then
     * sends no q parameter. The button and wait popup are restored only by searchHandler, so the
     * worker thread must always post a message, even on failure.
     */
    public void searchAct(){
        final String token = etToken.getText().toString();
        if(SCR.equals("SEARCH")){
            if(!Util.checkSt(token)){
                Util.toastShort(R.string.inputhint_search);
                return;
            }
        }
        butSearch.setEnabled(false);
        Util.pushWaitPopup();

        String def_url = searchurl;
        if(SCR.equals("SEARCH")){
            def_url = searchurl + SEARCH_ADD + "&key="+ base.getResources().getString(R.string.GoogleBrowserKey);
        }else{
            // The access token is read from the row returned by the "getUid" query.
            SkyDataMap pooluid = DbHelper.getInstance().selectForMap("getUid");
            String at = pooluid.getAsString("YTB_ACC_TOKEN");
            def_url = searchurl + MINE_ADD + "&forMine=true&access_token="+ at;
            def_url = def_url + "&key="+ base.getResources().getString(R.string.GoogleBrowserKey);
        }
        // Final copy so the anonymous Runnable can capture the chosen URL.
        final String ssurl = def_url;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "";
                URL urlAddress = null;
                StringBuilder output = new StringBuilder();
                String line = "";

                BufferedReader br = null;
                int r_cod = -1;

                SkyDataList r_data = null;
                HttpsURLConnection httpUrl = null;
                try{

                    url = ssurl;
                    // 토큰과 키 값은 로그에 남기지 않음
                    Log.d(tag, url.replaceAll("(access_token|key)=[^&]*", "$1=***"));

                    if(Util.checkSt(token)){
                        // The term is URL-encoded as UTF-8, so "cats & dogs" becomes
                        // "&q=cats+%26+dogs".
                        url = url + "&q=" + URLEncoder.encode(token, "UTF-8");
                    }

                    Log.d(tag, url.replaceAll("(access_token|key)=[^&]*", "$1=***"));
                    urlAddress = new URL(url);
                    httpUrl = (HttpsURLConnection)urlAddress.openConnection();
                    httpUrl.connect();

                    r_cod = httpUrl.getResponseCode();
                    Log.d(tag, "getResponseCode : " + r_cod);

                    // 액세스 토큰 만료(401) → access token을 새로 발급받아 재시도
                    if (r_cod == 401 && SCR.equals("MINE")) {
                        // Only one retry is made, and its response code goes through the same
                        // branches below; a second 401 falls into the error-body branch and leaves
                        // r_data null.
                        httpUrl.disconnect();
                        String newToken = rebuildAccessToken();
                        Log.d(tag, "억세스 토큰 에러 나서 억세스 토큰 함더 신청 해서 받았음 : " + (newToken != null ? "OK" : "null"));

                        // 액세스 토큰 바뀐 내용으로 로딩을 다시 해야 함
                        String new_url = "https://www.googleapis.com/youtube/v3/search?part=id,snippet&fields=items(id/kind,id/videoId,snippet/title,snippet/description,snippet/thumbnails/default/url)&type=video&maxResults=50&order=date";
                        // The token is re-read from the database rather than taken from newToken,
                        // so if the refresh returns null the retry uses the token already stored.
                        // This URL is built from a literal, not from searchurl.
                        new_url = new_url + "&forMine=true&access_token=" + DbHelper.getInstance().selectForMap("getUid").getAsString("YTB_ACC_TOKEN");
                        if(Util.checkSt(token)){
                            new_url = new_url + "&q=" + URLEncoder.encode(token, "UTF-8");
                        }
                        urlAddress = new URL(new_url);
                        httpUrl = (HttpsURLConnection)urlAddress.openConnection();
                        httpUrl.connect();

                        r_cod = httpUrl.getResponseCode();
                        Log.d(tag, "재시도 후 getResponseCode : " + r_cod);
                    }

                    // A 404 becomes an empty list, so the handler shows a no-data toast instead of
                    // a failure toast.
                    if(r_cod==404){
                        // 빈 결과 처리
                        r_data = new SkyDataList();
                    }else if(r_cod==403 && SCR.equals("MINE")){
                        // 저장된 유튜브 계정 정보 초기화 후 빈 결과 처리
                        SkyDataMap pooluid = DbHelper.getInstance().selectForMap("getUid");
                        pooluid.put("YTB_EML", "");
                        pooluid.put("YTB_ACC_TOKEN", "");
                        pooluid.put("YTB_CHL_ID", "");
                        // A 403 in SEARCH mode skips this branch and is handled as a generic error
                        // below.
                        DbHelper.getInstance().excuteSql("updateYoutubeChannelid", pooluid);
                        r_data = new SkyDataList();
                    }else{
                        // For codes of 400 and above the error body is read only to be logged;
                        // r_data stays null and the handler reports failure.
                        if(r_cod>=400){
                            br = new BufferedReader(new InputStreamReader(httpUrl.getErrorStream(), "UTF-8"));
                        }else if(r_cod<400){
                            br = new BufferedReader(new InputStreamReader(httpUrl.getInputStream(), "UTF-8"));
                        }

                        // Lines are joined without newlines, which JSON parsing tolerates.
                        while((line = br.readLine()) != null) {
                            output.append(line);
                        }

                        Log.d(tag, "RES : " + output.toString());

                        if(r_cod < 400){
                            // parseJson returns null on any parse problem, which the handler
                            // treats the same as a failed request.
                            SkyDataList r_list = parseJson(output.toString());
                            r_data = r_list;
                        }
                    }
                }catch (Exception e) {
                    // Any exception leaves r_data null, but the message below is still sent so the
                    // UI is restored.
                    e.printStackTrace();
                }finally{
                    try{
                        if(br != null){
                            br.close();
                        }
                    }catch (Exception e2) {}
                }

                // searchHandler was created with the no-argument Handler constructor, so
                // handleMessage runs on the Looper of the thread that constructed this page.
                Message msg = new Message();
                msg.obj = r_data;
                searchHandler.sendMessage(msg);
            }
        });
        t.start();
    }

    // 액세스 토큰 만료 시 새 토큰을 받아 로컬 DB(YTB_ACC_TOKEN)도 갱신.
    // 채널 아이디는 그대로 유지하면서 액세스 토큰만 교체한다.
    private String rebuildAccessToken() {
        // Called synchronously on the worker thread; when no token comes back, the database is
        // left untouched and null is returned.
        String newToken = YoutubeChannelIdTask.fetchTokenForce(base);
        if (newToken != null) {
            SkyDataMap pooluid = DbHelper.getInstance().selectForMap("getUid");
            pooluid.put("YTB_ACC_TOKEN", newToken);
            DbHelper.getInstance().excuteSql("updateYoutubeChannelid", pooluid);
        }
        return newToken;
    }

    /**
     * Receives the result of searchAct. A null result means failure and an empty list means no
     * data; in both cases the adapter keeps its previous list.
     */
    final Handler searchHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            swype.setRefreshing(false);
            Util.hideWaitPopup();
            butSearch.setEnabled(true);

            SkyDataList data = (SkyDataList)msg.obj;

            if(data == null){
                Util.toastShort(R.string.senten_cannot_done);
            }else{
                if(data.size()==0){
                    Util.toastShort(R.string.senten_nodata);
                }else{
                    adapter.setList(data);
                    if(adapter.getCount()>0){
                        layExp.setVisibility(View.GONE);
                    }else{
                        layExp.setVisibility(View.VISIBLE);
                    }
                }

            }
            // Called for every outcome so the base activity's message stays in step with the
            // current selection.
            getBase().setMessage();

        }
    };

    /**
     * Converts the items array into one map per video. Because the try wraps the whole loop, one
     * item missing id, videoId, snippet, title or description discards the entire list and returns
     * null.
     */
    private SkyDataList parseJson(String process) {
        SkyDataList r_list = new SkyDataList();

        try {
            JSONObject obj =  new JSONObject(process);
            Log.d(tag, obj.toString());
            JSONArray item = obj.getJSONArray("items");

            for(int i = 0; i < item.length(); i++){
                SkyDataMap data = new SkyDataMap();
                JSONObject jo = item.getJSONObject(i);
                JSONObject jid = jo.getJSONObject("id");
                JSONObject jp = jo.getJSONObject("snippet");

                String thumb = "";

                // PUB_YN defaults to Y; the thumbnail lookup has its own try, so a missing
                // thumbnail keeps Y and an empty thumb.
                data.put("PUB_YN","Y");

                try{
                    JSONObject jt = jp.getJSONObject("thumbnails");
                    JSONObject jtt = jt.getJSONObject("default");
                    thumb = jtt.getString("url");

                    // 썸네일 경로에 /s_vi/ 가 있으면 PUB_YN을 N으로 표시
                    if(thumb.indexOf("/s_vi/")>0){
                        data.put("PUB_YN","N");
                    }

                }catch (Exception e2) {}
                Log.d(tag, "thumb : " + thumb);

                // Several values are stored under more than one key: id, videoId and MOV_ID hold
                // the same video id, and title and TIT hold the same title. MDA_KND_CD and
                // MOV_KND_CD are the same constants for every row.
                data.put("id", jid.getString("videoId"));
                data.put("videoId", jid.getString("videoId"));
                data.put("title", jp.getString("title"));
                data.put("TIT", jp.getString("title"));
                data.put("DESC", jp.getString("description"));
                data.put("MOV_ID", data.getAsString("id"));
                data.put("MDA_KND_CD", "MOV");
                data.put("MOV_KND_CD", "YTUBE");

                Log.d(tag, data.toString());

                r_list.add(data);
            }
            return r_list;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void webResultCallback(String type, String action, int flag,
                                  SkyDataMap webIn, SkyDataMap webOut) {
        // The body for "getChatList" is empty, so this callback has no effect in this page.
        if (action.equals("getChatList")) {

        }

    }


}
