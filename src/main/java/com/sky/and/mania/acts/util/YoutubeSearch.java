/*
 * Screen for choosing videos across a ViewPager of one or two pages, a SEARCH page and a MINE
 * page, switched by toggle tabs, and returning the current page's selection as the "RESULT" extra.
 * The result starts as cancelled and becomes RESULT_OK only through the done or header-right
 * button. On start, tabGenerate checks the stored YouTube email against the device accounts and
 * shows the tabs and upload button only on a match. Without a match, and when the YouTube app can
 * upload, it runs a Google sign-in chain: account picker, then YoutubeChannelIdTask, then
 * handleYoutubeChannel, which reruns tabGenerate. Play-services and auth errors come back through
 * handleGoogleException and onActivityResult.
 */
package com.sky.and.mania.acts.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.youtube.player.YouTubeIntents;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.widget.ToggleButton;
import com.sky.and.util.Util;

public class YoutubeSearch extends CommonActivity implements ViewPager.OnPageChangeListener {

    private                ImageView            hdrLeft             = null;
    private                View                 hdrRight            = null ;

    private                View                 butDone             = null ;
    private                TextView             tvMessage           = null ;
    private                ImageView            flbutUpload         = null ;

    private                View                 layTabs             = null;

    /**
     * Read from the "MAX_SEL" extra, 0 when absent; a positive value switches the message to the
     * "n of max" form.
     */
    public                int                  max_sel             = 0;

    private               ViewPager             mPager              = null;
    private               ToggleButton          tabSearch           = null;
    private               ToggleButton          tabMine             = null;

    /**
     * Set only by tabGenerate; getPageCount turns it into 1 or 2 pages.
     */
    public                boolean              canMine             = false;
    private               int[]                tabids              = new int[]{
            R.id.tabSearch, R.id.tabMine };

    /**
     * Indexed like tabids: 0 is the SEARCH page and 1 the MINE page, and setUpTabConts creates
     * both whatever canMine holds.
     */
    private       PageFragmentInterface[]      tabs                = new PageFragmentInterface[tabids.length];

    /**
     * Request codes that onActivityResult dispatches on.
     */
    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

    static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;

