/*
 * Shows the signed-in user's own profile (circled thumbnail, nick and status text) above a member
 * list fetched from the "maniam" web service, as one page of the talk activity. The constructor
 * inflates the layout and fills the profile from doc's stored info. The member list is requested
 * the first time viewSelected runs after construction or after invalidate, and again each time the
 * search button is pressed. webResultCallback gives the returned rows to MemberAdapter, records
 * whether more rows may exist and shows the member count. The page also answers ChangImgLoader's
 * callbacks, circling profile thumbnails and picking a cache lifetime per image type.
 */
package com.sky.and.mania.acts.talk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class pageMember extends PageFragmentInterface implements View.OnClickListener, OnSkyListener, ListView.OnScrollListener, ChangImgLoaderInterface {

    private String tag = "pageMember";

    private View myView = null;
    private TextView tvMember = null;
    private EditText etToken=null;
    private Button butSearch=null;

    private ImageView ivUsrImg = null;
    private TextView tvNick = null;
    private TextView tvStsSt=null;
    private ImageView butInfo = null;

    private ListView lstMain = null;

    /**
     * isLoaded is true once a member request has been issued for this page; invalidate clears it
     * so the next viewSelected reloads.
     */
    private boolean isLoaded = false;
    /**
     * Set while a getMemberList request is outstanding and cleared when its callback arrives,
     * whatever the result.
     */
    private boolean isGetting = false;

    private MemberAdapter adapter = null;

    /**
     * base is assigned first because setUpLayout inflates with it as the context, and setUpData
     * then fills views that setUpLayout has found.
     */
    public pageMember(Talk _base) {
        base = _base;

        setUpLayout();
        setUpData();
    }

    private void setUpLayout() {
        // Inflated with no parent; the page container gets it through getFragmentView.
        myView = LayoutInflater.from(base).inflate(R.layout.page_talk_member, null);

        tvMember = (TextView) myView.findViewById(R.id.tvMember);
        etToken = (EditText)myView.findViewById(R.id.etToken);
        butSearch = (Button)myView.findViewById(R.id.butSearch);

        ivUsrImg = (ImageView) myView.findViewById(R.id.ivUsrImg);
        tvNick = (TextView) myView.findViewById(R.id.tvNick);
        tvStsSt = (TextView)myView.findViewById(R.id.tvStsSt);
        butInfo = (ImageView) myView.findViewById(R.id.butInfo);

        lstMain  = (ListView) myView.findViewById(R.id.lstMain);
        lstMain.setOnScrollListener(this);
        adapter = new MemberAdapter(base);
        lstMain.setAdapter(adapter);
        adapter.setOnSkyListener(this);

        butSearch.setOnClickListener(this);
        butInfo.setOnClickListener(this);
    }

    private void setUpData() {
        SkyDataMap mem = doc.git().getMyInfo();
        // Queues the user's thumbnail keyed by USR_SEQ with type prfThumbImgUrl, which makes
        // changImgGenProcessor circle it and changCacheSecond use prfImgAliveSeconds.
        ChangImgLoader.getInstance().addToList(mem.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
        tvNick.setText(mem.getAsString("NICK"));
        tvStsSt.setText(mem.getAsString("USR_STS_ST"));
    }

    @Override
    public void OnSkyEvent(SkyEvent e) {
        if (e.obj.getId() == R.id.lstMain) {
            // list events need no handling here
        }
    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#destroyFragmentView()
     */
    @Override
    public void destroyFragmentView() {

    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#invalidate()
     */
    @Override
    public void invalidate() {
        isLoaded = false;
    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#viewSelected()
     */
    @Override
    public void viewSelected() {
        // The flag is set right after the request is issued, so selecting the page again sends
        // nothing until invalidate clears it: select → load, select → nothing, invalidate then
        // select → load.
        if (!isLoaded) {
            loadFromServer();
            isLoaded = true;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (view.getId() == R.id.lstMain) {
            if (lstMain.getChildCount() > 0) {
                int firstItem = lstMain.getFirstVisiblePosition();
                int topRowVerticalPosition = lstMain.getChildAt(0).getTop();
            }

            // True once the last row is on screen; for example, with 20 rows and 8 visible, it
            // holds when the first visible position is 12 or more.
            boolean loadMore = firstVisibleItem >= totalItemCount - visibleItemCount;

            // reaching the end does not load more items from here
            if (loadMore && totalItemCount != 0) {
                if (isGetting) return;
            }
        }
    }

    private void loadFromServer() {
        isGetting = true;

        SkyDataMap param = doc.git().getBaseParam();

        // With no base parameters the host activity is closed and no request is sent.
        if(param==null) {
            base.finish();
            return;
        }

        // When the adapter reports a last nick, it is sent as START_NICK so the server continues
        // after the rows already shown.
        if(adapter.getLastNick()!=null) {
            param.put("START_NICK", adapter.getLastNick());
        }

        String tkn = etToken.getText().toString();
        // The search token goes out only if Util.checkSt accepts the typed text.
        if(Util.checkSt(tkn)) {
            param.put("TOKEN",tkn);
        }

        SkyWebServiceCaller.webServiceAction(this, "maniam",
                "getMemberList", param, true);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butInfo) {
            Intent mInfo = new Intent(base, MyInfo.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MyInfo forward instead of stacking
            // another copy.
            mInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            base.startActivity(mInfo);
        } else if (v.getId() == R.id.butSearch) {
            // The rows are cleared before the request so the search results replace the current
            // list.
            adapter.removeAll();
            loadFromServer();
        }
    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#getFragmentView()
     */
    @Override
    public View getFragmentView() {
        return myView;
    }

    /* (non-Javadoc)
     * @see com.sky.and.mania.PageFragmentInterface#webResultCallback(java.lang.String, java.lang.String, int, com.sky.and.data.SkyDataMap, com.sky.and.data.SkyDataMap)
     */
    @Override
    public void webResultCallback(String ServiceName, String ActionName, int Result, SkyDataMap ResultData, SkyDataMap Param) {
        if (ActionName.equals("getMemberList")) {
            // Cleared before the result check so that a failed request does not leave the flag
            // set.
            isGetting = false;

            if (Result == 1) {
                SkyDataList list = ResultData.getAsSkyList("list");
                adapter.setList(list);
                // A full page means more rows may exist: if ROW_NUM is 30, then 30 returned rows
                // set hasMore, and 12 rows clear it.
                if (list.size() == ResultData.getAsInt("ROW_NUM")) {
                    adapter.setHasMore(true);
                } else {
                    adapter.setHasMore(false);
                }

                SkyDataMap mem = ResultData.getAsSkyMap("memnum");
                tvMember.setText(Util.getString(R.string.form_member_num, new SkyDataMap("NUM", mem.getAsString("MEM_NUM"))));
            } else {
                // Shows the server's ErrSt text when present, otherwise the generic network error.
                if (ResultData != null && ResultData.checkSt("ErrSt")) {
                    Util.toastShort(ResultData.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    /**
     * base로부터 context 가져온다.
     */
    @Override
    public Context getContext() {
        return base;
    }

    @Override
    public Bitmap changImgGenProcessor(Bitmap origin, int imgType) {
        // Images of any other type are returned unchanged.
        Bitmap res = origin;
        if (imgType == R.string.prfThumbImgUrl) {
            res = Util.getCircledBitmap(origin);
        }

        return res;
    }

    /**
     * 이미지 캐싱 시간(초)을 지정한다.
     *
     * define="integer" 로 지정된 리소스 값을 사용한다.
     *
     * @imgType : ChangImgLoader 의 각종 이미지 종류를 구분한다.
     */
    @Override
    public int changCacheSecond(int imgType) {
        // Lifetimes come from integer resources, so they can be tuned without code changes.
        if (imgType == R.string.prfThumbImgUrl) {
            // 프로필 썸네일 이미지의 캐시 생존시간
            return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
        } else if(imgType == R.string.emoIcoUrl) {
            // 이모티콘 같은 아이콘은 영구히 저장
            return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
        } else {
            // 기타 이외 값은 기본 시간 저장
            return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
        }
    }

    @Override
    public void changAfterApplyProcess(Bitmap bMap, View ImgControl, int imgType) {
        View targetImgControl = ImgControl;
        if (targetImgControl instanceof ImageView) {
            // The bitmap is applied only when both the bitmap and the view are non-null.
            if (bMap != null && ImgControl != null) {
                ((ImageView) targetImgControl).setImageBitmap(bMap);
            }
        }
    }
}
