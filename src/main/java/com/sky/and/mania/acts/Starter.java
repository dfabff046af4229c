/*
 * Runs the app's startup screen: it sets up Firebase, checks permissions, picks a layout and
 * schedules a repeating broadcast alarm. After a short delay on resume it sends one startup
 * request to the "maniam" web service. The request is getMyInfoWithDevid when no user sequence is
 * stored, and getStarUpInfo when one is. doWebResultCallback saves the returned common codes, app
 * info and menus, then runs versionCheck; a newer server version opens an upgrade dialog, handled
 * in confirmDialogResult. Otherwise the result code decides the next step: go home, move to
 * another package, go to join, or retry against a new host.
 */
package com.sky.and.mania.acts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PingAlramReceiver;
import com.sky.and.mania.acts.etcs.PermissionAct;
import com.sky.and.mania.acts.join.JoinSelect;
import com.sky.and.mania.acts.join.LogIn;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

import java.util.Calendar;

public class Starter extends CommonActivity implements ConfirmCallback{
	
	/**
	 * Selects the branch taken in startSomething; startMania sets it to 1, and the value 0 makes
	 * startSomething do nothing.
	 */
	private int whatstart = 0;
	private final static int ACTIVITY_PERMISSIONS = 34645;
	/**
	 * Request code passed to ConfirmDialog.pushConfirm in versionCheck and matched again in
	 * confirmDialogResult.
	 */
	private final static int CONFIRM_WHAT_ASK_UPGRADE = 50001;
	/**
	 * Guards goResume so the startup request is sent at most once per activity instance, even if
	 * doResume fires again, for example after returning from the upgrade dialog.
	 */
	private boolean isLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(doc.getApplication());
        PermissionAct.hasAllPermission(this);
        // Clears the pay info held by the shared doc object before any server reply arrives.
        doc.git().setPayinfo(null);
        // The StartType string resource chooses the layout; "portfull" also locks the screen to
        // portrait.
        if("portfull".equals(getResources().getString(R.string.StartType))) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	setContentView(R.layout.start_portfull);
        }else {
        	setContentView(R.layout.starter);
        }
        doc.lastFullAdSec = 0;
        String httpStr = doc.git().getHttpHost()+"/etcs/mob_private.sky?MNA_CD="+getResources().getString(R.string.ManiaCode);
        if (httpStr.startsWith("https://")) httpStr = httpStr.replaceAll("https://", "http://");
        Log.e(tag, httpStr);
        // Runs on every creation; setPingAlam replaces the earlier pending intent instead of
        // adding a second alarm.
        setPingAlam();
	}
	
	
	/**
	 * Builds one "KEY:value," string from the Build fields; only the getStarUpInfo request sends
	 * it, as DEV_INF.
	 */
	private String getMyDevInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("Build infos ");
		sb.append("BOARD:").append(Build.BOARD).append(",");
		sb.append("BOOTLOADER:").append(Build.BOOTLOADER).append(",");
		sb.append("BRAND:").append(Build.BRAND).append(",");
		sb.append("CPU_ABI:").append(Build.CPU_ABI).append(",");
		sb.append("CPU_ABI2:").append(Build.CPU_ABI2).append(",");
		sb.append("DEVICE:").append(Build.DEVICE).append(",");
		sb.append("DISPLAY:").append(Build.DISPLAY).append(",");
		sb.append("FINGERPRINT:").append(Build.FINGERPRINT).append(",");
		sb.append("HARDWARE:").append(Build.HARDWARE).append(",");
		sb.append("HOST:").append(Build.HOST).append(",");
		sb.append("ID:").append(Build.ID).append(",");
		sb.append("MANUFACTURER:").append(Build.MANUFACTURER).append(",");
		sb.append("MODEL:").append(Build.MODEL).append(",");
		sb.append("PRODUCT:").append(Build.PRODUCT).append(",");
		sb.append("SERIAL:").append(Build.SERIAL).append(",");
		sb.append("TAGS:").append(Build.TAGS).append(",");
		sb.append("TYPE:").append(Build.TYPE);
		return sb.toString();
	}
	
	private void setPingAlam() {

		AlarmManager mgrAlarm =(AlarmManager)getSystemService(ALARM_SERVICE); 
		Intent intent = new Intent(this, PingAlramReceiver.class);
		// The action carries ManiaCode, so builds with different mania codes register different
		// broadcast actions.
		intent.setAction("com.sky.and.mania.palram."+getResources().getString(R.string.ManiaCode));
		Log.d(tag, "Install Alram trigger!!!!");
	    // The fixed request code 45845245 with FLAG_CANCEL_CURRENT cancels any pending intent
	    // already made for this intent, so only the newest one stays live.
	    PendingIntent pie = PendingIntent.getBroadcast(this, 45845245, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    // RTC alarms use wall-clock time and do not wake the device; the first trigger is now,
	    // then roughly every 6 hours, since inexact repeating lets the system shift them.
	    mgrAlarm.setInexactRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), 6 * AlarmManager.INTERVAL_HOUR, pie);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void doResume() {
		
		// The Handler binds to the calling thread's looper, so goResume runs on the UI thread
		// about 500 ms later.
		Handler hn = new Handler();
		hn.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				goResume();
			}
		}, 500);
	}
	
	public void goResume() {
		if (isLoaded) return;
		isLoaded = true;
		SkyDataMap myinfo = doc.git().getMyInfo();
		Log.d(tag, "myinfo : "+myinfo);
		// NUM_ETC from the local common-code table is the stored code version; it stays "0" when
		// no row or value exists.
		SkyDataMap cds =  DbHelper.getInstance().selectForMap("selectComCd_ver");
		String ver = "0";
		if (cds != null && cds.checkSt("NUM_ETC")) ver = cds.getAsString("NUM_ETC");
		ChangImgLoader.getInstance().regenDir(this);
		// A missing USR_SEQ or one below 1 means no known user, so the lookup goes by device id
		// only; otherwise the user sequence and device info are sent as well.
		if (!myinfo.checkSt("USR_SEQ")||myinfo.getAsInt("USR_SEQ")<1) {
			SkyDataMap param = new SkyDataMap();
			param.put("MNA_CD", getResources().getString(R.string.ManiaCode));
			param.put("DEV_ID", doc.git().getDevId());
			param.put("NUM_ETC", ver);
			param.put("CHK_DAT", doc.git().getChkDat());
			param.put("APP_VER", doc.git().myVersion());
			param.put("PKG", doc.git().getPkgName());
			param.put("PAY_INF", "Y");
			SkyWebServiceCaller.webServiceAction(this, "maniam", "getMyInfoWithDevid", param, true);
		}else{
			SkyDataMap param = new SkyDataMap();
			param.put("MNA_CD", getResources().getString(R.string.ManiaCode));
			param.put("DEV_ID", doc.git().getDevId());
			param.put("NUM_ETC", ver);
			param.put("USR_SEQ", myinfo.getAsString("USR_SEQ"));
			param.put("CHK_DAT", doc.git().getChkDat());
			param.put("APP_VER", doc.git().myVersion());
			param.put("DEV_INF", getMyDevInfo());
			param.put("PKG", doc.git().getPkgName());
			param.put("PAY_INF", "Y");
			SkyWebServiceCaller.webServiceAction(this, "maniam", "getStarUpInfo", param, true);
		}
	}
	
	private void startSomething() {
		Util.log("startSomething : " + whatstart );
		// Only case 1 acts; it calls the base class's goToHomeAndMyFinish.
		switch (whatstart) {
		case 1:
			super.goToHomeAndMyFinish();
			break;
		}
	}
	
	/**
	 * Sets whatstart to 1; both NOTI_YN branches then call startSomething, so the stored app info
	 * does not change the outcome.
	 */
	public void startMania(){
		whatstart = 1;
		SkyDataMap appinfo = Util.getDocDatAsMap("appinfo");
		if (appinfo != null && appinfo.isEqual("NOTI_YN", "Y")) startSomething();
		else startSomething();
	}
	
	public void startLogin() {
		Log.d(tag, "public void startLogin()");
		startActivity(new Intent(this, LogIn.class));
    	finish();
	}
	
	public void startJoin() {
		// In bypass mode a user is created on the server at once, and the reply goes to the
		// createBypassUser branch of doWebResultCallback; otherwise the join selection screen
		// opens and this activity finishes.
		if (doc.git().isByPass()) {
		    SkyDataMap param = new SkyDataMap();
		    param.put("MNA_CD", getResources().getString(R.string.ManiaCode));
		    param.put("DEV_ID", doc.git().getDevId());
		    SkyWebServiceCaller.webServiceAction(this, "maniam", "createBypassUser", param, true);
		}else {
			startActivity(new Intent(this, JoinSelect.class));
	    	finish();
		}
	}
	
    /**
     * Empties the local common-code table, then inserts each row. Callers skip this on a null or
     * empty list, so the old codes stay when the server sends none.
     */
    private void setComs(SkyDataList coms) {
		DbHelper.getInstance().excuteSql("truncateComs");
		for (int i = 0; i < coms.size(); i ++) {
			if (coms.get(i).isEqual("PAR_CD", "STRPNT")) Util.log("coms.get(i) : "+ coms.get(i).toString());
			DbHelper.getInstance().excuteSql("insertComcd", coms.getAsMap(i));
		}
    }
	
	@Override
	public void doWebResultCallback(String serviceName, String methodName, int resultCode, SkyDataMap result, SkyDataMap param) {
		SkyDataList coms = null;
		SkyDataMap appinfo = null;
		if (methodName.equals("getMyInfoWithDevid")) {
			// A -100 result is treated as a network failure: a short toast, then the activity
			// closes.
			if (resultCode == -100) {
				Util.toastShort(R.string.err_inet_com);
				finish();
				return;
			}
			// These saves happen before versionCheck, so the check date, codes, app info and menus
			// are kept even when the upgrade dialog stops the flow.
			if (result.checkSt("CHK_DAT")) doc.git().setChkDat(result.getAsString("CHK_DAT"));
			if (result.isEqual("PUT_YN", "N")) doc.isputenable = false; 
			coms = result.getAsSkyList("coms");
			if (coms != null && coms.size() != 0) setComs(coms);
			appinfo = result.getAsSkyMap("appinfo");
			if (appinfo != null) Util.saveDocDat("appinfo", appinfo);
			SkyDataList menus = result.getAsSkyList("mainmenulist");

			// Board kinds are stored only together with a non-empty main menu list.
			if (menus != null && menus.size() != 0) { 
				doc.git().setMainMenus(menus);
				doc.git().setBrdKnds(result.getAsSkyList("brdkndlist"));
			}
			doInitForPoint();
			// A false return means the upgrade dialog is showing; the flow goes on in
			// confirmDialogResult.
			if (!versionCheck(result)) return;
			switch (resultCode) {
			case 1://success login
				SkyDataMap myinfo = result.getAsSkyMap("myinfo");
				// A negative USR_SEQ in an otherwise successful reply shows a restart message and
				// closes the screen.
				if (myinfo.getAsInt("USR_SEQ") < 0) {
					Util.toastLong(R.string.senten_err_restart);
					finish();
				}else {
					doc.git().setMyInfo(myinfo);
					if (myinfo.isEqual("BAD_YN", "Y")) Util.toastLong(Util.getString(R.string.form_bad_until,myinfo));
					if (!doc.git().checkPutId(myinfo.getAsString("PUT_ID"))) doc.git().doPutIdProcess();
					if (appinfo != null) {
						Log.d(tag, "appinfo : "+appinfo.toString());
						if (appinfo.checkSt("NEW_CLS")) {
							String[] clsinfo = appinfo.getAsString("NEW_CLS").split(" ");
							String newcls = clsinfo[0].trim();
							String flatform = getPackageName();
							if (!flatform.equals(newcls)) {
								Intent intent = doc.getApplication().getPackageManager().getLaunchIntentForPackage(newcls);
								if (intent != null) getContext().startActivity(intent);
								else {
									Util.toastLong(R.string.senten_upgrade_app);
									String url = "";
									if (clsinfo.length > 1) url = clsinfo[1].trim();
									if (url.startsWith("http")) {
										Intent store = new Intent(Intent.ACTION_VIEW);
										store.setData(Uri.parse(url));
										getContext().startActivity(store);
									}else {
										Intent store = new Intent(Intent.ACTION_VIEW);
										store.setData(Uri.parse("market://details?id=" + newcls));
										getContext().startActivity(store);
									}
								}
								finish();
								return;
							}
						}
					}
					startMania();
				}
				break;
			case -1://yes novice logIn
				startJoin();
				break;
			// The retry switches the host to HTTP_URL and always resends getMyInfoWithDevid. Its
			// parameters carry no USR_SEQ, DEV_INF, PKG or PAY_INF.
			case -20000://retry against the host sent back
				String http_url = result.getAsString("HTTP_URL");
				doc.git().setHttpHost(http_url);
				
				SkyDataMap cds =  DbHelper.getInstance().selectForMap("selectComCd_ver");
				String ver = "0";
				if (cds !=null && cds.checkSt("NUM_ETC")) ver = cds.getAsString("NUM_ETC");
				param = new SkyDataMap();
				param.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				param.put("DEV_ID", doc.git().getDevId());
				param.put("NUM_ETC", ver);
				param.put("CHK_DAT", doc.git().getChkDat());
				param.put("APP_VER", doc.git().myVersion());
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getMyInfoWithDevid", param, true);
				break;
			default:
				// Other codes show the server's ErrSt text when present, else the generic network
				// error, and then close.
				if (result != null && result.checkSt("ErrSt")) Util.toastShort(result.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
				finish();
				break;
			}
		}else if (methodName.equals("getStarUpInfo")) {
			if (resultCode == -100) {
				Util.toastShort(R.string.err_inet_com);
				finish();
				return;
			}
			if (result.checkSt("CHK_DAT")) doc.git().setChkDat(result.getAsString("CHK_DAT"));
			if (result.isEqual("PUT_YN", "N")) doc.isputenable = false;
			coms = result.getAsSkyList("coms");
			if (coms != null && coms.size() != 0) setComs(coms);
			appinfo = result.getAsSkyMap("appinfo");
			if (appinfo != null) Util.saveDocDat("appinfo", appinfo);
			SkyDataList menus = result.getAsSkyList("mainmenulist");
			Util.log("menus : " + menus);
			if (menus != null && menus.size() != 0) { 
				doc.git().setMainMenus(menus);
				doc.git().setBrdKnds(result.getAsSkyList("brdkndlist"));
			}
			doInitForPoint();
			if (!versionCheck(result)) return;
			switch (resultCode) {
			case 1://success login
				SkyDataMap myinfo = result.getAsSkyMap("myinfo");
				if (myinfo.getAsInt("USR_SEQ") < 0) {
					Util.toastLong(R.string.senten_err_restart);
					finish();
				}else {
					doc.git().setMyInfo(myinfo);
					if (myinfo.isEqual("BAD_YN", "Y")) Util.toastLong(Util.getString(R.string.form_bad_until,myinfo));
					if (!doc.git().checkPutId(myinfo.getAsString("PUT_ID"))) doc.git().doPutIdProcess();
					if (appinfo != null) {
						Log.d(tag, "appinfo : "+appinfo.toString());
						if (appinfo.checkSt("NEW_CLS")) {
							String[] clsinfo = appinfo.getAsString("NEW_CLS").split(" ");
							String newcls = clsinfo[0].trim();
							String flatform = getPackageName();
							if (!flatform.equals(newcls)) {
								Log.d(tag, "pakagename : "+getPackageName());
								Log.d(tag, "newcls : "+newcls);
								Intent intent = doc.getApplication().getPackageManager().getLaunchIntentForPackage(newcls);
								if (intent != null) {
									getContext().startActivity(intent);
								}else {
									Util.toastLong(R.string.senten_upgrade_app);
									String url = "";
									if (clsinfo.length > 1) url = clsinfo[1].trim();
									if (url.startsWith("http")) {
										Intent store = new Intent(Intent.ACTION_VIEW);
										store.setData(Uri.parse(url));
										getContext().startActivity(store);
									}else{
										Intent store = new Intent(Intent.ACTION_VIEW);
										store.setData(Uri.parse("market://details?id=" + newcls));
										getContext().startActivity(store);
									}
								}
								finish();
								return;
							}
						}
						SkyDataMap opappinfo = Util.getDocDatAsMap("appinfo");
						if (opappinfo != null) {
							opappinfo.putAll(appinfo);
							appinfo = opappinfo;
						}
						Util.saveDocDat("appinfo", appinfo);
					}
					startMania();
				}
				break;
			case -1://yes novice logIn
				// The server rejected the stored user, so the local database is cleared and the
				// user info reloaded before going to join.
				DbHelper.getInstance().clearDatabase();
				doc.git().reloadMyInfo();
				startJoin();
				break;		
			case -20000://retry against the host sent back
				String http_url = result.getAsString("HTTP_URL");
				doc.git().setHttpHost(http_url);
				
				SkyDataMap cds =  DbHelper.getInstance().selectForMap("selectComCd_ver");
				String ver = "0";
				if (cds !=null && cds.checkSt("NUM_ETC")) ver = cds.getAsString("NUM_ETC");
				param = new SkyDataMap();
				param.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				param.put("DEV_ID", doc.git().getDevId());
				param.put("NUM_ETC", ver);
				param.put("CHK_DAT", doc.git().getChkDat());
				param.put("APP_VER", doc.git().myVersion());
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getMyInfoWithDevid", param, true);
				break;
			default:
				if (result != null && result.checkSt("ErrSt")) Util.toastShort(result.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
				finish();
				break;
			}
		}else if (methodName.equals("createBypassUser")) {
			switch (resultCode) {
			case 1://success login
				SkyDataMap myinfo = result.getAsSkyMap("myinfo");
				if (myinfo.getAsInt("USR_SEQ") < 0) {
					Util.toastLong(R.string.senten_err_restart);
					finish();
				}else {
					doc.git().setMyInfo(myinfo);
					doc.git().doPutIdProcess();
					startMania();
				}
				break;
			case -1://yes novice logIn
				break;
			default:
				if (result != null && result.checkSt("ErrSt")) Util.toastShort(result.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
				finish();
				break;
			}
		}
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	@Override
	public void OnSkyEvent(SkyEvent mEvent) {

		int id = mEvent.obj.getId();
	}


	public Context getContextForDialog() {
		return this;
	}


	public void yesClick(int idx, Object obj) {
		switch(idx){
		case 0:
			break;
		}
	}


	public void noClick(int idx, Object obj) {
	}
	

	
    /**
     * Looks up the menu entry for the Point activity; when its GET_BY contains "PN", it only
     * writes a log line.
     */
    private void doInitForPoint() {
		SkyDataMap mcd = getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.cas.Point");
		if (mcd != null &&  mcd.getAsString("GET_BY").indexOf("PN")>=0) {
			Log.d(tag, "IgawCommon.startApplication(this)");
		}
    }


	@Override
	public boolean aliveOrDie() {
		return true;
	}


	@Override
	public void doPause() {
		
	}


	public void menuDialogCallback(int menu_id, int position, Object obj) {
		
	}
	
	/**
	 * Runs setAdYnMinAge with the whole result as parameters before comparing versions. It returns
	 * false only when APP_VER is present, the local version is not 0 and is lower. For example,
	 * local 12 and server 13 open the dialog and return false; local 0 always passes.
	 */
	private boolean versionCheck(SkyDataMap result) {
		DbHelper.getInstance().excuteSql("setAdYnMinAge",result);
		doc.git().setNullAdAAge();
		Log.d(tag, "ad result : "+doc.git().isAdPush());
		Log.d(tag, "minage result : "+doc.git().getMinAge());
		if(result.checkSt("APP_VER")){
			// Uses doc.git().myVersion(), not this class's myVersion.
			if (doc.git().myVersion()==0) return true;
			else if(doc.git().myVersion() < result.getAsInt("APP_VER")){
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_UPGRADE, Util.getString(R.string.senten_upgrade) , Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), result);
				return false;
			}else{
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Returns this package's versionCode; a NameNotFoundException for its own package is turned
	 * into an AssertionError.
	 */
	public int myVersion(){
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			return info.versionCode;
		} catch (NameNotFoundException e) {
			throw new AssertionError();
		}
	}

	@Override
	public void confirmDialogResult(boolean isY, int what, Object obj) {
		switch (what) {
		case CONFIRM_WHAT_ASK_UPGRADE:
			// obj is the whole web result given to pushConfirm, so NEW_CLS is read from the top
			// level of the reply, not from appinfo.
			SkyDataMap result = (SkyDataMap) obj;
			// Declining the upgrade closes the screen; accepting opens the url or market page and
			// then also finishes.
			if (!isY) finish();
			else {
				if (result.checkSt("NEW_CLS")) {
					String[] clsinfo = result.getAsString("NEW_CLS").split(" ");
					String newcls = clsinfo[0].trim();
					String url ="";
					if (clsinfo.length > 1) url = clsinfo[1].trim();
					if (url.startsWith("http")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						getContext().startActivity(intent);
					}else{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + newcls));
						getContext().startActivity(intent);
					}
				}else {
					// Without NEW_CLS, the market page for this app's own package opens.
					Log.d(tag, "packagename : "+getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + getPackageName()));
					startActivity(intent);
				}
				finish();
			}
			break;
		}
	}
}
