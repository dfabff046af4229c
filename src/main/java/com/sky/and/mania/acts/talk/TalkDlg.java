/*
 * Runs one chat room: it picks the room from one of three intent extras, shows its messages from
 * the local database and keeps them in step with the server. Each server request goes through
 * SkyWebServiceCaller, and its reply comes back in doWebResultCallback, which writes the returned
 * rows to the database through PushProcessor and then calls loadFromLocal to redraw. A draft is
 * the typed text plus at most one pending attachment, either an emoticon code or an image file,
 * previewed in layIvEtc. Side flows for invitations, location sharing and Google Drive links each
 * end in a confirm dialog or an activity result that builds and sends a sendTalk request.
 */
package com.sky.and.mania.acts.talk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.board.ActArView;
import com.sky.and.mania.acts.board.ActMapView;
import com.sky.and.mania.acts.chat.Chat;
import com.sky.and.mania.acts.chat.ChatCont;
import com.sky.and.mania.acts.chat.ChatView;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.JoinUserAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Takes confirm-dialog and menu-dialog results through confirmDialogResult and menuDialogCallback,
 * and receives Google API client connect, suspend and failure events for the Drive link flow.
 */
public class TalkDlg 	extends CommonActivity 
						implements ConfirmCallback, MenuDialogCallback
									, GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the results apart only by
	 * these values, so each must stay different from the others it checks.
	 */
	private static final int REQ_ACT_GALLERY = 45456;
	private static final int REQ_ACT_CAMERA = 45457;
	private static final int REQ_ACT_INVITE = 45453;
	private static final int REQ_ACT_GD_LINK = 45462;
	
	/**
	 * callWhat values handed to ConfirmDialog.pushConfirm and matched again in confirmDialogResult
	 * to decide what an OK press does.
	 */
	private static final int CONFIRM_WHAT_ASK_SND_LNK = 65458;;
	private static final int CONFIRM_WHAT_ASK_SND_POS = 65459;;
	
	/**
	 * dialogWhat values handed to MenuDialog and matched in menuDialogCallback; MENU_WHAT_CNT
	 * dialogs carry the message map as their data.
	 */
	private static final int MENU_WHAT_PLUS = 70001;
	private static final int MENU_WHAT_CNT = 70002;
	
	
	private static final int CONFIRM_WHAT_ASK_DEL = 80004;
	private TalkDlgAdapter adapter;
	private EmoAdapter emoadt;
	
	/**
	 * Built lazily by buildGoogleApiClient the first time a Drive pick item is chosen, and stays
	 * null if Drive is never used.
	 */
	private GoogleApiClient googleApiClient = null;
	
	// 0 nothing, 2 open file, 3 open folder
	private int googleForWhat = 0;
	/**
	 * Set only in onCreate; when false, the plus menu leaves out all three Drive items.
	 */
	private boolean canGoogleDrive = false;
	
	/**
	 * Room source state: after the intent is parsed, tar_usr is non-null only for a one-to-one
	 * room that must be fetched with getTlkOfPP, tlk is the room record every send reads TLK_SEQ
	 * and MUL_YN from, and tlk_cnt non-null selects the local reload path in doResume. If no known
	 * extra is present, all three remain empty maps.
	 */
	private SkyDataMap tar_usr = new SkyDataMap();
	private SkyDataMap tlk = new SkyDataMap();
	private SkyDataMap tlk_cnt = new SkyDataMap();
	
	/**
	 * Pending attachment: showEtcIv(String) clears rawfile and showEtcIv(Bitmap) clears emo_cd, so
	 * at most one of them drives a send; both null means a text-only message.
	 */
	private File rawfile = null;
	private String emo_cd = null;
	
	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private ImageView hdrRight = null;			// onClick
		
	private ListView lstMain = null;
	private ImageView butPlus = null;		// onClick
	private EditText etCnt = null;			//	onClick -> hide lstEmo
	private ImageView butEmo = null;		// onClick -> toggle lstEmo
	
	private Button butSend = null;			// onClick

	private View layIvEtc = null;
	private ImageView ivEtc = null;
	private ImageView butEtcX = null;
	
	private ListView lstEmo  = null;

	private TextView tvTmpCnt = null;
	/* right menu */
	private SlidingMenu dlgtool = null;

	private ListView lstJonUsr = null;
	private JoinUserAdapter jonadt = null;

	private ImageView butAlramOnOff = null;
	/**
	 * Cap on messages kept per room; the initial value is replaced from a resource in onCreate
	 * before any load.
	 */
	private int MAX_CNT_SIZE = 1000;
	
	/**
	 * Static, so the value is shared by every instance and survives between them; onCreate
	 * recomputes it only when the settings menu entry exists.
	 */
	public static boolean ispay = false;
	/**
	 * Controls whether the plus menu offers sending the current position.
	 */
	public boolean canPos = false;
	
	
	/* Activity 의 진입점 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Drive linking needs both the resource switch set to 1 and the Drive app package
		// installed on the device.
		if(getResources().getInteger(R.integer.TlkGoogleDrive)==1) {
			if(Util.isInstalledPackage(this,
						getResources().getString(R.string.google_driver_app_package))) {
				canGoogleDrive = true;
			}
		}
		
		SkyDataMap menuinfo = super.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.talk.Talk");
		if(menuinfo != null) {
			// Position sharing needs the talk menu's GEO_YN to be "Y" and location permission
			// already granted; without the menu entry canPos keeps its false default.
			canPos = ( menuinfo.isEqual("GEO_YN", "Y") && LocationWorker.hasLocationPermission(this) ) ;
		}

		Log.d(tag,"menuinfo : "+menuinfo);
		Log.d(tag,"canPos : "+canPos);
		
		menuinfo = super.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.setting.Setting");
		if(menuinfo != null) {
			ispay = menuinfo.isEqual("PAY_YN", "Y");
			if(ispay) {
				String pay_target = menuinfo.getAsString("PAY_TARGET");
				if(pay_target == null) ispay = false;
				if(pay_target != null && pay_target.indexOf("talk") <=0 ) ispay = false;
			}
		}

	
		// Read before any loadFromLocal call, since trimming uses it.
		MAX_CNT_SIZE = getResources().getInteger(R.integer.MAX_TLK_CNT_SIZE);
		
		// The checks run in this order, so TAR_USR wins over TLK, and TLK wins over TLK_CNT, when
		// several extras are present.
		if(getIntent().getStringExtra("TAR_USR")!=null) {
			final String transdata = getIntent().getStringExtra("TAR_USR");
			tar_usr.parseFromTransSt(transdata);
			Log.d(tag, "tlk set to null Intent TAR_USR!!!");
			// With tlk null, loadFromLocal and sendTalk return early until the getTlkOfPP reply in
			// doWebResultCallback supplies the room.
			tlk = null;
			tlk_cnt = null;
		} else if(getIntent().getStringExtra("TLK")!=null) {
			final String transdata = getIntent().getStringExtra("TLK");
			tar_usr = null;
			tlk.parseFromTransSt(transdata);
			Log.d(tag, "tlk set to load  Intent TLK!!!");
			tlk_cnt = null;
			// Clears this room's pending notification as soon as the room is opened.
			PushProcessor.git().clearTlkNoti(tlk.getAsInt("TLK_SEQ"));
		} else if(getIntent().getStringExtra("TLK_CNT")!=null) {
			final String transdata = getIntent().getStringExtra("TLK_CNT");
			tar_usr = null;
			tlk_cnt.parseFromTransSt(transdata);
			// Looks the room up in the local database using the content row as parameters; if no
			// row matches, tlk stays null and the screen shows no room.
			tlk = DbHelper.getInstance().selectForMap("selectTlk_Tlkseq",tlk_cnt);
			Log.d(tag, "tlk set by dbload  TLK_CNT!!!");
			if(tlk!=null) {
				PushProcessor.git().clearTlkNoti(tlk.getAsInt("TLK_SEQ"));
			} else {
				Log.d(tag, "TLK IS NULL WARNNING!!!");
			}
		}
		
		// setUpLayout must run first because setUpData writes to hdrTitle and butAlramOnOff, which
		// setUpLayout and makeRightMenu look up.
		setUpLayout();
		setUpData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes later getIntent calls return the new intent; the three maps are then
		// recreated so nothing from the previous room carries over.
		setIntent(intent);
		tar_usr = new SkyDataMap();
		tlk = new SkyDataMap();
		tlk_cnt = new SkyDataMap();
		
		if(getIntent().getStringExtra("TAR_USR")!=null) {
			final String transdata = getIntent().getStringExtra("TAR_USR");
			tar_usr.parseFromTransSt(transdata);
			Log.d(tag, "onNewIntent tlk set to null Intent TAR_USR!!!");
			tlk = null;
			tlk_cnt = null;
		} else if(getIntent().getStringExtra("TLK")!=null) {
			final String transdata = getIntent().getStringExtra("TLK");
			tar_usr = null;
			tlk.parseFromTransSt(transdata);
			Log.d(tag, "onNewIntent tlk set to load  Intent TLK!!!");
			tlk_cnt = null;
			PushProcessor.git().clearTlkNoti(tlk.getAsInt("TLK_SEQ"));
		} else if(getIntent().getStringExtra("TLK_CNT")!=null) {
			final String transdata = getIntent().getStringExtra("TLK_CNT");
			tar_usr = null;
			tlk_cnt.parseFromTransSt(transdata);
			tlk = DbHelper.getInstance().selectForMap("selectTlk_Tlkseq",tlk_cnt);
			Log.d(tag, "onNewIntent tlk set by dbload  TLK_CNT!!!");
			if(tlk!=null) {
				PushProcessor.git().clearTlkNoti(tlk.getAsInt("TLK_SEQ"));
			} else {
				Log.d(tag, "onNewIntent TLK IS NULL WARNNING!!!");
			}
		}
		// Only the header is refreshed here, because the views already exist; the message list is
		// not reloaded in this method.
		setUpData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu, so the menu key serves only to open or close the
		// right sliding panel.
		dlgtool.toggle();
		return(false);
	}

	@Override
	public void onBackPressed() {
		// Back closes one layer per press: first the emoticon list, then the sliding menu, then
		// the pending attachment, and leaves the screen only when none of these is open.
		if(lstEmo.getVisibility() != View.GONE) {
			lstEmo.setVisibility(View.GONE);
			return;
		}
		
		if(dlgtool != null && dlgtool.isMenuShowing()) {
			dlgtool.toggle();
			return;
		}
		
		if(rawfile == null && emo_cd == null) {
			super.onBackPressed();
			return;
		} else {
			rawfile = null;
			emo_cd = null;
			layIvEtc.setVisibility(View.GONE);
			return;
		}
	}

	@Override
	public void finish() {
		// When this activity is the last one in its task, goToHome runs before finishing and the
		// exit animation is turned off with overridePendingTransition(0, 0).
		if (isTaskRoot()) {
			Log.d(tag,"ROOT Task");
			goToHome();
			super.finish();
			overridePendingTransition(0, 0);
		} else {
			Log.d(tag,"No ROOT Task");
			super.finish();
		}
	}
	
	/**
	 * Layout 초기화 
	 */
	private void setUpLayout() {
		setContentView(R.layout.act_talk_dlg);

		hdrLeft = (ImageView)findViewById(R.id.hdrLeft);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		hdrRight = (ImageView)findViewById(R.id.hdrRight);
		hdrRight.setOnClickListener(TalkDlg.this);
		
		lstMain = (ListView) findViewById(R.id.lstMain);
		adapter = new TalkDlgAdapter(this);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		butPlus = (ImageView)findViewById(R.id.butPlus);
		etCnt = (EditText)findViewById(R.id.etCnt);
		// Every character typed into the message box passes through the filter from
		// Util.getFilterNoX.
		etCnt.setFilters(new InputFilter[]{Util.getFilterNoX()});
		
		etCnt.setOnClickListener(TalkDlg.this);
		
		butEmo= (ImageView)findViewById(R.id.butEmo);
		butSend = (Button)findViewById(R.id.butSend);
		butSend.setOnClickListener(TalkDlg.this);
		
		/* emo layout */
		lstEmo = (ListView)findViewById(R.id.lstEmo);
		emoadt = new EmoAdapter(this);
		lstEmo.setAdapter(emoadt);
		emoadt.setOnSkyListener(this);
		// The emoticon list is filled once, here, from CodeData.
		SkyDataList emos = CodeData.getEmos();
		emoadt.setList(emos);
		
		butPlus.setOnClickListener(TalkDlg.this);
		butEmo.setOnClickListener(TalkDlg.this);
		hdrLeft.setOnClickListener(TalkDlg.this);
		
		layIvEtc = findViewById(R.id.layIvEtc);
		ivEtc = (ImageView)findViewById(R.id.ivEtc);
		butEtcX = (ImageView)findViewById(R.id.butEtcX);
		tvTmpCnt = (TextView)findViewById(R.id.tvTmpCnt);
		
		butEtcX.setOnClickListener(TalkDlg.this);
		tvTmpCnt.setOnClickListener(TalkDlg.this);
		
		// Must run inside setUpLayout, because setUpData and loadFromLocal use butAlramOnOff and
		// jonadt, which are created there.
		makeRightMenu();
	}
	
	private void makeRightMenu() {
		dlgtool = new SlidingMenu(this);
				
        //Configure the SlidingMenu
        dlgtool.setMode(SlidingMenu.RIGHT);
        // Drags open the panel only from the screen margin, which leaves normal touches free for
        // the message list.
        dlgtool.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        dlgtool.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        dlgtool.setBehindWidthRes(R.dimen.slidingmenu_tlk_width);
        dlgtool.setFadeDegree(0.35f);
        dlgtool.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        
        dlgtool.setMenu(R.layout.slide_dlg_menu);
        
        // These views live in the menu layout, so they are found through dlgtool.getMenu() rather
        // than the activity's own findViewById.
        butAlramOnOff = (ImageView)dlgtool.getMenu().findViewById(R.id.butAlramOnOff);
        butAlramOnOff.setOnClickListener(TalkDlg.this);
        dlgtool.getMenu().findViewById(R.id.layInvite).setOnClickListener(TalkDlg.this);
        dlgtool.getMenu().findViewById(R.id.layExit).setOnClickListener(TalkDlg.this);

        lstJonUsr = (ListView)dlgtool.getMenu().findViewById(R.id.lstJonUsr);
        jonadt = new JoinUserAdapter(this);
        lstJonUsr.setAdapter(jonadt);
        jonadt.setOnSkyListener(this);
	}
	
	/**
	 * May return null, for example before a getTlkOfPP reply arrives or when the TLK_CNT lookup
	 * finds no room.
	 */
	public SkyDataMap getCurruntTlk() {
		return(tlk);
	}
	
	
	/**
	 * 데이터 변경사항 가져오기
	 */
	private void getChkDatas() {
		// Asks the server for changes since the stored CHK_DAT; the getChkDatas branch of
		// doWebResultCallback stores the result and redraws. A null base parameter map ends the
		// screen.
		SkyDataMap params = doc.git().getBaseParam();
		if(params==null) { finish(); return; }
		params.put("CHK_DAT", doc.git().getChkDat());

		SkyWebServiceCaller.webServiceAction(this,"maniam","getChkDatas", params,true);
	}
	
	
	/**
	 * 내용이 왔을떄 처리
	 * @param cnt
	 */
	public void newTalkArrived(final SkyDataMap cnt) {
		// The preview banner appears only when the user is not looking at the last row; for
		// example, with 20 rows and row 15 the last visible one, "NICK:CNT" is shown, while at row
		// 19 the reload simply scrolls.
		if(lstMain.getLastVisiblePosition()!=adapter.getCount()-1) {
			putTmpCnt(cnt.getAsString("NICK") + ":" +
						Util.getString(cnt.getAsString("CNT")));
		}
		
		loadFromLocal();
		
	}
	
	
	/**
	 * Each call cancels the earlier timer before scheduling a new one, so the banner stays 3000 ms
	 * after the newest message. The timer runs on its own thread, so closeTmpCnt is posted back to
	 * the UI thread.
	 */
	private void putTmpCnt(final String cnt_str) {
		tvTmpCnt.setVisibility(View.VISIBLE);
		tvTmpCnt.setText(cnt_str);
		if(mTmpCntTimer!=null) {mTmpCntTimer.cancel();}
		mTmpCntTask = new TimerTask() {
			@Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
					public void run() {
						closeTmpCnt();
                    }
                });
            }
		} ;
		mTmpCntTimer = new Timer();
		mTmpCntTimer.schedule(mTmpCntTask, 3000);
		
		
	}
	private TimerTask mTmpCntTask = null;
	private Timer mTmpCntTimer = null;
	
	/**
	 * Cancelling here stops a pending timer task from firing after the banner was already closed
	 * by a tap or by doPause.
	 */
	private void closeTmpCnt() {
		tvTmpCnt.setVisibility(View.GONE);
		tvTmpCnt.setText("");

		if(mTmpCntTimer!=null) {mTmpCntTimer.cancel();}
		mTmpCntTimer = null;
		mTmpCntTask = null;
	}
	
	/**
	 * The decision to jump to the bottom is made before the new list is set, because it compares
	 * against the old row count; an empty adapter always counts as being at the bottom.
	 */
	public void loadFromLocal() {
		boolean isMoveToLast = false;
		if(adapter.getCount() == 0) isMoveToLast = true;
		if(!isMoveToLast) {
			if(lstMain.getLastVisiblePosition()==adapter.getCount()-1) {
				isMoveToLast = true;
			}
		}
		if(tlk==null) return;
		
		hdrTitle.setText(tlk.getAsString("TIT"));
		SkyDataList list = DbHelper.getInstance().selectForList("selectTlkCntList_Tlkseq",tlk);
		
		if(list==null || list.size()==0) return;
		
		// When the room holds MAX_CNT_SIZE or more rows, the row at index size minus MAX_CNT_SIZE
		// is passed to deleteTlkCntLess_Tlkcntseq; for example, with a cap of 1000 and 1005 rows,
		// row 5 is passed. The list already read is not re-queried, so this redraw still shows all
		// 1005 rows.
		if(list.size() >= MAX_CNT_SIZE) {
			DbHelper.getInstance().excuteSql("deleteTlkCntLess_Tlkcntseq", list.get(list.size()-MAX_CNT_SIZE),  true);
		}

		// One unread row (MY_RED_YN "N") is enough to report the room as read to the server and
		// mark it read locally; the server reply then triggers another load through the setMyRedYn
		// callback.
		boolean mlknt = false;
		for(int row = 0; row < list.size(); row++) {
			if(list.getAsMap(row).isEqual("MY_RED_YN", "N")) {
				mlknt = true;
				break;
			}
		}
		
		if(mlknt) {
			SkyDataMap params = doc.git().getBaseParam();
			if(params==null) { finish(); return; }
			params.put("TLK_SEQ",tlk.getAsString("TLK_SEQ"));
			params.put("CHK_DAT", doc.git().getChkDat());
			SkyWebServiceCaller.webServiceAction(this,"maniam","setMyRedYn", params,false);
			
			DbHelper.getInstance().excuteSql("setMyRedYn_Tlkseq",tlk);
		}
		
		// The alarm icon is refreshed on each load because tlk may have been replaced by a server
		// reply.
		if(tlk.isEqual("ALM_YN", "Y")) butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
		else butAlramOnOff.setImageResource(R.drawable.ico_onoff_off); 
		
		adapter.setList(list);
		
		// Participants are refetched only when the room's JON_NUM differs from the number of
		// entries currently listed, which avoids a server call on every redraw.
		if(tlk.getAsInt("JON_NUM") != jonadt.getCount())  {
			resetJonUsr();
		}
		
		if(isMoveToLast && ( adapter.getCount()-1) > 0) lstMain.setSelection(adapter.getCount()-1);
	}
	
	@Override
	public void doResume() {
		// A room reached through a target user is always refetched from the server with
		// getTlkOfPP; the other two sources redraw from the local database, and the TLK_CNT path
		// also clears the room's notification again.
		if(tar_usr!=null) {
			SkyDataMap params = doc.git().getBaseParam();
			if(params==null) { finish(); return; }
			params.put("TAR_SEQ",tar_usr.getAsString("USR_SEQ"));
			params.put("CHK_DAT", doc.git().getChkDat());
			SkyWebServiceCaller.webServiceAction(this,"maniam","getTlkOfPP", params,true);
		} else if(tlk_cnt!=null){
			loadFromLocal();
			if(tlk!=null) {
				PushProcessor.git().clearTlkNoti(tlk.getAsInt("TLK_SEQ"));
			}
		} else {
			
			loadFromLocal();
		}
		
		if(tlk!=null)Log.d(tag,tlk.toString());
		// Always scrolls to the newest row on resume when there is at least one row.
		if(adapter.getCount()>0) lstMain.setSelection(adapter.getCount()-1);
		
		// Pay status is checked on each resume only while pay mode is on and the user has not yet
		// paid.
		if(ispay && !doc.git().isPayed()) checkMyPayInfo();
	}
	
	/**
	 * The reply is handled in the getTlkJonUsers branch of doWebResultCallback, which replaces the
	 * participant list.
	 */
	public void resetJonUsr() {
		if(tlk==null) return;
		
		SkyDataMap params = doc.git().getBaseParam();
		if(params==null) { finish(); return; }
		params.put("TLK_SEQ",tlk.getAsString("TLK_SEQ"));
		params.put("CHK_DAT", doc.git().getChkDat());

		SkyWebServiceCaller.webServiceAction(this,"maniam","getTlkJonUsers", params,false);
	}
	
	@Override
	public void doPause() {
		// Hides the banner and cancels its timer so no timer task runs while the screen is paused.
		closeTmpCnt();
	}
	
	
	/**
	 * layout 데이터와 설정을 시작한다.
	 */
	private void setUpData() {
		// The title is cleared first so that a screen without a room shows an empty header instead
		// of the previous room's title.
		hdrTitle.setText("");
		if(tlk != null) {
			hdrTitle.setText(tlk.getAsString("TIT"));
			if(tlk.isEqual("ALM_YN", "Y")) butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
			else butAlramOnOff.setImageResource(R.drawable.ico_onoff_off); 
		}
	}
	
	
	@Override
	public void OnSkyEvent(SkyEvent event) {
		// Adapter events identify the list in event.obj, the row position in event.intValue and
		// the tapped child view in event.objValue.
		final int id = event.obj.getId();
		if(id==R.id.lstMain) {
			final SkyDataMap cnt = (SkyDataMap)adapter.getItem(event.intValue);
			final int vid = ((View)event.objValue).getId();
			if(vid==R.id.layRow) {
			} else if(vid==R.id.ivYouImg || vid==R.id.ivMyImg) {
				Util.showImageViewer(this
						, R.string.TlkImgUrl
						, cnt.getAsInt("FIL_SEQ")
						, cnt.getAsString("MNA_CD")
						, false);
			} else if(vid==R.id.tvMyCnt || vid==R.id.tvYouCnt) {
				// The message map is passed as the dialog data so menuDialogCallback can copy or
				// share its CNT.
				SkyDataList menulist = new SkyDataList();
				menulist.add(MenuDialog.makeMenuItem(this, R.string.menu_cnt_copy));
				menulist.add(MenuDialog.makeMenuItem(this, R.string.menu_cnt_share));				
				new MenuDialog(this
						, MENU_WHAT_CNT
						, menulist
						, cnt);
			} else if(vid == R.id.butChtView) {
				Intent nintent = new Intent(this,ChatView.class);
				nintent.putExtra("DATA", cnt.toTransString());
				nintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivityForResult(nintent, Chat.REQ_ACT_CHAT_VIEW);
			} else if(vid == R.id.butMap || vid == R.id.butAr) {
				SkyDataList table = new SkyDataList();
				// The map and activities read the label from POS_NM, so the sender's nickname is
				// copied there before the one-item list is sent.
				cnt.put("POS_NM", cnt.getAsString("NICK"));
				table.add(cnt);
				Intent intent = new Intent(this, vid == R.id.butMap ? ActMapView.class : ActArView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("DATA", table.toTransString());
				intent.putExtra("DETAIL_YN", "N");
				startActivity(intent);
			} else if(vid == R.id.ivUsrYouImg) {
				Intent intent = new Intent(this, OneMemberView.class);
				intent.putExtra("TAR_SEQ", cnt.getAsString("USR_SEQ"));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		} else if(id==R.id.lstEmo) {
			final SkyDataMap emo = (SkyDataMap)emoadt.getItemWithRp(event.intValue);
			// The chosen emoticon replaces any picked image as the pending attachment, and the
			// list closes.
			showEtcIv(emo.getAsString("CD"));
			lstEmo.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if(id == R.id.hdrLeft) {
			finish();
			
		} else if(id == R.id.hdrRight) {
			dlgtool.toggle();
			
		} else if(id == R.id.butEmo) {
			if(lstEmo.getVisibility() == View.VISIBLE) {
				lstEmo.setVisibility(View.GONE);
			} else {
				lstEmo.setVisibility(View.VISIBLE);
				// Opening the emoticon list hides the soft keyboard so the two do not overlap.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etCnt.getWindowToken(), 0);
			}
			
		} else if(id == R.id.butPlus) {
			final SkyDataList menulist = new SkyDataList();
			menulist.add(MenuDialog.makeMenuItem(this, R.string.menu_camera));
			menulist.add(MenuDialog.makeMenuItem(this, R.string.menu_gallery));
			// The position item is added only when canPos is true, and the three Drive items only
			// when canGoogleDrive is true, so the menu has two to six entries.
			if(canPos)
				menulist.add(MenuDialog.makeMenuItem(this, R.string.menu_my_position));
			
			if(canGoogleDrive) {
				menulist.add(MenuDialog.makeMenuItem(this, R.string.menu_google_pick_file));
				menulist.add(MenuDialog.makeMenuItem(this, R.string.menu_google_pick_folder));
				menulist.add(MenuDialog.makeMenuItem(this, R.string.menu_google_driver));
			}
			new MenuDialog(this, MENU_WHAT_PLUS, menulist, null);
		} else if(id == R.id.butSend) {
			sendTalk();
		} else if(id == R.id.layInvite) {
			// Inviting needs a loaded room with at least two participants and is refused with a
			// toast when the count is above MAX_TALK_JOIN_NUM; with a limit of 10, a count of 11
			// is refused and a count of 10 is allowed.
			if(tlk == null || jonadt.getCount() < 2) {
				return;
			} else if(jonadt.getCount() > getResources().getInteger(R.integer.MAX_TALK_JOIN_NUM)) {
				Util.toastShort(Util.getString(R.string.form_max_talk_member
						, new SkyDataMap("NUM",getResources().getInteger(R.integer.MAX_TALK_JOIN_NUM))));
				return;
			}

			Intent nintent = new Intent(this, SelectMember.class);
			nintent.putExtra("TLK_SEQ", tlk.getAsInt("TLK_SEQ"));
			startActivityForResult(nintent, REQ_ACT_INVITE);
		} else if(id == R.id.layExit) {
			// No object is attached; the OK result is handled in confirmDialogResult under
			// CONFIRM_WHAT_ASK_DEL.
			ConfirmDialog.pushConfirm(this
					, CONFIRM_WHAT_ASK_DEL
					, Util.getString(R.string.senten_want_talk_exit)
					, Util.getString(R.string.word_ok)
					, Util.getString(R.string.word_cancel)
					, null);
		} else if(id == R.id.butAlramOnOff) {
			if(tlk == null) return;
			
			
			// Flips the room's alarm flag in memory, saves it with setTlk_alm in the local
			// database and updates the icon; no server call is made here.
			if(tlk.isEqual("ALM_YN", "Y")) tlk.put("ALM_YN", "N");
			else tlk.put("ALM_YN", "Y");
			
			DbHelper.getInstance().excuteSql("setTlk_alm",tlk,true);
				
			if(tlk.isEqual("ALM_YN", "Y")) butAlramOnOff.setImageResource(R.drawable.ico_onoff_on);
			else butAlramOnOff.setImageResource(R.drawable.ico_onoff_off);
			
		} else if(id == R.id.butEtcX) {
			emo_cd = null;
			rawfile = null;
			layIvEtc.setVisibility(View.GONE);
		} else if(id == R.id.etCnt) {
			if(lstEmo.getVisibility() == View.VISIBLE)
				lstEmo.setVisibility(View.GONE);
			
		} else if(id == R.id.tvTmpCnt) {
			closeTmpCnt();
			if(adapter.getCount()>0) lstMain.setSelection(adapter.getCount()-1);
		}
		
	}
	
	private void sendTalk() {
		// An unpaid user in pay mode without enough points is sent to the pay screen, and nothing
		// is sent.
		if(ispay && !doc.git().isPayed() && !doc.git().hasEnoughPnt()) {
			Util.toastShort(R.string.senten_only_payuser);
			Intent nintent = new Intent(this,doc.git().getPayActClass());
			nintent.putExtra("AS_POP", "Y");
			nintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nintent);
			return;
		}
		
		if(tlk==null) return;
		
		String text = etCnt.getText().toString();
		// Length is checked before emptiness, so an overlong text is rejected even when an
		// attachment is pending.
		if(text.length()>getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH)) {
			Util.toastShort(Util.getString(R.string.form_too_long_dlg
					, new SkyDataMap("NUM",getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH))));
			return;
		}
		
		// A send needs non-empty text, an emoticon or an image; otherwise the press is ignored.
		if(!Util.checkSt(text) && emo_cd == null && rawfile == null) return;
		
		// The button stays disabled until the sendTalk reply re-enables it, which blocks double
		// sends; the oversize-file path re-enables it itself.
		butSend.setEnabled(false);
		SkyDataMap params = doc.git().getBaseParam();
		if(params==null) { finish(); return; }
		params.put("TLK_SEQ",tlk.getAsString("TLK_SEQ"));
		params.put("MUL_YN", tlk.getAsString("MUL_YN"));
		if(tlk.isEqual("MUL_YN", "N"))
			params.put("TAR_SEQ", tlk.getAsString("TAR_SEQ"));
		params.put("CNT", text);
		params.put("CHK_DAT", doc.git().getChkDat());
		
		File cmprsfile = Util.getSendTmpFile(this);
		if(emo_cd!=null) {
			params.put("EMO_CD", emo_cd);
		} else if(rawfile!=null) { 
			cmprsfile = Util.generateImageFileForSend(rawfile,cmprsfile);
			// The compressed image must be at most 7*1024*1024 = 7,340,032 bytes; a larger file
			// keeps the draft and shows a toast.
			if(cmprsfile.length() > (7*1024*1024) ) {
				Util.toastLong(R.string.senten_too_big_file);
				butSend.setEnabled(true);
				return;
			}
		}
		
		// Only an image goes up as a file upload; an emoticon travels as the EMO_CD parameter of a
		// plain call.
		if(rawfile==null) {
			SkyWebServiceCaller.webServiceAction(this,"maniam","sendTalk", params,false);
		} else {

			SkyWebServiceCaller.webServiceAction(this,"maniam","sendTalk", params,cmprsfile,true);
		}
		if((adapter.getCount()-1) > 0) lstMain.setSelection(adapter.getCount()-1);
	}
	
	
	/**
	 * Sends a position message for the current room, using the same routing fields as sendTalk.
	 */
	private void sendGpsTalk(final Location location) {
		butSend.setEnabled(false);
		
		String lat = String.valueOf(location.getLatitude());
		String lng = String.valueOf(location.getLongitude());
		
		SkyDataMap params = doc.git().getBaseParam();
		params.put("TLK_SEQ",tlk.getAsString("TLK_SEQ"));
		params.put("MUL_YN", tlk.getAsString("MUL_YN"));
		if(tlk.isEqual("MUL_YN", "N"))
			params.put("TAR_SEQ", tlk.getAsString("TAR_SEQ"));
		
		
		// CNT carries phrase tokens plus the rounded accuracy and the provider name; for example,
		// accuracy 12.6 from "gps" gives "#phase_loc_acc#:13m,#phase_loc_mth#:gps".
		params.put("CNT", "#phase_loc_acc#:"+Math.round(location.getAccuracy())+ "m,#phase_loc_mth#:" + location.getProvider());
		params.put("CHK_DAT", doc.git().getChkDat());
		
		// The sendTalk reply checks for POS_LAT in sentData to tell a position send apart from a
		// typed one.
		params.put("POS_LAT", lat);
		params.put("POS_LOG", lng);
		
		SkyWebServiceCaller.webServiceAction(this,"maniam","sendTalk", params,false);

		
	}
	/** 
	 * web 서비스 콜백을 받는다.
	 * 실패하면 data의 ErrSt에 메시지가 돌아올 수 있으니 함께 체크바람.
	 */
	@Override
	public void doWebResultCallback(final String callId
			, final String svcName
			, final int nResult
			, final SkyDataMap data
			, final SkyDataMap sentData) {
		if(svcName.equals("getTlkOfPP")) {
			if(nResult == 1) {
				// The server's room record replaces tlk; tar_usr is left set, so the next doResume
				// fetches the room again.
				tlk = data.getAsSkyMap("tlk");
				hdrTitle.setText(tlk.getAsString("TIT"));
				final String chg_dat = data.getAsString("CHK_DAT");
				PushProcessor.git().processTlkDataToDb(chg_dat, data.getAsSkyList("tlklist"), data.getAsSkyList("tlkcntlist"));

				
				loadFromLocal();
				SkyDataList jonmems = data.getAsSkyList("jonusers");
				jonadt.setList(jonmems);
				PushProcessor.git().clearTlkNoti(tlk.getAsInt("TLK_SEQ"));
				
			} else {
				if(data!=null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if(svcName.equals("getTlkJonUsers")) {
			SkyDataList jonmems = data.getAsSkyList("jonusers");
			jonadt.setList(jonmems);
			
		} else if(svcName.equals("sendTalk")) {
			// Re-enabled for every sendTalk reply, whether it came from typed text, a Drive link
			// or a position, and whatever the result.
			butSend.setEnabled(true);
			if(nResult==1) {
				
				// Points are used only after a successful send, and only in pay mode for an unpaid
				// user.
				if(ispay && !doc.git().isPayed()) {
					consumePntForPay();
				}
				
				final String chg_dat = data.getAsString("CHK_DAT");
				PushProcessor.git().processTlkDataToDb(chg_dat, data.getAsSkyList("tlklist"), data.getAsSkyList("tlkcntlist"));
				loadFromLocal();
				// A position send leaves the typed text and any pending attachment in place; every
				// other successful send clears the draft.
				if(! sentData.checkSt("POS_LAT")) {
					etCnt.setText("");
					emo_cd = null;
					rawfile = null;
					layIvEtc.setVisibility(View.GONE);
				}
			} else if(nResult==-3) {
				if(data!=null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.senten_cannot_done);
				}
				return;
			} else if(nResult==-4) {
				if(data!=null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.senten_cann_talk_devorexit);
				}
				return;
			} else if(nResult == -15) {
				if(data!=null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.senten_cann_bad_user);
				}
			} else {
				if(data!=null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.senten_err_restart);
				}
			}
		} else if(svcName.equals("setMyRedYn")) {
			if(nResult==1) {
				final String chg_dat = data.getAsString("CHK_DAT");
				PushProcessor.git().processTlkDataToDb(chg_dat, data.getAsSkyList("tlklist"), data.getAsSkyList("tlkcntlist"));
				loadFromLocal();
			} else {
				if(data!=null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if(svcName.equals("getChkDatas")) {
			if(nResult==1) {
				final String chg_dat = data.getAsString("CHK_DAT");
				PushProcessor.git().processTlkDataToDb(chg_dat, data.getAsSkyList("tlklist"), data.getAsSkyList("tlkcntlist"));
				loadFromLocal();
			}
		} else if(svcName.equals("inviteTalk")) {
			
			butSend.setEnabled(true);
			if(nResult==1) {
				final String chg_dat = data.getAsString("CHK_DAT");
				PushProcessor.git().processTlkDataToDb(chg_dat, data.getAsSkyList("tlklist"), data.getAsSkyList("tlkcntlist"));
				loadFromLocal();
				
			} else if(nResult==-2) {
				if(data!=null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.senten_talk_inv_err);
				}
				return;
			} else {
				if(data!=null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if(svcName.equals("delTalk")) {
			// Removes the room from the locally tracked rooms by the TLK_SEQ that was sent, then
			// closes the screen; nResult is not checked here.
			doc.git().deleteTlkSeq(sentData.getAsString("TLK_SEQ"));
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode
			, int resultCode, Intent intent) {
		if(requestCode==REQ_ACT_GALLERY && resultCode == Activity.RESULT_OK) {
			// The gallery URI is turned into a file path; a 200-pixel thumbnail becomes the
			// preview while the full file is kept for sending.
			String filePath = Util.getImageMediaPath(this
					,intent.getData());
			rawfile = new File(filePath);
			showEtcIv(Util.getTumbImg(rawfile, 200));
		} else if(requestCode==REQ_ACT_CAMERA && resultCode == Activity.RESULT_OK) {
			// The camera wrote to the file passed as EXTRA_OUTPUT in menuDialogCallback, so the
			// same tmpCameraFile path is read back here.
			rawfile = Util.tmpCameraFile(this,"");
			showEtcIv(Util.getTumbImg(rawfile, 200));
		} else if(requestCode==REQ_ACT_INVITE && resultCode == Activity.RESULT_OK) {
			final String result = intent.getStringExtra("RESULT");
			SkyDataList slist = new SkyDataList();
			// The picker returns the chosen members as a transport string; an empty list stops the
			// invite with a toast.
			slist.parseFromTransSt(result);
			if(slist.size()==0) {
				Util.toastShort(R.string.senten_no_selected_member);
				return;
			}

			SkyDataMap params = doc.git().getBaseParam();
			if(params==null) { finish(); return; }
			params.put("TLK_SEQ", tlk.getAsString("TLK_SEQ"));
			params.put("targets", slist);
			params.put("CHK_DAT", doc.git().getChkDat());
			SkyWebServiceCaller.webServiceAction(this,"maniam","inviteTalk", params,true);
			
		} else if(requestCode==REQ_ACT_GD_LINK && resultCode == Activity.RESULT_OK) {
			DriveId driveId = (DriveId) intent.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
	        // Reading the picked item's metadata is asynchronous, so a wait popup stays up until
	        // the callback closes it on every path.
	        DriveResource file = driveId.asDriveResource();
	        Util.pushWaitPopup(this);
	        
	        file.getMetadata(googleApiClient).setResultCallback(
	        		new ResultCallback<DriveResource.MetadataResult>() {

						@Override
						public void onResult(DriveResource.MetadataResult result) {
							Metadata meta = result.getMetadata();
							if(!result.getStatus().isSuccess()) {
								Util.toastShort(R.string.err_fail_in_getgooglefile);
								Util.hideWaitPopup();
								return;
							}
							
							// Only items already shared in Drive are accepted; others are refused
							// with a toast.
							if(!meta.isShared()) {
								Util.toastLong(R.string.err_google_driver_not_shared);
								Util.hideWaitPopup();
								return;
							} 

							SkyDataMap data = new SkyDataMap();
							data.put("LNK_ID", meta.getDriveId().getResourceId());
							data.put("LNK_TIT", meta.getTitle());
							// The link kind comes from googleForWhat, which the menu item set
							// before connecting: FILE or FOLD.
							if(googleForWhat == GD_WHAT_LINK_FILE) {
								data.put("LNK_KND_CD", "FILE");
							} else if(googleForWhat == GD_WHAT_LINK_FOLDER) {
								data.put("LNK_KND_CD", "FOLD");
							}
							
							// The link map travels as the dialog object so confirmDialogResult can
							// build the sendTalk request from it.
							ConfirmDialog.pushConfirm(TalkDlg.this
									, CONFIRM_WHAT_ASK_SND_LNK
									, Util.getString(R.string.form_want_sendlink,data)
									, Util.getString(R.string.word_ok)
									, Util.getString(R.string.word_cancel)
									, data);
							Util.hideWaitPopup();
						}
	        	
	        		});
	        
	        
		} else if(requestCode==Chat.REQ_ACT_CHAT_VIEW && resultCode == ChatView.RES_CHAT_IN) {
			// A chat-view result carrying DATA is forwarded to ChatCont, which reuses an existing
			// instance through the clear-top and single-top flags.
			if(intent==null || intent.getStringExtra("DATA")==null) {
				return;
			}
			String result = intent.getStringExtra("DATA");
			Intent nintent = new Intent(this, ChatCont.class);
			nintent.putExtra("DATA", result);
			nintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(nintent);
		} else if(requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK) {
	        Log.i(tag, "in onActivityResult() - resolving connection, connecting...");
	        // After the user resolves a failed connection, connecting again leads to onConnected,
	        // which opens the picker.
	        googleApiClient.connect();
	    }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * 이모티콘 및 이미지를 선택하면 미리보기 화면에 나타내준다.
	 * @param bitmap
	 */
	private void showEtcIv(final Bitmap bitmap) {
		// The caller has already set rawfile, so only the emoticon code is cleared here.
		emo_cd = null;
		ivEtc.setImageBitmap(bitmap);
		layIvEtc.setVisibility(View.VISIBLE);
	}
	private void showEtcIv(final String emocd) {
		emo_cd = emocd;
		rawfile = null;
		// The emoticon image is fetched by code from the emoIcoUrl address and put into the
		// preview view through ChangImgLoader.
		ChangImgLoader.getInstance().addToList(emocd, ivEtc, R.string.emoIcoUrl
				, this);
		layIvEtc.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 가로 세로 모드 변환시
	 */
	@Override
	public void onConfigurationChanged(Configuration cf) {
		super.onConfigurationChanged(cf);
		
		// The emoticon list height and the panel width depend on screen size, so both are set
		// again after rotation.
		setEmolistSize();
		emoadt.setDirection();
		dlgtool.setBehindWidthRes(R.dimen.slidingmenu_tlk_width);
		if(cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if(cf.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}
	/**
	 * Sets the emoticon list height from the screen height in dp (pixels divided by density); for
	 * example, 1920 px at density 3 gives 640 dp, above 420, so the list gets 210 dp, which is 630
	 * px.
	 */
	private void setEmolistSize() {
		final int dph = getResources().getDisplayMetrics().heightPixels;
		final float scl = getResources().getDisplayMetrics().density;
		if(dph/scl > 420) {
			lstEmo.getLayoutParams().height = (int)(scl*210);
		} else {
			lstEmo.getLayoutParams().height = (int)(scl*140);
		}
	}

	@Override
	public void confirmDialogResult(boolean isOk
			, int callWhat
			, Object obj) {
		// A cancel press does nothing for any of the three dialogs.
		if(isOk) {
			if(callWhat == CONFIRM_WHAT_ASK_DEL) {
				final SkyDataMap otr_usr = (SkyDataMap)obj;
				
				SkyDataMap params = doc.git().getBaseParam();
				if(params==null) { finish(); return; }
				// Asks the server to delete this room; the delTalk branch of doWebResultCallback
				// removes it locally and closes the screen.
				params.put("TLK_SEQ", tlk.getAsString("TLK_SEQ"));
				SkyWebServiceCaller.webServiceAction(this,"maniam","delTalk", params,true);
			} else if(callWhat == CONFIRM_WHAT_ASK_SND_LNK) {
				
				final SkyDataMap data = (SkyDataMap)obj;
				
				SkyDataMap params = doc.git().getBaseParam();
				if(params==null) { finish(); return; }
				params.put("TLK_SEQ",tlk.getAsString("TLK_SEQ"));
				params.put("MUL_YN", tlk.getAsString("MUL_YN"));
				if(tlk.isEqual("MUL_YN", "N"))
					params.put("TAR_SEQ", tlk.getAsString("TAR_SEQ"));
				
				// Merges the link fields built in onActivityResult (LNK_ID, LNK_TIT and, when set,
				// LNK_KND_CD) into the request through putAllExceptMe.
				params.putAllExceptMe(data);
				
				// CNT becomes a phrase token; any kind other than FILE, including a missing one,
				// is sent as a folder link.
				if(data.isEqual("LNK_KND_CD", "FILE"))
					params.put("CNT", "#phase_google_filelnk#");
				else 
					params.put("CNT", "#phase_google_dirlnk#");
				params.put("CHK_DAT", doc.git().getChkDat());

				// Disabled until the sendTalk reply, like a typed send.
				butSend.setEnabled(false);
				SkyWebServiceCaller.webServiceAction(this,"maniam","sendTalk", params,false);
				
			} else if(callWhat == CONFIRM_WHAT_ASK_SND_POS) {
				sendGpsTalk((Location)obj);
			}
		}
	}

	@Override
	public void menuDialogCallback(final int dialogWhat
			, final int itemWhat
			, final Object data) {

		if(dialogWhat == MENU_WHAT_PLUS){
			if(itemWhat == R.string.menu_gallery) {
				startActivityForResult(new Intent(Intent.ACTION_PICK
						, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
				, REQ_ACT_GALLERY);
			} else if(itemWhat == R.string.menu_camera) {
				final Intent ncintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File cmrafile = Util.tmpCameraFile(this,"");
				// Removes any earlier capture at the same path, so the file read back in
				// onActivityResult comes from this capture.
				if(cmrafile.exists()) cmrafile.delete();
				ncintent.putExtra(MediaStore.EXTRA_OUTPUT,Util.getUriFromFile(this,cmrafile));
				startActivityForResult(ncintent, REQ_ACT_CAMERA);
			} else if(itemWhat == R.string.menu_google_pick_file) {
				// The target kind is stored before connecting because onConnected reads it to
				// choose the picker. An existing connection is dropped and reopened so that
				// onConnected runs again for each pick.
				googleForWhat = GD_WHAT_LINK_FILE;
				if(googleApiClient == null) buildGoogleApiClient();
				
				Util.pushWaitPopup();
				if(googleApiClient.isConnected()
						|| googleApiClient.isConnecting()) {
					googleApiClient.disconnect();
				}
				googleApiClient.connect();
			} else if(itemWhat == R.string.menu_google_pick_folder) {
				googleForWhat = GD_WHAT_LINK_FOLDER;
				if(googleApiClient == null) buildGoogleApiClient();
				
				Util.pushWaitPopup();
				if(googleApiClient.isConnected()
						|| googleApiClient.isConnecting()) {
					googleApiClient.disconnect();
				}
				googleApiClient.connect();
			} else if(itemWhat == R.string.menu_google_driver) {
				// Opens the installed Drive app itself; a missing launch intent shows a toast.
				Intent intent = doc.getApplication().getPackageManager().
						getLaunchIntentForPackage(getResources().getString(R.string.google_driver_app_package));
				if(intent != null) {
					getContext().startActivity(intent);
				} else {
					Util.toastShort(R.string.senten_cann_driver_app);
				}
				
			} else if(itemWhat == R.string.menu_my_position) {
				locationSend();
			}
		} else if(dialogWhat == MENU_WHAT_CNT) {
			final SkyDataMap cnt = (SkyDataMap)data;
			if(itemWhat == R.string.menu_cnt_copy) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies only the message's CNT text to the clipboard.
				ClipData clip = ClipData.newPlainText("label", cnt.getAsString("CNT"));
				clipboard.setPrimaryClip(clip);
				Util.toastShort("내용이 클립보드에 복사되었습니다.");
			} else if(itemWhat == R.string.menu_cnt_share) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The share title is built from a format string filled with the message map's
				// fields; the shared body is CNT alone.
				final String title = Util.getString(R.string.form_make_share_text, cnt);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, cnt.getAsString("CNT"));
				intent.putExtra(android.content.Intent.EXTRA_TITLE, title);
			
				
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, Util.getString(R.string.word_share)));
			}
		}
	}

	private void locationSend() { 
		// When GPS is off, the user is offered the location settings, but the observer is
		// registered either way, and a toast says a position is being sought.
		if(!LocationWorker.isOnGps(this)) {
			AlertDialog.Builder gsDialog = 
	    			new AlertDialog.Builder(this);
	    	gsDialog.setTitle(Util.getString(R.string.phase_send_pos));
	    	gsDialog.setMessage(R.string.senten_want_gps);
	    	gsDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			startActivity(intent);
	    		}
	    	}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    		}
	    	}).create().show();
		}
		LocationWorker.getInstance().addLocationObserver(this, true);
		
		Util.toastLong(R.string.senten_alram_gps);
	}
	
	@Override
	public void LocationChanged(final Location location) {
		
		// Only a fix more accurate than 100 m leads to a send prompt; a less accurate one is
		// dropped. The observer is removed after the first update in both cases, so each request
		// gets exactly one reading.
		if(location.getAccuracy()< 100) {
			ConfirmDialog.pushConfirm(this
					, CONFIRM_WHAT_ASK_SND_POS
					, Util.getString(R.string.senten_wnat_send_gps)
					, Util.getString(R.string.word_ok)
					, Util.getString(R.string.word_cancel)
					, location);
		}
		LocationWorker.getInstance().removeLocationObserver(this);
	}
	
	/* google drive api connection */
	
	// googleForWhat values: 2 open file, 3 open folder
	private static final int GD_WHAT_LINK_FILE = 2;
	private static final int GD_WHAT_LINK_FOLDER = 3;
	private static final int REQUEST_CODE_RESOLUTION = 103;
	
	  @Override
	    protected void onDestroy() {
	    // Disconnect the client if it is connected.
	    if (googleApiClient != null) {
	      // The client is disconnected only when it is connected or connecting.
	      if (googleApiClient.isConnected()
	    		  || googleApiClient.isConnecting()) {
	    	  googleApiClient.disconnect();
	    	  googleApiClient = null;
	      }
	    }
	    super.onDestroy();
	  }
	
	@Override
    public void onConnected(Bundle bundle) {
		Util.hideWaitPopup();
		
		// Only a pending file or folder pick opens a picker; any other googleForWhat value, such
		// as 0, leaves the connection idle.
		if(googleForWhat == GD_WHAT_LINK_FILE || googleForWhat == GD_WHAT_LINK_FOLDER) {
			IntentSender intentSender = null;
			if(googleForWhat == GD_WHAT_LINK_FILE) {
				intentSender = Drive.DriveApi
			            .newOpenFileActivityBuilder()
			            .build(googleApiClient);
			} else if(googleForWhat == GD_WHAT_LINK_FOLDER) {
				// The folder picker is limited to the Drive folder MIME type so only folders can
				// be chosen.
				intentSender = Drive.DriveApi
			            .newOpenFileActivityBuilder()
			            .setMimeType(new String[] { DriveFolder.MIME_TYPE,
	                    DriveFolder.MIME_TYPE })
			            .build(googleApiClient);
			}

			
		    try {
		        // The picked item comes back to onActivityResult under REQ_ACT_GD_LINK.
		        startIntentSenderForResult(
		                intentSender, REQ_ACT_GD_LINK, null, 0, 0, 0);
		    } catch (IntentSender.SendIntentException e) {
		        Log.i(tag, "Unable to send intent", e);
		    }
		}
    }
	
	@Override
    public void onConnectionSuspended(int cause) {
		// Closes the wait popup opened by the pick item; the cause is only logged.
		Util.hideWaitPopup();
        switch (cause) {
            case CAUSE_NETWORK_LOST:
                Log.i(tag, "Connection suspended - Cause: Connection lost");
                break;
            case CAUSE_SERVICE_DISCONNECTED:
                Log.i(tag, "Connection suspended - Cause: Service disconnected");
                break;
            default:
                Log.i(tag, "Connection suspended - Cause: Unknown");
                break;
        }
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
		Util.hideWaitPopup();
		// Called whenever the API client fails to connect.
	    Log.i(tag, "Connection failed - result: " + result.toString());

	    // Without a resolution, the Play services error dialog is shown; otherwise the resolution
	    // activity is started and its success reconnects in onActivityResult.
	    if (!result.hasResolution()) {

	      GooglePlayServicesUtil.getErrorDialog(
	          result.getErrorCode(), this, 0).show();
	      return;
	    }

	    try {
	      Log.i(tag, "trying to resolve the Connection failed error...");
	      result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
	    } catch (IntentSender.SendIntentException e) {
	      Log.i(tag, "Exception while starting resolution activity", e);
	    }
	}

	/**
	 * Registers this activity for connection callbacks and failures, and asks for the Drive API
	 * with file scope; the null check stops a second client from being built.
	 */
	private void buildGoogleApiClient() {
		Log.i(tag, "Building the client");

		// Builds the client.
		if(googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					  .addApi(Drive.API)
					  .addScope(Drive.SCOPE_FILE)
					  .addConnectionCallbacks(this)
					  .addOnConnectionFailedListener(this)
					  .build();
		}
		
	  }
	
	@Override
	public boolean aliveOrDie() {
		return(true);
	}
}
