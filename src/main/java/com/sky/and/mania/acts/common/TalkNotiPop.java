/*
 * Activity that pops up over the lock screen to preview an incoming talk message passed in the
 * TLK_CNT extra as a transfer string. The extra is parsed into tlkcnt, which setUpData renders as
 * a sender line, a content line and a profile thumbnail loaded through ChangImgLoader, with this
 * activity as the loader callback. Each creation or new intent also posts a delayed message that
 * finishes the popup after ALIVE_TIME_SEC. Tapping the backdrop or the close button finishes the
 * popup, while the view button forwards the same map, marked FROM_POP, to TalkDlg.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.talk.TalkDlg;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class TalkNotiPop extends CommonActivity implements ChangImgLoaderInterface {

   private View layBase = null, layBox = null;
   private ImageView ivUsrImg = null;
   private TextView tvNick = null, tvCnt = null;
   private Button butView = null, butClose = null;

    private SkyDataMap tlkcnt = new SkyDataMap();
    private Handler handler;
    /**
     * Auto-close delay in seconds; 20 becomes a 20000 ms delay below.
     */
    private int ALIVE_TIME_SEC = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before the superclass call so the flag is already in place when
        // CommonActivity.onCreate runs.
        isScreenLock = true;
        super.onCreate(savedInstanceState);
        // Turns the screen on, dismisses the keyguard, shows over the lock screen and keeps the
        // screen on while the popup is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String tlkst = getIntent().getExtras().getString("TLK_CNT");
        tlkcnt.parseFromTransSt(tlkst);
        Log.d(tag, tlkcnt.toString());

        setUpLayout();
        setUpData();

        // close the popup automatically after a while
        handler = new Handler() {
            public void handleMessage(Message msg) {
                finish();
            }
        };

        // The handler finishes on any message, so the what code 0 is never checked.
        handler.sendEmptyMessageDelayed(0, ALIVE_TIME_SEC * 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        isScreenLock = true;
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new message rather than the one that first created
        // the activity.
        setIntent(intent);
        String tlkst = getIntent().getExtras().getString("TLK_CNT");
        tlkcnt.parseFromTransSt(tlkst);
        Log.d(tag, tlkcnt.toString());

        // The layout is not rebuilt; the views from onCreate are reused and only their data
        // refreshed.
        setUpData();

        handler = new Handler() {
            public void handleMessage(Message msg) {
                finish();
            }
        };

        handler.sendEmptyMessageDelayed(0, ALIVE_TIME_SEC * 1000);
    }

    private void setUpLayout() {
        setContentView(R.layout.act_tlk_noti_pop);

        layBase = findViewById(R.id.layBase);
        layBox = findViewById(R.id.layBox);
        ivUsrImg = (ImageView) findViewById(R.id.ivUsrImg);
        tvNick = (TextView) findViewById(R.id.tvNick);
        tvCnt = (TextView) findViewById(R.id.tvCnt);
        butView = (Button) findViewById(R.id.butView);
        butClose = (Button) findViewById(R.id.butClose);

        layBase.setOnClickListener(this);
        butView.setOnClickListener(this);
        butClose.setOnClickListener(this);
    }

    private void setUpData() {
        butView.setVisibility(View.GONE);
        tvNick.setText(Util.getString(R.string.form_ones_message, tlkcnt));

        String cnt = tlkcnt.getAsString("CNT");


        // When CNT holds no text, a placeholder is chosen: the emoticon one if EMO_CD is present,
        // otherwise the image one if FIL_SEQ is, otherwise cnt stays as read.
        if(!tlkcnt.checkSt("CNT")) {
            if(tlkcnt.checkSt("EMO_CD")) cnt = "(#word_emocon#)";
            else if(tlkcnt.checkSt("FIL_SEQ")) cnt = "(#word_img#)";
        }

        tvCnt.setText(Util.getString(cnt));

        butView.setVisibility(View.VISIBLE);

        // The prfThumbImgUrl option passed here is what selects the circled bitmap and the profile
        // cache lifetime in the callbacks below.
        ChangImgLoader.getInstance().addToList(tlkcnt.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animations removes the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        int tid = v.getId();
        if(tid == R.id.layBase) {
            finish();
        } else if (tid == R.id.butView) {
            tlkcnt.put("FROM_POP", "Y");
            Intent intent = new Intent(getApplication(), TalkDlg.class);
            // NEW_TASK is needed because the start uses the application context; CLEAR_TOP with
            // SINGLE_TOP brings an existing TalkDlg forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The map is serialized again after FROM_POP is added, so TalkDlg gets that marker
            // along with the original fields.
            intent.putExtra("TLK_CNT", tlkcnt.toTransString());
            Log.d(tag, ""+tlkcnt);
            startActivity(intent);
            finish();
        } else if (tid == R.id.butClose) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void doPause() {

    }

    @Override
    public void doResume() {

    }

    @Override
    public void doWebResultCallback(String serviceAddr, String method, int resultCode, SkyDataMap response, SkyDataMap param) {
        if(method.equals("getTarUsrInfo")) {
        }
    }

    public void menuDialogCallback(int what, int cwhat, Object obj) {
        if(what == 1) {
            int ouype = cwhat;
            if (ouype == R.string.menu_close) {

            } else {

            }
        }
    }

    @Override
    public void OnSkyEvent(SkyEvent event) {
        event.obj.getId();
    }

    @Override
    public Bitmap changImgGenProcessor(Bitmap bit, int drawOption) {
        if (drawOption == R.string.prfThumbImgUrl) {
            // Profile thumbnails are cropped to a circle; other options pass through unchanged.
            return Util.getCircledBitmap(bit);
        } else {
            return bit;
        }
    }

    @Override
    public int changCacheSecond(int drawOption) {
        if (drawOption == R.string.prfThumbImgUrl) {
            // Both cache lifetimes are read from integer resources.
            return getResources().getInteger(R.integer.prfImgAliveSeconds);
        } else {
            return getResources().getInteger(R.integer.defaultImgAliveSeconds);
        }
    }

    @Override
    public void changAfterApplyProcess(Bitmap bit, View v, int drawOption) {
        // Only an ImageView target with a non-null bitmap is updated; anything else is ignored.
        if (v instanceof ImageView) {
            if (bit != null && v != null) {
                ImageView iv = (ImageView) v;
                iv.setImageBitmap(bit);
            }
        }
    }

    @Override
    public boolean aliveOrDie() {
        return true;
    }

    public Context getContextForDialog() {
        return this;
    }

    protected boolean isCanBeforeLogin() {
        return true;
    }
}
