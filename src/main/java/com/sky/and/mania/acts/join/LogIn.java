/*
 * Runs an email and password sign-in screen whose mode comes from the USR_FLG extra of the
 * starting intent. NOR shows the email texts, and any other value shows a wait message. setUpData
 * also fills the email field from stored my info. login validates the form and calls the maniam
 * login service. doWebResultCallback handles that reply and the setDevToMe reply sent after a
 * confirmed -4 prompt. Both back paths go to JoinSelect.
 */
package com.sky.and.mania.acts.join;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class LogIn extends CommonActivity implements ConfirmCallback {
    private static final int CONFIRM_TO_DEL_OTHER = 243342;

    // UI
    private TextView hdrTitle = null;

    private TextView tvExp = null;
    private EditText etEml = null;
    private EditText etPwd = null;

    /**
     * Read from the USR_FLG extra in onCreate and onNewIntent. When the extra is missing it is
     * null, and "NOR".equals(null) is false, so setUpData shows the wait texts.
     */
    private String usr_flg = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        usr_flg = LogIn.this.getIntent().getStringExtra("USR_FLG");

        setLayout();
        setUpData();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        // Reread because setIntent just replaced the intent, and setUpData must see the new flag.
        usr_flg = LogIn.this.getIntent().getStringExtra("USR_FLG");

        setUpData();
    }

    /**
     * Routes the system back key through goBack, so it behaves the same as hdrLeft.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    private void setLayout() {
        setContentView(R.layout.act_login);

        // UI
        this.hdrTitle = (TextView) findViewById(R.id.hdrTitle);

        this.etEml = (EditText) findViewById(R.id.etEml);
        this.etPwd = (EditText) findViewById(R.id.etPwd);

        findViewById(R.id.butLogin).setOnClickListener(this);
        findViewById(R.id.hdrLeft).setOnClickListener(this);
        this.tvExp = (TextView) findViewById(R.id.tvExp);
    }

    private void setUpData() {
        if ("NOR".equals(usr_flg)) {
            this.hdrTitle.setText(Util.getString(R.string.senten_email_login));
            this.tvExp.setText(Util.getString(R.string.senten_email_login_exp));
            this.etEml.setHint(Util.getString(R.string.inputhint_email));
        } else {
            this.hdrTitle.setText(Util.getString(R.string.senten_wait_a_moment));
            this.tvExp.setText("");
        }

        // 내 정보가 있으면 이메일
        SkyDataMap myInfo = doc.git().getMyInfo();
        // Runs on every setUpData call, including each new intent. When stored my info has an EML,
        // it overwrites whatever was typed in the email field.
        if (myInfo.checkSt("EML")) {
            this.etEml.setText(myInfo.getAsString("EML"));
        }
    }

    private void login() {
        SkyDataMap data = new SkyDataMap();
        data.put("EML", this.etEml.getText().toString());
        data.put("PWD", this.etPwd.getText().toString());
        data.put("MNA_CD", getResources().getString(R.string.ManiaCode));
        data.put("DEV_ID", doc.git().getDevId());
        data.put("APP_VER", doc.git().myVersion());
        data.put("CHK_DAT", doc.git().getChkDat());
        data.put("USR_FLG", this.usr_flg);

        // Outside NOR mode, an empty email returns silently. An empty password always shows a
        // toast.
        if (!data.checkSt("EML")) {
            if ("NOR".equals(usr_flg)) {
                Util.toastShort(Util.getString(R.string.inputhint_email));
            }
            return;
        }
        if (!data.checkSt("PWD")) {
            Util.toastShort(Util.getString(R.string.inputhint_pwd));
            return;
        }
        String token = Util.makeEncKey();

        SkyDataMap sent = new SkyDataMap();
        sent.put("TOKEN", token);
        sent.put("DATA", Util.encAria(data, token));

        SkyWebServiceCaller.webServiceAction(this, "maniam", "login", data, true);
    }

    private void startMania() {
        Log.d(tag, "public void startMania()");
        super.goToHomeAndMyFinish();
    }

    /**
     * Handles login and setDevToMe replies. result 1 is success, and each other code either gets
     * its own branch or falls back to ErrSt or a generic network error.
     */
    @Override
    public void doWebResultCallback(String svcID, String callSvcName, int result, SkyDataMap resultData, SkyDataMap sentData) {

        if (callSvcName.equals("login")) {
            if (result == 1) {
                SkyDataMap myInfo = (SkyDataMap) resultData.get("myinfo");
                myInfo.put("PWD", sentData.getAsString("PWD"));
                doc.git().setMyInfo(myInfo);
                doc.git().doPutIdProcess();
                if (resultData.checkSt("CHK_DAT")) {
                    doc.git().setChkDat(resultData.getAsString("CHK_DAT"));
                }
                startMania();
            } else if (result == -1) {
                Util.toastShort(R.string.senten_email_wrong);
            } else if (result == -2) {
                Util.toastShort(R.string.senten_pwd_wrong);
            } else if (result == -3) {
                // Code -3 shows a check-field toast, then passes the sent form map to Agree as
                // DATA. CLEAR_TOP with SINGLE_TOP reuses an Agree already in the task, and this
                // screen closes.
                Util.toastShort(R.string.senten_check_field);
                Intent i = new Intent(LogIn.this, Agree.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("DATA", sentData.toTransString());
                LogIn.this.startActivity(i);
                LogIn.this.finish();
                return;
            }
            else if (result == -9) {
                Util.toastShort(R.string.senten_cannot_done);
            } else if (result == -4) {
                // Code -4 stores myinfo with the typed PWD added, then asks for confirmation. Only
                // OK sends setDevToMe from confirmDialogResult.
                SkyDataMap myInfo = (SkyDataMap) resultData.get("myinfo");
                myInfo.put("PWD", sentData.getAsString("PWD"));
                doc.git().setMyInfo(myInfo);
                ConfirmDialog.pushConfirm(LogIn.this, CONFIRM_TO_DEL_OTHER, Util.getString(R.string.senten_alram_dev_match),
                        Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
            } else {
                if (resultData != null && resultData.checkSt("ErrSt")) {
                    Util.toastShort(resultData.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        } else if (callSvcName.equals("setDevToMe")) {
            if (result == 1) {
                doc.git().doPutIdProcess();
                // The setDevToMe reply may also carry a new CHK_DAT, which replaces the stored one
                // only when present.
                if (resultData.checkSt("CHK_DAT")) {
                    doc.git().setChkDat(resultData.getAsString("CHK_DAT"));
                }
                startMania();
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
        int id = v.getId();
        if (id == R.id.butLogin) {
            login();
        } else if (id == R.id.hdrLeft) {
            goBack();
        }
    }// onClick END

    private void goBack() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing JoinSelect in the task and drops any
        // screens above it. This screen finishes in either case.
        Intent i = new Intent(this, JoinSelect.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LogIn.this.startActivity(i);
        LogIn.this.finish();
    }

    @Override
    public void confirmDialogResult(boolean bConfirm, int issueID, Object extra) {
        if (bConfirm) {
            if (extra != null) {
                SkyDataMap data = (SkyDataMap) extra;
            }

            if (issueID == CONFIRM_TO_DEL_OTHER) {
                SkyDataMap sData = doc.git().getBaseParam();
                if (sData == null) {
                    LogIn.this.finish();
                    return;
                }

                sData.put("DEV_ID", doc.git().getDevId());
                sData.put("CHK_DAT", doc.git().getChkDat());
                SkyWebServiceCaller.webServiceAction(LogIn.this, "maniam", "setDevToMe", sData, true);
            }// if( issueID == CONFIRM_TO_DEL_OTHER )
        }// if(bConfirm)
    }

    @Override
    public void OnSkyEvent(SkyEvent arg0) {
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
    }

}
