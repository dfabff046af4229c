/*
 * Abstract base activity that builds a sliding main menu, checks permissions and login, and routes
 * navigation between the app's menu screens. Subclasses supply the doResume, doPause,
 * doWebResultCallback, OnSkyEvent and aliveOrDie hooks, which this class calls from its lifecycle
 * and web callback. onResume runs a fixed sequence: restart check, permission check, login check,
 * pending pop-notice navigation, wake lock, registration as the static current activity, drawer
 * and badge refresh, doResume, and then a timed NoticeView popup. Menu entries come from
 * doc.git().getMainMenus() and are turned into intents by getMenuActivityIntent, which parses
 * MNU_ETC into extras. makeSlideMenu must run before the drawer-dependent paths, because it alone
 * sets showMainMenu and creates _left_main_menu and __madapter.
 */
package com.sky.and.mania;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.Starter;
import com.sky.and.mania.acts.common.WebShow;
import com.sky.and.mania.acts.etcs.NoticeView;
import com.sky.and.mania.acts.etcs.PermissionAct;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.widget.MainMenuAdapter;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.net.WebServiceCallback;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.ImageViewSquare;

import java.util.Calendar;

@SuppressWarnings("ConstantConditions")
public abstract class CommonActivity extends Activity implements OnSkyListener, WebServiceCallback, View.OnClickListener, ChangImgLoaderInterface, LocationObsInterface
{
	/**
	 * Built from the runtime class, so each subclass logs under its own name; it is also the
	 * wake-lock tag.
	 */
	public String tag = getClass().getName();

	/**
	 * Static, so it is shared by all activities: when true, the next onResume with a drawer opens
	 * the pop-notice menu once and then clears the flag.
	 */
	public static boolean needAfterPop = false;
	/**
	 * Only makeSlideMenu sets this, and it guards the uses of _left_main_menu in onResume, onClick
	 * and onConfigurationChanged.
	 */
	protected boolean showMainMenu = false;

	@Override
	public abstract void OnSkyEvent(SkyEvent event);
	public abstract void doResume();
	public abstract void doPause();
	public abstract void doWebResultCallback(String uri, String command , int result_code, SkyDataMap map , SkyDataMap opt);
	/**
	 * Returning false makes onResume and checkAliveOrDie finish the activity.
	 */
	public abstract boolean aliveOrDie();
	protected boolean isCanBeforeLogin() { return false; }

