/*
 * Shows one page of a board screen as a swipe-refreshable list, loading posts page by page from
 * the "maniam" web service and routing taps to viewers, browsers, profiles or BsUtil playback.
 * loadFromServer records in needClear whether the request replaces or appends, and
 * webResultCallback reads that flag when the reply arrives; isGetting and the adapter's hasMore
 * flag keep scroll-triggered loads from overlapping or running past the end. The sort button
 * reorders the adapter's own source list in place by date, name or distance. Creating a post first
 * passes a payment check, which can pause in a payment screen and resume on the next viewSelected,
 * then opens the form directly or through a MenuDialog whose callback maps the chosen index back
 * to a board kind.
 */
package com.sky.and.mania.acts.board;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.sky.and.mania.acts.common.BoardImageViewer;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.etcs.Notices;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.acts.util.MapCompareAsFloat;
import com.sky.and.mania.acts.util.MapCompareAsString;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.BsPlayInterface;
import com.sky.and.util.BsUtil;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.util.Collections;

public class pageBoardNew extends PageFragmentInterface implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        OnSkyListener, AbsListView.OnScrollListener, MenuDialogCallback, BsPlayInterface {
    private String tag = "pageBoardNew";
    private View myView = null;
    private SwipeRefreshLayout swype = null;
    private ListView lstMain = null;
    private ImageView flbutNew = null;
    private ImageView flbutVoice = null;
    private View layGeoCtrl = null;
    private View butMapView = null;
    private View butArView = null;
    private View butSort = null;
    private TextView tvSort = null;
    private ImageView ivSort = null;

    private BoardListAdapterInterface adapter;
    /**
     * False until the first load starts; invalidate and setSearchToken reset it so the next
     * viewSelected reloads from the top.
     */
    private boolean isLoaded = false;
    /**
     * True while a getBoardListNew request is in flight; onScroll checks it so only one page
     * request runs at a time.
     */
    private boolean isGetting = false;

    /**
     * Search token sent as TOKEN when non-empty; it only takes effect on the next load.
     */
    private String _cur_token = "";

    /**
     * Remembered from the last loadFromServer call so the reply knows whether to replace the list
     * or append to it.
     */
    private boolean needClear = false;
    public boolean showNoti = false;

    private SkyDataMap binfo = null;
    /**
     * Current sort mode: 0 by STD_REG_DTM, 1 by POS_NM, 2 by distance from the current location.
     */
    private int sortby = 0;
    /**
     * Set by getBoardListAdapter; false for the "N" layout variants, where taps open the post's
     * image or video instead of the post view.
     */
    private boolean canTouch = true;

    /**
     * Becomes true once localDataChanged reports a location, which allows the sort button to reach
     * distance mode.
     */
    private boolean canDistance = false;
    /**
     * Action waiting on the payment check (only "NEWBRD" is handled); it survives a trip to the
     * payment screen and is cleared once acted on or refused.
     */
    private SkyDataMap afterPayObj = null;
    /**
     * Menu id that lets menuDialogCallback recognise the board-kind picker opened by this page.
     */
    private static final int MENU_WHAT_NEW = 348483;


    /**
     * binfo must be non-null, since its toString is logged first; setUpLayout has to run before
     * setUpData because setUpData toggles views that setUpLayout finds.
     */
    public pageBoardNew(BoardNew base, SkyDataMap binfo) {
        this.base = base;
        this.binfo = binfo;
        Log.d(tag, this.binfo.toString());
        setUpLayout();
        setUpData();
    }

