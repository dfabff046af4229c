/*
 * Handles push payloads keyed by SEP_WHAT in two stages. doProcessForGcm runs the matching *Gcm
 * step on the calling thread; most of these steps write SQLite rows through DbHelper, and the talk
 * kinds first pull changed rows from the maniam getChkDatas service. Each step then posts a
 * Message whose what code makes handleMessage run the paired *Gui step on this Handler's looper
 * thread. A *Gui step checks CommonActivity.getCurrentAct(): if a matching screen is open it
 * updates that screen, vibrates or toasts; if not, it fills CLASS_NAME and NOTI_NUM and posts a
 * system notification through pushNoti, pushBrdNoti or pushTlkNoti. Board notices that carry an
 * image wait for ChangImgLoader and finish in changAfterApplyProcess, with the imgafterData field
 * as the hand-off.
 */
package com.sky.and.mania;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.chat.Chat;
import com.sky.and.mania.acts.chat.ChatCont;
import com.sky.and.mania.acts.chat.ChatView;
import com.sky.and.mania.acts.common.NotiPop;
import com.sky.and.mania.acts.nmc.Nmc;
import com.sky.and.mania.acts.nmc.NmcAskNotiPop;
import com.sky.and.mania.acts.nmc.NmcDlg;
import com.sky.and.mania.acts.nmc.pageNmcDlg;
import com.sky.and.mania.acts.talk.Talk;
import com.sky.and.mania.acts.talk.TalkDlg;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

/**
 * A singleton Handler that is also the image loader's callback target. All screen and notification
 * work runs inside handleMessage, so it happens on this Handler's looper thread and not on the
 * thread that delivered the payload.
 */
public class PushProcessor extends Handler implements ChangImgLoaderInterface {
    /**
     * Created lazily by git(). The no-argument Handler constructor binds the instance to the
     * looper of whichever thread calls git() first. If that thread has no looper, the first call
     * throws.
     */
    private static PushProcessor instance;
    /**
     * Message what codes that link each *Gcm step to its *Gui step. They are private to this class
     * and only need to be distinct from one another.
     */
    private static final int TLK = 0;
    private static final int TLK_RED = 1;
    private static final int TLK_INV = 2;
    private static final int SAT_ADD = 3;
    private static final int FRD_BRD = 4;
    private static final int NOTI = 5;
    private static final int APP = 6;
    private static final int BRD_NOTI = 8;

    private static final int CHT_CNT = 9;
    private static final int CHT_CNT_DEL = 10;
    private static final int CHT_DEL = 11;
    private static final int CHT_BRD = 12;
    private static final int PUS_MSG = 99;
    private static final int NMC_ASK = 16;
    private static final int NMC_CNT = 17;

    /**
     * Base notification ids. A per-item id adds a record sequence to a base: for example
     * FRD_BRD_NOTI_PUT 405211 plus BRD_SEQ 17 gives 405228, and the clear* methods rebuild the
     * same sum to cancel it. Bases used without a sequence (MSG_NOTI_PUT, APP_NOTI_PUT) hold a
     * single notification that each new one replaces.
     */
    public static final int MSG_NOTI_PUT = 305211;
    public static final int CHT_CNT_NOTI_PUT = 705211;
    public static final int CHT_BRD_NOTI_PUT = 716211;
    public static final int TLK_NOTI_PUT = 805211;
    public static final int FRD_BRD_NOTI_PUT = 405211;
    public static final int MMC_ASK_NOTI_PUT = 405212;
    public static final int MMC_CNT_NOTI_PUT = 405213;
    public static final int NMC_ASK_NOTI_PUT = 805212;
    public static final int NMC_CNT_NOTI_PUT = 805213;
    public static final int APP_NOTI_PUT = 605211;
    public static final int SAT_NOTI_PUT = 905211;



    private String tag = "PushProcessor";

    /**
     * Private, so instances come only from git().
     */
    private PushProcessor(){}

    /**
     * The board notice waiting for its image. processBrdNotiGui sets it before asking
     * ChangImgLoader, and changAfterApplyProcess reads and clears it. Only one notice is held, so
     * a newer board notice overwrites or clears an older one that is still loading, and only the
     * newer one is posted.
     */
    private SkyDataMap imgafterData = null;

    /**
     * Entry point for a push payload. The matching *Gcm step runs on the calling thread and may
     * call SkyWebServiceCaller.callSyncWebService and DbHelper before this method returns. A
     * SEP_WHAT that matches no branch is dropped after the debug log line.
     */
    public void doProcessForGcm(SkyDataMap data) {
        Log.d(tag, "doProcessForGcm : " + data.toString());
        if(data.isEqual("SEP_WHAT", "TLK")) {
            processTlkGcm(data);
        }else if(data.isEqual("SEP_WHAT", "TLK_RED")) {
            processTlkRedGcm(data);
        }else if(data.isEqual("SEP_WHAT", "TLK_INV")) {
            processTlkInvGcm(data);
        }else if(data.isEqual("SEP_WHAT", "SAT_ADD")) {
            processSatAddGcm(data);
        }else if(data.isEqual("SEP_WHAT", "FRD_BRD")) {
            processFrdBrdGcm(data);
        }else if(data.isEqual("SEP_WHAT", "NOTI")) {
            processNotiGcm(data);
        }else if(data.isEqual("SEP_WHAT", "APP")) {
            processAppGcm(data);
        }else if(data.isEqual("SEP_WHAT", "BRD_NOTI")) {
            processBrdNotiGcm(data);
        }else if(data.isEqual("SEP_WHAT", "CHT_CNT")) {
            processChtCntGcm(data);
        }else if(data.isEqual("SEP_WHAT", "CHT_CNT_DEL")) {
            processChtCntDelGcm(data);
        }else if(data.isEqual("SEP_WHAT", "CHT_DEL")) {
            processChtDelGcm(data);
        }else if(data.isEqual("SEP_WHAT", "PUS_MSG")) {
            processPusMsgGcm(data);
        }else if(data.isEqual("SEP_WHAT", "CHT_BRD")) {
            processChtBrdGcm(data);
        }else if(data.isEqual("SEP_WHAT", "NMC_ASK")) {
            processNmcAskGcm(data);
        }else if(data.isEqual("SEP_WHAT", "NMC_CNT")) {
            processNmcCntGcm(data);
        }
    }

    /**
     * Casts msg.obj to SkyDataMap and routes by what code to the *Gui step that the paired *Gcm
     * step posted. Codes with no branch are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        if(msg.what == TLK) {
            processTlkGui((SkyDataMap) msg.obj);
        }else if(msg.what == TLK_RED) {
            processTlkRedGui((SkyDataMap) msg.obj);
        }else if(msg.what == TLK_INV) {
            processTlkInvGui((SkyDataMap) msg.obj);
        }else if(msg.what == SAT_ADD) {
            processSatAddGui((SkyDataMap) msg.obj);
        }else if(msg.what == FRD_BRD) {
            processFrdBrdGui((SkyDataMap) msg.obj);
        }else if(msg.what == NOTI) {
            processNotiGui((SkyDataMap) msg.obj);
        }else if(msg.what == APP) {
            processAppGui((SkyDataMap) msg.obj);
        }else if(msg.what == BRD_NOTI) {
            processBrdNotiGui((SkyDataMap) msg.obj);
        }else if(msg.what == CHT_CNT) {
            processChtCntGui((SkyDataMap) msg.obj);
        }else if(msg.what == CHT_CNT_DEL) {
            processChtCntDelGui((SkyDataMap) msg.obj);
        }else if(msg.what == CHT_DEL) {
            processChtDelGui((SkyDataMap) msg.obj);
        }else if(msg.what == PUS_MSG) {
            processPusMsgGui((SkyDataMap) msg.obj);
        }else if(msg.what == CHT_BRD) {
            processChtBrdGui((SkyDataMap) msg.obj);
        }else if(msg.what == NMC_ASK) {
            processNmcAskGui((SkyDataMap) msg.obj);
        }else if(msg.what == NMC_CNT) {
            processNmcCntGui((SkyDataMap) msg.obj);
        }
    }

    /**
     * Adds or removes the invitation alarm row, then hands the UI work to processNmcAskGui. A null
     * payload or a missing base parameter map stops here, with no row change and no UI.
     */
    private void processNmcAskGcm(SkyDataMap data) {
        if(data == null) return;
        if(doc.git().getBaseParam() == null) return;
        // SEP_KEY and FLG are filled before the SQL calls, which receive this same map.
        data.put("SEP_KEY", data.getAsString("SEP_WHAT"));
        data.put("FLG", data.getAsString("ASK_FLG"));

        // CAN and DEN delete the alarm row; ASK, APR, EXT, FRD_ASK, FRD_OK and FRD_DEN insert one.
        // Any other ASK_FLG changes no row, but the payload is still posted to the GUI step.
        if(data.isEqual("ASK_FLG", "ASK")) {
            DbHelper.getInstance().excuteSql("insertNmcAlm", data, true);
        }else if(data.isEqual("ASK_FLG", "CAN")) {
            DbHelper.getInstance().excuteSql("deleteNmcAlm", data, true);
        }else if(data.isEqual("ASK_FLG", "APR")) {
            DbHelper.getInstance().excuteSql("insertNmcAlm", data, true);
        }else if(data.isEqual("ASK_FLG", "DEN")) {
            DbHelper.getInstance().excuteSql("deleteNmcAlm", data, true);
        }else if(data.isEqual("ASK_FLG", "EXT")) {
            DbHelper.getInstance().excuteSql("insertNmcAlm", data, true);
        }else if(data.isEqual("ASK_FLG", "FRD_ASK")) {
            DbHelper.getInstance().excuteSql("insertNmcAlm", data, true);
        }else if(data.isEqual("ASK_FLG", "FRD_OK")) {
            DbHelper.getInstance().excuteSql("insertNmcAlm", data, true);
        }else if(data.isEqual("ASK_FLG", "FRD_DEN")) {
            DbHelper.getInstance().excuteSql("insertNmcAlm", data, true);
        }

        // Wrapped under "data" so processNmcAskGui can unwrap it with getAsSkyMap.
        SkyDataMap out = new SkyDataMap();
        out.put("data", data);

        Message msg = new Message();
        msg.obj = out;
        msg.what = NMC_ASK;
        this.sendMessage(msg);
    }

