/*
 * Shows a popup where the user donates hearts to one ranked entry, which arrives as a serialized
 * "rank" extra. onCreate parses that extra and fills the entry's name, image and heart count. The
 * first doResume asks the "cas" service for the user's own balance, and doWebResultCallback stores
 * the answer in mypnt. The OK button checks the typed amount against mypnt and passes the prepared
 * request to a confirm dialog, and confirmDialogResult sends "doStrPnt" only on OK for this dialog
 * id. A successful donation clears the static isLoaded flags of RankOne and Rank so those screens
 * reload, then closes the popup.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.DefaultChangImgHandler;
import com.sky.and.util.Util;

public class RankGivePop extends CommonActivity implements ConfirmCallback {

    /**
     * Dialog id handed to ConfirmDialog and compared in confirmDialogResult, so the user's answer
     * is routed back to the heart donation request.
     */
    private final static int CONFIRM_WHAT_GIVE_STRPNT = 80004; // 하트 선물

    private View layBase = null;
    private View layBox = null;
    private TextView tvStrNm = null;
    private ImageView ivStr = null;
    private TextView tvStrPnt = null;

    private EditText etStrPnt = null;

    private TextView tvMyPnt = null;
    private View butClose = null;
    private View butOk = null;

    /**
     * Ranked entry parsed from the intent extra; supplies STR_NM, IMG_SEQ and STR_PNT for display
     * and STR_RNK_SEQ for the request.
     */
    private SkyDataMap rank = new SkyDataMap();
    /**
     * Filled only by a successful getMyPoint response; onClick compares the typed amount against
     * its STR_PNT.
     */
    private SkyDataMap mypnt = new SkyDataMap();
    /**
     * Makes doResume request the balance once per popup instance instead of on every resume.
     */
    private boolean isLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the intent carries extras; the "rank" value is the transport string form that
        // parseFromTransSt turns back into a map.
        String str = getIntent().getExtras().getString("rank");
        rank.parseFromTransSt(str);
        Log.d(tag, rank.toString());
        setUpLayout();
        setUpData();
    }

    /**
     * The background layBase doubles as an outside-tap dismiss, and all three clickable views
     * report to this activity's onClick.
     */
    private void setUpLayout() {
        setContentView(R.layout.act_rankgive_pop);
        layBase = findViewById(R.id.layBase);
        layBox = findViewById(R.id.layBox);
        tvStrNm = (TextView) findViewById(R.id.tvStrNm);
        ivStr = (ImageView) findViewById(R.id.ivStr);
        tvStrPnt = (TextView) findViewById(R.id.tvStrPnt);

        etStrPnt = (EditText) findViewById(R.id.etStrPnt);

        tvMyPnt = (TextView) findViewById(R.id.tvMyPnt);
        butClose = findViewById(R.id.butClose);
        butOk = findViewById(R.id.butOk);

        layBase.setOnClickListener(this);
        butOk.setOnClickListener(this);
        butClose.setOnClickListener(this);
    }

    /**
     * Fills only the entry's own fields; the user's balance line is written later by the
     * getMyPoint callback.
     */
    private void setUpData() {
        tvStrNm.setText(rank.getAsString("STR_NM"));
        // 이미지 세팅
        ChangImgLoader.getInstance().addToList(rank.getAsString("IMG_SEQ"), ivStr, R.string.FileUrl, DefaultChangImgHandler.getInstance(), 300);
        // 하트 개수
        tvStrPnt.setText(Util.currencyNumber(rank.getAsString("STR_PNT")) + " 개");
    }

    @Override
    public void doResume() {
        if (!isLoaded) {
            // The reply is delivered to doWebResultCallback with method "getMyPoint".
            SkyWebServiceCaller.webServiceAction(RankGivePop.this, "cas", "getMyPoint", doc.git().getBaseParam(), true);
            isLoaded = true;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Cancels the exit animation so the popup disappears with no transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void doWebResultCallback(String service, String method, int result, SkyDataMap data, SkyDataMap extra) {
        // Result 1 means success; any other result shows the server's ErrSt text when present,
        // otherwise a generic network error.
        if (method.equals("doStrPnt")) {
            if (result == 1) {
                Util.toastLong(data.getAsString("msg"));
                // Clearing these shared flags makes RankOne and Rank refetch in their next
                // doResume, so the donated hearts show up there.
                RankOne.isLoaded = false;
                Rank.isLoaded = false;
                finish();
            } else {
                if (data != null && data.checkSt("ErrSt")) {    // 'ErrSt' 에러 표시 가능
                    Util.toastShort(data.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        } else if (method.equals("getMyPoint")) {
            if (result == 1) {
                // On success the "pnt" sub-map is merged into mypnt and its STR_PNT is shown as
                // the balance.
                SkyDataMap pnt = data.getAsSkyMap("pnt");
                Log.i(tag, pnt.toString());
                mypnt.putAll(pnt);
                tvMyPnt.setText("보유 하트 : " + Util.currencyNumber(mypnt.getAsString("STR_PNT")) + " 개");
            } else {
                if (data != null && data.checkSt("ErrSt")) {    // 'ErrSt' 에러 표시 가능
                    Util.toastShort(data.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layBase) {
            finish();
        } else if (id == R.id.butOk) {
            // 내가 스타 하트 몇개 선물하는지 정보
            int pntamt;
            // Empty text, non-numeric text and numbers beyond int range all become 0 and are
            // rejected by the check below; for example "5" passes here but fails the balance check
            // when STR_PNT is 3.
            try {
                pntamt = Integer.parseInt(etStrPnt.getText().toString());
            } catch (NumberFormatException e) {
                pntamt = 0;
            }

            if (pntamt < 1) {
                Util.toastLong("기부할 하트를 입력하세요.");
                return;
            }

            int mynum = mypnt.getAsInt("STR_PNT");
            if (mynum < pntamt) {
                Util.toastLong("보유하신 하트가 부족합니다.");
                return;
            }
            // 서버로 전송
            SkyDataMap skyDataMap = doc.git().getBaseParam();
            // Parameters are built now but sent only after confirmation; they travel to
            // confirmDialogResult as the dialog's extra object.
            skyDataMap.put("STR_RNK_SEQ", rank.getAsString("STR_RNK_SEQ"));
            skyDataMap.put("AMT", pntamt);

            String msg = "하트 " + pntamt + " 개를 " + rank.getAsString("STR_NM") + "에 기부 하시겠습니까?";
            ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_GIVE_STRPNT, Util.getString(msg), Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), skyDataMap);
        } else if (id == R.id.butClose) {
            finish();
        }
    }

    @Override
    public void confirmDialogResult(boolean imOk, int whatDialog, Object extraLong) {
        if (imOk) {
            // The cast expects the extra to be the SkyDataMap built in onClick.
            SkyDataMap param = extraLong != null ? (SkyDataMap) extraLong : null;
            if (whatDialog == CONFIRM_WHAT_GIVE_STRPNT) {
                SkyWebServiceCaller.webServiceAction(this, "cas", "doStrPnt", param, true);
            }
        }
    }

    /**
     * Has no effect for any input; no branch performs an action.
     */
    public void menuDialogCallback(int dialogwhat, int keywhat, Object extraObj) {
        if (dialogwhat == 1) {
            if (keywhat == R.string.menu_close) {
            }
        }
    }

    @Override
    public void OnSkyEvent(SkyEvent evt) {
        int id = evt.obj.getId();
        if (id == R.id.layBase) {

        }
    }

    @Override
    public void doPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public Context getContextForDialog() {
        return this;
    }

    @Override
    public boolean aliveOrDie() {
        return true;
    }

    /**
     * Returns true, allowing this popup to run before the user logs in.
     */
    protected boolean isCanBeforeLogin() {
        return true;
    }
}
