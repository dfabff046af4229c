/*
 * Shows a scrolling list of one-line posts from the "maniam" web service and a composer that sends
 * text with an optional emoticon code or image attachment. The first resume loads the list,
 * scrolling to the end loads more, and pull-to-refresh asks again with the adapter's minimum
 * sequence. All replies arrive in doWebResultCallback, which switches on the method name. The
 * pending attachment lives in emo_cd and rawfile, which the composer, the preview and the send
 * path share. Menu picks come back through menuDialogCallback, told apart by the what code.
 */
package com.sky.and.mania.acts.oneln;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;
import java.util.Calendar;

public class OneLine extends CommonActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, MenuDialogCallback {

    /**
     * Codes handed to MenuDialog so menuDialogCallback can tell the attach menu opened by butPlus
     * from the copy/share menu opened on a post's text.
     */
    private static final int MENU_WHAT_PLUS = 70001;
    private static final int MENU_WHAT_CNT = 70002;

    /**
     * Request codes checked in onActivityResult to tell a gallery pick from a camera capture.
     */
    private static final int REQ_ACT_GALLERY = 45456;
    private static final int REQ_ACT_CAMERA = 45457;

    /**
     * Set after the first load in doResume so later resumes don't reload, and required by onScroll
     * before it may fetch more.
     */
    private boolean isLoaded = false;

    private OnelineListAdapter adapter;

    private ImageView hdrMenu = null;
    private TextView hdrTitle = null;

    /**
     * Pending attachment: rawfile holds a picked or captured image, emo_cd an emoticon code; both
     * are cleared by butEtcX and after a successful send.
     */
    private File rawfile = null;
    private String emo_cd = null;

    private SwipeRefreshLayout swype = null;
    private ListView lstMain = null;
    private ImageView butPlus = null;
    private EditText etCnt = null;
    private ImageView butEmo = null;
    private Button butSend = null;
    private View layIvEtc = null;
    private ImageView ivEtc = null;
    private ImageView butEtcX = null;
    private ListView lstEmo = null;
    private EmoAdapter emoadt = null;
    /**
     * True while a getOnelineList call is in flight; set by loadFromServer and onRefresh and
     * cleared in the callback, so onScroll does not stack requests. lastgettime holds the time in
     * ms of the last scroll-triggered load.
     */
    private boolean isGetting = false;
    private long lastgettime = 0;

    protected boolean isCanBeforeLogin() {
        return true;
    }

    @Override
    public boolean aliveOrDie() {
        return true;
    }

    @Override
    public void doResume() {
        // Loads only on the first resume; the flag is set after the call, even if loadFromServer
        // finished the activity.
        if (isLoaded == false) {
            loadFromServer();
            isLoaded = true;
        }
    }

    @Override
    public void doPause() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpLayout();
        setUpData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        setUpData();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the slide menu, then the emoticon list, and only when neither is open
        // leaves for home.
        if (_left_main_menu != null && _left_main_menu.isMenuShowing()) {
            _left_main_menu.toggle();
            return;
        } else if (lstEmo.getVisibility() != View.GONE) {
            lstEmo.setVisibility(View.GONE);
            return;
        }
        goToHomeAndMyFinish();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // Display height changes on rotation, so the emoticon list height and the adapter's
        // direction are recomputed here.
        setEmolistSize();
        emoadt.setDirection();
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    private void setEmolistSize() {
        int height = getResources().getDisplayMetrics().heightPixels;
        float density  = getResources().getDisplayMetrics().density;
        // Height is compared in dp: 1920 px at density 3 is 640 dp, over 420, so the list gets 210
        // dp = 630 px; 1280 px at density 3.5 is about 366 dp, so it gets 140 dp = 490 px.
        if (height/density > 420) {
            lstEmo.getLayoutParams().height = (int)(210*density);
        } else {
            lstEmo.getLayoutParams().height = (int)(140*density);
        }

    }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    private void setUpLayout() {
        setContentView(R.layout.act_oneline);

        hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
        hdrTitle = (TextView)findViewById(R.id.hdrTitle);
        hdrMenu.setOnClickListener(this);

        swype = (SwipeRefreshLayout)findViewById(R.id.swype);
        lstMain = (ListView)findViewById(R.id.lstMain);
        adapter = new OnelineListAdapter(this);
        lstMain.setAdapter(adapter);
        butPlus = (ImageView)findViewById(R.id.butPlus);
        etCnt = (EditText)findViewById(R.id.etCnt);
        // Input passes through the filter from Util.getFilterNoX before it reaches the field.
        etCnt.setFilters(new InputFilter[] { Util.getFilterNoX() });
        etCnt.setOnClickListener(this);
        butEmo = (ImageView)findViewById(R.id.butEmo);
        butSend = (Button)findViewById(R.id.butSend);
        butSend.setOnClickListener(this);
        lstEmo = (ListView)findViewById(R.id.lstEmo);
        emoadt = new EmoAdapter(this);
        lstEmo.setAdapter(emoadt);
        emoadt.setOnSkyListener(this);
        SkyDataList emolist = CodeData.getEmos();
        emoadt.setList(emolist);

        butPlus.setOnClickListener(this);
        butEmo.setOnClickListener(this);
        adapter.setOnSkyListener(this);
        lstMain.setOnScrollListener(this);
        swype.setColorSchemeResources(R.color.swipe_color1);
        swype.setOnRefreshListener(this);
        layIvEtc = findViewById(R.id.layIvEtc);
        ivEtc = (ImageView)findViewById(R.id.ivEtc);
        butEtcX = (ImageView)findViewById(R.id.butEtcX);
        butEtcX.setOnClickListener(this);

        // setEmolistSize reads lstEmo's layout params, so it must run after the view lookups
        // above.
        setEmolistSize();
        makeSlideMenu();
    }