	/**
	 * When true, onResume acquires a screen-bright wake lock, and onPause releases it.
	 */
	protected boolean isScreenLock = false;
	private PowerManager.WakeLock 	wakeLock = null;
	protected SlidingMenu _left_main_menu = null;
	protected MainMenuAdapter __madapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Each new activity clears message notifications and calls PermissionAct.setLastNull
		// before any resume-time permission check.
		PushProcessor.git().clearMsgNoti();
		PermissionAct.setLastNull();
	}

	@Override
	public Context getContext()
	{
		return this;
	}

	/**
	 * Static flag set by setRestartApp. While it is set, each resumed activity other than Starter
	 * finishes itself, and resuming Starter clears it.
	 */
	private static boolean isRestarting = false;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public static void setRestartApp()
	{
		isRestarting = true;
	}

	/**
	 * Reads unread counts from the getBadgeInfo query and writes a badge onto four menu entries.
	 * Talk shows the count itself, for example TLK_UN_RED_NUM 3 gives "3", while the others show
	 * "N". A zero count clears the badge. It does nothing before makeSlideMenu has built the
	 * adapter, or when the query returns null.
	 */
	public void touchBadge(){
		if(__madapter==null)
			return;
		SkyDataMap sf_menu = __madapter.getClassMenu("com.sky.and.mania.acts.etcs.Suggest");
		SkyDataMap tk_menu = __madapter.getClassMenu("com.sky.and.mania.acts.talk.Talk");
		SkyDataMap ct_menu = __madapter.getClassMenu("com.sky.and.mania.acts.chat.Chat");
		SkyDataMap nm_menu = __madapter.getClassMenu("com.sky.and.mania.acts.nmc.Nmc");
		SkyDataMap cnt = DbHelper.getInstance().selectForMap("getBadgeInfo");
		if(cnt==null)
			return;
		boolean mnew = false;

		if(tk_menu!=null){
			if(cnt.getAsInt("TLK_UN_RED_NUM")>0){
				tk_menu.put("badge", cnt.getAsString("TLK_UN_RED_NUM"));
				mnew = true;
			}else{
				tk_menu.put("badge", "");
			}
		}

		if(sf_menu!=null){
			if(cnt.getAsInt("APP_UN_RED_NUM")>0){
				sf_menu.put("badge", "N");
				mnew = true;
			}else{
				sf_menu.put("badge", "");
			}
		}
		if(ct_menu !=null){
			if(cnt.getAsInt("CHT_UN_RED_NUM")>0){
				ct_menu.put("badge", "N");
				mnew = true;
			}else{
				ct_menu.put("badge", "");
			}
		}

		if(nm_menu !=null){
			if(cnt.getAsInt("NMC_UN_RED_NUM")>0){
				nm_menu.put("badge", "N");
				mnew = true;
			}else{
				nm_menu.put("badge", "");
			}
		}

		// The badges were written into the menu maps, so the adapter must rebuild for them to
		// appear. The header icon switches to the checked image if any count was positive.
		__madapter.rebuildView();
		if(findViewById(R.id.hdrMenu)!=null) {
			if (mnew)
				((ImageView) findViewById(R.id.hdrMenu)).setImageResource(R.drawable.hdr_menu_check);
			else
				((ImageView) findViewById(R.id.hdrMenu)).setImageResource(R.drawable.hdr_menu);
		}
	}

	/**
	 * True only when the Setting menu entry has PAY_YN "Y" and tgt is found in PAY_TARGET at an
	 * index above zero. For example, PAY_TARGET ",CHAT" with tgt "CHAT" gives index 1 and returns
	 * true.
	 */
	public boolean isPay(String tgt)
	{
		SkyDataMap mnu = getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.setting.Setting");
		if(mnu==null)
			return false;
		if(!mnu.isEqual("PAY_YN", "Y"))
			return false;
		String tgt_str = mnu.getAsString("PAY_TARGET");
		if(tgt_str==null)
			return false;
		if(tgt_str==null)
			return false;
		if(tgt_str.indexOf(tgt)>0)
			return true;
		else
			return false;
	}

	/**
	 * setMenu must come before any getMenu().findViewById call, since those views come from the
	 * slide_menu layout. The adapter lists getMainMenuList, which is never null.
	 */
	protected void makeSlideMenu()
	{
		// configure the SlidingMenu
		_left_main_menu = new SlidingMenu(this);
		_left_main_menu.setMode(SlidingMenu.LEFT);
		_left_main_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		_left_main_menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		_left_main_menu.setBehindWidthRes(R.dimen.slidingmenu_width);
		_left_main_menu.setFadeDegree(0.35f);
		_left_main_menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		_left_main_menu.setMenu(R.layout.slide_menu);

		SkyDataMap myInf = doc.git().getMyInfo();

		_left_main_menu.getMenu().findViewById(R.id.butMSModify).setOnClickListener(this);
		((TextView)_left_main_menu.getMenu().findViewById(R.id.tvNick)).setText(myInf.getAsString("NICK")+"/"+(myInf.isEqual("SEX", "M") ? Util.getString(R.string.word_male): Util.getString(R.string.word_female)));
		((TextView)_left_main_menu.getMenu().findViewById(R.id.tvUsrsts)).setText(myInf.getAsString("USR_STS_ST"));
		// In bypass mode the nickname replaces the nick/sex text set just above.
		if(doc.git().isByPass())
			((TextView)_left_main_menu.getMenu().findViewById(R.id.tvNick)).setText(myInf.getAsString("NICK"));

		SkyDataList mlist = getMainMenuList();
		LinearLayout lay = (LinearLayout)_left_main_menu.getMenu().findViewById(R.id.layMenu);
		__madapter = new MainMenuAdapter(this, lay);
		__madapter.setList(mlist);

		_left_main_menu.getMenu().findViewById(R.id.butMSModify).setOnClickListener(this);
		_left_main_menu.getMenu().findViewById(R.id.layMSUseRule).setOnClickListener(this);
		_left_main_menu.getMenu().findViewById(R.id.layMSPrivate).setOnClickListener(this);

		ImageView iv = (ImageView)_left_main_menu.getMenu().findViewById(R.id.ivUsrPrf);
		if(doc.git().isByPass())
			iv.setImageResource(R.drawable.sel_sex_male);
		else
			ChangImgLoader.getInstance().addToList(myInf.getAsString("USR_SEQ"), iv, R.string.prfThumbImgUrl, this, 150);

		ImageViewSquare iv2 = (ImageViewSquare)_left_main_menu.getMenu().findViewById(R.id.ivBack);
		// Keeps the background view at a 9:8 width-to-height ratio.
		iv2.setRatio(9,8);
		ChangImgLoader.getInstance().addToList(myInf.getAsString("USR_SEQ"), iv2, R.string.BkgImgUrl, this, 250);
		iv2.setOnClickListener(this);

		showMainMenu = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The options-menu key toggles the drawer instead. Returning false keeps any options menu
		// from showing.
		if (_left_main_menu == null)
			return false;
		_left_main_menu.toggle();
		return false;
	}

	/**
	 * Linear search that returns the first main-menu entry whose MNU_CLS equals the given class
	 * name, or null.
	 */
	public SkyDataMap getMainMenuWithClass(String mnu_class) {
		if (mnu_class == null)
			return null;
		SkyDataList ll = doc.git().getMainMenus();
		if (ll == null || ll.size() == 0)
			return null;

		for (int i=0; i<ll.size(); i++)
			if (ll.get(i).isEqual("MNU_CLS", mnu_class))
				return ll.get(i);

		return null;
	}

	/**
	 * Never returns null; an absent or empty list from doc.git() becomes a new empty list.
	 */
	public SkyDataList getMainMenuList(){
		if(doc.git().getMainMenus()==null || doc.git().getMainMenus().size()==0)
			return new SkyDataList();
		return doc.git().getMainMenus();
	}

	/**
	 * Expects makeSlideMenu to have run, because _left_main_menu is dereferenced below. If
	 * startActivity throws, an upgrade toast is shown and the current screen stays.
	 */
	public void mainMenuActReal(SkyDataMap mnu)
	{
		if(mnu==null)
			return;
		Log.d(tag, "Going to : " + mnu.toString());
		// Skips navigation to the screen already shown. For example, menu MENU_IDX 2 against an
		// intent extra of 2 returns early; an intent without the extra reads -1.
		if (mnu != null && mnu.getAsInt("MENU_IDX") == getIntent().getIntExtra("MENU_IDX", -1))
			return;

		Intent aIntent = getMenuActivityIntent(mnu);
		if (aIntent == null)
			return;

		if (_left_main_menu.isMenuShowing())
			_left_main_menu.toggle(false);

		try {
			startActivity(aIntent);
		} catch (Exception e) {
			Util.toastLong(R.string.senten_upgrade_app);
			return ;
		}

		// With FIN_YN "Y" the current screen closes without animation, unless the target is this
		// same class.
		if (mnu.isEqual("FIN_YN", "Y") && !getClass().getName().equals(aIntent.getComponent().getClassName())) {
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Lets the current activity check whether it may stay alive.
	 */
	public static void generateAorD()
	{
		// Casts the registered activity to CommonActivity, so only CommonActivity instances should
		// be passed to setCurrentAct.
		if(cact!=null)
			((CommonActivity)cact).checkAliveOrDie();
	}

	/**
	 * Sets the cur act.
	 *
	 * @param act the new cur act
	 */
	public static void setCurrentAct(Activity act)
	{
		cact = act;
	}

	/**
	 * Reset cur act.
	 *
	 * @param act the act
	 */
	public static void resetCurrentAct(Activity act)
	{
		// Clears the slot only if it still holds this activity, so one activity's pause can't wipe
		// another's later registration.
		if(cact==act)cact = null;
	}

	/** The currently resumed activity. */
	private static Activity cact = null;

	/**
	 * Gets the cur act.
	 *
	 * @return the cur act
	 */
	public static Activity getCurrentAct(){
		return cact;
	}

	/**
	 * Opens the first menu entry. The current activity finishes only when it is a different class
	 * from that entry.
	 */
	protected void goToHomeAndMyFinish(){
		Intent fin = getFirstMenuIntent();
		Util.log("goToHomeAndMyFinish firintent : "+fin);

		if(fin==null)
			return;
		startActivity(fin);
		// Finishing when the classes match would close the very screen the intent brings forward.
		if(!getClass().getName().equals(fin.getComponent().getClassName())){
			finish();
			overridePendingTransition(0, 0);
		}
	}

	private Intent getFirstMenuIntent()
	{
		SkyDataList ls = getMainMenuList();
		if(ls==null || ls.size()==0)
			return null;

		return getMenuActivityIntent(ls.get(0));
	}

	/**
	 * Returns null when MNU_CLS can't be loaded or when the entry is the screen already shown.
	 * MNU_ETC is split on "|" and then "=". For example, "TITLE=News|TYPE=2|X" gives the extras
	 * TITLE "News", TYPE "2" and X "". In "a=b=c" only "b" is kept as the value.
	 */
	protected Intent getMenuActivityIntent(SkyDataMap mmap){

		Class<?> cls = null;
		try{
			cls = Class.forName(mmap.getAsString("MNU_CLS"));
		}catch(Exception e){
			return null;
		}

		if (mmap.getAsInt("MENU_IDX") == getIntent().getIntExtra("MENU_IDX", -1))
			return null;

		Intent aIntent = new Intent(this, cls);
		aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		boolean hasTitle = false;
		if (mmap.checkSt("MNU_ETC")) {
			String[] etc = mmap.getAsString("MNU_ETC").split("\\|");
			for (int i = 0; i < etc.length; i++) {
				String[] par = etc[i].split("=");
				String key = par[0];
				String val = "";
				if (par.length > 1)
					val = par[1];
				aIntent.putExtra(key, val);
				if ("TITLE".equals(key))
					hasTitle = true;
			}
		}

		// 이름이 설정되지 않았을 경우 이름을 임의로 설정한다. (MNU_ETC에 TITLE 이 없을 경우)
		if(!hasTitle)
			aIntent.putExtra("TITLE", Util.getString(mmap.getAsString("MNU_NM")));

		// TAB_IDX is passed as an int, and only when the entry has a non-empty value.
		if(mmap.checkSt("TAB_IDX"))
			aIntent.putExtra("TAB_IDX", mmap.getAsInt("TAB_IDX"));

		aIntent.putExtra("MENU_IDX", mmap.getAsInt("MENU_IDX"));
		return aIntent;
	}

	/**
	 * Like goToHomeAndMyFinish, but it never finishes the current activity.
	 */
	protected void goToHome()
	{
		Intent aIntent = getFirstMenuIntent();
		if (aIntent != null)
			startActivity(aIntent);
	}

	/**
	 * Acts only once the drawer exists. Each branch closes the drawer first. The terms and privacy
	 * links open WebShow on the HTTP host with this app's ManiaCode.
	 */
	@Override
	public void onClick(View view) {
		if(showMainMenu){
			int vid=view.getId();
			String url;
			if(vid==R.id.layMSUseRule) {
				_left_main_menu.toggle(false);
				url = doc.git().getHttpHost() + "/etcs/mob_agree.sky?MNA_CD="+getResources().getString(R.string.ManiaCode);
				Intent it = new Intent(this, WebShow.class);
				it.putExtra("url", url);
				it.putExtra("title", Util.getString(R.string.phase_use_rule));
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(it);
			}else if(vid==R.id.butMSModify) {
				_left_main_menu.toggle(false);
				Intent it = new Intent(this, MyInfo.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(it);
			}else if(vid==R.id.layMSPrivate) {
				_left_main_menu.toggle(false);
				url = doc.git().getHttpHost() + "/etcs/mob_private.sky?MNA_CD="+getResources().getString(R.string.ManiaCode);
				Intent it = new Intent(this, WebShow.class);
				it.putExtra("url", url);
				it.putExtra("title", Util.getString(R.string.phase_private_rule));
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(it);
			}else if(vid==R.id.ivBack){
				_left_main_menu.toggle(false);
				// In bypass mode a tap on the background only closes the drawer.
				if(doc.git().isByPass())
					return;
				Intent it = new Intent(this, MyInfo.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(it);
			}
		}
	}

	/**
	 * For a nested or anonymous subclass, this returns the enclosing class name, so the MNU_CLS
	 * lookup matches the top-level screen.
	 */
	private String getMyClassName(){
		Class<?> par=getClass().getEnclosingClass();
		if(par!=null)
			return par.getName();
		return getClass().getName();
	}

	protected SkyDataMap getMyMemnuIntentAsSkyDataMap(){
		return getMemnuIntentAsSkyDataMap(getMyClassName());
	}
	/**
	 * 메뉴 인터넷 클래스명을 인수로 호출하여 메뉴정보데이타를 불러온다
	 */
	public SkyDataMap getMemnuIntentAsSkyDataMap(String str_cls_name){

		// Unlike getMenuActivityIntent, this writes the parsed MNU_ETC pairs and the fallback
		// TITLE into the matching list entry itself rather than into a new map. It returns null
		// for an empty list, a blank name or no match.
		SkyDataList l = getMainMenuList();
		if(l==null || l.size()==0)
			return null;

		if(Util.checkSt(str_cls_name)){
			boolean hasTitle = false;
			for(int i=0; i<l.size(); i++){
				if(l.get(i).isEqual("MNU_CLS", str_cls_name)){
					SkyDataMap sm = l.get(i);

					if (sm.checkSt("MNU_ETC")) {
						String[] etc = sm.getAsString("MNU_ETC").split("\\|");
						for (int idx = 0; idx < etc.length; idx++) {
							String[] par = etc[idx].split("=");
							String key = par[0];
							String val = "";
							if (par.length > 1)
								val = par[1];
							sm.put(key, val);
							if ("TITLE".equals(key))
								hasTitle = true;
						}
					}

					// 이름이 설정되지 않았을 경우 이름을 임의로 설정한다. (MNU_ETC에 TITLE 이 없을 경우)
					if(!hasTitle)
						sm.put("TITLE", Util.getString(sm.getAsString("MNU_NM")));

					return sm;
				}
			}
		}
		return null;
	}

	@Override
	protected void onResume() {

		super.onResume();
		Log.d(tag, getClass().getName());

		// Starter is the one activity that clears isRestarting. finish() only schedules the close,
		// so the rest of onResume still runs after it.
		final boolean stt_act = this instanceof Starter;

		if (stt_act) {
			isRestarting = false;
		}
		if (isRestarting)
			finish();


		// When returning from the permission screen with required permissions still missing,
		// Starter quits with a toast. Other screens go to the first menu, or finish when they are
		// that menu or no menu exists. Optional permissions that are missing only raise a warning
		// toast.
		if (PermissionAct.isLastActivity(this)) {
			if (!PermissionAct.hasNeedPermission(this)) {
				if (stt_act){
					Util.toastLong(Util.getString(R.string.permission_quitbyperms));
					finish();
				}else {
					Intent fin = getFirstMenuIntent();
					if (fin == null || getClass().getName().equals(fin.getComponent().getClassName()))
						finish();
					else
						goToHomeAndMyFinish();
				}

				return;
			}else if(!PermissionAct.hasAllPermission(this))
				Util.toastLong(Util.getString(R.string.permission_limitedbyperms));
		}else {
			// Otherwise any missing permission sends the user to PermissionAct, naming this class
			// in the ACT extra, and stops the resume.
			if(!PermissionAct.hasAllPermission(this)){
				Intent it = new Intent(this, PermissionAct.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				it.putExtra("ACT", getClass().getName());
				startActivity(it);
				return;
			}
		}

		if(showMainMenu) {
			SkyDataMap dmap = doc.git().getMyInfo();
			// A USR_SEQ below 1 is treated as no logged-in user, and the screen exits.
			if (dmap.getAsInt("USR_SEQ") < 1) {
				Util.toastShort(R.string.senten_app_exiting);
				finish();
				return;
			}
		}

		// A WEB_URL target opens in an external viewer and mnu is nulled, so no menu navigation
		// follows. A menu target navigates and skips the rest of onResume.
		if(showMainMenu && needAfterPop){
			SkyDataMap docs = Util.getDocDatAsMap("appinfo");

			SkyDataMap mnu = getPopNotiMenu(docs);

			if (mnu != null && mnu.checkSt("WEB_URL")){
				Uri uri = Uri.parse(mnu.getAsString("WEB_URL"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
				mnu=null;
			}
			needAfterPop = false;
			if(mnu!=null){
				mainMenuActReal(mnu);
				return ;
			}
		}

		if(isScreenLock){
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tag);
			wakeLock.acquire();
		}
		if(!aliveOrDie())
			finish();

		// Registration comes after the checks that may leave early, so a screen that redirected
		// itself is not recorded as current.
		setCurrentAct(this);

		// The drawer header is refreshed on every resume so that changes to the user info and
		// badges show up.
		if(showMainMenu) {
			SkyDataMap myInf = doc.git().getMyInfo();
			((TextView) _left_main_menu.getMenu().findViewById(R.id.tvNick)).setText(myInf.getAsString("NICK") + "/" + (myInf.isEqual("SEX", "M") ? Util.getString(R.string.word_male) : Util.getString(R.string.word_female)));
			((TextView) _left_main_menu.getMenu().findViewById(R.id.tvUsrsts)).setText(myInf.getAsString("USR_STS_ST"));
			if(doc.git().isByPass())
				((TextView) _left_main_menu.getMenu().findViewById(R.id.tvNick)).setText(myInf.getAsString("NICK"));

			ImageView iv = (ImageView) _left_main_menu.getMenu().findViewById(R.id.ivUsrPrf);
			ChangImgLoader.getInstance().addToList(myInf.getAsString("USR_SEQ"), iv, R.string.prfThumbImgUrl, this, 150);

			ImageViewSquare iv2 = (ImageViewSquare) _left_main_menu.getMenu().findViewById(R.id.ivBack);
			ChangImgLoader.getInstance().addToList(myInf.getAsString("USR_SEQ"), iv2, R.string.BkgImgUrl, this, 250);

			touchBadge();
		}
		doResume();

		// The timed notice applies only to screens with a drawer and only when appinfo has NOTI_YN
		// "Y". It is skipped when its target menu is the current screen.
		if(!showMainMenu)return;
		SkyDataMap docs = Util.getDocDatAsMap("appinfo");
		if(docs==null || !docs.isEqual("NOTI_YN", "Y"))return;

		SkyDataMap mnu = getPopNotiMenu(docs);

		if (mnu != null && !mnu.checkSt("WEB_URL") && mnu.getAsInt("MENU_IDX") == getIntent().getIntExtra("MENU_IDX", -1)) return;
		// A missing LST_POP_MIL counts as 0, so the first check always shows the notice. A
		// NOTI_HOR below 1 means 24 hours; for example, 6 hours requires more than 21,600,000 ms
		// since the last popup.
		long beflp = 0L;
		if(docs.checkSt("LST_POP_MIL")){
			beflp = Long.parseLong(docs.getAsString("LST_POP_MIL"));
		}

		int hour = docs.getAsInt("NOTI_HOR");
		if(hour < 1) hour = 24;
		long mtm = Calendar.getInstance().getTimeInMillis();

		if((mtm - beflp) > (hour * 60 * 60 * 1000)){
			// The popup time is saved before NoticeView starts, so resumes inside the interval
			// skip it.
			docs.put("LST_POP_MIL", String.valueOf(Calendar.getInstance().getTimeInMillis()));
			Util.saveDocDat("appinfo", docs);
			doc.lastFullAdSec = Calendar.getInstance().getTimeInMillis();
			Intent it = new Intent(this, NoticeView.class);
			it.putExtra("appinfo", docs.toTransString());
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(it);
		}

	}

	/**
	 * If NOTI_MNU starts with "http", the result is a map holding only WEB_URL. Otherwise NOTI_MNU
	 * reads "index&tab" with a 1-based index; for example, "3&1" returns the third menu entry with
	 * TAB_IDX set to "1". A non-numeric or out-of-range index gives null. NOTI_CLS is looked up
	 * through __madapter instead.
	 */
	private SkyDataMap getPopNotiMenu(SkyDataMap appinfo){
		SkyDataMap mnu=null;
		if(appinfo==null)
			return null;
		mnu = null;
		if(appinfo.checkSt("NOTI_MNU")){
			if(appinfo.getAsString("NOTI_MNU").startsWith("http")){
				SkyDataMap ms = new SkyDataMap();
				ms.put("WEB_URL", appinfo.getAsString("NOTI_MNU"));
				return ms;
			}else{
				String [] mna = appinfo.getAsString("NOTI_MNU").split("&");
				int imna = -1;
				try{
					imna = Integer.parseInt(mna[0]);
				}catch(Exception e){}
				if(imna>0){
					SkyDataList mlist =getMainMenuList();
					if(mlist.size()>=imna){
						if(mna.length>1)
							mlist.get(imna-1).put("TAB_IDX", mna[1]);
						return mlist.get(imna-1);
					}
				}
			}
		}else if(appinfo.checkSt("NOTI_CLS")){
			return __madapter.getClassMenu(appinfo.getAsString("NOTI_CLS"));
		}

		return mnu;
	}

	@Override
	protected void onPause() {
		// Releases the wake lock, hides the soft keyboard, and unregisters this activity as
		// current and as a location observer, all before doPause and super.onPause.
		if(wakeLock!=null){
			try{wakeLock.release();}catch(Exception e){}
			wakeLock=null;
		}
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		resetCurrentAct(this);
		LocationWorker.getInstance().removeLocationObserver(this);
		doPause();
		super.onPause();
	}

	public void checkAliveOrDie() {
		if (!aliveOrDie())
			finish();
	}
	/**
	 * Only logs the received push data.
	 */
	public void pushMsgFromPush(SkyDataMap ret) {
		Log.d(tag, ret+"");
	}
	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// The drawer width resource is reapplied, since the dimension can differ in the new
		// configuration.
		if(showMainMenu)
			_left_main_menu.setBehindWidthRes(R.dimen.slidingmenu_width);
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void LocationChanged(Location location) {

	}

	/**
	 * Profile thumbnails and SNS profile images are cropped to circles; other images pass through
	 * unchanged.
	 */
	@Override
	public Bitmap changImgGenProcessor(Bitmap source, int usingKey){
		if (usingKey==R.string.prfThumbImgUrl)
			return Util.getCircledBitmap(source);
		else if(usingKey==R.string.snsPrfImgUrl)
			return Util.getCircledBitmap(source);
		else
			return source;
	}

	/**
	 * Background images share the profile lifetime, emoticon icons use the permanent lifetime, and
	 * any other key gets the default.
	 */
	@Override
	public int changCacheSecond(int usingKey){
		if (usingKey==R.string.prfThumbImgUrl)
			return getResources().getInteger(R.integer.prfImgAliveSeconds);
		else if(usingKey==R.string.BkgImgUrl)
			return getResources().getInteger(R.integer.prfImgAliveSeconds);
		else if(usingKey==R.string.emoIcoUrl)
			return getResources().getInteger(R.integer.permanentImgAliveSeconds);
		else
			return getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	/**
	 * The loaded bitmap is applied only to ImageView senders. A null bitmap leaves the view
	 * unchanged.
	 */
	@Override
	public void changAfterApplyProcess(Bitmap source, View sender, int usingKey) {
		if(!(sender instanceof View))
			return;
		View v = (View)sender;
		if(source!=null && v!=null){
			if(sender instanceof ImageView){
				((ImageView)v).setImageBitmap(source);
				v.requestLayout();
			}
		}
	}

	public void checkMyPayInfo()
	{
		// The reply returns through webResultCallback under the method name "__checkPayPnt".
		SkyWebServiceCaller.webServiceAction(this, "cas", "__checkPayPnt", doc.git().getBaseParam(), true);
	}

	/**
	 * A negative point count sends nothing. Otherwise the base parameters plus PNT are encrypted
	 * with a freshly made key and sent as DATA, with that key as TOKEN.
	 */
	public void consumePntForPay()
	{
		SkyDataMap sm = doc.git().getBaseParam();
		int pnt_cnt = doc.git().getPayPnt();
		if(pnt_cnt<0)return;

		sm.put("PNT", pnt_cnt);
		String tk = Util.makeEncKey();
		SkyDataMap pm = new SkyDataMap();
		pm.put("TOKEN", tk);
		pm.put("DATA", Util.encAria(sm, tk));
		SkyWebServiceCaller.webServiceAction(this, "cas", "__consumePayPnt", pm, true);
	}

	/**
	 * Pay replies with result 1 update the stored pay info from "pnt"; every reply is then
	 * forwarded to the subclass's doWebResultCallback.
	 */
	@Override
	public void webResultCallback(String requestCallName, String method, int result, SkyDataMap parsedData, SkyDataMap opt) {
		if(method.equals("__checkPayPnt")){
			if(result==1){
				SkyDataMap ret = parsedData.getAsSkyMap("pnt");
				if(ret!=null)
					doc.git().setPayinfo(ret);
			}
		}else if(method.equals("__consumePayPnt")){
			if(result==1){
				SkyDataMap ret = parsedData.getAsSkyMap("pnt");
				if(ret!=null)
					doc.git().setPayinfo(ret);
				Util.toastShort("프레미엄 기능에 사용된 포인트 : " + parsedData.getAsString("pay_pnt") + "\n남은 포인트 : " + ret.getAsString("PNT"));
			}
		}

		doWebResultCallback(requestCallName, method, result, parsedData, opt);
	}

	/**
	 * Public entry point that delegates straight to mainMenuActReal.
	 */
	public void mainMenuAction(SkyDataMap mnu){
		mainMenuActReal(mnu);
	}

	/**
	 * When ad push is enabled, this only writes a log line.
	 */
	public void pushCloseAd(){
		if(doc.git().isAdPush()){
			Log.i(tag, "TNAdOCSdk tnAd ad module start!!!");
		}
	}
}