    private void setUpLayout() {

        this.myView = LayoutInflater.from(base).inflate(R.layout.page_board_new, null);
        this.swype = (SwipeRefreshLayout) myView.findViewById(R.id.swype);
        this.lstMain = (ListView) myView.findViewById(R.id.lstMain);
        lstMain.setOnScrollListener(this);


        this.layGeoCtrl = myView.findViewById(R.id.layGeoCtrl);
        this.butMapView = myView.findViewById(R.id.butMapView);
        this.butArView = myView.findViewById(R.id.butArView);
        this.butSort = myView.findViewById(R.id.butSort);
        this.tvSort = myView.findViewById(R.id.tvSort);
        this.ivSort = myView.findViewById(R.id.ivSort);


        this.flbutNew = myView.findViewById(R.id.flbutNew);
        this.flbutNew.setOnClickListener(this);

        this.flbutVoice = myView.findViewById(R.id.flbutVoice);
        this.flbutVoice.setOnClickListener(this);

        // The adapter is chosen from the FRM layout code, and the same call sets canTouch, so it
        // must happen before any tap is handled.
        adapter = getBoardListAdapter(binfo.getAsString("FRM"));
        lstMain.setAdapter((BaseAdapter) adapter);
        adapter.setOnSkyListener(this);

        // Kind labels on rows only matter when the page mixes more than one board kind.
        if (binfo.getAsSkyList("KNDS").size() > 1)
            adapter.setShowKnd(true);
        else
            adapter.setShowKnd(false);

        // Dates are shown unless DTM_YN is exactly "N", so a missing value still shows them.
        if (!this.binfo.isEqual("DTM_YN", "N"))
            adapter.setShowDtm(true);
        else
            adapter.setShowDtm(false);

        this.swype.setColorSchemeResources(R.color.swipe_color1);
        this.swype.setOnRefreshListener(this);

        butMapView.setOnClickListener(this);
        butArView.setOnClickListener(this);
        butSort.setOnClickListener(this);


        myView.findViewById(R.id.layNoti).setOnClickListener(this);

    }

    /**
     * Maps the FRM code to one of four adapter families; each "N"-prefixed code uses the same
     * adapter as its plain twin but turns canTouch off, and any unknown code falls back to
     * BoardListAdatper.
     */
    private BoardListAdapterInterface getBoardListAdapter(String frm) {
        // Reset first so that only the "N" branches below leave it false.
        canTouch = true;
        if (frm.equals("NOR"))
            return new BoardListAdatper(this.base);
        else if (frm.equals("IMG"))
            return new BoardListAdapterImg(this.base);
        if (frm.equals("NIMG")) {
            canTouch = false;
            return new BoardListAdapterImg(this.base);
        } else if (frm.equals("TIT"))
            return new BoardListAdapterTit(this.base);
        else if (frm.equals("NTIT")) {
            canTouch = false;
            return new BoardListAdapterTit(this.base);
        }
        else if (frm.equals("BIT"))
            return new BoardListAdapterImgTit(this.base);
        else if (frm.equals("NBIT")) {
            canTouch = false;
            return new BoardListAdapterImgTit(this.base);
        }
        else if (frm.equals("BMG"))
            return new BoardListAdapterBigImg(this.base);
        else if (frm.equals("NMG")) {
            canTouch = false;
            return new BoardListAdapterBigImg(this.base);
        } else
            return new BoardListAdatper(this.base);
    }

    private void setUpData() {

        if (this.binfo.isEqual("WRI_YN", "N"))
            this.flbutNew.setVisibility(View.GONE);

        // The final visibility comes from isNewValid, which also returns false when WRI_YN is "N",
        // so the check above is always overridden by this one.
        if (isNewValid())
            this.flbutNew.setVisibility(View.VISIBLE);
        else
            this.flbutNew.setVisibility(View.GONE);

        if (Util.isVoiceSearch(base))
            this.flbutVoice.setVisibility(View.VISIBLE);
        else
            this.flbutVoice.setVisibility(View.GONE);


        // Map, AR and sort controls appear only for a page with exactly one GEO kind and granted
        // location permission; this visibility later also decides GEO_BRD_YN and whether distance
        // sorting runs.
        if (isOneGps() && LocationWorker.hasLocationPermission(base))
            layGeoCtrl.setVisibility(View.VISIBLE);
        else
            layGeoCtrl.setVisibility(View.GONE);
    }

    /**
     * Writing is allowed if any kind has WRI_YN "Y" or a WRI_YN equal to the user's SEX value. For
     * example, with two kinds marked "N" and one matching SEX, the result is true.
     */
    private boolean isNewValid(){

        if (this.binfo.isEqual("WRI_YN", "N"))
            return false;

        SkyDataList knds = binfo.getAsSkyList("KNDS");

        for (int i = 0; i < knds.size(); i++){
            if (knds.get(i).isEqual("WRI_YN", "Y"))
                return true;
            else if (knds.get(i).isEqual("WRI_YN", doc.git().getMyInfo().getAsString("SEX")))
                return true;
        }

        return false;
    }