    static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
    public static final int SELECT_VIDEO_REQUEST = 1003;
    /** Member variables. */
    private String mEmail; // Received from newChooseAccountIntent(); passed to getToken()
    /**
     * setLayout must run before setData, because tabGenerate and setMessage use mPager, layTabs,
     * flbutUpload, tvMessage and the tabs array.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        max_sel = getIntent().getIntExtra("MAX_SEL", 0);
        // Set first so that leaving by back or the header-left button reports cancel.
        setResult(RESULT_CANCELED);

        setLayout();
        setData();

    }

    private void setLayout() {

        setContentView(R.layout.act_youtube_search);

        hdrLeft = findViewById(R.id.hdrLeft);
        hdrRight = findViewById(R.id.hdrRight);

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new pageAdtYoutube(this));
        mPager.setOnPageChangeListener(this);

        layTabs = findViewById(R.id.layTabs);
        tabSearch = findViewById(tabids[0]);
        tabMine = findViewById(tabids[1]);
        tabSearch.setOnClickListener(this);
        tabMine.setOnClickListener(this);

        flbutUpload = findViewById(R.id.flbutUpload);

        butDone = findViewById(R.id.butDone);

        tvMessage = findViewById(R.id.tvMessage);

        hdrLeft.setOnClickListener(this);
        hdrRight.setOnClickListener(this);

        butDone.setOnClickListener(this);

        flbutUpload.setOnClickListener(this);

        // Fills tabs before setData, whose setMessage casts the current page to pageYoutubeSearch.
        setUpTabConts();
    }

    public  int                      getPageCount() {
        // The MINE page is offered only after tabGenerate found a matching account.
        return (canMine) ? 2 : 1;
    }

    public View                      getFragmentView(int position) {

        return tabs[position].getFragmentView();

    }

    public void destroyFragmentView(int position) {

        tabs[position].destroyFragmentView();

    }

    @Override
    public void onPageSelected(int position) {

        // Keeps the page, the toggle states and the count message in step with the swipe.
        tabs[position].viewSelected();
        setSubTab(position);
        setMessage();

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(tag, "public void onPageScrollStateChanged(int state) {" + state);
    }

    private void setSubTab( int index ) {

        // Turns on only the toggle at index and turns off every other one.
        for( int i =0; i < tabids.length; i++) {
            if(i == index) {
                ((ToggleButton) findViewById(tabids[i])).setOnOff(true);
            } else {
                ((ToggleButton) findViewById(tabids[i])).setOnOff(false);
            }
        }

    }
    @Override
    public boolean            aliveOrDie() {

        return true;
    }

    private void setUpTabConts() {

        tabs[0] = new pageYoutubeSearch(this, "SEARCH");
        tabs[1] = new pageYoutubeSearch(this, "MINE");

    }

    private void setData() {

        tabGenerate();

        // 게스트 유트브가 깔려 있으므로 유저 유트브 영상을 검색
        if( !canMine && YouTubeIntents.canResolveUploadIntent(this) ) {
            Log.d(tag, "유트브가 깔려 있으므로 자신의 동영상을 서치할 준비를 합니다.");
            doOAuthToken();
        }

        setMessage();

    }

    @SuppressLint("MissingPermission")
    private void                        tabGenerate() {

        // An account counts as valid only when a "YTB_CHL_ID" is stored, the upload intent
        // resolves, and "YTB_EML" equals the name of a device account.
        SkyDataMap param = DbHelper.getInstance().selectForMap("getUid");

        boolean validAccount = false ;
        if(param.checkSt("YTB_CHL_ID") && YouTubeIntents.canResolveUploadIntent(this)) {
            Account[]                accounts        = AccountManager.get(this).getAccounts();

            for(int i = 0 ; i < accounts.length; i ++) {
                if(param.isEqual("YTB_EML", accounts[i].name)) {
                    validAccount = true;
                    break;
                }
            }

            // A stale account has its email, token and channel id blanked and written back through
            // "updateYoutubeChannelid"; when no channel id is stored, nothing is written.
            if(!validAccount) {
                param.put("YTB_EML", "");
                param.put("YTB_ACC_TOKEN", "");
                param.put("YTB_CHL_ID", "");

                DbHelper.getInstance().excuteSql("updateYoutubeChannelid", param);
            }

        }

        // 기기에 유투브 계정이 계정이 있다면 내 동영상 선별탭을 보여줍니다.
        if(validAccount) {
            layTabs.setVisibility(View.VISIBLE);
            flbutUpload.setVisibility(View.VISIBLE);

            canMine = true ;
        } else {
            layTabs.setVisibility(View.GONE);
            flbutUpload.setVisibility(View.GONE);
            canMine = false ;
        }

        // Tells the pager adapter to redraw after canMine may have changed the page count.
        mPager.getAdapter().notifyDataSetChanged();

    }

    public  void setMessage() {

        // The count comes from the current page only: with 2 selected and max_sel 5,
        // form_pic_num_of_num gets NUM=2 and MAX_NUM=5.
        int selectSize = ((pageYoutubeSearch) tabs[mPager.getCurrentItem()]).getSelected().size();

        if (max_sel > 0) {
            SkyDataMap param = new SkyDataMap("NUM", selectSize);
            param.put("MAX_NUM", max_sel);
            tvMessage.setText(Util.getString(R.string.form_pic_num_of_num, param));
        } else {
            tvMessage.setText(Util.getString(R.string.form_pic_num, new SkyDataMap("NUM", selectSize)));
        }

    }

    private void doUploadMov() {

        if (!YouTubeIntents.canResolveUploadIntent(this)) {
            Util.toastLong("Youtube 앱이 설치 되지 않았거나 Youtube 앱이 저장장치 권한이 없습니다.\nYoutube 앱에서 직접 동영상을 업로드 하세요.");
            return ;
        }


        // Picks a local video; the result comes back to onActivityResult under
        // SELECT_VIDEO_REQUEST.
        Intent intent = new Intent(Intent.ACTION_PICK, null).setType("video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, SELECT_VIDEO_REQUEST);
    }

    @Override
    public void onClick(View v) {


        int id = v.getId();

        // A tab click changes the page only when it is not already shown, and onPageSelected then
        // syncs the toggles and the message.
        for( int i =0; i < tabids.length; i++) {
            if (id == tabids[i] && mPager.getCurrentItem() != i) mPager.setCurrentItem(i);
        }

        if (id == R.id.hdrLeft) finish();
        else if (id == R.id.hdrRight || id == R.id.butDone) {

            // Only the current page's selection is returned, serialized with toTransString.
            SkyDataList selMap = new SkyDataList();
            selMap.addAll( ((pageYoutubeSearch) tabs[mPager.getCurrentItem()]).getSelected());

            Intent rtn = new Intent();
            rtn.putExtra("RESULT", selMap.toTransString());
            setResult(RESULT_OK, rtn);
            finish();
        }

        else if (id == R.id.flbutUpload) {
            doUploadMov();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Invalidates the MINE page on every resume and calls viewSelected on it only when it is the
     * page shown.
     */
    @Override
    public void doResume() {
        ((pageYoutubeSearch) tabs[1]).invalidate();

        if(mPager.getCurrentItem() == 1) {
            tabs[1].viewSelected();
        }
    }

