/*
 * Holds app-wide state for one process as a lazily created singleton reached through git(), with
 * setApplication supplying the Application used for resources and package data. Most getters read
 * once from DbHelper queries, resources or saved doc data and then cache the value in a field;
 * setters write to the database and refresh that cache. The main menu list feeds the per-screen
 * settings map, which in turn drives the point-payment checks. User info, device id and push token
 * combine into the base parameters sent to the web service.
 */
package com.sky.and.mania;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.cas.InAppPay;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class doc {
	public static long lastFullAdSec;
	public String tag = getClass().getName();
	private static doc instance;
	/**
	 * When false, doPutIdProcess returns at once without starting its background task.
	 */
	public static boolean isputenable = true;
	private static Application application;
	private String my_usr_seq = null;
	public static boolean isOpenedPop;
	private String adYn = null;
	private int minage = -1;
	private String httphost = null;
	private static String chk_dat;

	private doc() {}

	private String bypass = null;

	/**
	 * Reads the resource flag once and caches it; only the exact string "true" counts as bypass.
	 */
	public boolean isByPass() {
		if (bypass == null) {
			bypass = application.getResources().getString(R.string.appflag_reg_bypass);
		}
		if ("true".equals(bypass)) {
			return true;
		}
		return false;
	}

	/**
	 * Each call builds a fresh instance, so every cached field from a previous instance is
	 * dropped.
	 */
	public static void setApplication(Application app) {
		application = app;
		instance = new doc();
	}

	public static Application getApplication() {
		return application;
	}

	/**
	 * Forces isAdPush and getMinAge to query the uid row again on their next call.
	 */
	public void setNullAdAAge() {
		adYn = null;
		minage = -1;
	}

	private ArrayList<String> redbrdseq = new ArrayList<String>(); //서버 시퀀스
	/**
	 * Records the sequence on its first call and returns false then; later calls with the same
	 * value return true. A null sequence is never recorded.
	 */
	public boolean isReadedBrd(String brd_seq) {
		if (brd_seq == null) { return false; }
		for(int i=0; i < redbrdseq.size(); i++){
			if(brd_seq.equals(redbrdseq.get(i))){
				return true;
			}
		}
		redbrdseq.add(brd_seq);
		return false;
	}

	/**
	 * Returns the cached menu entry whose MNU_CLS matches, so keys added here stay in the cached
	 * list. For example, MNU_ETC "TITLE=Chat|X" splits on '|' and then '=', giving TITLE="Chat"
	 * and X="". TITLE falls back to MNU_NM only when no pair sets it.
	 */
	public SkyDataMap getMemnuIntentAsSkyDataMap(String clsname) {
		SkyDataList mainmenulist = getMainMenus();
		Util.log("mainmenulist : " + mainmenulist);
		if (mainmenulist == null || mainmenulist.size() == 0) {
			return null;
		}
		if (Util.checkSt(clsname) == false) {
			return null;
		}
		boolean hastitle = false;
		for(int i=0; i < mainmenulist.size(); i++){
			if (mainmenulist.get(i).isEqual("MNU_CLS", clsname)) {
				SkyDataMap map;
				map = mainmenulist.get(i);
				if (map.checkSt("MNU_ETC")) {
					String[] vals = map.getAsString("MNU_ETC").split("\\|");
					for(int j=0; j < vals.length; j++){
						String[] onecol = vals[j].split("=");
						
						String key = onecol[0];
						String val = "";
						if (onecol.length > 1) {
							val = onecol[1];
						}
						map.put(key, val);
						if ("TITLE".equals(key)){
							hastitle = true;
						}
					}
				}
				if (hastitle == false) {
					map.put("TITLE", Util.getString(map.getAsString("MNU_NM")));
				}
				return map;
			}
		}
		return null;
	}

	public void setHttpHost(String url) {
		httphost = url;
		SkyDataMap map = new SkyDataMap();
		map.put("HTTP_URL", url);
		DbHelper.getInstance().excuteSql("setHttpHost", map);
	}

	/**
	 * Lookup order is the memory cache, then the stored HTTP_URL row, then the HttpHost resource;
	 * the first non-empty value is kept until setHttpHost replaces it.
	 */
	public String getHttpHost() {
		if (httphost == null) {
			SkyDataMap map = DbHelper.getInstance().selectForMap("selectHttpHost");
			if (map.checkSt("HTTP_URL")) {
				httphost = map.getAsString("HTTP_URL");
			}
			else {
				httphost = getApplication().getResources().getString(R.string.HttpHost);
			}
		}
		return httphost;
	}

	/**
	 * Push is off only when ETC1 is non-empty and not "Y"; a missing uid row or an empty ETC1
	 * yields "Y". The result is cached until setNullAdAAge.
	 */
	public boolean isAdPush() {
		if (adYn == null) {
			SkyDataMap uidmap = DbHelper.getInstance().selectForMap("getUid");
			if (uidmap != null
					&& (uidmap.checkSt("ETC1") && uidmap.isEqual("ETC1", "Y") == false)) {
				adYn = "N";
			}
			else {
				adYn = "Y";
			}
		}
		
		if (adYn.equals("Y")) {
			return true;
		}
		
		return false;
	}

	/**
	 * A negative field means not loaded yet; a missing uid row or an empty MIN_AGE gives 10.
	 */
	public int getMinAge() {
		if (minage < 0) {
			SkyDataMap uidmap = DbHelper.getInstance().selectForMap("getUid");
			if (uidmap == null
					|| uidmap.checkSt("MIN_AGE") == false) {
				minage = 10;
			}
			else {
				minage = uidmap.getAsInt("MIN_AGE");
			}
		}
		return minage;
	}

	private SkyDataList __menuinfo = null;
	/**
	 * Deletes all menu rows and inserts the new ones on a single writable connection, which is
	 * always closed. Database errors are swallowed, and the in-memory menu is rebuilt from the
	 * list either way.
	 */
	public void setMainMenus(SkyDataList list){
		//save DB
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		try{
			DbHelper.getInstance().excuteSql("deleteMainMenu",null,db,false);
			for(int i=0; i < list.size(); i++){
				DbHelper.getInstance().excuteSql("insertMainMenu",list.getAsMap(i),db,false);
				Util.log("insertMainMenu : "+list.getAsMap(i));
			}
		}
		catch(Exception e){

		}
		finally {
			if (db != null) {
				db.close();
			}
		}

		__menuinfo = genMainMenu(list);
	}

	private SkyDataMap __brdknds = null;
	/**
	 * Stores board kinds the same way as setMainMenus, then re-indexes the cache by BRD_KND_CD, so
	 * with duplicate codes the last entry wins.
	 */
	public void setBrdKnds(SkyDataList list){
		//save DB
		SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
		try{
			DbHelper.getInstance().excuteSql("deleteBrdKnds", null, db, false);
			for(int i=0; i < list.size(); i++){
				DbHelper.getInstance().excuteSql("insertBrdKnds", list.getAsMap(i), db, false);
			}
			
		}
		catch(Exception e){
			
		}
		finally {
			if (db != null) {
				db.close();
			}

		}

		if (__brdknds == null) {
			__brdknds = new SkyDataMap();
		}
		else {
			__brdknds.clear();
		}
		
		for(int i=0; i < list.size(); i++){
			__brdknds.put(list.get(i).getAsString("BRD_KND_CD"), list.get(i));
		}
	}

	public SkyDataMap getBrdKnd(String knd_cd) {
		// The empty map is assigned before the query, so if the query returns null the cache stays
		// empty and later calls return from it without querying again.
		if (__brdknds == null) {
			__brdknds = new SkyDataMap();
			SkyDataList list = DbHelper.getInstance().selectForList("getBrdKnds");
			if (list == null) {
				return null;
			}
			for(int i=0; i < list.size(); i++){
				__brdknds.put(list.get(i).getAsString("BRD_KND_CD"), list.get(i));
			}
		}
		return __brdknds.getAsSkyMap(knd_cd);
	}

	private SkyDataMap payinfo = new SkyDataMap();
	public SkyDataMap getPayinfo() {
		return payinfo;
	}

	/**
	 * A null map clears the pay data and the cached settings entry. Otherwise fields are merged
	 * into the existing map and TIM_SMP is stamped with the current time, which isPayed measures
	 * against.
	 */
	public void setPayinfo(SkyDataMap map) {
		if (map == null) {
			payinfo.clear();
			appflgmap = null;
			return;
		}

		payinfo.putAll(map);
		String timesmp = String.valueOf(Calendar.getInstance().getTimeInMillis());
		payinfo.put("TIM_SMP", timesmp);
		Log.d(tag, "payinfo : " + map.toString());
	}
	
	public boolean isPayed() {
		if (payinfo.isEqual("PAY_YN", "Y") == false) {
			return false;
		}

		String timesmpstr = payinfo.getAsString("TIM_SMP");
		Calendar cal = Calendar.getInstance();
		long nowtimesmp = cal.getTimeInMillis();
		long lasttimesmp = Long.parseLong(timesmpstr);
		// The subtraction and divisions are long arithmetic, so hours are truncated before the
		// float conversion; 7h59m gives 7 and expires, while 6h59m gives 6 and stays paid.
		float timdiff = (nowtimesmp - lasttimesmp) / 1000 / 60 / 60;

		if (timdiff > 6) {
			// Marks the flag as expired so later calls return false at once.
			payinfo.put("PAY_YN", "N");
			return false;
		}
		return true;
	}
	
	/**
	 * True only when the settings entry enables point pay, its PAY_PNT_AMT is zero or more, and
	 * the stored PNT balance is at least that amount.
	 */
	public boolean hasEnoughPnt() {
		SkyDataMap map = getAppflgmap();
		Log.d(tag, "setmap : " + map);
		Log.d(tag, "payinfo : " + payinfo);
		if (map == null) {
			return false;
		}
		
		if (map.isEqual("PAY_PNT", "Y") == false) {
			return false;
		}
		
		int amt = map.getAsInt("PAY_PNT_AMT");
		if (amt < 0) {
			return false;
		}
		
		if (amt <= payinfo.getAsInt("PNT")) {
			return true;
		}
		
		return false;
	}

	public boolean isPntPay() {
		SkyDataMap map = getAppflgmap();
		if (map == null) {
			return false;
		}

		if (map.isEqual("PAY_PNT", "Y")) {
			return true;
		}

		return false;
	}

	/**
	 * Returns -1 when there is no settings entry or point pay is off; otherwise returns
	 * PAY_PNT_AMT.
	 */
	public int getPayPnt() {
		SkyDataMap map = getAppflgmap();
		if (map == null) {
			return -1;
		}

		if (map.isEqual("PAY_PNT", "Y") == false) {
			return -1;
		}

		return map.getAsInt("PAY_PNT_AMT");
	}
	
	private SkyDataMap appflgmap = null;
	/**
	 * Caches the Setting screen's menu entry, including its parsed MNU_ETC keys; setPayinfo(null)
	 * resets it.
	 */
	private SkyDataMap getAppflgmap() {
		if (appflgmap == null) {
			appflgmap = getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.setting.Setting");
		}
		return appflgmap;
	}
	
	/**
	 * Uses the class named in the payActClass resource and falls back to InAppPay when that class
	 * cannot be loaded.
	 */
	public Class getPayActClass() {
		String className = getApplication().getResources().getString(R.string.payActClass);
		Class<?> cla = InAppPay.class;
		try {
			cla = Class.forName(className);
		} catch (Exception e) {
		}
		return cla;
	}

	/**
	 * Copies only the menu fields the app uses. The PhoneChat entry is left out unless the user's
	 * SEX is "M". MENU_IDX keeps the source index, so skipping an entry leaves a gap.
	 */
	private SkyDataList genMainMenu(SkyDataList list) {
		SkyDataList glist = new SkyDataList();
		for(int i=0; i < list.size(); i++){

			SkyDataMap map = new SkyDataMap();
			map.put("MNU_NM", list.get(i).getAsString("MNU_NM"));
			map.put("MNU_CLS", list.get(i).getAsString("MNU_CLS"));
			
			if (map.isEqual("MNU_CLS", "com.sky.and.mania.acts.etcs.PhoneChat")) {
				if (getMyInfo().isEqual("SEX", "M") == false) {
					continue;
				}
			}
			
			map.put("MNU_ETC", list.get(i).getAsString("MNU_ETC"));
			map.put("FIN_YN", list.get(i).getAsString("FIN_YN"));
			map.put("MENU_IDX", i);
			glist.add(map);
		}
		
		return glist;
	}

	/**
	 * An empty or missing table returns null without caching, so the next call queries again.
	 */
	public SkyDataList getMainMenus(){
		if (__menuinfo == null) {
			SkyDataList list = DbHelper.getInstance().selectForList("getMainMenu");
			if (list == null || list.size() == 0){
				return null;
			}
			__menuinfo = genMainMenu(list);
		}

		return __menuinfo;
	}

	/**
	 * Creates an instance without an Application if setApplication has not run yet.
	 */
	public static doc git() {
		if(instance == null){
			instance = new doc();
		}
		return instance;
	}

	/**
	 * Builds a new map on each call, so callers may add keys such as PUT_ID without changing
	 * shared state.
	 */
	public SkyDataMap getBaseParam() {
		SkyDataMap myinfo = getMyInfo();
		SkyDataMap bparam = new SkyDataMap();
		bparam.put("MNA_CD", application.getResources().getString(R.string.ManiaCode));
		bparam.put("USR_SEQ", myinfo.getAsString("USR_SEQ"));
		bparam.put("NICK", myinfo.getAsString("NICK"));
		bparam.put("SEX", myinfo.getAsString("SEX"));
		bparam.put("APP_VER", myVersion());
		bparam.put("PKG", getPkgName());
		return bparam;
	}

	private String pkgname = null;
	public String getPkgName(){
		if (pkgname == null) {
			pkgname = application.getPackageName();
		}

		return pkgname;
	}

	/**
	 * chk_dat is static, so once loaded or set it is shared by every instance.
	 */
	public String getChkDat() {
		if (chk_dat != null) {
			return chk_dat;
		}
		SkyDataMap uidmap = DbHelper.getInstance().selectForMap("getUid");
		chk_dat = uidmap.getAsString("CHK_DAT");
		return chk_dat;
	}

	public void setChkDat(String chkdat) {
		chk_dat = chkdat;
		SkyDataMap map = new SkyDataMap();
		map.put("CHK_DAT", chk_dat);
		DbHelper.getInstance().excuteSql("updateChkDat", map);
	}

	/**
	 * This overload skips empty values and writes through the caller's open connection, leaving
	 * its lifetime to the caller.
	 */
	public void setChkDat(String chkdat, SQLiteDatabase db) {
		if (Util.checkSt(chkdat) == false) {
			return;
		}
		chk_dat = chkdat;
		SkyDataMap map = new SkyDataMap();
		map.put("CHK_DAT", chk_dat);
		DbHelper.getInstance().excuteSql("updateChkDat", map, db, false);
	}

	/**
	 * Deletes the talk's count rows, then its talk rows, then runs cleanTlkcnt on the same
	 * connection; failures are swallowed and the connection is always closed.
	 */
	public void deleteTlkSeq(String tlkSeq) {
		SkyDataMap delmap = new SkyDataMap();
		delmap.put("TLK_SEQ", tlkSeq);

		SQLiteDatabase dbdb = DbHelper.getInstance().getWritableDatabase();
		try {
			DbHelper.getInstance().excuteSql("deleteTlkCnt_Tlkseq", delmap, dbdb, false);
			DbHelper.getInstance().excuteSql("deleteTlk_Tlkseq", delmap, dbdb, false);
			DbHelper.getInstance().excuteSql("cleanTlkcnt", null, dbdb, false);

		} catch (Exception e) {
		} finally {
			if (dbdb != null){ dbdb.close();}
		}
	}

	private SkyDataMap myinfo = null;

	/**
	 * After the update, the in-memory value is replaced by the row read back from the database,
	 * which is also saved to doc data.
	 */
	public void setMyInfo(SkyDataMap myinfo) {
		this.myinfo = myinfo;
		DbHelper.getInstance().excuteSql("updateMyinfo", this.myinfo);
		reloadMyInfo();
		Log.d(tag, git().getMyInfo().toString());
	}

	/**
	 * Negative stored volumes fall back to 80.
	 */
	public int getSndVolume() {
		int vol = getMyInfo().getAsInt("SND_VOL");
		if (vol < 0) {
			vol = 80;
		}
		return vol;
	}

	/**
	 * Sources are tried in order: the memory field, saved doc data "MI", then the database; each
	 * later source is used only if USR_SEQ is still empty. The caller receives a copy of the map,
	 * so edits to it leave the cache unchanged. The call also refreshes the sequence that isMe
	 * compares against.
	 */
	public SkyDataMap getMyInfo() {
		if (myinfo == null || myinfo.checkSt("USR_SEQ") == false) {
			myinfo = Util.getDocDatAsMap("MI");
		}
		
		if (myinfo == null || myinfo.checkSt("USR_SEQ") == false) {
			myinfo = DbHelper.getInstance().selectForMap("getMyInfo");
		}

		my_usr_seq = myinfo.getAsString("USR_SEQ");
		SkyDataMap rtnmap = new SkyDataMap();
		rtnmap.putAll(myinfo);
		return rtnmap;
	}

	public boolean isMe(SkyDataMap bmap) {
		return isMe(bmap, "USR_SEQ");
	}

	/**
	 * Loads user info first when the cached sequence is unset.
	 */
	public boolean isMe(SkyDataMap bmap, String keyname) {
		if (bmap == null) {
			return false;
		}
		if (my_usr_seq == null) {
			getMyInfo();
		}
		return bmap.isEqual(keyname, my_usr_seq);
	}

	/**
	 * Unlike getMyInfo, always queries the database and overwrites the saved "MI" doc data.
	 */
	public SkyDataMap reloadMyInfo() {
		myinfo = DbHelper.getInstance().selectForMap("getMyInfo");
		Util.saveDocDat("MI", myinfo);
		SkyDataMap rtnmap = new SkyDataMap();
		rtnmap.putAll(myinfo);
		Util.log("reloadMyInfo : " + rtnmap);
		return rtnmap;
	}

	/**
	 * A stored id that starts with "Neo_" is reused. Otherwise the id is built from ANDROID_ID
	 * plus the Build serial when reflection can read it, hashed into a UUID, prefixed with "Neo_",
	 * and stored.
	 */
	public String getDevId(){
		SkyDataMap udidmap = DbHelper.getInstance().selectForMap("getUid");
		if(udidmap.checkSt("DEV_ID") && udidmap.getAsString("DEV_ID").startsWith("Neo_")){
			return udidmap.getAsString("DEV_ID");
		}
		
		udidmap = new SkyDataMap();

		StringBuffer sbuff = new StringBuffer();
		sbuff.append(Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
		try {
            final String REFLECTED_SERIAL_FIELD = "SERIAL";
            String devicesn = (String) Build.class.getField(REFLECTED_SERIAL_FIELD).get(null);
            if (devicesn != null) {
                sbuff.append(devicesn);
            }
        } catch (Exception e) {
            // ignored
        }
		Log.i(tag,sbuff.toString());

		// Finally save as SkyDataMap "Neo_" + UDID
		String udidStr = sbuff.toString();
		// Both UUID halves come from the same 32-bit string hash, so equal device strings always
		// produce the same id.
		UUID uuid = new UUID(udidStr.hashCode(), ((long)udidStr.hashCode() << 32));
		udidmap.put("DEV_ID", "Neo_"+uuid);
		Log.i(tag, "devid : "+udidmap);
		DbHelper.getInstance().excuteSql("updateDevId", udidmap, true);
		return udidmap.getAsString("DEV_ID");
	}

	/**
	 * Returns true only when the server id is non-empty and equals the locally stored PUT_ID; on a
	 * mismatch the local id is deleted, so the next doPutIdProcess fetches a new token.
	 */
	public boolean checkPutId(String put_id) {
		Log.d(tag, "public boolean checkPutId(String put_id)");
		Log.d(tag, "server putid : " + put_id);
		
		if (Util.checkSt(put_id) == false) {
			Log.d(tag, "server put_id is invalid!!!");
			return false;
		}
		
		SkyDataMap putidmap = DbHelper.getInstance().selectForMap("selectPutId");
		Log.d(tag, "local putid : " + putidmap);
		if (putidmap == null){
			Log.d(tag, "local put_id is invalid!!!");
			return false;
		}

		if (putidmap.isEqual("PUT_ID", put_id)) {
			Log.d(tag, "Putid is valid and same!!!");
			return true;
		}
		
		DbHelper.getInstance().excuteSql("deletePutId");
		return false;
	}

	public void doPutIdProcess() {
		if (isputenable == false) {
			return;
		}
		// Database and token work run in the background, and the server call runs in
		// onPostExecute. Nothing happens until user info has a USR_SEQ of 1 or more.
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... arg0) {
				boolean alreadyFromLocal = false;
				
				String registrationId = "";
				SkyDataMap putidmap = DbHelper.getInstance().selectForMap("selectPutId");

				SkyDataMap myinfomap = doc.git().getMyInfo();
				if (myinfomap == null || myinfomap.getAsInt("USR_SEQ") < 1) {
					Log.d(tag, "myinfo is not setted yet. gcm reg don't try");
					return "";
				}
				
				// A locally stored token is reused and not saved again; only a newly fetched token
				// is written with updatePutId.
				if (putidmap != null && putidmap.checkSt("PUT_ID")) {
					registrationId = putidmap.getAsString("PUT_ID");
					alreadyFromLocal = true;
				}
				else {
					try {
						registrationId = FirebaseInstanceId.getInstance().getToken();
					} catch (Exception e) {
						Log.d("Util", e.getMessage());
						e.printStackTrace();
					}
				}
				Log.d("doc", "Registration id : "+registrationId + ", formlocal : " + alreadyFromLocal);
				
				if(Util.checkSt(registrationId) &&
						alreadyFromLocal == false){
					// We only do if Server API Access with RegistrationId is NOT from local
					SkyDataMap params = doc.git().getBaseParam();

					if (params == null) {
						return registrationId;
					}

					params.put("PUT_ID", registrationId);
					DbHelper.getInstance().excuteSql("updatePutId", params, true);
				}

				return registrationId;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null || result.trim().equals("")) {
					return;
				}

				// Any non-empty token, whether local or new, is sent to the server together with
				// the device id.
				SkyDataMap params = doc.git().getBaseParam();
				if (params == null) {
					return;
				}

				params.put("PUT_ID", result);
				params.put("DEV_ID", doc.git().getDevId());
				SkyWebServiceCaller.webServiceAction(null, "maniam", "setPutId", params, false);
			}
			
		}.execute(null, null, null);
	}

	private int version = 0;
	/**
	 * Zero means not yet read, so a failed package lookup is retried on the next call.
	 */
	public int myVersion() {
		if (version != 0) {
			return version;
		}
		
		PackageManager pm = application.getPackageManager();
		PackageInfo pif = null;
		try {
			pif = pm.getPackageInfo(application.getPackageName(), 0);
			version = pif.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}

}