    private void setUpData() {
        // onNewIntent calls this again, so a reused instance picks up a new TITLE extra; without
        // one the header keeps its current text.
        if (getIntent().getStringExtra("TITLE") != null) {
            hdrTitle.setText(getIntent().getStringExtra("TITLE"));
        }
    }

    private void loadFromServer() {
        isGetting = true;
        // When the adapter reports 0, no MAX_SEQ is sent and the request carries only the base
        // parameters.
        int max_seq = adapter.getMaxSeq();
        SkyDataMap param = doc.git().getBaseParam();
        // A null base parameter map ends the activity instead of calling the service; every
        // request path in this class does the same.
        if (param == null) {
            finish();
            return;
        }
        if (max_seq != 0) {
            param.put("MAX_SEQ", max_seq);
        }
        SkyWebServiceCaller.webServiceAction(this, "maniam", "getOnelineList", param, true);
    }

    @Override
    public void onRefresh() {
        // Refresh sends MIN_SEQ; the callback sees that key and inserts the result with addBefore
        // instead of addAfter.
        int min_seq = adapter.getMinSeq();
        isGetting = true;
        SkyDataMap param = doc.git().getBaseParam();
        if (param == null) {
            finish();
            return;
        }
        if (min_seq != 0) {
            param.put("MIN_SEQ", min_seq);
        }
        SkyWebServiceCaller.webServiceAction(this, "maniam", "getOnelineList", param, true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view.getId() == R.id.lstMain) {
            boolean bSwipEnable = false;
            // Swipe is enabled only when row 0 is shown with its top at 0, so a pull in mid-list
            // scrolls instead of refreshing.
            if (lstMain.getChildCount() > 0) {
                boolean firstItemVisible = (lstMain.getFirstVisiblePosition() == 0);
                boolean topOfFirstItemVisible = (lstMain.getChildAt(0).getTop() == 0);
                if (firstItemVisible && topOfFirstItemVisible) {
                    bSwipEnable = true;
                }
            }
            swype.setEnabled(bSwipEnable);

            // *****데이터 더가져오는 로직
            if (firstVisibleItem >= totalItemCount - visibleItemCount && totalItemCount != 0) {
                if (isGetting == true) {
                    return;
                }
                if (adapter.getHasMore() == true && isLoaded == true) {
                    // Scroll-triggered loads are throttled to one per 60000 ms, even while hasMore
                    // stays true.
                    if (Calendar.getInstance().getTimeInMillis() - lastgettime > 60000) {
                        lastgettime = Calendar.getInstance().getTimeInMillis();
                        loadFromServer();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first; the id checks below then handle this screen's own
        // views.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.butSend) {
            sendOneline();
        } else if (id == R.id.hdrMenu) {
            _left_main_menu.toggle();
        } else if (id == R.id.butEmo) {
            if (lstEmo.getVisibility() == View.VISIBLE) {
                lstEmo.setVisibility(View.GONE);
            } else {
                lstEmo.setVisibility(View.VISIBLE);

                // The soft keyboard is hidden when the emoticon list opens so the two don't share
                // the screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etCnt.getWindowToken(), 0);
            }
        } else if (id == R.id.butPlus) {
            // Items are built from string resource ids; the chosen id comes back as arrPosition in
            // menuDialogCallback.
            SkyDataList list = new SkyDataList();
            list.add(MenuDialog.makeMenuItem(this, R.string.menu_camera));
            list.add(MenuDialog.makeMenuItem(this, R.string.menu_gallery));
            new MenuDialog(this, MENU_WHAT_PLUS, list, null);
        } else if (id == R.id.etCnt) {
            if (lstEmo.getVisibility() == View.VISIBLE) {
                lstEmo.setVisibility(View.GONE);
            }
        } else if (id == R.id.butEtcX) {
            // Dropping the preview clears both kinds of attachment, so the next send is text only.
            emo_cd = null;
            rawfile = null;
            layIvEtc.setVisibility(View.GONE);
        }
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            // toggleSoftInput flips the keyboard's state rather than forcing it closed.
            imm.toggleSoftInput(0, 0);
        }
    }

    private void sendOneline() {
        String cnt = etCnt.getText().toString();

        // Text over the MAX_DLG_STR_LENGTH resource is refused with a toast naming the limit.
        if (cnt.length() > getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH)) {
            Util.toastShort(Util.getString(R.string.form_too_long_dlg, new SkyDataMap("NUM", String.valueOf(getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH)))));
            return;
        }

        // Nothing is sent when the text fails Util.checkSt and there is no emoticon or image.
        if (Util.checkSt(cnt) == false && emo_cd == null && rawfile == null) {
            return;
        }
        SkyDataMap param = doc.git().getBaseParam();
        if (param == null) {
            finish();
            return;
        }
        param.put("CNT", cnt);

        // The emoticon code takes precedence; the image is turned into the temp file only when no
        // emoticon is set.
        File tmpfile = Util.getSendTmpFile(this);
        if (emo_cd != null) {
            param.put("EMO_CD", emo_cd);
        } else if (rawfile != null) {
            tmpfile = Util.generateImageFileForSend(rawfile, tmpfile);
            // 7340032 bytes is 7 × 1024 × 1024, so a prepared image over 7 MiB is refused.
            if (tmpfile.length() > 7340032L) {
                Util.toastLong(R.string.senten_too_big_file);
                return;
            }
        }

        // The endpoint follows rawfile: a file upload only when an image is pending, otherwise the
        // plain call, which may carry EMO_CD.
        if (rawfile == null) {
            SkyWebServiceCaller.webServiceAction(this, "maniam", "sendOneline", param, true);
        } else {
            SkyWebServiceCaller.webServiceAction(this, "maniam", "sendOnelineFile", param, tmpfile, true);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_ACT_GALLERY && resultCode == RESULT_OK) {
            // A gallery result is resolved from its content URI to a path; a camera result is
            // re-read from the temp file that menuDialogCallback passed as EXTRA_OUTPUT.
            String path = Util.getImageMediaPath(this, data.getData());
            rawfile = new File(path);
            // Shows a 200-size thumbnail; the Bitmap overload clears emo_cd, so the image replaces
            // any chosen emoticon.
            showEtcIv(Util.getTumbImg(rawfile, 200));
        } else if (requestCode == REQ_ACT_CAMERA && resultCode == RESULT_OK) {
            rawfile = Util.tmpCameraFile(this, "");
            showEtcIv(Util.getTumbImg(rawfile, 200));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void OnSkyEvent(SkyEvent e) {
        // Row events carry the row index in intValue and the clicked view in objValue, and the
        // view id selects the action.
        if (e.obj.getId() == R.id.lstMain) {
            SkyDataMap mData = (SkyDataMap)adapter.getItem(e.intValue);
            // A tap on a poster's avatar opens their profile unless bypass mode is on.
            if (((View)e.objValue).getId() == R.id.ivUsrYouImg && doc.git().isByPass() == false) {
                Intent i = new Intent(OneLine.this, OneMemberView.class);
                i.putExtra("TAR_SEQ", mData.getAsString("USR_SEQ"));
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else if (((View)e.objValue).getId() == R.id.ivYouImg || ((View)e.objValue).getId() == R.id.ivMyImg) {
                Util.showImageViewer(this,R.string.TlkImgUrl,mData.getAsInt("FIL_SEQ"),mData.getAsString("MNA_CD"),false);
            } else if (((View)e.objValue).getId() == R.id.tvMyCnt || ((View)e.objValue).getId() == R.id.tvYouCnt) {
                SkyDataList list = new SkyDataList();
                list.add(MenuDialog.makeMenuItem(this, R.string.menu_cnt_copy));
                list.add(MenuDialog.makeMenuItem(this, R.string.menu_cnt_share));
                new MenuDialog(this, MENU_WHAT_CNT, list, mData);
            } else if (((View)e.objValue).getId() == R.id.butDel) {
                SkyDataMap param = doc.git().getBaseParam();
                if (param == null) {
                    finish();
                    return;
                }
                // The callback receives this same param, so adapter.deleteOne can find the row by
                // ONL_SEQ.
                param.put("ONL_SEQ", mData.getAsString("ONL_SEQ"));

                SkyWebServiceCaller.webServiceAction(this, "maniam", "deleteOneLine", param, true);
            }
        } else if (e.obj.getId() == R.id.lstEmo) {
            // getItemWithRp maps the event position to an emoticon entry; its CD code becomes the
            // pending attachment.
            showEtcIv(((SkyDataMap)emoadt.getItemWithRp(e.intValue)).getAsString("CD"));
            lstEmo.setVisibility(View.GONE);
        }
    }

    /**
     * The caller sets rawfile beforehand; this only clears the emoticon and shows the bitmap.
     */
    private void showEtcIv(Bitmap map) {
        emo_cd = null;
        ivEtc.setImageBitmap(map);
        layIvEtc.setVisibility(View.VISIBLE);
    }

    /**
     * Clears rawfile so an emoticon replaces any pending image; the icon is loaded asynchronously
     * into ivEtc.
     */
    private void showEtcIv(String imgnm) {
        emo_cd = imgnm;
        rawfile = null;
        ChangImgLoader.getInstance().addToList(imgnm, ivEtc, R.string.emoIcoUrl, this);
        layIvEtc.setVisibility(View.VISIBLE);
    }

    @Override
    public void doWebResultCallback(String service, String method, int result, SkyDataMap resultMap, SkyDataMap param) {
        // The spinner and isGetting are reset whatever the result, so a failed load doesn't block
        // further loads.
        if (method.equals("getOnelineList")) {
            swype.setRefreshing(false);
            isGetting = false;
            if (result == 1) {
                SkyDataList list = resultMap.getAsSkyList("list");
                // A MIN_SEQ in the request marks a refresh, whose rows go in with addBefore; all
                // other loads use addAfter.
                if (param.checkSt("MIN_SEQ")) {
                    adapter.addBefore(list);
                } else {
                    adapter.addAfter(list);
                }

                // After a refresh the list jumps to the row whose sequence was MIN_SEQ; selection
                // moves only when that index is non-negative.
                int itemposition = adapter.getIndexOf(param.getAsString("MIN_SEQ"));
                if (itemposition >= 0) {
                    lstMain.setSelection(itemposition);
                }
            } else {
                if (resultMap != null && resultMap.checkSt("ErrSt")) {
                    Util.toastShort(resultMap.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        } else if (method.equals("sendOneline") || method.equals("sendOnelineFile")) {
            // On success the list is emptied and refilled from the reply, then the text,
            // attachment and preview are reset.
            if (result == 1) {
                swype.setRefreshing(false);
                isGetting = false;
                adapter.removeAll();
                SkyDataList list = resultMap.getAsSkyList("list");
                if (param.checkSt("MIN_SEQ")) {
                    adapter.addBefore(list);
                } else {
                    adapter.addAfter(list);
                }

                int itemposition = adapter.getIndexOf(param.getAsString("MIN_SEQ"));
                if (itemposition >= 0) {
                    lstMain.setSelection(itemposition);
                }

                etCnt.setText("");

                emo_cd = null;
                rawfile = null;
                layIvEtc.setVisibility(View.GONE);

            } else if (result == -15) {
                if (resultMap != null && resultMap.checkSt("ErrSt")) {
                    Util.toastShort(resultMap.getAsString("ErrSt"));
                }
            } else {
                if (resultMap != null && resultMap.checkSt("ErrSt")) {
                    Util.toastShort(resultMap.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        } else if (method.equals("deleteOneLine")) {
            if (result == 1) {
                // The row is removed locally from the request params, without reloading the list.
                adapter.deleteOne(param);
                Util.toastShort(R.string.senten_deleted);
            } else {
                if (resultMap != null && resultMap.checkSt("ErrSt")) {
                    Util.toastShort(resultMap.getAsString("ErrSt"));
                } else {
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    @Override
    public void menuDialogCallback(int what, int arrPosition, Object data) {
        if (what == MENU_WHAT_PLUS) {
            // arrPosition holds the string resource id of the chosen item, not a list index.
            if (arrPosition == R.string.menu_gallery) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQ_ACT_GALLERY);
            } else if (arrPosition == R.string.menu_camera) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File f = Util.tmpCameraFile(this, "");
                // A leftover file is deleted first so onActivityResult reads the new capture
                // rather than an old one.
                if (f.exists()) {
                    f.delete();
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(this, f));
                startActivityForResult(intent, REQ_ACT_CAMERA);
            }
        } else if (what == MENU_WHAT_CNT) {
            SkyDataMap mData = (SkyDataMap)data;
            if (arrPosition == R.string.menu_cnt_copy) {
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", mData.getAsString("CNT"));
                clipboard.setPrimaryClip(clip);
                Util.toastShort(R.string.senten_copyed_clipboard);
            } else if (arrPosition == R.string.menu_cnt_share) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared body is the post text; the title is the share template filled from
                // the post's fields.
                String strSharetext = Util.getString(R.string.form_make_share_text, mData);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mData.getAsString("CNT"));
                sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, strSharetext);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, Util.getString(R.string.word_share)));
            }
        }
    }
}