    /**
     * Handles row events from the adapter: extraValue is the row's data map and objValue the
     * tapped view, matched by view id or by tag, since some layouts tag their views instead.
     */
    @Override
    public void OnSkyEvent(SkyEvent e) {

        if (e.obj.getId() == R.id.lstMain) {

            SkyDataMap info = (SkyDataMap)e.extraValue;

            int vid = ((View)e.objValue).getId();
            String vtag =null;
            if (((View)e.objValue).getTag()!=null)
                vtag =((View)e.objValue).getTag().toString();

            if (vid == R.id.layRow || "layOne".equals(vtag)) {

                // Looks up this post's kind settings in binfo; a kind missing from binfo gives
                // null and skips the no-view branch.
                SkyDataMap brdknd = getBrdKnd(info.getAsString("BRD_KND_CD"));

                // Kinds with VIW_YN "N" have no detail screen: WW posts open their HOM_URL in a
                // browser and MM posts toggle playback, then the read count is bumped once and the
                // method returns.
                if (brdknd != null && brdknd.isEqual("VIW_YN", "N")) {

                    if (info.getAsString("BRD_KND_CD").startsWith("WW")) {

                        String tar = info.getAsString("HOM_URL");
                        // A scheme is prefixed to host-only values so ACTION_VIEW treats the
                        // string as a web URL.
                        if (!tar.startsWith("http"))
                            tar = "http://" + tar;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tar));
                        base.startActivity(browserIntent);

                    }else if (info.getAsString("BRD_KND_CD").startsWith("MM")) {

                        if (!info.checkSt("HOM_URL"))
                            return;

                        String tar = info.getAsString("HOM_URL");

                        SkyDataMap bsinfo = new SkyDataMap();
                        bsinfo.put("BRD_SEQ", info.getAsString("BRD_SEQ"));
                        bsinfo.put("BS_URL", tar);
                        bsinfo.put("TIT", info.getAsString("CNT"));

                        // Tapping the item that is already playing stops it and redraws the rows;
                        // otherwise playback starts with this page as listener, so playStarted and
                        // playStopped redraw.
                        if (BsUtil.getInstance().isThis(info)){
                            BsUtil.getInstance().stopBs();
                            ((BaseAdapter)adapter).notifyDataSetChanged();
                        }else
                            BsUtil.getInstance().playBsUrl(bsinfo, this);




                    }


                    // isReadedBrd limits the addBoardRedNum call to unread posts;
                    // webResultCallback has no branch for that action, so its reply changes
                    // nothing here.
                    if (!doc.git().isReadedBrd(info.getAsString("BRD_SEQ"))) {
                        Log.d(vtag, "Adding rednum : " + info.toString());

                        SkyDataMap param = doc.git().getBaseParam();
                        if (!info.checkSt("BRD_SEQ"))
                            return;
                        param.put("BRD_SEQ", info.getAsString("BRD_SEQ"));
                        param.put("BRD_KND_CD", info.getAsString("BRD_KND_CD"));

                        SkyWebServiceCaller.webServiceAction(this,
                                "maniam", "addBoardRedNum", param, false);

                    }

                    return;
                }

                // Viewable WW posts open in BoardWwwView when they carry POS_ADDR, and in an
                // external browser otherwise.
                if (info.getAsString("BRD_KND_CD").startsWith("WW")) {

                    if (info.checkSt("POS_ADDR")){

                        Intent intent = new Intent(this.base, BoardWwwView.class);
                        intent.putExtra("board", info.toTransString());
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        base.startActivityForResult(intent, BoardNew.ACT_BRD_VIEW);

                    }else{
                        String tar = info.getAsString("HOM_URL");
                        if (!tar.startsWith("http"))
                            tar = "http://" + tar;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tar));
                        base.startActivity(browserIntent);
                    }
                    return;
                }

                // In touch mode the post opens in BoardView with ACT_BRD_VIEW as request code;
                // otherwise an image viewer opens if MDA_IMG_SEQ is set, else YouTube if MOV_ID is
                // set, else nothing happens.
                if (canTouch) {
                    Intent intent = new Intent(this.base, BoardView.class);
                    intent.putExtra("board", info.toTransString());
                    intent.putExtra("DTM_YN", binfo.getAsString("DTM_YN"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    base.startActivityForResult(intent, BoardNew.ACT_BRD_VIEW);
                }else {
                    if (info.checkSt("MDA_IMG_SEQ")){
                        Intent intent = new Intent(base, BoardImageViewer.class);
                        intent.putExtra("DATA", info.toTransString());
                        intent.putExtra("imgseq", info.getAsString("MDA_IMG_SEQ"));
                        base.startActivity(intent);
                    }else if (info.checkSt("MOV_ID")){
                        Util.playYoutube(base, info.getAsString("MOV_ID"));
                    }
                }



            } else if (vid == R.id.layUsr) {


                // User-area taps need a nickname; in non-touch mode they act like a media row tap,
                // SNS posts open the post itself, and other posts open a profile.
                if (!info.checkSt("NICK"))
                    return;
                if (!canTouch) {
                    if (info.checkSt("MDA_IMG_SEQ")){
                        Intent intent = new Intent(base, BoardImageViewer.class);
                        intent.putExtra("DATA", info.toTransString());
                        intent.putExtra("imgseq", info.getAsString("MDA_IMG_SEQ"));
                        base.startActivity(intent);
                    }else if (info.checkSt("MOV_ID")){
                        Util.playYoutube(base, info.getAsString("MOV_ID"));
                    }
                    return;
                }


                if (info.getAsString("BRD_KND_CD").startsWith("SNS")) {

                    Intent intent = new Intent(this.base, BoardView.class);
                    intent.putExtra("board", info.toTransString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    base.startActivityForResult(intent, BoardNew.ACT_BRD_VIEW);

                    return;
                }

                // When isByPass is true no profile screen opens; the user's own posts open MyInfo
                // and others open OneMemberView by USR_SEQ.
                if (!doc.git().isByPass()){
                    if (doc.git().isMe(info)){

                        Intent intent = new Intent(base, MyInfo.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        base.startActivity(intent);


                    }else {

                        Intent intent = new Intent(this.base, OneMemberView.class);
                        intent.putExtra("TAR_SEQ", info.getAsString("USR_SEQ"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        base.startActivity(intent);


                    }
                }

            } else if (vid == R.id.butBsPlay || "butBsPlay".equals(vtag)) {

                // The play button toggles: the current item stops, and any other item plays only
                // if it is an MM kind with a HOM_URL, otherwise a short "cannot do" toast is
                // shown.
                if (BsUtil.getInstance().isThis(info)){
                    BsUtil.getInstance().stopBs();
                    ((BaseAdapter)adapter).notifyDataSetChanged();
                    return;
                }

                if (info.checkSt("HOM_URL")
                        && info.getAsString("BRD_KND_CD").startsWith("MM")) {


                    if (!info.checkSt("HOM_URL"))
                        return;

                    String tar = info.getAsString("HOM_URL");

                    SkyDataMap bsinfo = new SkyDataMap();
                    bsinfo.put("BRD_SEQ", info.getAsString("BRD_SEQ"));
                    bsinfo.put("BS_URL", tar);
                    bsinfo.put("TIT", info.getAsString("CNT"));

                    if (BsUtil.getInstance().isThis(info)){
                        BsUtil.getInstance().stopBs();
                        ((BaseAdapter)adapter).notifyDataSetChanged();
                    }else
                        BsUtil.getInstance().playBsUrl(bsinfo, this);


                }else{
                    Util.toastShort(R.string.senten_cannot_done);
                }

            }

        }
    }

    /**
     * Asks the server for a fresh copy of one post; the getBoardForReplace branch of
     * webResultCallback swaps it into the adapter. Without base parameters the activity finishes.
     */
    public void replaceBoard(String brdseq){

        if (brdseq==null)
            return;
        SkyDataMap param = doc.git().getBaseParam();
        if ( param == null) {
            base.finish();
            return;
        }
        param.put("BRD_SEQ", brdseq);

        SkyWebServiceCaller.webServiceAction(
                this, "maniam",
                "getBoardForReplace", param, true);
    }

    /**
     * Removes the post only from the local adapter; no server call is made.
     */
    public void removeBoard(String brdseq){
        if (brdseq==null)
            return;

        adapter.deleteOne_brdseq(brdseq);
    }

    /**
     * Does not load by itself; clearing isLoaded makes the next viewSelected reload with the new
     * token.
     */
    public void setSearchToken(String token){
        isLoaded = false;
        _cur_token = token;
    }

    /**
     * Empties the list and marks it unloaded so the next viewSelected fetches the first page
     * again.
     */
    @Override
    public void invalidate() {
        isLoaded = false;
        adapter.removeAll();
        ((BaseAdapter)adapter).notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    /**
     * Called once a location is known; distance mode is switched on only when the user is still on
     * the default date order.
     */
    public void localDataChanged(){
        canDistance = true;
        if (sortby == 0)
            setTvSort(2);
    }

    /**
     * Sorts the adapter's source list in place and updates the sort label and icon; the list is
     * redrawn only in the branch that sorted it.
     */
    private void setTvSort(int sortby){

        // Stored before the visibility check, so mode 2 is recorded even when hidden geo controls
        // skip the distance sort.
        this.sortby = sortby;

        if (this.sortby == 0){
            tvSort.setText(Util.getString(R.string.phase_dtm_order));
            ivSort.setImageResource(R.drawable.but_sort_day);

            Collections.sort(adapter.getSource(), new MapCompareAsString("STD_REG_DTM",1));

            ((BaseAdapter)adapter).notifyDataSetChanged();
        }else if (this.sortby == 1){
            tvSort.setText(Util.getString(R.string.phase_spell_order));
            ivSort.setImageResource(R.drawable.but_sort_abc);

            Collections.sort(adapter.getSource(), new MapCompareAsString("POS_NM",0));

            ((BaseAdapter)adapter).notifyDataSetChanged();
        }else if (this.sortby == 2){

            if (layGeoCtrl.getVisibility() == View.VISIBLE) {
                tvSort.setText(Util.getString(R.string.phase_pos_order));
                ivSort.setImageResource(R.drawable.but_sort_distance);

                sortByDistance(adapter.getSource());

                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Computes each post's distance in metres from the current location into _DISTANCE, then sorts
     * by it. An empty list or unknown location leaves the order unchanged, and every post needs
     * POS_LAT and POS_LOG that parseFloat accepts, otherwise NumberFormatException is thrown.
     */
    private void sortByDistance(SkyDataList source) {

        if (source == null || source.size() == 0)
            return;

        Location myloc = LocationWorker.getInstance().getCurrentLocation();
        if (myloc == null)
            return;

        for (int i = 0; i < source.size(); i++){
            SkyDataMap brd = source.get(i);

            Location tarloc = new Location("gps");
            tarloc.setLatitude(Float.parseFloat(brd.getAsString("POS_LAT")));
            tarloc.setLongitude(Float.parseFloat(brd.getAsString("POS_LOG")));

            // Stored on the post map because MapCompareAsFloat reads the sort key from each map.
            brd.put ("_DISTANCE", new Float(tarloc.distanceTo(myloc)));

        }

        Collections.sort(source, new MapCompareAsFloat("_DISTANCE", 0));


    }

    /**
     * On the first selection, or after invalidate or setSearchToken, it sets the notice banner and
     * loads the first page. Later selections resume a pending new-post action, for example after
     * the user returns from the payment screen.
     */
    @Override
    public void viewSelected() {
        if (!isLoaded) {
            if (showNoti)
                myView.findViewById(R.id.layNoti).setVisibility(View.VISIBLE);
            else
                myView.findViewById(R.id.layNoti).setVisibility(View.GONE);
            loadFromServer(true);
            // Marked loaded as soon as the request is sent, not when the reply arrives, so
            // onScroll can page once data is in.
            isLoaded = true;
        }else
            if (afterPayObj!= null)
                doSomethingWithPayCheck();
    }

    @Override
    public void onRefresh() {
        loadFromServer(true);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
        // Besides gating pull-to-refresh, this loads the next page when the end of the list is on
        // screen.
        if (view.getId() == R.id.lstMain) {
            // Pull-to-refresh is only enabled while the list is scrolled to the very top.
            boolean enable = false;

            if (lstMain.getChildCount() > 0) {
                // check if the first item of the list is visible
                boolean firstItemVisible = lstMain.getFirstVisiblePosition() == 0;
                // check if the top of the first item is visible
                boolean topOfFirstItemVisible = lstMain.getChildAt(0).getTop() == 0;
                // enabling or disabling the refresh layout
                enable = firstItemVisible && topOfFirstItemVisible;
            }
            swype.setEnabled(enable);

            // The end counts as reached when the first visible index plus the visible count covers
            // the total; e.g. total 20, visible 8, first 12 gives 12 >= 12, so a page is requested
            // if none is in flight and the last reply was full.
            if (firstVisibleItem >= totalItemCount - visibleItemCount) {
                if (totalItemCount == 0)
                    return;
                if (this.isGetting)
                    return;

                if (this.adapter.getHasMore() && isLoaded)
                    loadFromServer(false);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * isClear true reloads from the start and replaces the list; false appends the page after the
     * adapter's last sequence. The reply is handled in webResultCallback under getBoardListNew.
     */
    private void loadFromServer(boolean isClear){

        this.needClear = isClear;


        this.isGetting = true;
        SkyDataMap param = doc.git().getBaseParam();

        if ( param == null) {
            base.finish();
            return;
        }

        if (layGeoCtrl.getVisibility() == View.VISIBLE)
            param.put("GEO_BRD_YN", "Y");

        // START_SEQ is sent only when appending and only if the adapter holds a positive last
        // sequence, so the first page has none.
        if (!this.needClear) {
            if ( this.adapter.getLastSeq() > 0)
                param.put("START_SEQ",
                        this.adapter.getLastSeq());
        }

        if (Util.checkSt(_cur_token))
            param.put("TOKEN", _cur_token);

        makeGetParam(param);

        SkyWebServiceCaller.webServiceAction(
                this, "maniam",
                "getBoardListNew", param, true);

    }

    /**
     * Several kinds are sent as a quoted, comma-separated BRD_KND_IN list, e.g. codes A and B give
     * 'A','B'; one kind goes as BRD_KND_CD; with no kinds a toast is shown and the activity
     * finishes.
     */
    private void makeGetParam(SkyDataMap param){

        SkyDataList knds = binfo.getAsSkyList("KNDS");

        if (knds.size() > 1) {
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < knds.size(); i++){
                if (i!=0)
                    sb.append(",");
                sb.append("'"+knds.get(i).getAsString("BRD_KND_CD")+"'");
            }
            param.put("BRD_KND_IN", sb.toString());
        }else if (knds.size() == 1)
            param.put("BRD_KND_CD", knds.get(0).getAsString("BRD_KND_CD"));
        else{
            Util.toastShort(R.string.senten_cannot_done);
            base.finish();
        }


        param.put("SCR", binfo.getAsString("SCR"));
    }

    /**
     * True only for a page with exactly one board kind whose code starts with GEO.
     */
    private boolean isOneGps() {
        SkyDataList knds = binfo.getAsSkyList("KNDS");

        if (knds.size() == 1 &&
                knds.get(0).getAsString("BRD_KND_CD").startsWith("GEO"))
            return true;
        else
            return false;
    }

    /**
     * When the board needs payment, the user must be paid or have enough points, otherwise a toast
     * is shown and the pending action is dropped. A NEWBRD action then collects the writable kinds
     * and either opens the form for the only one or shows a picker.
     */
    private void doSomethingWithPayCheck(){

        if (BoardNew.ispay){
            if (BoardNew.ispay && (
                    doc.git().isPayed() || doc.git().hasEnoughPnt())
                    &&
                    afterPayObj != null){

            }else{
                Util.toastShort(R.string.senten_only_payuser);
                afterPayObj = null;
                return;
            }
        }

        // Cleared before acting so a later viewSelected does not open the form again.
        if (afterPayObj.isEqual("ACT", "NEWBRD")) {
            afterPayObj = null;

            SkyDataList knds = this.binfo.getAsSkyList("KNDS");
            SkyDataList items_st = new SkyDataList();

            String lastcode = "";
            for (int i = 0; i < knds.size(); i++){
                if (knds.get(i).isEqual("WRI_YN", "Y"))
                {
                    // Each menu item's id is the kind's index in KNDS, which menuDialogCallback
                    // compares with btn to find the kind again.
                    items_st.add(MenuDialog.makeMenuItem(base, i, knds.get(i).getAsString("BRD_KND_ST")));
                    lastcode =knds.get(i).getAsString("BRD_KND_CD");
                }else if (knds.get(i).isEqual("WRI_YN", doc.git().getMyInfo().getAsString("SEX")))
                {
                    items_st.add(MenuDialog.makeMenuItem(base, i, knds.get(i).getAsString("BRD_KND_ST")));
                    lastcode =knds.get(i).getAsString("BRD_KND_CD");
                }
            }

            if (items_st.size() == 0) {
                Util.toastShort(R.string.senten_cannot_done);
                return;
            } else if (items_st.size() == 1) {
                // lastcode holds the only writable kind's code when exactly one item was
                // collected.
                popNewBoardForm(lastcode);
            } else
                new MenuDialog(this, MENU_WHAT_NEW, items_st, null);


        }


    }


    @Override
    public void onClick(View view) {
        // Creating a post stores the pending action first, so that if the payment screen opens,
        // viewSelected can resume the action later.
        if (view.getId() == R.id.layNoti) {

            Intent intent = new Intent(base, Notices.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            base.startActivity(intent);

        }else if (view.getId() == R.id.flbutNew){

            afterPayObj = new SkyDataMap();
            afterPayObj.put("ACT", "NEWBRD");

            if (BoardNew.ispay && !doc.git().isPayed() && !doc.git().hasEnoughPnt() ) {
                Intent intent = new Intent(this.base, doc.git().getPayActClass());
                intent.putExtra("AS_POP", "Y");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.base.startActivity(intent);
                return;
            }else
            doSomethingWithPayCheck();

        } else if (view.getId() == R.id.butArView){

            // The current list is saved under the TMPGEO key, and the map and AR screens are told
            // to read it through DATADOC.
            Util.saveDocDat("TMPGEO", adapter.getSource());
            Intent intent = new Intent(base, ActArView.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("DATADOC", "TMPGEO");
            intent.putExtra("ACT_YN", "Y");
            base.startActivity(intent);


        } else if (view.getId() == R.id.butMapView){

            Util.saveDocDat("TMPGEO", adapter.getSource());
            Intent intent = new Intent(base, ActMapView.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("DATADOC", "TMPGEO");
            base.startActivity(intent);

        } else if (view.getId() == R.id.butSort){

            // The sort button cycles 0, 1, 2, 0 once a location is known, and 0, 1, 0 before that.
            if (sortby == 0)
                setTvSort(1);
            else if (this.sortby == 1){
                if (canDistance)
                    setTvSort(2);
                else
                    setTvSort(0);
            }else if (this.sortby == 2){
                setTvSort(0);
            }

        } else if (view.getId() == R.id.flbutVoice){
            ((BoardNew)base).voiceSearch();
        }
    }
    /**
     * Opens the form for the chosen kind and invalidates this page, so returning to it reloads the
     * list.
     */
    private void popNewBoardForm(String knd){

        Intent intent = new Intent(this.base, BoardForm.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("BRD_KND_CD", knd);
        this.base.startActivity(intent);

        invalidate();
    }

    @Override
    public void destroyFragmentView() {

    }

    @Override
    public View getFragmentView() {
        return myView;
    }

    /**
     * Routes web replies by action name; only getBoardListNew and getBoardForReplace are handled,
     * and failures show the server's ErrSt or a generic network error.
     */
    @Override
    public void webResultCallback(
            String bas, String act,
            int ok, SkyDataMap result, SkyDataMap jsonObj) {

        if (act.equals("getBoardListNew")){
            // The spinner and isGetting are reset on success and failure alike, so paging can
            // resume after an error.
            swype.setRefreshing(false);
            isGetting = false;
            if (ok == 1){
                SkyDataList list = result.getAsSkyList("list");

                genRegDtmSt(list);

                if (needClear)
                    this.adapter.setList(list);
                else
                    this.adapter.addAll(list);


                // The chosen sort is applied again because newly loaded rows arrive in server
                // order.
                if (layGeoCtrl.getVisibility() == View.VISIBLE)
                    setTvSort(this.sortby);

                // A full page means more may follow; e.g. with ROW_NUM 20, a reply of 20 rows
                // keeps paging on and 13 rows ends it.
                if (list.size() == result.getAsInt("ROW_NUM"))
                    this.adapter.setHasMore(true);
                else
                    this.adapter.setHasMore(false);

            }else{
                if (result != null && result.checkSt("ErrSt"))
                    Util.toastShort(result.getAsString("ErrSt"));
                else
                    Util.toastShort(R.string.err_inet_com);
            }
        }else if (act.equals("getBoardForReplace")){
            if (ok == 1){
                SkyDataMap brd = result.getAsSkyMap("brd");
                genRegDtmSt(brd);
                adapter.replaceBrd(brd);
            }else{
                if (result != null && result.checkSt("ErrSt"))
                    Util.toastShort(result.getAsString("ErrSt"));
                else
                    Util.toastShort(R.string.err_inet_com);
            }
        }



    }

    /**
     * Blanks the date strings of every post in the list using the per-post rule below.
     */
    private void genRegDtmSt(SkyDataList source) {

        for (int i = 0; i < source.size(); i++){
            genRegDtmSt(source.get(i));
        }


    }

    /**
     * Posts of a kind whose WRI_YN is "N" get empty REG_DTM_ST and REG_DTM_ST_GLB; posts without a
     * kind code are left as they are.
     */
    private void genRegDtmSt(SkyDataMap info) {
        if (info == null)
            return;

        if (!info.checkSt("BRD_KND_CD"))
            return;

        if (!isCanWriBrdKnd(info.getAsString("BRD_KND_CD"))){
            info.put ("REG_DTM_ST", "");
            info.put ("REG_DTM_ST_GLB", "");
        }

    }

    /**
     * Returns false only if a matching kind has WRI_YN "N"; a code that matches no kind in binfo
     * counts as writable.
     */
    private boolean isCanWriBrdKnd(String cd){
        SkyDataList knds = this.binfo.getAsSkyList("KNDS");

        for (int i =0; i < knds.size(); i++){
            if (knds.get(i).isEqual("BRD_KND_CD", cd)){
                if (knds.get(i).isEqual("WRI_YN", "N"))
                    return false;
            }
        }

        return true;
    }
    /**
     * Returns the first kind in binfo with this code, or null if none matches.
     */
    private SkyDataMap getBrdKnd(String knd){
        SkyDataList knds = this.binfo.getAsSkyList("KNDS");

        for (int i = 0; i < knds.size(); i++){
            if (knds.get(i).isEqual("BRD_KND_CD", knd))
                return knds.get(i);
        }

        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setDirection();
    }
    /**
     * Passes the current orientation to the adapter and redraws the rows so their layout follows
     * rotation.
     */
    private void setDirection() {

        this.adapter.setDirection(base.getResources().getConfiguration().orientation);
        ((BaseAdapter)this.adapter).notifyDataSetChanged();
    }

    /**
     * btn is the KNDS index given to makeMenuItem; the writable condition is checked again so only
     * a kind that was offered can open the form.
     */
    @Override
    public void menuDialogCallback(int what, int btn, Object extra) {
        if (what == MENU_WHAT_NEW){
            SkyDataList knds = this.binfo.getAsSkyList("KNDS");

            for (int i =0; i < knds.size(); i++){
                if ((knds.get(i).isEqual("WRI_YN", "Y")
                        || knds.get(i).isEqual("WRI_YN", doc.git().getMyInfo().getAsString("SEX"))) && i == btn) {
                    popNewBoardForm(knds.get(i).getAsString("BRD_KND_CD"));
                    return;
                }
            }
        }
    }

    /**
     * Redraws rows so the playing item's play-button state updates.
     */
    @Override
    public void playStarted(SkyDataMap info) {
        ((BaseAdapter)adapter).notifyDataSetChanged();
    }

    /**
     * Redraws rows so the stopped item's play-button state resets.
     */
    @Override
    public void playStopped(SkyDataMap info) {
        ((BaseAdapter)adapter).notifyDataSetChanged();
    }

}
