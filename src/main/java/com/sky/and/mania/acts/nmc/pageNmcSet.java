/*
 * Settings page for the Nmc screen, backed by two stores. Local alarm flags live in
 * doc.git().getMyInfo() and are saved through DbHelper. Server fields live in getBase().getMyNmc()
 * and change only through "setNmcMyAlmSet" web calls: a click, a combo-dialog dismiss or a focus
 * change sends the request, webResultCallback copies the returned fields into getMyNmc(), and
 * loadServerAttr redraws the views. Sending a position is a chain of steps: locationSend registers
 * this page as a location observer, LocationChanged asks for confirmation on an accurate fix, and
 * confirmDialogResult posts "setNmcMypos" and stamps Nmc.lastpossend. viewSelected re-reads both
 * stores every time the page is shown.
 */
package com.sky.and.mania.acts.nmc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.LocationObsInterface;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.CodeData;
import com.sky.and.util.ComboSelectDialog;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

import java.util.ArrayList;
import java.util.Calendar;

public class pageNmcSet extends PageFragmentInterface implements View.OnClickListener, OnSkyListener,LocationObsInterface,ConfirmCallback,DialogInterface.OnDismissListener,View.OnFocusChangeListener{

    /**
     * Used as the log tag for the Log.d call in onDismiss.
     */
    private String tag = "pageMmcSet";
    private View myView = null;

    private View butOnOff = null;
    private ImageView ivOnoff = null;
    private View butSelOnMin = null;
    private TextView tvSelOnMin = null;
    private View butLoc = null;
    private TextView tvLocSt = null;
    private View butPur = null;
    private TextView tvPurSt = null;
    private EditText etTlkSts = null;
    private EditText etAskTmpSt = null;

    private View layPos = null;
    private View butPosOnoff = null;
    private ImageView ivPosOnoff = null;
    private View butSendPos = null;


    private View butMmcVSound = null;
    private ImageView ivMmcVSound = null;
    private View butMmcVVibe = null;
    private ImageView ivMmcVVibe = null;
    private View butMmcNSound = null;
    private ImageView ivMmcNSound = null;
    private View butMmcNVibe = null;
    private ImageView ivMmcNVibe = null;

    private View butBlockList = null;
    private View butMyPrf = null;


    /**
     * Code lists fetched once in the constructor. loadServerAttr marks the current value in each
     * list as selected, and the same list objects are handed to ComboSelectDialog, so the dialog
     * opens on the stored choice.
     */
    private SkyDataList locds = null;
    private SkyDataList purds = null;
    private SkyDataList onminds = null;


    /**
     * Set true by viewSelected and cleared by invalidate; nothing else in this class reads it.
     */
    private boolean isLoaded = false;

    /**
     * Request ids for ConfirmDialog.pushConfirm, matched in confirmDialogResult to tell the
     * send-position prompt from the auto-position prompt; the two values only have to differ.
     */
    private final static int CONFIRM_WHAT_ASK_SND_POS = 65459;
    private final static int CONFIRM_WHAT_ASK_ATO_POS = 75459;

    /**
     * The code lists must be loaded before setUpLayout. The views stay empty until viewSelected
     * fills them from the two stores.
     */
    public pageNmcSet(Nmc b){
        this.base = b;

        this.locds = CodeData.getLoc();
        this.purds = CodeData.getNmcPur();
        this.onminds = CodeData.getMmcOnMin();
        setUpLayout();
        setUpData();
    }