    @Override
    public void doPause() {
    }

    @Override
    public void doWebResultCallback(String type, String url
            , int result, SkyDataMap response, SkyDataMap outputData) {

        if (url.equals("getMyInfoWithDevid")) {


        }
    }

    @Override
    public void OnSkyEvent(SkyEvent event) {

        switch (event.obj.getId()) {

            default:

        }
    }

    /** 유트브 아이디 관련해서 구글로그인을 위한 함수들 ****/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once an account is picked, mEmail is set, so doOAuthToken starts the token task instead
        // of the picker.
        if ((requestCode == REQUEST_CODE_PICK_ACCOUNT) && (resultCode == RESULT_OK)) {
            mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            doOAuthToken();

        } else if (requestCode == SELECT_VIDEO_REQUEST && resultCode == RESULT_OK) {
            Util.toastLong(R.string.senten_youtube_setup);
            try {
                // Hands the picked video's URI to the YouTube app's upload screen.
                startActivity(YouTubeIntents.createUploadIntent(this, data.getData()));
            } catch (Exception e) {
            }

        } else if ((requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR ||
                requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)
                && resultCode == RESULT_OK) {

            // Receiving a result that follows a GoogleAuthException, try auth again

            handleAuthorizeResult(resultCode, data);
            return;
        }


        return ;

    }

    private void handleAuthorizeResult(int resultCode,
                                       Intent data) {
        // Without result data the token task is not restarted.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {

            // Retries with the email kept from the account picker.
            getTokenTask(mEmail).execute();
        } else if (resultCode == RESULT_CANCELED) {

            Log.d(tag, "User rejected authorization.");
        } else {
            Log.d(tag, "Unknown error, click the button again");
        }
    }
    /**
     * Runs on the UI thread because tabGenerate changes view visibility and the pager adapter; the
     * token itself is only logged.
     */
    public void handleYoutubeChannel(String youtoken) {
        final String finalToken = youtoken;
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(tag, "handleYoutubeToken : " + finalToken);
                tabGenerate();
            }
        });
    }

    private void doOAuthToken() {

        // The first call opens the account picker, and the picker's result calls back into this
        // method with mEmail set.
        if (mEmail == null) {
            pickUserAccount();
        } else {
            if (isDeviceOnline()) {
                getTokenTask(mEmail).execute();
            } else {
                Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void pickUserAccount() {
        // Limits the chooser to Google accounts.
        String[] accountTypes = new String[]{"com.google"};
        // null 로 계정선택 다이얼로그가 뜬다.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, false, Util.getString(R.string.senten_youtube_acc),
                null, null, null);

        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Counts as online only when an active network exists and reports itself connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    private YoutubeChannelIdTask getTokenTask(String accountNm) {
        // Builds a new task for each call, so every retry gets its own instance to execute.
        return (YoutubeChannelIdTask) new YoutubeChannelIdTask(this, accountNm);
    }

    public void handleGoogleException(Exception e) {
        // Google Play Services 오류일 경우, 메인 스레드(UI 스레드)에서 오류 대화 상자를 표시합니다.
        final Exception finalE = e;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finalE instanceof GooglePlayServicesAvailabilityException) {
                    // 오류를 해결하는데 사용할 수 있는 대화 상자를 표시
                    GooglePlayServicesAvailabilityException playEx =
                            (GooglePlayServicesAvailabilityException) finalE;
                    Dialog alert = GooglePlayServicesUtil.getErrorDialog(
                            playEx.getConnectionStatusCode(),
                            YoutubeSearch.this,
                            REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                    alert.show();
                } else if (finalE instanceof UserRecoverableAuthException) {
                    // 가능하게 도움이 되는 계정 선택 및 권한 부여 화면이 전송 된 후에 사용자가 인증을 복구 할 수 있습니다.
                    UserRecoverableAuthException authEx =
                            (UserRecoverableAuthException) finalE;
                    Intent intent = authEx.getIntent();
                    // Both error paths use REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR, so a
                    // successful recovery leads to handleAuthorizeResult, which restarts the token
                    // task; other exception types do nothing here.
                    startActivityForResult(intent,
                            REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                }
            }
        });


    }

}