    private void processNmcAskGui(SkyDataMap out) {
        SkyDataMap data = out.getAsSkyMap("data");
        // Cleared on every invitation event, whatever screen is open.
        pageNmcDlg.isLoaded = false;

        // triger starts true, so the popup path runs when no activity is current or another screen
        // is showing. Nmc always absorbs the event. NmcDlg absorbs it only when nmcAskFired
        // returns true. Every current activity gets touchBadge.
        boolean triger = true;
        if(CommonActivity.getCurrentAct() != null) {
            if(CommonActivity.getCurrentAct() instanceof Nmc) {
                ((Nmc)CommonActivity.getCurrentAct()).nmcAskFired(data);
                triger = false;
            }else if(CommonActivity.getCurrentAct() instanceof NmcDlg) {
                triger = !((NmcDlg)CommonActivity.getCurrentAct()).nmcAskFired(data);
            }
            ((CommonActivity)CommonActivity.getCurrentAct()).touchBadge();
        }

        if(triger) {
            pushNmcNotiAndPop(data);
        }
    }

    /**
     * For NMC_ASK, shows a popup activity and a system notification. For NMC_CNT, posts only a
     * notification. Any other SEP_WHAT does nothing.
     */
    private void pushNmcNotiAndPop(SkyDataMap data) {
        if(data == null) return;
        Intent intent;

        SkyDataMap myInfo = doc.git().getMyInfo();

        // Finishes a popup that is already showing, so the new one replaces it instead of stacking
        // on top.
        if(CommonActivity.getCurrentAct() instanceof NmcAskNotiPop
                || CommonActivity.getCurrentAct() instanceof NotiPop)
            CommonActivity.getCurrentAct().finish();

        // Here alerts are opt-out: vibration and sound stay on unless MMC_N_VIB or MMC_N_SND is
        // exactly "N".
        if(data.isEqual("SEP_WHAT", "NMC_ASK")) {
            Util.vibeRing(!myInfo.isEqual("MMC_N_VIB", "N")
                    , !myInfo.isEqual("MMC_N_SND", "N"));

            // CLASS_NAME is the activity that pushNoti resolves with Class.forName for a tap.
            // NOTI_NUM serves as both the notification id and the PendingIntent request code.
            data.put("CLASS_NAME", "com.sky.and.mania.acts.nmc.Nmc");
            data.put("NOTI_NUM", NMC_ASK_NOTI_PUT);

            // Only ASK opens NmcAskNotiPop. Every other known flag uses the generic NotiPop, with
            // a flag-specific message formatted from data into CNT.
            if(data.isEqual("ASK_FLG", "ASK")) {
                data.put("CLASS_NAME", "com.sky.and.mania.acts.nmc.Nmc");
                data.put("CNT", Util.getString(R.string.form_nmc_ask, data));
                intent = new Intent(doc.getApplication(), NmcAskNotiPop.class);

            }else if(data.isEqual("ASK_FLG", "CAN")) {
                data.put("CNT", Util.getString(R.string.form_nmc_ask_cancel, data));
                data.put("VIEW_YN", "N");//<<============ view close 셋팅
                intent = new Intent(doc.getApplication(), NotiPop.class);

            }else if(data.isEqual("ASK_FLG", "APR")) {
                data.put("CNT", Util.getString(R.string.form_nmc_accept, data));
                intent = new Intent(doc.getApplication(), NotiPop.class);

            }else if(data.isEqual("ASK_FLG", "DEN")) {
                data.put("CNT", Util.getString(R.string.form_nmc_refuse, data));
                data.put("VIEW_YN", "N");//<<============ view close 셋팅
                intent = new Intent(doc.getApplication(), NotiPop.class);

            }else if(data.isEqual("ASK_FLG", "EXT")) {
                data.put("CNT", Util.getString(R.string.form_nmc_exit, data));
                intent = new Intent(doc.getApplication(), NotiPop.class);

            }else if(data.isEqual("ASK_FLG", "FRD_ASK")) {
                data.put("CNT", Util.getString(R.string.form_nmc_frd_ask, data));
                intent = new Intent(doc.getApplication(), NotiPop.class);

            }else if(data.isEqual("ASK_FLG", "FRD_OK")) {
                data.put("CNT", Util.getString(R.string.form_nmc_frd_done, data));
                intent = new Intent(doc.getApplication(), NotiPop.class);

            }else if(data.isEqual("ASK_FLG", "FRD_DEN")) {
                data.put("CNT", Util.getString(R.string.form_nmc_frd_refuse, data));
                data.put("VIEW_YN", "N");//<<============ view close 셋팅
                intent = new Intent(doc.getApplication(), NotiPop.class);

            }else {
                // For an unknown ASK_FLG the vibration above has already fired, but no popup or
                // notification follows.
                return;

            }

            // toTransString serialises the map for the popup. FLAG_ACTIVITY_NEW_TASK is required
            // because the activity is started from the Application context, not from an Activity.
            intent.putExtra("DATA", data.toTransString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            doc.getApplication().startActivity(intent);
            // Posts the same data again as a notification, so the user gets both the popup and a
            // notification with id NMC_ASK_NOTI_PUT.
            pushNoti(Util.getString("#app_name# #mmc_name#"), data);

        }else if(data.isEqual("SEP_WHAT", "NMC_CNT")) {
            Util.vibeRing(!myInfo.isEqual("MMC_N_VIB", "N")
                    , !myInfo.isEqual("MMC_N_SND", "N"));

            data.put("CLASS_NAME", "com.sky.and.mania.acts.nmc.NmcDlg");
            data.put("NOTI_NUM", NMC_CNT_NOTI_PUT);

            // The text becomes "TLK_NM:" followed by the message, or by a placeholder for an
            // emoticon or an image, checked in that order. If none of CNT, EMO_CD or FIL_SEQ is
            // set, CNT keeps its received value.
            String nm = data.getAsString("TLK_NM") + ":";
            if(data.checkSt("CNT")) {
                data.put("CNT", nm + Util.getString(data.getAsString("CNT")));
            }else if(data.checkSt("EMO_CD")) {
                data.put("CNT", nm + Util.getString("[#word_emocon#]"));
            }else if(data.checkSt("FIL_SEQ")) {
                data.put("CNT", nm + Util.getString("[#word_img#]"));
            }

            intent = new Intent(doc.getApplication(), NotiPop.class);
            intent.putExtra("DATA", data.toTransString());
            CommonActivity.getCurrentAct();

            // For NMC_CNT only the notification is posted, titled with the sender name and opening
            // NmcDlg.
            pushNoti(data.getAsString("TLK_NM"), data);
        }

    }

    /**
     * Only DLG_FLG "DLG" writes an alarm row. Other flags such as RED go straight to the GUI step.
     */
    private void processNmcCntGcm(SkyDataMap data) {
        if(data == null) return;
        data.put("SEP_KEY", data.getAsString("SEP_WHAT"));
        data.put("FLG", data.getAsString("DLG_FLG"));

        if(data.isEqual("DLG_FLG", "DLG"))
            DbHelper.getInstance().excuteSql("insertNmcAlm", data, true);

        SkyDataMap out = new SkyDataMap();
        out.put("data", data);

        Message msg = new Message();
        msg.obj = out;
        msg.what = NMC_CNT;
        this.sendMessage(msg);
    }

    private void processNmcCntGui(SkyDataMap out) {
        SkyDataMap data = out.getAsSkyMap("data");
        // Cleared on every conversation event, as in processNmcAskGui.
        pageNmcDlg.isLoaded = false;

        // RED is a read update: it refreshes an open NmcDlg and returns without any alert or
        // notification.
        if(data.isEqual("DLG_FLG", "RED")) {
            if(CommonActivity.getCurrentAct() instanceof NmcDlg) {
                ((NmcDlg)CommonActivity.getCurrentAct()).dlgReaded(data);
            }
            return;
        }

        Util.log("processNmcCntGui : " + out);

        // Messages that isMe recognises as the user's own never trigger an alert.
        boolean triger = !doc.git().isMe(data);

        // While NmcDlg is open, a DLG message that newDlgArrived accepts is handled silently. Any
        // other message gets badge, vibration and a toast. Either way triger ends false, so no
        // system notification is posted while that screen is open.
        if(CommonActivity.getCurrentAct() != null && CommonActivity.getCurrentAct() instanceof NmcDlg) {
            if(data.isEqual("DLG_FLG", "DLG")
                    && ((NmcDlg)CommonActivity.getCurrentAct()).newDlgArrived(data)) {
                triger = false;
            }

            if(triger) {
                ((CommonActivity)CommonActivity.getCurrentAct()).touchBadge();
                SkyDataMap myInfo = doc.git().getMyInfo();
                Util.vibeRing(!myInfo.isEqual("MMC_N_VIB", "N")
                        , !myInfo.isEqual("MMC_N_SND", "N"));
                Util.toastShort(data.getAsString("TLK_NM") + ":" + Util.getString(data.getAsString("CNT")));
                triger = false;
            }
        }

        // Reached with triger still true only when no NmcDlg is open and the message is not the
        // user's own.
        if(triger) {
            pushNmcNotiAndPop(data);
        }
    }

    /**
     * Nothing is stored for a plain push message; the raw payload is forwarded as is.
     */
    private void processPusMsgGcm(SkyDataMap data) {
        Message msg = new Message();
        msg.obj = data;
        msg.what = PUS_MSG;
        this.sendMessage(msg);
    }

    /**
     * The target activity comes from CLS, with a fallback to the first main menu entry.
     */
    private void processPusMsgGui(SkyDataMap data) {
        String cls;

        cls = data.getAsString("CLS");
        // The fallback applies only when CLS is empty and the menu list is non-empty. Otherwise
        // cls may stay empty, and pushNoti's Class.forName lookup then fails, so the notification
        // is posted without a tap action.
        if(!Util.checkSt(cls) && doc.git().getMainMenus() != null
                && doc.git().getMainMenus().size() != 0) {
            SkyDataMap m = doc.git().getMainMenus().get(0);

            cls = m.getAsString("MNU_CLS");
            if (m.checkSt("MNU_ETC")) {
                String ign = m.getAsString("MNU_ETC");
                // MNU_ETC is a "|"-separated list of key=value pairs that are copied into data as
                // extras. For example, "A=1|B" gives A="1" and B="". For "a=b=c" only "b", the
                // part between the first and second "=", is kept.
                String[] ignSpl = ign.split("\\|");
                String[] ignSpl_ = null;
                for (int i = 0; i < ignSpl.length; i++) {
                    ignSpl_ = ignSpl[i].split("=");
                    data.put(ignSpl_[0], ignSpl_.length > 1 ? ignSpl_[1] : "");
                }
            }
        }

        data.put("CLASS_NAME", cls);
        // A fixed id, so each push message replaces the previous one; clearMsgNoti cancels it.
        data.put("NOTI_NUM", MSG_NOTI_PUT);
        SkyDataMap myInfo = doc.git().getMyInfo();

        // Vibration here is opt-in: it fires only when ETC_VIB or ETC_SND equals "Y".
        if(CommonActivity.getCurrentAct() != null) {
            // Compares the current activity's fully qualified class name with cls. On a match, the
            // screen gets the data through pushMsgFromPush and nothing is posted.
            if(CommonActivity.getCurrentAct().getClass().getName().equals(cls)) {
                Util.vibeRing(myInfo.isEqual("ETC_VIB", "Y")
                        , myInfo.isEqual("ETC_SND", "Y"));
                ((CommonActivity) CommonActivity.getCurrentAct()).pushMsgFromPush(data);
                return;
            }
            // Any other foreground screen gets a toast plus a notification; the background branch
            // below does exactly the same.
            Util.vibeRing(myInfo.isEqual("ETC_VIB", "Y")
                    , myInfo.isEqual("ETC_SND", "Y"));
            Util.toastShort(data.getAsString("CNT"));
            pushNoti(Util.getString("#app_name# #word_alram#"), data);

        }else {
            Util.vibeRing(myInfo.isEqual("ETC_VIB", "Y")
                    , myInfo.isEqual("ETC_SND", "Y"));
            Util.toastShort(data.getAsString("CNT"));
            pushNoti(Util.getString("#app_name# #word_alram#"), data);
        }
    }

    /**
     * Handles a new talk message. It skips a count row that is already stored, pulls every change
     * since the stored check date, writes those changes, then posts TLK.
     */
    private void processTlkGcm(SkyDataMap data) {
        SkyDataMap dbres = DbHelper.getInstance().selectForMap("selectTlkCnt_cntseq", data);
        if(dbres != null) return;//이미 저장된 건이면 패스.
        SkyDataMap param = doc.git().getBaseParam();
        if(param == null) return;
        // CHK_DAT is the last sync point sent to the server. The response carries the new one,
        // which processTlkDataToDb stores.
        param.put("CHK_DAT", doc.git().getChkDat());

        SkyDataMap res = SkyWebServiceCaller.callSyncWebService("maniam", "getChkDatas", param);
        // If ResultCode is not 1, the push is dropped: nothing is stored and nothing is shown.
        if(res.getAsInt("ResultCode") == 1) {
            SkyDataList data_tlklist = res.getAsSkyList("tlklist");
            SkyDataList data_cntlist = res.getAsSkyList("tlkcntlist");
            processTlkDataToDb(res.getAsString("CHK_DAT"), data_tlklist, data_cntlist);

            // Bundles the original payload with both synced lists, so processTlkGui can tell which
            // screens need refreshing.
            SkyDataMap out = new SkyDataMap();
            out.put("tlkcnt", data);
            out.put("tlklist", data_tlklist);
            out.put("cntlist", data_cntlist);

            Message msg = new Message();
            msg.obj = out;
            msg.what = TLK;
            this.sendMessage(msg);
        }
    }

    /**
     * Refreshes an open talk screen or shows an alert. A system notification is posted only when
     * no activity is current, and then only for payloads that carry USR_SEQ.
     */
    private void processTlkGui(SkyDataMap out) {
        SkyDataMap data = out.getAsSkyMap("tlkcnt");
        SkyDataList tlkList = out.getAsSkyList("tlklist");
        SkyDataList cntList = out.getAsSkyList("cntlist");
        if(data == null) return;

        // notiBadInap is true when USR_SEQ is set. Only then is MUL_YN looked up and the
        // background notification allowed.
        boolean notiBadInap = false;
        if(data != null && data.checkSt("USR_SEQ")) {
            notiBadInap = true;
        }

        if(notiBadInap) {
            SkyDataMap t = DbHelper.getInstance().selectForMap("selectTlk_Tlkseq", data);
            // A talk with no local row defaults MUL_YN to 'N', which selects the one-to-one
            // preference keys in the alert helpers.
            if (t == null) data.put("MUL_YN", 'N');
            else data.put("MUL_YN", t.getAsString("MUL_YN"));
        }

        if(CommonActivity.getCurrentAct() != null) {
            if(CommonActivity.getCurrentAct() instanceof Talk) {
                // The talk list reloads only if this sync brought talk rows.
                if(tlkList != null && tlkList.size() > 0) {
                    ((Talk)CommonActivity.getCurrentAct()).loadTlkListFromLocal();
                }

            }else if(CommonActivity.getCurrentAct() instanceof TalkDlg) {
                SkyDataMap current = ((TalkDlg)CommonActivity.getCurrentAct()).getCurruntTlk();
                if(current != null) {
                    if(cntList != null && cntList.size() > 0) {
                        // newTalkArrived fires at most once, when any synced count row belongs to
                        // the open talk.
                        for (int i = 0; i < cntList.size(); i++) {
                            SkyDataMap tkm = cntList.getAsMap(i);
                            if (current.isEqual("TLK_SEQ", tkm.getAsString("TLK_SEQ"))) {
                                ((TalkDlg) CommonActivity.getCurrentAct()).newTalkArrived(data);
                                break;
                            }
                        }
                    }

                    // For the open talk, tlkAlertInDlg vibrates using the _V_ keys and shows no
                    // toast. For another talk, tlkAlertInPakage uses the _N_ keys and shows a
                    // toast.
                    if(data != null
                            && current.isEqual("TLK_SEQ", data.getAsString("TLK_SEQ"))) {
                        tlkAlertInDlg(data);
                    }else if(data != null){
                        tlkAlertInPakage(data);
                    }

                }else {
                    tlkAlertInPakage(data);
                }

            }else {
                tlkAlertInPakage(data);
            }

            ((CommonActivity) CommonActivity.getCurrentAct()).touchBadge();
        }else if(notiBadInap) {
            // With no activity current and no USR_SEQ, the event stays stored but nothing is
            // shown.
            pushTlkNotiAndPop(data);
        }
    }

    /**
     * Same skip and sync as processTlkGcm, but posts TLK_INV so the member list is refreshed too.
     */
    private void processTlkInvGcm(SkyDataMap data) {
        SkyDataMap dbres = DbHelper.getInstance().selectForMap("selectTlkCnt_cntseq", data);
        if(dbres != null) return;//이미 저장된 건이면 패스.
        SkyDataMap param = doc.git().getBaseParam();
        if(param == null) return;
        param.put("CHK_DAT", doc.git().getChkDat());

        SkyDataMap res = SkyWebServiceCaller.callSyncWebService("maniam", "getChkDatas", param);
        if(res.getAsInt("ResultCode") == 1) {
            SkyDataList data_tlklist = res.getAsSkyList("tlklist");
            SkyDataList data_cntlist = res.getAsSkyList("tlkcntlist");
            processTlkDataToDb(res.getAsString("CHK_DAT"), data_tlklist, data_cntlist);

            SkyDataMap out = new SkyDataMap();
            out.put("tlkcnt", data);
            out.put("tlklist", data_tlklist);
            out.put("cntlist", data_cntlist);

            Message msg = new Message();
            msg.obj = out;
            msg.what = TLK_INV;
            this.sendMessage(msg);

        }
    }

    /**
     * Runs the full TLK handling first, then calls resetJonUsr when the open talk matches the
     * payload's TLK_SEQ.
     */
    private void processTlkInvGui(SkyDataMap out) {
        processTlkGui(out);
        SkyDataMap data = out.getAsSkyMap("tlkcnt");
        if(CommonActivity.getCurrentAct() != null) {
            if(CommonActivity.getCurrentAct() instanceof TalkDlg) {
                SkyDataMap current = ((TalkDlg) CommonActivity.getCurrentAct()).getCurruntTlk();
                if(current != null && data != null
                        && current.isEqual("TLK_SEQ", data.getAsString("TLK_SEQ"))) {
                    ((TalkDlg) CommonActivity.getCurrentAct()).resetJonUsr();
                }
            }
            ((CommonActivity)CommonActivity.getCurrentAct()).touchBadge();
        }
    }

    /**
     * Unlike processTlkGcm, there is no stored-row check: every read notice triggers a sync.
     */
    private void processTlkRedGcm(SkyDataMap data) {
        SkyDataMap param = doc.git().getBaseParam();
        if(param == null) return;
        param.put("CHK_DAT", doc.git().getChkDat());

        SkyDataMap res = SkyWebServiceCaller.callSyncWebService("maniam", "getChkDatas", param);
        if(res.getAsInt("ResultCode") == 1) {
            SkyDataList data_tlklist = res.getAsSkyList("tlklist");
            SkyDataList data_cntlist = res.getAsSkyList("tlkcntlist");
            processTlkDataToDb(res.getAsString("CHK_DAT"), data_tlklist, data_cntlist);

            // The sync above is written even when TLK_SEQ is missing; only the GUI step is
            // skipped.
            if(!data.checkSt("TLK_SEQ")) return;
            SkyDataMap out = new SkyDataMap();
            out.put("tlk", data);

            Message msg = new Message();
            msg.obj = out;
            msg.what = TLK_RED;
            this.sendMessage(msg);
        }
    }

    /**
     * Reloads the talk list, or the open talk if it is the one that was read. Otherwise it does
     * nothing, and it never alerts.
     */
    private void processTlkRedGui(SkyDataMap out) {
        SkyDataMap data = out.getAsSkyMap("tlk");
        if(CommonActivity.getCurrentAct() != null) {
            if(CommonActivity.getCurrentAct() instanceof Talk) {
                ((Talk)CommonActivity.getCurrentAct()).loadTlkListFromLocal();
            }else if(CommonActivity.getCurrentAct() instanceof TalkDlg) {
                SkyDataMap current = ((TalkDlg) CommonActivity.getCurrentAct()).getCurruntTlk();
                if(current != null && data != null
                        && current.isEqual("TLK_SEQ", data.getAsString("TLK_SEQ"))) {
                    ((TalkDlg) CommonActivity.getCurrentAct()).loadFromLocal();
                }
            }
        }
    }

    private void processAppGcm(SkyDataMap data) {
        Log.d(tag, data.toString());
        // The copyField pairs fill REL_SEQ and SEP_KEY before insertBasAlm, which receives this
        // same map. The NOTI, BRD_NOTI, FRD_BRD and SAT_ADD steps follow the same pattern.
        data.copyField("APP_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        data.put("CNT", Util.getString(R.string.form_sug_app, data));
        DbHelper.getInstance().excuteSql("insertBasAlm", data);

        Message msg = new Message();
        msg.obj = data;
        msg.what = APP;
        this.sendMessage(msg);
    }

    /**
     * Shows the app suggestion. The toast appears only while the screen is on, vibration is opt-in
     * through ALM_BAS_VIB and ALM_BAS_SND, and the notification is always posted.
     */
    private void processAppGui(SkyDataMap data) {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        data.put("CLASS_NAME", "com.sky.and.mania.acts.etcs.Suggest");
        // A fixed id, so a newer suggestion replaces the older one; clearAppNoti cancels it.
        data.put("NOTI_NUM", APP_NOTI_PUT);
        intent.putExtra("DATA", data.toTransString());

        // isScreenOn is checked once per event. With the screen off, the vibration and the
        // notification still happen.
        PowerManager pm = (PowerManager) doc.getApplication().getSystemService(Context.POWER_SERVICE);
        if(pm.isScreenOn())
            Util.toastShort(data.getAsString("CNT"));
        SkyDataMap myInfo = doc.git().getMyInfo();
        Util.vibeRing(myInfo.isEqual("ALM_BAS_VIB", "Y")
                , myInfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti(Util.getString(R.string.phase_app_sug_alram), data);

        if(CommonActivity.getCurrentAct() != null) {
            ((CommonActivity) CommonActivity.getCurrentAct()).touchBadge();
        }
    }

    private void processNotiGcm(SkyDataMap data) {
        data.copyField("BRD_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        // The notice title becomes the alarm text stored and shown.
        data.put("CNT", data.getAsString("TIT"));
        DbHelper.getInstance().excuteSql("insertBasAlm", data);

        Message msg = new Message();
        msg.obj = data;
        msg.what = NOTI;
        this.sendMessage(msg);
    }

    private void processNotiGui(SkyDataMap data) {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        data.put("CLASS_NAME", "com.sky.and.mania.acts.etcs.NoticeView");
        // Shares the FRD_BRD base with friend board posts, keyed by BRD_SEQ, so clearBrdNoti(seq)
        // also removes this notice.
        data.put("NOTI_NUM", FRD_BRD_NOTI_PUT + data.getAsInt("BRD_SEQ"));
        intent.putExtra("DATA", data.toTransString());

        PowerManager pm = (PowerManager) doc.getApplication().getSystemService(Context.POWER_SERVICE);
        if(pm.isScreenOn())
            Util.toastShort(data.getAsString("CNT"));
        SkyDataMap myInfo = doc.git().getMyInfo();
        Util.vibeRing(myInfo.isEqual("ALM_BAS_VIB", "Y")
                , myInfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti(Util.getString(R.string.phase_mania_noti_alram), data);
    }

    private void processBrdNotiGcm(SkyDataMap data) {
        Log.d(tag, data.toString());
        data.copyField("BRD_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");

        // SNS board kinds name the author through USR_ID; every other kind uses a fixed resource
        // sentence.
        if(data.isEqual("BRD_KND_CD", "SNS")) {
            data.put("CNT", "스타게시판:" + data.getAsString("USR_ID") + " 님이 게시글을 남겼습니다.");
        }else {
            data.put("CNT", Util.getString(R.string.senten_new_board_alram));
        }

        DbHelper.getInstance().excuteSql("insertBasAlm", data);

        Message msg = new Message();
        msg.obj = data;
        msg.what = BRD_NOTI;
        this.sendMessage(msg);
    }

    private void processBrdNotiGui(SkyDataMap data) {
        // Drops any earlier board notice still waiting for its image, so a late image callback for
        // that notice posts nothing.
        this.imgafterData = null;

        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        data.put("CLASS_NAME", "com.sky.and.mania.acts.board.BoardView");
        // Board kinds that start with "WW" open BoardWwwView instead of BoardView.
        if(data.getAsString("BRD_KND_CD").startsWith("WW")) {
            data.put("CLASS_NAME", "com.sky.and.mania.acts.board.BoardWwwView");
        }
        // The id is the FRD_BRD base plus BRD_SEQ, shared with processNotiGui and processFrdBrdGui
        // for the same sequence.
        data.put("NOTI_NUM", FRD_BRD_NOTI_PUT + data.getAsInt("BRD_SEQ"));
        intent.putExtra("DATA", data.toTransString());

                // With MDA_IMG_SEQ, the thumbnail URL resource is the domain key. WW kinds without
                // an image sequence pass TIT as a raw URL. changAfterApplyProcess accepts only
                // these two domain keys.
                if(data.checkSt("MDA_IMG_SEQ")) {
                    this.imgafterData = data;
                    ChangImgLoader.getInstance().addToList(
                            data.getAsString("MDA_IMG_SEQ")
                            , null
                            , R.string.BrdThumbImgUrl
                            , this
                            , 0);
                    // Vibration and posting are left to changAfterApplyProcess once the image
                    // arrives.
                    return;
                }else if(data.getAsString("BRD_KND_CD").startsWith("WW")) {
                    this.imgafterData = data;
                    ChangImgLoader.getInstance().addToList(
                            data.getAsString("TIT")
                            , null
                            , ChangImgLoader.RAW_URL
                            , this
                            , 0);
                    return;
                }

        SkyDataMap myInfo = doc.git().getMyInfo();
        Util.vibeRing(myInfo.isEqual("ALM_BAS_VIB", "Y")
                , myInfo.isEqual("ALM_BAS_SND", "Y"));
        pushBrdNoti(Util.getString(R.string.phase_mania_brd_alram), data);
    }

    /**
     * Posts a board notification. When an activity is in the foreground, it also launches NotiPop
     * at once.
     */
    public void pushBrdNoti(String title, SkyDataMap data) {
        PendingIntent contentIntent;
        Application app = doc.getApplication();
        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;


        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        intent.putExtra("DATA", data.toTransString());
        // FLAG_ONE_SHOT with request code 0: this PendingIntent is sent only when an activity is
        // current.
        PendingIntent pendingI = PendingIntent.getActivity(doc.getApplication()
                , 0, intent, PendingIntent.FLAG_ONE_SHOT);

        if(CommonActivity.getCurrentAct() != null) {
            try {
                pendingI.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        // FROM_POP is set after the popup's extras were serialised, so only the notification's
        // POP_DATA carries it.
        data.put("FROM_POP", "Y");
        try {
            // CLASS_NAME must name a loadable activity class. If Class.forName, or anything after
            // it in this block, throws, the catch below discards the error and no notification is
            // posted.
            intent = new Intent(app, Class.forName(data.getAsString("CLASS_NAME")));
            intent.putExtra("POP_DATA", data.toTransString());
            // Request code NOTI_NUM combined with FLAG_CANCEL_CURRENT gives each board its own
            // PendingIntent and replaces that board's previous one, so a tap delivers the newest
            // extras.
            contentIntent = PendingIntent.getActivity(app, data.getAsInt("NOTI_NUM"),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (Build.VERSION.SDK_INT >= 26) {
                // Android 8 'Oreo' 이상인 경우 NotificationChannel을 설정해야 합니다.
                String channelId = "Mania Default Noti ID";
                // pushNoti and pushTlkNoti also use this channel id and pass it to the builder.
                // Calling createNotificationChannel again with the same id keeps the existing
                // channel.
                String channelName = "Mania Default Noti Channel";
                NotificationChannel notiChannel = new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notiChannel);
            }

            // setAutoCancel(false) is overridden by the flag set right after build, so tapping
            // dismisses the notification.
            notification = new NotificationCompat.Builder(app, "Mania Default Noti ID")
                    .setContentTitle(title)
                    .setContentText(data.getAsString("CNT"))
                    .setSmallIcon(R.drawable.noti_mania_tlk)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .build();


            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Reusing the id of an existing board notification replaces it.
            notificationManager.notify(data.getAsInt("NOTI_NUM"), notification);
        }catch (Exception e) {
        }
    }

    /**
     * Stores a friend board alarm; CNT is formatted from the payload fields.
     */
    private void processFrdBrdGcm(SkyDataMap data) {
        Log.d(tag, data.toString());
        data.copyField("BRD_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        data.put("CNT", Util.getString(R.string.form_ones_new_board_alram, data));
        DbHelper.getInstance().excuteSql("insertBasAlm", data);

        Message msg = new Message();
        msg.obj = data;
        msg.what = FRD_BRD;
        this.sendMessage(msg);
    }

    /**
     * Same shape as processNotiGui but opens BoardView; the intent built here is not the one
     * posted.
     */
    private void processFrdBrdGui(SkyDataMap data) {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        data.put("CLASS_NAME", "com.sky.and.mania.acts.board.BoardView");
        data.put("NOTI_NUM", FRD_BRD_NOTI_PUT + data.getAsInt("BRD_SEQ"));
        intent.putExtra("DATA", data.toTransString());

        PowerManager pm = (PowerManager) doc.getApplication().getSystemService(Context.POWER_SERVICE);
        if(pm.isScreenOn())
            Util.toastShort(data.getAsString("CNT"));
        SkyDataMap myInfo = doc.git().getMyInfo();
        Util.vibeRing(myInfo.isEqual("ALM_BAS_VIB", "Y")
                , myInfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti(Util.getString(R.string.phase_mania_brd_alram), data);
    }

    /**
     * Stores a reply alarm for a board post; REL_SEQ is filled from the post the same way as for
     * board alarms.
     */
    private void processSatAddGcm(SkyDataMap data) {
        data.copyField("BRD_SEQ", "REL_SEQ");
        data.copyField("SEP_WHAT", "SEP_KEY");
        data.put("CNT", Util.getString(R.string.form_ones_new_sat_alram, data));
        DbHelper.getInstance().excuteSql("insertBasAlm", data);

        Message msg = new Message();
        msg.obj = data;
        msg.what = SAT_ADD;
        this.sendMessage(msg);
    }

    private void processSatAddGui(SkyDataMap data) {
        Intent intent = new Intent(doc.getApplication(), NotiPop.class);
        data.put("CLASS_NAME", "com.sky.and.mania.acts.board.BoardView");
        // The SAT base plus BRD_SEQ: for example, BRD_SEQ 17 gives 905228, and clearBrdNoti(17)
        // cancels it along with 405228.
        data.put("NOTI_NUM", SAT_NOTI_PUT + data.getAsInt("BRD_SEQ"));
        intent.putExtra("DATA", data.toTransString());

        PowerManager pm = (PowerManager) doc.getApplication().getSystemService(Context.POWER_SERVICE);
        if(pm.isScreenOn())
        Util.toastShort(data.getAsString("CNT"));
        SkyDataMap myInfo = doc.git().getMyInfo();
        Util.vibeRing(myInfo.isEqual("ALM_BAS_VIB", "Y")
                , myInfo.isEqual("ALM_BAS_SND", "Y"));
        pushNoti(Util.getString(R.string.phase_mania_sat_alram), data);
    }

    /**
     * Counts unread chat messages locally before deciding whether to show anything.
     */
    private void processChtCntGcm(SkyDataMap data) {
        SkyDataMap dbres = DbHelper.getInstance().selectForMap("selectCht_chtseq", data);
        // The first message for an unknown chat starts at 1 unread with alarms on. Otherwise one
        // is added to the stored count and the stored flags are carried over; for example, a
        // stored 4 becomes 5.
        if(dbres == null) {
            data.put("UN_RED_NUM", 1);
            data.put("NEW_BRD_YN", "N");
            data.put("ALM_YN", "Y");
        }else {
            int cntnum = dbres.getAsInt("UN_RED_NUM");
            data.put("UN_RED_NUM", 1 + cntnum);
            data.put("NEW_BRD_YN", dbres.getAsString("NEW_BRD_YN"));
            data.put("ALM_YN", dbres.getAsString("ALM_YN"));
        }
        // touchCht writes the new counters before any threshold check or alert.
        DbHelper.getInstance().excuteSql("touchCht", data);

        int cnt = data.getAsInt("UN_RED_NUM");
        // Past 60 unread (for example a stored 60 becoming 61), the server's setChatAlmN is called
        // for this chat and the GUI step is skipped, so nothing is shown. The result of that call
        // is not checked.
        if(cnt > 60) {
            SkyDataMap param = doc.git().getBaseParam();
            if(param == null) return;
            param.put("CHT_SEQ", data.getAsString("CHT_SEQ"));

            SkyWebServiceCaller.callSyncWebService("maniam"
                    , "setChatAlmN"
                    , param);
            return;
        }

        Message msg = new Message();
        msg.obj = data;
        msg.what = CHT_CNT;
        this.sendMessage(msg);
    }

    /**
     * A board post inside a chat room; the unread count is kept as stored, not increased.
     */
    private void processChtBrdGcm(SkyDataMap data) {
        SkyDataMap dbres = DbHelper.getInstance().selectForMap("selectCht_chtseq", data);
        if(dbres == null) {
            // CHTB kinds set NEW_NOT_YN, other kinds set NEW_BRD_YN. For a new chat the other flag
            // is "N"; for a known chat only the matching flag is set on data.
            data.put("UN_RED_NUM", 0);

            if(data.isEqual("BRD_KND_CD", "CHTB")) {
                data.put("NEW_NOT_YN", "Y");
                data.put("NEW_BRD_YN", "N");
            }else {
                data.put("NEW_NOT_YN", "N");
                data.put("NEW_BRD_YN", "Y");
            }

            data.put("ALM_YN", "Y");
        }else {
            int cntnum = dbres.getAsInt("UN_RED_NUM");
            data.put("UN_RED_NUM", cntnum);

            if(data.isEqual("BRD_KND_CD", "CHTB")) {
                data.put("NEW_NOT_YN", "Y");
            }else {
                data.put("NEW_BRD_YN", "Y");
            }

            data.put("ALM_YN", dbres.getAsString("ALM_YN"));
        }

        DbHelper.getInstance().excuteSql("touchCht", data);

        // CNT is set after the touchCht write, so that call receives data without it; the GUI step
        // shows this text.
        data.put("CNT", Util.getString(R.string.form_ones_new_brd_ofcht, data));

        Message msg = new Message();
        msg.obj = data;
        msg.what = CHT_BRD;
        this.sendMessage(msg);
    }

    /**
     * The user's own messages never alert. Foreground handling depends on which chat screen is
     * open.
     */
    private void processChtCntGui(SkyDataMap data) {
        if(data == null) return;
        SkyDataMap myInfo = doc.git().getMyInfo();
        boolean triger_noti = !doc.git().isMe(data);

        if(CommonActivity.getCurrentAct() != null) {
            if (CommonActivity.getCurrentAct() instanceof Chat) {
                ((Chat)CommonActivity.getCurrentAct()).reloadNewChat(data);
                // In the chat list, vibration uses the opt-in CHT_N keys.
                if (data.isEqual("ALM_YN", "Y") && triger_noti) {
                    Util.vibeRing(myInfo.isEqual("CHT_N_VIB", "Y"), myInfo.isEqual("CHT_N_SND", "Y"));
                }
            }else if (CommonActivity.getCurrentAct() instanceof ChatCont) {
                SkyDataMap chatinfo = ((ChatCont)CommonActivity.getCurrentAct()).getChatInfo();

                // Only the open room matching CHT_SEQ receives the message; other rooms get only
                // the badge update.
                if(chatinfo != null
                        && chatinfo.isEqual("CHT_SEQ", data.getAsString("CHT_SEQ"))) {
                    if (data.isEqual("ALM_YN", "Y") && triger_noti) {
                        // Inside the matching room, the CHT_V keys apply instead of CHT_N.
                        Util.vibeRing(myInfo.isEqual("CHT_V_VIB", "Y"), myInfo.isEqual("CHT_V_SND", "Y"));
                    }
                    ((ChatCont)CommonActivity.getCurrentAct()).newChatDlgArrived(data);
                }
            }else if (data.isEqual("ALM_YN", "Y") && triger_noti) {
                Util.log("myinfo : " + myInfo);
                Util.log("CHT_N_VIB : " + myInfo.getAsString("CHT_N_VIB"));
                Util.log("CHT_N_SND : " + myInfo.getAsString("CHT_N_SND"));
                // On any other screen, the user gets a long toast with the sender nickname and
                // text.
                Util.vibeRing(myInfo.isEqual("CHT_N_VIB", "Y"), myInfo.isEqual("CHT_N_SND", "Y"));
                Util.toastLong("(" + Util.getString(R.string.mania) + " )" + data.getAsString("NICK") + ":" + data.getAsString("CNT"));
            }
            ((CommonActivity)CommonActivity.getCurrentAct()).touchBadge();
        }else {
            // In the background, the user's own messages are ignored entirely.
            if(!triger_noti) return;
            if (data.isEqual("ALM_YN", "Y"))
                Util.toastLong(Util.getString(R.string.form_ones_new_cht_ofcht, data));

            // USR_SEQ is removed before data becomes the notification's extras.
            data.remove("USR_SEQ");
            data.put("CLASS_NAME", "com.sky.and.mania.acts.chat.ChatCont");
            // For example, CHT_SEQ 12 gives id 705223, which clearChtNoti(12) cancels.
            data.put("NOTI_NUM", CHT_CNT_NOTI_PUT + data.getAsInt("CHT_SEQ"));
            if (data.isEqual("ALM_YN", "Y")) {
                // In the background, vibration is opt-out (on unless a key is "N"), unlike the
                // opt-in checks used in the foreground branches above.
                Util.vibeRing(!myInfo.isEqual("CHT_N_VIB", "N")
                        , !myInfo.isEqual("CHT_N_SND", "N"));
                pushNoti(Util.getString(R.string.senten_new_message), data);
            }
        }

    }

    /**
     * A chat board post always gets a toast in the foreground. Vibration here is opt-out and
     * depends on the chat's ALM_YN.
     */
    private void processChtBrdGui(SkyDataMap data) {
        if(data == null) return;
        SkyDataMap myInfo = doc.git().getMyInfo();

        if(CommonActivity.getCurrentAct() != null) {
            Util.toastLong(data.getAsString("CNT"));
            if (CommonActivity.getCurrentAct() instanceof Chat) {
                ((Chat) CommonActivity.getCurrentAct()).reloadNewChat(data);
                if (data.isEqual("ALM_YN", "Y")) {
                    Util.vibeRing(!myInfo.isEqual("CHT_N_VIB", "N"), !myInfo.isEqual("CHT_N_SND", "N"));
                }
            }else if (CommonActivity.getCurrentAct() instanceof ChatCont) {
                // An open room matching the chat reloads its board status; other rooms get only
                // the toast.
                SkyDataMap chatinfo = ((ChatCont)CommonActivity.getCurrentAct()).getChatInfo();

                if(chatinfo != null
                        && chatinfo.isEqual("CHT_SEQ", data.getAsString("CHT_SEQ"))) {
                    if (data.isEqual("ALM_YN", "Y")) {
                        Util.vibeRing(!myInfo.isEqual("CHT_V_VIB", "N")
                                , !myInfo.isEqual("CHT_V_SND", "N"));
                    }
                    ((ChatCont)CommonActivity.getCurrentAct()).loadChtBrdStatus();
                }

            }else {
                if (data.isEqual("ALM_YN", "Y")) {
                    Util.vibeRing(!myInfo.isEqual("CHT_N_VIB", "N")
                            , !myInfo.isEqual("CHT_N_SND", "N"));
                }
            }

        }else {
            // In the background, a notification opening BoardView is posted only when the chat's
            // ALM_YN is "Y".
            if(data.isEqual("ALM_YN", "Y"))
                Util.toastLong(data.getAsString("CNT"));
            data.remove("USR_SEQ");
            data.put("CLASS_NAME", "com.sky.and.mania.acts.board.BoardView");
            // For example, CHT_SEQ 12 gives 716223, which clearChtBrdNoti(12) cancels.
            data.put("NOTI_NUM", CHT_BRD_NOTI_PUT + data.getAsInt("CHT_SEQ"));
            if (data.isEqual("ALM_YN", "Y")) {
                Util.vibeRing(!myInfo.isEqual("CHT_N_VIB", "N")
                        , !myInfo.isEqual("CHT_N_SND", "N"));
                pushNoti(Util.getString(R.string.phase_mania_brd_alram), data);
            }
        }
    }

    /**
     * Only an open ChatCont for the same room is updated; nothing else happens.
     */
    private void processChtCntDelGui(SkyDataMap data) {
        if(data == null) return;
        if(CommonActivity.getCurrentAct() != null) {
            if (CommonActivity.getCurrentAct() instanceof ChatCont) {
                SkyDataMap chatinfo = ((ChatCont) CommonActivity.getCurrentAct()).getChatInfo();
                if (chatinfo != null
                        && chatinfo.isEqual("CHT_SEQ", data.getAsString("CHT_SEQ"))) {
                    ((ChatCont)CommonActivity.getCurrentAct()).removeChtCnt(data);
                }
            }
        }
    }

    /**
     * No local write for a deleted chat message; the payload goes straight to the GUI step.
     */
    private void processChtCntDelGcm(SkyDataMap data) {
        Message msg = new Message();
        msg.obj = data;
        msg.what = CHT_CNT_DEL;
        this.sendMessage(msg);
    }

    /**
     * Removes the chat from whichever chat screen is current; any other screen ignores the event.
     */
    private void processChtDelGui(SkyDataMap data) {
        if(data == null) return;
        if(CommonActivity.getCurrentAct() instanceof Chat) {
            ((Chat)CommonActivity.getCurrentAct()).removeCht(data);
        }else if(CommonActivity.getCurrentAct() instanceof ChatView) {
            ((ChatView)CommonActivity.getCurrentAct()).removeCht(data);
        }else if(CommonActivity.getCurrentAct() instanceof ChatCont) {
            ((ChatCont)CommonActivity.getCurrentAct()).removeCht(data);
        }
    }

    /**
     * Deletes the local chat row before any screen is updated.
     */
    private void processChtDelGcm(SkyDataMap data) {
        DbHelper.getInstance().excuteSql("deleteCht", data);

        Message msg = new Message();
        msg.obj = data;
        msg.what = CHT_DEL;
        this.sendMessage(msg);
    }

    /**
     * Posts a generic notification whose tap opens CLASS_NAME with the map as POP_DATA. Callers
     * must set CLASS_NAME, NOTI_NUM and CNT first.
     */
    public void pushNoti(String title, SkyDataMap data) {
        Application app = doc.getApplication();
        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        Notification notification;
        // FROM_POP is set before serialisation, so the opened activity sees it.
        data.put("FROM_POP", "Y");

        if (Build.VERSION.SDK_INT >= 26) {
            // Android 8 'Oreo' 이상인 경우 NotificationChannel을 설정해야 합니다.
            String channelId = "Mania Default Noti ID";
            String channelName = "Mania Default Noti Channel";
            NotificationChannel notiChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notiChannel);
        }

        // If CLASS_NAME is missing or not a class, contentIntent is null and the notification is
        // still posted, without a tap target.
        try {
            Intent intent = new Intent(app, Class.forName(data.getAsString("CLASS_NAME")));
            intent.putExtra("POP_DATA", data.toTransString());
            contentIntent = PendingIntent.getActivity(app, data.getAsInt("NOTI_NUM"),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }catch (Exception e) {
            Util.log("here exception..");
            contentIntent = null;
        }

        notification = new NotificationCompat.Builder(app, "Mania Default Noti ID")
                .setContentTitle(title)
                .setContentText(data.getAsString("CNT"))
                .setSmallIcon(R.drawable.noti_mania_tlk)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .build();


        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // NOTI_NUM is both the notification id and the request code above, so the same number
        // replaces both the notification and its intent.
        notificationManager.notify(data.getAsInt("NOTI_NUM"), notification);
    }

    /**
     * Cancels both ids keyed by a board sequence. The NOTI notices also use the FRD_BRD base, so
     * they are cleared here too.
     */
    public void clearBrdNoti(int seq) {
        NotificationManager notificationManager = (NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(SAT_NOTI_PUT + seq);
        notificationManager.cancel(FRD_BRD_NOTI_PUT + seq);
    }

    /**
     * Cancels the chat board notification for one chat sequence.
     */
    public void clearChtBrdNoti(int seq) {
        NotificationManager notificationManager = (NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CHT_BRD_NOTI_PUT + seq);
    }

    /**
     * Cancels the single app suggestion notification.
     */
    public void clearAppNoti() {
        NotificationManager notificationManager = (NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(APP_NOTI_PUT);
    }

    /**
     * Public entry for callers that already fetched the talk lists. It stores them and posts TLK,
     * exactly as processTlkGcm does after its web call.
     */
    public void processTlk(String chk_dat, SkyDataMap data_tlk, SkyDataList data_tlklist, SkyDataList data_cntlist) {
        processTlkDataToDb(chk_dat, data_tlklist, data_cntlist);

        SkyDataMap out = new SkyDataMap();
        out.put("tlkcnt", data_tlk);
        out.put("tlklist", data_tlklist);
        out.put("cntlist", data_cntlist);

        Message msg = new Message();
        msg.obj = out;
        msg.what = TLK;
        this.sendMessage(msg);
    }

    /**
     * Alert for a talk other than the open one. Vibration happens only if the talk's stored ALM_YN
     * is "Y", using the _N_ keys chosen by MUL_YN. The toast shows regardless.
     */
    private void tlkAlertInPakage(SkyDataMap data) {
        if(data == null) return;
        SkyDataMap dbres = DbHelper.getInstance().selectForMap("selectTlkSimpl", data);
        if(dbres != null && dbres.isEqual("ALM_YN", "Y")) {
            SkyDataMap myInfo = doc.git().getMyInfo();
            if(data.isEqual("MUL_YN", "Y")) {
                Util.vibeRing(myInfo.isEqual("TLK_MUL_N_VIB", "Y")
                        , myInfo.isEqual("TLK_MUL_N_SND", "Y"));
            }else {
                Util.vibeRing(myInfo.isEqual("TLK_ONE_N_VIB", "Y")
                        , myInfo.isEqual("TLK_ONE_N_SND", "Y"));
            }
        }

        Util.toastShort(Util.getString(R.string.form_ones_new_talk, data));
    }

    /**
     * Background talk alert: the toast and the notification both require the talk's ALM_YN to be
     * "Y".
     */
    private void pushTlkNotiAndPop(SkyDataMap data) {
        if(data == null) return;
        SkyDataMap dbres = DbHelper.getInstance().selectForMap("selectTlkSimpl", data);
        // triger takes vibeRing's return value. When it is false, the user gets at most the toast
        // and no notification.
        boolean triger = false;

        if(dbres != null && dbres.isEqual("ALM_YN", "Y")) {
            SkyDataMap myInfo = doc.git().getMyInfo();
            if(data != null && data.isEqual("MUL_YN", "Y")) {
                triger = Util.vibeRing(myInfo.isEqual("TLK_MUL_N_VIB", "Y")
                        , myInfo.isEqual("TLK_MUL_N_SND", "Y"));
            }else {
                triger = Util.vibeRing(myInfo.isEqual("TLK_ONE_N_VIB", "Y")
                        , myInfo.isEqual("TLK_ONE_N_SND", "Y"));
            }
        }

        if(data != null) {
            if(dbres != null && dbres.isEqual("ALM_YN", "Y")) {
                Util.toastLong(Util.getString(R.string.form_ones_new_talk, data));
            }

            if(triger) {
                pushTlkNoti(data);
            }
        }
    }

    /**
     * Posts a talk notification that opens TalkDlg, titled with the formatted sender message.
     */
    public void pushTlkNoti(SkyDataMap data) {
        if(data == null) return;
        Application app = doc.getApplication();
        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        Intent notificationIntent;
        Notification notification;
        data.put("FROM_POP", "Y");

        // The payload travels as TLK_CNT. SINGLE_TOP and CLEAR_TOP bring an existing TalkDlg to
        // the top instead of stacking a new one; NEW_TASK is required from the application
        // context.
        notificationIntent = new Intent(app, TalkDlg.class);
        notificationIntent.putExtra("TLK_CNT", data.toTransString());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is shared by every talk notification, so each new one replaces, through
        // FLAG_CANCEL_CURRENT, the PendingIntent held by earlier ones.
        contentIntent = PendingIntent.getActivity(app, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (Build.VERSION.SDK_INT >= 26) {
            // Android 8 'Oreo' 이상인 경우 NotificationChannel을 설정해야 합니다.
            String channelId = "Mania Default Noti ID";
            String channelName = "Mania Default Noti Channel";
            NotificationChannel notiChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notiChannel);
        }

        notification = new NotificationCompat.Builder(app, "Mania Default Noti ID")
                .setContentTitle(Util.getString(R.string.form_ones_message, data))
                .setContentText(data.getAsString("CNT"))
                .setSmallIcon(R.drawable.noti_mania_tlk)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .build();


        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // For example, TLK_SEQ 5 gives 805216, which clearTlkNoti(5) cancels.
        notificationManager.notify(data.getAsInt("TLK_SEQ") + TLK_NOTI_PUT, notification);
    }

    /**
     * Cancels the single push message notification.
     */
    public void clearMsgNoti() {
        NotificationManager notificationManager = (NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MSG_NOTI_PUT);
    }

    /**
     * Cancels one talk's notification by rebuilding its id.
     */
    public void clearTlkNoti(int tlkseq) {
        NotificationManager notificationManager = (NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(TLK_NOTI_PUT + tlkseq);
    }

    /**
     * Cancels one chat's message notification by rebuilding its id.
     */
    public void clearChtNoti(int chtseq) {
        NotificationManager notificationManager = (NotificationManager) doc.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CHT_CNT_NOTI_PUT + chtseq);
    }

    /**
     * Alert for the talk that is open: vibration only, using the _V_ keys chosen by MUL_YN, and
     * only when the stored ALM_YN is "Y"; no toast.
     */
    private void tlkAlertInDlg(SkyDataMap data) {
        SkyDataMap dbres = null;
        SkyDataMap myInfo = doc.git().getMyInfo();
        dbres = DbHelper.getInstance().selectForMap("selectTlkSimpl", data);

        if(dbres != null && data != null) {
            if(dbres.isEqual("ALM_YN", "Y")) {
                if(data.isEqual("MUL_YN", "Y")) {
                    Util.vibeRing(myInfo.isEqual("TLK_MUL_V_VIB", "Y")
                            , myInfo.isEqual("TLK_MUL_V_SND", "Y"));
                }else {
                    Util.vibeRing(myInfo.isEqual("TLK_ONE_V_VIB", "Y")
                            , myInfo.isEqual("TLK_ONE_V_SND", "Y"));
                }
            }
        }
    }

    /**
     * Writes synced talk and count rows, each batch on its own writable database that is closed in
     * finally. The stored check date advances only after a batch finishes without an exception;
     * exceptions are discarded.
     */
    public void processTlkDataToDb(String newDat, SkyDataList tlklist, SkyDataList cntlist) {
        boolean tlkOk = false;
        //--tlk batch----------------
        if(tlklist != null && tlklist.size() > 0) {
            SQLiteDatabase writableDatabase = DbHelper.getInstance().getWritableDatabase();
            try {
                for(int i = 0; i < tlklist.size(); i++) {
                    // Reads the local row first so its ALM_YN is copied onto the incoming row
                    // before insertTlk, keeping the user's per-talk alarm setting.
                    SkyDataMap t = DbHelper.getInstance().selectForMap("selectTlkSimpl", tlklist.getAsMap(i), writableDatabase);
                    if(t != null) tlklist.getAsMap(i).put("ALM_YN", t.getAsString("ALM_YN"));
                    DbHelper.getInstance().excuteSql("insertTlk", tlklist.getAsMap(i), writableDatabase, false);
                }

                // The check date is saved on the same database handle, after all talk rows have
                // been written.
                doc.git().setChkDat(newDat, writableDatabase);
                tlkOk = true;
            } catch (Exception e1) {
            } finally {
                if (writableDatabase != null) writableDatabase.close();
            }
        }
        //--tlk cnt batch----------------
        if(cntlist != null && cntlist.size() > 0) {
            // If the talk batch was empty or failed, the count batch advances the date. If both
            // fail, the date stays put, and the next getChkDatas call asks for the same range
            // again.
            SQLiteDatabase writableDatabase = DbHelper.getInstance().getWritableDatabase();
            try {
                for(int i = 0; i < cntlist.size(); i++) {
                    DbHelper.getInstance().excuteSql("insertTlkCnt", cntlist.getAsMap(i), writableDatabase, false);
                }

                if(!tlkOk) //tlk가 없으면 여기서
                    doc.git().setChkDat(newDat, writableDatabase);

            } catch (Exception e1) {
            } finally {
                if (writableDatabase != null) writableDatabase.close();
            }
        }
    }

    /**
     * Lazy and unsynchronised; the first caller's thread decides the Handler's looper.
     */
    public static final PushProcessor git() {
        if(instance == null) {
            instance = new PushProcessor();
        }
        return instance;
    }

    @Override
    public Context getContext() {
        // The loader receives the Application context, never an Activity.
        return doc.getApplication();
    }

    @Override
    public int changCacheSecond(int domainKey) {
        // Every domain key gets the same cache lifetime, read from the defaultImgAliveSeconds
        // integer resource.
        return doc.getApplication().getResources().getInteger(R.integer.defaultImgAliveSeconds);
    }

    /**
     * Completes a board notification that was waiting on its image.
     */
    @Override
    public void changAfterApplyProcess(Bitmap bitmap, View iv, int domainKey) {
        // imgafterData is null when no board notice is waiting or when a newer notice cleared it,
        // so a stray callback posts nothing.
        if(this.imgafterData == null) return;
        if(domainKey == R.string.BrdThumbImgUrl || domainKey == ChangImgLoader.RAW_URL) {
            SkyDataMap myInfo = doc.git().getMyInfo();
            Util.vibeRing(myInfo.isEqual("ALM_BAS_VIB", "Y")
                    , myInfo.isEqual("ALM_BAS_SND", "Y"));
            // A null bitmap still posts the notification, just without BIT_MAP. A loaded image is
            // centre-cropped to 600 by 300 before being stored.
            if(bitmap != null) {
                imgafterData.put("BIT_MAP", Util.scaleCenterCrop(bitmap, 600, 300));
                Log.d(tag, "imgafterData bitmap push" + imgafterData.get("BIT_MAP"));
            }
            pushBrdNoti(Util.getString(R.string.phase_mania_brd_alram), imgafterData);
            // Cleared so a further callback cannot post the same notice twice.
            this.imgafterData = null;
        }
    }

    /**
     * Returns the bitmap unchanged for every domain key.
     */
    @Override
    public Bitmap changImgGenProcessor(Bitmap bitmap, int domainKey) {
        return bitmap;
    }
}