    private void setUpLayout(){
        // Inflated with no parent view; getFragmentView returns this root.
        this.myView = LayoutInflater.from(base).inflate(R.layout.page_nmc_set,  null);
        this.butOnOff = this.myView.findViewById(R.id.butOnOff);
        this.ivOnoff = (ImageView)this.myView.findViewById(R.id.ivOnoff);
        this.butSelOnMin = this.myView.findViewById(R.id.butSelOnMin);
        this.tvSelOnMin = (TextView)this.myView.findViewById(R.id.tvSelOnMin);
        this.butLoc = this.myView.findViewById(R.id.butLoc);
        this.tvLocSt = (TextView)this.myView.findViewById(R.id.tvLocSt);
        this.butPur = this.myView.findViewById(R.id.butPur);
        this.tvPurSt = (TextView)this.myView.findViewById(R.id.tvPurSt);
        this.etTlkSts = (EditText)this.myView.findViewById(R.id.etTlkSts);
        this.etAskTmpSt = (EditText)this.myView.findViewById(R.id.etAskTmpSt);

        this.layPos = this.myView.findViewById(R.id.layPos);
        this.butPosOnoff = this.myView.findViewById(R.id.butPosOnoff);
        this.ivPosOnoff = (ImageView)this.myView.findViewById(R.id.ivPosOnoff);
        this.butSendPos = this.myView.findViewById(R.id.butSendPos);

        this.butMmcVSound = this.myView.findViewById(R.id.butMmcVSound);
        this.ivMmcVSound = (ImageView)this.myView.findViewById(R.id.ivMmcVSound);
        this.butMmcVVibe = this.myView.findViewById(R.id.butMmcVVibe);
        this.ivMmcVVibe = (ImageView)this.myView.findViewById(R.id.ivMmcVVibe);
        this.butMmcNSound = this.myView.findViewById(R.id.butMmcNSound);
        this.ivMmcNSound = (ImageView)this.myView.findViewById(R.id.ivMmcNSound);
        this.butMmcNVibe = this.myView.findViewById(R.id.butMmcNVibe);
        this.ivMmcNVibe = (ImageView)this.myView.findViewById(R.id.ivMmcNVibe);

        this.butBlockList = this.myView.findViewById(R.id.butBlockList);
        this.butMyPrf = this.myView.findViewById(R.id.butMyPrf);
        this.butSelOnMin.setOnClickListener(this);
        this.butOnOff.setOnClickListener(this);
        this.butPosOnoff.setOnClickListener(this);
        this.butSendPos.setOnClickListener(this);
        this.butMmcVSound.setOnClickListener(this);
        this.butMmcVVibe.setOnClickListener(this);
        this.butMmcNSound.setOnClickListener(this);
        this.butMmcNVibe.setOnClickListener(this);
        this.butLoc.setOnClickListener(this);
        this.butPur.setOnClickListener(this);
        this.butBlockList.setOnClickListener(this);
        this.butMyPrf.setOnClickListener(this);
        this.etAskTmpSt.setOnFocusChangeListener(this);
        this.etTlkSts.setOnFocusChangeListener(this);

        // The position section shows only when location permission is granted and the base's
        // canPos is set. This is decided once here, so a permission granted later does not reveal
        // the section until the page is rebuilt.
        if(LocationWorker.hasLocationPermission(base) && getBase().canPos) {
            this.layPos.setVisibility(View.VISIBLE);
        }else{
            this.layPos.setVisibility(View.GONE);
        }
        // Only the exact resource value "N" hides the location-code row; any other value leaves it
        // visible.
        if("N".equals(getBase().getResources().getString(R.string.nmc_loc_yn))){
            this.myView.findViewById(R.id.layLoc).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on both gaining and losing focus of either edit field. That is harmless because
     * checkNeedSave sends only when the text differs from the stored value.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
     this.checkNeedSave();
    }

    /**
     * Each view tagged "textdate" must be a TextView, or the cast throws. Its current text is
     * passed through Util.getString and the result is written back in place.
     */
    private void setUpData(){
        ArrayList<View> vlist = Util.findViewWithTagRecursively((ViewGroup) this.myView, "textdate");
        for(int inx = 0; inx < vlist.size(); inx++){
            String datest = ((TextView)vlist.get(inx)).getText().toString();
            ((TextView)vlist.get(inx)).setText(Util.getString(datest));
        }
    }

    /**
     * Only the exact value "Y" shows a checked box; "N", any other value, or a missing key shows
     * unchecked.
     */
    private void loadLocalAttr(){
        SkyDataMap nmcset = doc.git().getMyInfo();
        checkSet(nmcset.isEqual("MMC_V_SND", "Y"), this.ivMmcVSound);
        checkSet(nmcset.isEqual("MMC_V_VIB", "Y"), this.ivMmcVVibe);
        checkSet(nmcset.isEqual("MMC_N_SND", "Y"), this.ivMmcNSound);
        checkSet(nmcset.isEqual("MMC_N_VIB", "Y"), this.ivMmcNVibe);
        checkSet(nmcset.isEqual("MMC_POS", "Y"), this.ivPosOnoff);
    }

    /**
     * Called from viewSelected and after every successful "setNmcMyAlmSet" reply, so the views
     * always reflect the last server-confirmed values.
     */
    private void loadServerAttr(){
        SkyDataMap nmc = getBase().getMyNmc();
        checkSet(nmc.isEqual("ON_YN", "Y"), this.ivOnoff);
        this.etTlkSts.setText(nmc.getAsString("TLK_STS"));
        this.etAskTmpSt.setText(nmc.getAsString("ASK_TMP_ST"));
        this.tvLocSt.setText(CodeData.getCdSt(this.locds , nmc.getAsString("LOC_CD")));
        CodeData.setSelected(this.locds,nmc.getAsString("LOC_CD"));
        this.tvPurSt.setText(CodeData.getCdSt(this.purds , nmc.getAsString("PUR_CD")));
        CodeData.setSelected(this.purds,nmc.getAsString("PUR_CD"));
        this.tvSelOnMin.setText(CodeData.getCdSt(this.onminds , nmc.getAsString("ON_MIN")));
        CodeData.setSelected(this.onminds,nmc.getAsString("ON_MIN"));
    }

    /**
     * Flips a local flag: "Y" becomes "N", and anything else, including a missing key, becomes
     * "Y". The whole map is written with the "updateMmcAlmSet" statement, then reloadMyInfo runs.
     * The icon is set from nmcset, the map changed here.
     */
    private void setLocalAlm(String key, ImageView iv){
        SkyDataMap nmcset = doc.git().getMyInfo();
        if(nmcset.isEqual(key, "Y")){
            nmcset.put(key, "N");
        }else{
            nmcset.put(key, "Y");
        }
        DbHelper.getInstance().excuteSql("updateMmcAlmSet", nmcset);
        doc.git().reloadMyInfo();
        checkSet(nmcset.isEqual(key, "Y"), iv);
    }

    private void checkSet(boolean bl , ImageView iv){
        if(bl){
            iv.setImageResource(R.drawable.check_on);
        }else{
            iv.setImageResource(R.drawable.check_off);
        }
    }


    /**
     * Compares both edit fields with the stored values and, if either differs, sends both. The
     * stored values change only when the server reply arrives, so a focus change before then sends
     * the same text again.
     */
    public void checkNeedSave(){
        if(!getBase().getMyNmc().isEqual("TLK_STS",this.etTlkSts.getText().toString()) || !getBase().getMyNmc().isEqual("ASK_TMP_ST",this.etAskTmpSt.getText().toString())){
            SkyDataMap controlparam = doc.git().getBaseParam();
            controlparam.put("TLK_STS",this.etTlkSts.getText().toString());
            controlparam.put("ASK_TMP_ST",this.etAskTmpSt.getText().toString());
            SkyWebServiceCaller.webServiceAction(this, "nmc", "setNmcMyAlmSet", controlparam, true);
        }

    }

    @Override
    public void OnSkyEvent(SkyEvent event) {
        if(event.obj.getId() == R.id.lstMain){
            SkyDataMap jsobj = (SkyDataMap)event.extraValue;
            if(((View)event.objValue).getId() == R.id.layRow){

            }
        }

    }

    public void setMmcSts(SkyDataMap sts){

    }

    @Override
    public void invalidate() {
        this.isLoaded = false;
    }

    /**
     * Reloads both stores on every selection, which picks up changes made while the page was
     * hidden.
     */
    @Override
    public void viewSelected() {
        loadLocalAttr();
        loadServerAttr();

        if(!this.isLoaded){
            isLoaded = true;
        }
    }

    @Override
    public void destroyFragmentView() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * No branch changes server-backed state locally. The ON_YN toggle sends the inverse of the
     * stored value, and the icon changes only after webResultCallback stores the reply.
     */
    @Override
    public void onClick(View v) {
        SkyDataMap nmc = getBase().getMyNmc();
        int id = v.getId();
        if (id == R.id.butOnOff) {
            SkyDataMap controlparam = doc.git().getBaseParam();
            if(nmc.isEqual("ON_YN", "Y")){
                controlparam.put("ON_YN","N");
            }else{
                controlparam.put("ON_YN","Y");
            }
            SkyWebServiceCaller.webServiceAction(this, "nmc", "setNmcMyAlmSet", controlparam, true);
        } else if (id == R.id.butSendPos) {
            this.locationSend();
        } else if (id == R.id.butPosOnoff) {
            // Only the exact stored value "N" triggers the agreement prompt. "Y" or a missing key
            // goes straight to the toggle, so a missing key becomes "Y" without asking.
            if(doc.git().getMyInfo().isEqual("MMC_POS","N")) {
                ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_ATO_POS, Util.getString(R.string.senten_nmc_send_pos_start), Util.getString(R.string.word_agree), Util.getString(R.string.word_cancel), null);
            }else{
                this.confirmDialogResult(true,CONFIRM_WHAT_ASK_ATO_POS, null);
            }
        } else if (id == R.id.butMmcVSound) {
            this.setLocalAlm("MMC_V_SND", this.ivMmcVSound);
        } else if (id == R.id.butMmcVVibe) {
            this.setLocalAlm("MMC_V_VIB", this.ivMmcVVibe);
        } else if (id == R.id.butMmcNSound) {
            this.setLocalAlm("MMC_N_SND", this.ivMmcNSound);
        } else if (id == R.id.butMmcNVibe) {
            this.setLocalAlm("MMC_N_VIB", this.ivMmcNVibe);
        } else if (id == R.id.butLoc) {
            // The last argument, "loc", "pur" or "onmin", comes back as the WHAT field of the
            // dialog's response, and onDismiss uses it to pick which server field to send.
            new ComboSelectDialog(this.base,Util.getString(R.string.phase_my_loc),this.locds,"CNT","loc").setOnDismissListener(this);
        } else if (id == R.id.butPur) {
            new ComboSelectDialog(this.base, Util.getString(R.string.phase_nmc_pur),this.purds,"CNT","pur").setOnDismissListener(this);
        } else if (id == R.id.butSelOnMin) {
            new ComboSelectDialog(this.base,Util.getString(R.string.phase_nmc_end_rev),this.onminds,"CNT","onmin").setOnDismissListener(this);
        } else if (id == R.id.butBlockList) {
            // If no main-menu entry uses the Talk class, the click does nothing. Otherwise a copy
            // of that entry is opened with TAB_IDX "3", so the stored menu map itself is left
            // unchanged.
            SkyDataMap talkmenu = base.getMainMenuWithClass("com.sky.and.mania.acts.talk.Talk");
            if(talkmenu == null) return;
            SkyDataMap param = new SkyDataMap(talkmenu);
            param.put("TAB_IDX", "3");
            base.mainMenuActReal(param);
        } else if (id == R.id.butMyPrf) {
            Intent intent = new Intent(getBase(), MyInfo.class);
            // With CLEAR_TOP plus SINGLE_TOP, an existing MyInfo instance is brought forward and
            // removes any activities above it, instead of a new one being created on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getBase().startActivity(intent);
        }
        return;
    }

