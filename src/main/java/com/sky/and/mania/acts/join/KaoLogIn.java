/*
 * Runs the Kakao sign-in screen and also offers an email and password form. onCreate registers a
 * SessionCallback on the shared Kakao session. When that session opens, requestMe reads the Kakao
 * account, copies it into a request map, logs out of Kakao and sends the map to the maniam
 * kakaoLogin service. The form sends to the maniam login service with USR_FLG set to KAO.
 * doWebResultCallback routes each reply by service name. Success stores my info and opens home.
 * Some codes open Agree. Code -4 asks for confirmation, and OK in confirmDialogResult sends
 * setDevToMe.
 */
package com.sky.and.mania.acts.join;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.Profile;
import com.kakao.usermgmt.response.model.UserAccount;
import com.kakao.util.OptionalBoolean;
import com.kakao.util.exception.KakaoException;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class KaoLogIn extends CommonActivity implements ConfirmCallback {
    /**
     * Issue ID passed to ConfirmDialog.pushConfirm on a -4 reply and matched again in
     * confirmDialogResult to decide whether setDevToMe is sent, so both uses must keep this one
     * constant.
     */
    private static final int CONFIRM_TO_DEL_OTHER = 243342;

    // UI
    private TextView hdrTitle = null;

    private TextView tvExp = null;
    private EditText etEml = null;
    private EditText etPwd = null;

    /**
     * Sent as USR_FLG with every request. It is fixed to KAO in onCreate, which also means the NOR
     * check in login never holds on this screen.
     */
    private String usr_flg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the callback is registered, so it already has its value whenever requestMe
        // copies it into the kakaoLogin request.
        usr_flg = "KAO";
        // Kept in a field so onDestroy can remove exactly this instance from the shared current
        // session.
        this.callback = new SessionCallback();
        Session.getCurrentSession().addCallback(this.callback);
        // The callback is registered first, so a session opened by this call reaches
        // SessionCallback.onSessionOpened, which starts requestMe.
        Session.getCurrentSession().checkAndImplicitOpen();

        setLayout();
        setUpData();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one, then rewrites the
     * texts. The layout and click listeners from onCreate are kept.
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        setUpData();
    }

    private void setLayout() {
        setContentView(R.layout.act_kaologin);

        // UI
        this.hdrTitle = (TextView) findViewById(R.id.hdrTitle);

        this.etEml = (EditText) findViewById(R.id.etEml);
        this.etPwd = (EditText) findViewById(R.id.etPwd);

        findViewById(R.id.butLogin).setOnClickListener(this);
        findViewById(R.id.hdrLeft).setOnClickListener(this);
        this.tvExp = (TextView) findViewById(R.id.tvExp);
    }

    /**
     * Only writes texts into views, so it depends on setLayout having filled the view fields
     * first.
     */
    private void setUpData() {
        this.hdrTitle.setText(Util.getString("#mania# 로그인"));
        this.tvExp.setText(Util.getString(R.string.senten_email_login_exp));
        this.etEml.setHint(Util
                .getString(R.string.inputhint_email));
    }

    /**
     * Gathers the form values plus MNA_CD, DEV_ID, APP_VER and CHK_DAT into one map. It rejects an
     * empty email or password, then sends the map to the maniam login service. The reply arrives
     * in doWebResultCallback with callSvcName login.
     */
    private void login() {
        SkyDataMap data = new SkyDataMap();
        data.put("EML", this.etEml.getText().toString());
        data.put("PWD", this.etPwd.getText().toString());
        data.put("MNA_CD", getResources().getString(R.string.ManiaCode));
        data.put("DEV_ID", doc.git().getDevId());
        data.put("APP_VER", doc.git().myVersion());
        data.put("CHK_DAT", doc.git().getChkDat());
        data.put("USR_FLG", this.usr_flg);

        // With usr_flg always KAO here, an empty email returns without any toast, while an empty
        // password below does show one.
        if (!data.checkSt("EML")) {
            if ("NOR".equals(usr_flg)) {
                Util.toastShort(Util
                        .getString(R.string.inputhint_email));
            }
            return;
        }
        if (!data.checkSt("PWD")) {
            Util.toastShort(Util.getString(R.string.inputhint_pwd));
            return;
        }

        SkyWebServiceCaller.webServiceAction(this, "maniam", "login", data,
                true);
    }

    /**
     * Every success path in doWebResultCallback ends here, leaving this screen through
     * goToHomeAndMyFinish from CommonActivity.
     */
    private void startMania() {
        Log.d(tag, "public void startMania()");
        super.goToHomeAndMyFinish();
    }

    /**
     * Dispatches on callSvcName: kakaoLogin, setDevToMe or login, and any other name is ignored.
     * In each branch, result 1 is success and some negative codes have their own handling. Every
     * other code shows the server's ErrSt text, or a generic network error when there is none.
     */
    @Override
    public void doWebResultCallback(String svcID, String callSvcName,
                                    int result, SkyDataMap resultData, SkyDataMap sentData) {
        if (callSvcName.equals("kakaoLogin")) {
            if (result == 1) {
                // The reply's myinfo is stored before doPutIdProcess runs, the same order every
                // success branch in this method uses.
                SkyDataMap myInfo = (SkyDataMap) resultData.get("myinfo");
                doc.git().setMyInfo(myInfo);
                doc.git().doPutIdProcess();
                // Only when the request carried a Kakao profile URL are the full and thumbnail
                // profile images for this USR_SEQ removed from the ChangImgLoader cache.
                if (sentData.checkSt("PRF_URL")) {
                    ChangImgLoader.getInstance().deleteCache(
                            myInfo.getAsString("USR_SEQ"),
                            R.string.PrfImgUrl, KaoLogIn.this);
                    ChangImgLoader.getInstance().deleteCache(
                            myInfo.getAsString("USR_SEQ"),
                            R.string.prfThumbImgUrl, KaoLogIn.this);
                }
                startMania();
            } else if (result == -1) {
                // For kakaoLogin, code -1 opens Agree. It passes the whole request map, serialised
                // by toTransString under DATA, for example EML, KAO_EML, SEX, NICK, PRF_URL and
                // DEV_ID. CLEAR_TOP with SINGLE_TOP reuses an Agree already in the task, and this
                // screen finishes.
                Intent i = new Intent(KaoLogIn.this, Agree.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Util.log(tag, sentData.toString());
                i.putExtra("DATA", sentData.toTransString());
                KaoLogIn.this.startActivity(i);
                KaoLogIn.this.finish();
            } else if (result == -4) {
                // Code -4 stores myinfo with PWD copied from the request, which has no PWD key
                // when built in requestMe. It then calls reloadMyInfo and asks for confirmation.
                // Only OK leads to setDevToMe.
                SkyDataMap myInfo = (SkyDataMap) resultData.get("myinfo");
                myInfo.put("PWD", sentData.getAsString("PWD"));
                doc.git().setMyInfo(myInfo);
                doc.git().reloadMyInfo();
                ConfirmDialog.pushConfirm(KaoLogIn.this, CONFIRM_TO_DEL_OTHER,
                        Util.getString(R.string.senten_alram_dev_match), Util.getString(R.string.word_ok),
                        Util.getString(R.string.word_cancel), null);
            } else {
                // resultData may be null on this path, so it is checked before ErrSt is read.
                if (resultData != null && resultData.checkSt("ErrSt")) {
                    Util.toastShort(resultData.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        } else if (callSvcName.equals("setDevToMe")) {
            // setDevToMe is sent only from confirmDialogResult after a -4 reply. On success the
            // user goes straight to home, with no further login call.
            if (result == 1) {
                doc.git().doPutIdProcess();
                startMania();
            } else {
                if (resultData != null && resultData.checkSt("ErrSt")) {
                    Util.toastShort(resultData.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        } else if (callSvcName.equals("login")) {
            if (result == 1) {
                // For password login, the typed PWD is added to myinfo before it is stored.
                // CHK_DAT is replaced only when the reply carries one; otherwise the old value
                // stays.
                SkyDataMap myInfo = (SkyDataMap) resultData.get("myinfo");
                myInfo.put("PWD", sentData.getAsString("PWD"));
                doc.git().setMyInfo(myInfo);
                doc.git().doPutIdProcess();
                if (resultData.checkSt("CHK_DAT")) {
                    doc.git().setChkDat(
                            resultData.getAsString("CHK_DAT"));
                }
                startMania();
            } else if (result == -1) {
                Util.toastShort(R.string.senten_email_wrong);
            } else if (result == -2) {
                Util.toastShort(R.string.senten_pwd_wrong);
            } else if (result == -3) {
                // For the login service, code -3 (not -1, as for kakaoLogin) opens Agree with the
                // sent form map, including EML and PWD, then closes this screen.
                Intent i = new Intent(KaoLogIn.this, Agree.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("DATA", sentData.toTransString());
                KaoLogIn.this.startActivity(i);
                KaoLogIn.this.finish();
            }
            else if (result == -9) {
                Util.toastShort(R.string.senten_cannot_done);
            } else if (result == -4) {
                // Same handling as the kakaoLogin -4 case, except that reloadMyInfo is not called
                // here.
                SkyDataMap myInfo = (SkyDataMap) resultData.get("myinfo");
                myInfo.put("PWD", sentData.getAsString("PWD"));
                doc.git().setMyInfo(myInfo);
                ConfirmDialog
                        .pushConfirm(
                                KaoLogIn.this,
                                CONFIRM_TO_DEL_OTHER,
                                Util.getString(R.string.senten_alram_dev_match),
                                Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel),
                                null);
            } else {
                if (resultData != null && resultData.checkSt("ErrSt")) {
                    Util.toastShort(resultData.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login button and hdrLeft get this listener in setLayout. The back control
        // simply finishes this screen.
        int id = v.getId();
        if (id == R.id.butLogin) {
            login();
        } else if (id == R.id.hdrLeft) {
            finish();
        }
    }// onClick END

    @Override
    public void confirmDialogResult(boolean bConfirm, int issueID, Object extra) {
        if (bConfirm) {
            if (extra != null) {
                SkyDataMap data = (SkyDataMap) extra;
            }

            if (issueID == CONFIRM_TO_DEL_OTHER) {
                SkyDataMap sData = doc.git().getBaseParam();
                if (sData == null) {
                    KaoLogIn.this.finish();
                    return;
                }

                sData.put("DEV_ID", doc.git().getDevId());
                sData.put("CHK_DAT", doc.git().getChkDat());
                SkyWebServiceCaller.webServiceAction(KaoLogIn.this, "maniam",
                        "setDevToMe", sData, true);
            }// if( issueID == CONFIRM_TO_DEL_OTHER )
        }// if(bConfirm)
    }

    private SessionCallback callback; // 세션 콜백 구현

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the shared session no longer holds a callback into
        // this finished activity.
        Session.getCurrentSession().removeCallback(this.callback);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Kakao session gets the activity result first. When it handles the result, super is
        // skipped.
        if (Session.getCurrentSession()
                .handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean aliveOrDie() {
        return true;
    }

    @Override
    public void OnSkyEvent(SkyEvent arg0) {
    }

    @Override
    public void doPause() {
    }

    @Override
    public void doResume() {
    }

    /**
     * Links Kakao session events to this screen. An opened session starts requestMe, and a failed
     * open is only logged, leaving the form usable.
     */
    private class SessionCallback implements ISessionCallback {

        // 로그인에 성공한 상태
        @Override
        public void onSessionOpened() {
            Log.i(tag, "onSessionOpened");
            requestMe();
        }

        // 로그인에 실패한 상태
        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            if (exception != null) {
                Log.e(tag, exception.toString());
            }
        }
    }

    private void requestMe() {
        // Asks Kakao for the current user. Both failure callbacks only log and log out, so the
        // user sees no message and the screen stays as it is.
        UserManagement.getInstance().me(new MeV2ResponseCallback() {

            @Override
            public void onFailure(ErrorResult errorResult) {
                Util.log("failed to get user info. msg=" + errorResult);
                UserManagement.getInstance().requestLogout(null);
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Util.log("onSessionClosed");
                UserManagement.getInstance().requestLogout(null);
            }

            @Override
            public void onSuccess(MeV2Response result) {
                String msg = "user id : " + result.getId();
                Util.log(msg);

                // In the kakaoLogin request, EML carries the Kakao user id rather than an email.
                // The Kakao email, which may be null, goes into KAO_EML.
                SkyDataMap kLoginData = new SkyDataMap();
                kLoginData.put("MNA_CD", getResources().getString(R.string.ManiaCode));

                kLoginData.put("EML", result.getId());
                kLoginData.put("USR_FLG", usr_flg);

                UserAccount kakaoAccount = result.getKakaoAccount();
                if (kakaoAccount != null) {
                    String email = kakaoAccount.getEmail();
                    String sex = kakaoAccount.getGender().getValue();
                    kLoginData.put("KAO_EML", email);
                    // Any gender value other than male is sent as F. The email and profile
                    // agreement checks below only write to the log.
                    if ("male".equals(sex)) {
                        kLoginData.put("SEX", "M");
                    } else {
                        kLoginData.put("SEX", "F");
                    }
                    Util.log("gender : " + sex);
                    if (email != null) {
                        Util.log("email: " + email);
                    } else if (kakaoAccount.emailNeedsAgreement() == OptionalBoolean.TRUE) {
                        // 동의 요청 후 이메일 획득 가능
                        Util.log("동의 요청 후 이메일 획득 가능");
                    } else {
                        // 이메일 획득 불가
                        Util.log("이메일 획득 불가");
                    }

                    Profile profile = kakaoAccount.getProfile();
                    if (profile != null) {
                        Util.log("nickname: " + profile.getNickname());
                        Util.log("profile image: " + profile.getProfileImageUrl());
                        Util.log("thumbnail image: " + profile.getThumbnailImageUrl());

                        // NICK and PRF_URL are added only when a profile is returned. PRF_URL
                        // later decides whether cached profile images are cleared after kakaoLogin
                        // succeeds.
                        kLoginData.put("NICK", profile.getNickname());
                        kLoginData.put("PRF_URL", profile.getProfileImageUrl());
                    } else if (kakaoAccount.profileNeedsAgreement() == OptionalBoolean.TRUE) {
                        // 동의 요청 후 프로필 정보 획득 가능
                        Util.log("동의 요청 후 프로필");
                    } else {
                        // 프로필 획득 불가
                        Util.log("프로필 획득 불가");
                    }
                }
                // The Kakao session is logged out once its data is copied, before the server call.
                // From here on only kLoginData carries the identity, and the reply is handled
                // under kakaoLogin.
                UserManagement.getInstance().requestLogout(null);
                kLoginData.put("DEV_ID", doc.git().getDevId());

                SkyWebServiceCaller.webServiceAction(KaoLogIn.this, "maniam", "kakaoLogin", kLoginData, true);
            }
        });
    }

}