    private void locationSend(){
        // at most one position send every 10 minutes
        if(Calendar.getInstance().getTimeInMillis() - Nmc.lastpossend < 600000) {
            return;
        }
        // The settings prompt does not stop the flow: the observer is still registered and the
        // toast still shows below, whether GPS is on or not.
        if (!LocationWorker.isOnGps(this.base)) {
            AlertDialog.Builder b = new AlertDialog.Builder(this.base);
            b.setTitle(Util.getString(R.string.phase_send_pos));
            b.setMessage(Util.getString(R.string.senten_want_gps));
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    gpsOptionsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    base.startActivity(gpsOptionsIntent);
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create().show();
        }
        // The observer stays registered until LocationChanged receives an accurate enough fix.
        LocationWorker.getInstance().addLocationObserver(this);
        Util.toastShort(R.string.senten_alram_gps);
        return;
    }

    @Override
    public void LocationChanged(Location loc) {
        // getAccuracy is in metres. A fix of 100 m or worse is ignored and the observer stays
        // registered. The first fix under 100 m triggers one prompt, which carries the Location as
        // its param, and then unregisters the observer.
        if(loc.getAccuracy() < 100) {
            ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_SND_POS, Util.getString(R.string.senten_wnat_send_gps), Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), loc);
            LocationWorker.getInstance().removeLocationObserver(this);
        }
    }

    @Override
    public View getFragmentView() {
        return this.myView;
    }

    @Override
    public void webResultCallback(String serviceName, String action, int rsCode, SkyDataMap errMessage, SkyDataMap result) {
        if(action.equals("setNmcMyAlmSet")){
            if(rsCode == 1){
                if(result.checkSt("ON_YN")){
                    getBase().getMyNmc().put("ON_YN",result.getAsString("ON_YN"));
                }
                if(result.checkSt("TLK_STS")){
                    getBase().getMyNmc().put("TLK_STS",result.getAsString("TLK_STS"));
                }
                if(result.checkSt("ASK_TMP_ST")){
                    getBase().getMyNmc().put("ASK_TMP_ST",result.getAsString("ASK_TMP_ST"));
                }
                if(result.checkSt("LOC_CD")){
                    getBase().getMyNmc().put("LOC_CD",result.getAsString("LOC_CD"));
                }
                if(result.checkSt("PUR_CD")){
                    getBase().getMyNmc().put("PUR_CD",result.getAsString("PUR_CD"));
                }
                if(result.checkSt("ON_MIN")){
                    // An "N" reply is stored as an empty string. For example, choosing an entry
                    // with no CD sends "N" (see onDismiss), the server echoes "N", "" is stored,
                    // and loadServerAttr then looks up "" in onminds.
                    if(result.isEqual("ON_MIN", "N")){
                        getBase().getMyNmc().put("ON_MIN","");
                    }else {
                        getBase().getMyNmc().put("ON_MIN", result.getAsString("ON_MIN"));
                    }
                }
                this.loadServerAttr();
            }else{
                // A missing errMessage, or one with no ErrSt text, falls back to the generic
                // network-error toast.
                if(errMessage != null && errMessage.checkSt("ErrSt")){
                    Util.toastShort(errMessage.getAsString("ErrSt"));
                }else{
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }else if(action.equals("setNmcMypos")){
            // Any result other than 1 uses the same error display as "setNmcMyAlmSet".
            if(rsCode == 1){
                Util.toastShort("위치 정보가 전송 되었습니다.");
            }else{
                if(errMessage != null && errMessage.checkSt("ErrSt")){
                    Util.toastShort(errMessage.getAsString("ErrSt"));
                }else{
                    Util.toastShort(R.string.err_inet_com);
                }
            }
        }
    }

    private Nmc getBase(){
        return (Nmc)this.base;
    }

    @Override
    public void confirmDialogResult(boolean yes, int ix, Object param) {
        if(yes){
            if(ix == CONFIRM_WHAT_ASK_SND_POS){
                // param is the Location passed by LocationChanged. Coordinates are sent as decimal
                // strings with ALM_YN "Y".
                Location loc = (Location)param;
                String lat = String.valueOf(loc.getLatitude());
                String log = String.valueOf(loc.getLongitude());
                SkyDataMap controlparam = doc.git().getBaseParam();
                controlparam.put("POS_LAT",lat);
                controlparam.put("POS_LOG",log);
                controlparam.put("ALM_YN","Y");
                SkyWebServiceCaller.webServiceAction(this, "nmc", "setNmcMypos", controlparam, false);
                // Stamped when the request is sent, not when it succeeds, so a failed send still
                // starts the ten-minute window.
                Nmc.lastpossend = Calendar.getInstance().getTimeInMillis();
            }else if(ix == CONFIRM_WHAT_ASK_ATO_POS){
                // Toggles only the local MMC_POS flag; no server call is made for it.
                this.setLocalAlm("MMC_POS", this.ivPosOnoff);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Other dialogs using this listener are ignored, and a cancelled combo selection sends
        // nothing.
        if(!(dialog instanceof ComboSelectDialog)) return;
        SkyDataMap result = ((ComboSelectDialog)dialog).getResponse();
        if(result.isEqual("RESULT", "CANCEL")){
            return;
        }

        SkyDataMap selobj = result.getAsSkyMap("DATA");
        Log.d(this.tag, "selobj : " + selobj);
        // Each choice sends only its own field, and the page updates only through
        // webResultCallback.
        if(result.isEqual("WHAT", "loc")){
            SkyDataMap controlparam = doc.git().getBaseParam();
            controlparam.put("LOC_CD",selobj.getAsString("CD"));
            SkyWebServiceCaller.webServiceAction(this, "nmc", "setNmcMyAlmSet", controlparam, true);
        }else if(result.isEqual("WHAT", "pur")){
            SkyDataMap controlparam = doc.git().getBaseParam();
            controlparam.put("PUR_CD",selobj.getAsString("CD"));
            SkyWebServiceCaller.webServiceAction(this, "nmc", "setNmcMyAlmSet", controlparam, true);
        }else if(result.isEqual("WHAT", "onmin")){
            SkyDataMap controlparam = doc.git().getBaseParam();
            // An entry with an empty CD is sent as "N" and is stored back as an empty ON_MIN when
            // the reply arrives.
            if(!selobj.checkSt("CD")){
                controlparam.put("ON_MIN","N");
            }else{
                controlparam.put("ON_MIN",selobj.getAsString("CD"));
            }
            SkyWebServiceCaller.webServiceAction(this, "nmc", "setNmcMyAlmSet", controlparam, true);
        }

    }
}
