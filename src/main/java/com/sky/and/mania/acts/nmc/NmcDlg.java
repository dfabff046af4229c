/*
 * Runs one chat screen for the conversation whose NMC_SEQ comes in the launching intent. It lays
 * out the message list, input bar, emoticon picker, friend-request bar and exit bar, and fetches
 * and sends messages through SkyWebServiceCaller. Every server call is asynchronous and answers in
 * doWebResultCallback, which dispatches on the web method name, merges any returned conversation
 * map into nmc, redraws through setUiByNmc and prepends or appends rows in the adapter. The
 * isGetting flag is shared by the loaders, the refresh and the send paths; loadFromServer and
 * loadNewFromServer skip their request while it is set, and a getNmcDlgList or send reply clears
 * it. Attachments (emoticon code, gallery or camera image, Google Drive link, current location)
 * are staged in fields or carried as confirm-dialog payloads until sendNmcDlg or sendNmcDlgFile is
 * called.
 */
package com.sky.and.mania.acts.nmc;

import android.app.AlertDialog;
import android.app.NotificationManager;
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
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.acts.board.ActArView;
import com.sky.and.mania.acts.board.ActMapView;
import com.sky.and.mania.acts.cas.PstGive;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.DefaultChangImgHandler;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for pull-to-refresh, confirm dialogs, menu dialogs and the Google API
 * client, so every callback below branches on the what or request code it receives.
 */
public class NmcDlg extends CommonActivity implements SwipeRefreshLayout.OnRefreshListener,
ConfirmCallback, MenuDialogCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Codes passed as the what argument to ConfirmDialog and MenuDialog; confirmDialogResult and
	 * menuDialogCallback branch on them, so each must stay distinct within its group.
	 */
	private static final int CONFIRM_CHAT_EXIT = 121321;
	private static final int CONFIRM_WHAT_COP = 65462;
	private static final int CONFIRM_WHAT_FRD_DENY = 65461;
	private static final int CONFIRM_WHAT_FRD_OK = 65460;
	private static final int CONFIRM_WHAT_ASK_SND_POS = 65459;
	private static final int CONFIRM_WHAT_ASK_SND_LNK = 65458;
	private static final int MENU_WHAT_CNT = 70002;
	private static final int MENU_WHAT_PLUS = 70001;
	private static final int MENU_WHAT_TO = 70003;
	private static final int MENU_WHAT_NICK = 70004;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult tests these and
	 * REQUEST_CODE_RESOLUTION in one if-else chain, so they must not collide.
	 */
	public static final int REQ_ACT_CAMERA = 45457;
	public static final int REQ_ACT_GALLERY = 45456;
	private static final int REQ_ACT_GD_LINK = 45462;
	
	/**
	 * Gallery or camera image waiting to be sent, or null when no image is staged;
	 * showEtcIv(String) and the X button clear it, so it is not left staged together with emo_cd.
	 */
	private File rawfile = null;
	
	/**
	 * Emoticon code staged for the next message; when set, sendNmcCnt sends it as EMO_CD instead
	 * of uploading an image.
	 */
	private String emo_cd = null;

	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private View butExit = null;
	private View butTo = null;
	
	private View layFrd = null;

	private SwipeRefreshLayout swype = null;
	private ListView lstMain = null;
	private NmcDlgListAdapter adapter = null;

	private ImageView butPlus = null;
	private ImageView butEmo = null;
	
	private View layIvEtc = null;
	private ImageView ivEtc = null;
	private ImageView butEtcX = null;

	private ListView lstEmo = null;
	private EmoAdapter emoadt = null;

	private View layInput = null;
	private EditText etCnt = null;
	private Button butPst = null;
	private Button butSend = null;

	private View layExit = null;
	
	private TextView tvTmpCnt = null;

	/**
	 * True while a message-list fetch or a send is pending; the guarded loaders return early while
	 * it is set, and only getNmcDlgList and send replies reset it.
	 */
	private boolean isGetting = false;

	/**
	 * Current conversation; replaced whole in onNewIntent and on switching conversations, and
	 * merged with putAll when a reply carries an "nmc" map.
	 */
	private SkyDataMap nmc = new SkyDataMap();
	/**
	 * Other conversations offered by butTo; genNmcList removes the current one after each refill.
	 */
	private SkyDataList nmclist = new SkyDataList();

	/**
	 * Result of isPay("nmcdlg"); when true, sendNmcCnt requires payment or enough points, and each
	 * successful send by an unpaid user calls consumePntForPay.
	 */
	private boolean ispaydlg = false;

	/**
	 * Static, so it is shared by every instance; it is set false whenever a conversation is
	 * (re)opened and true after a list reply or a resume.
	 */
	public static boolean isLoaded = false;
	
	private GoogleApiClient googleApiClient = null;
	
	/**
	 * Which Drive picker to open once the client connects; onConnected ignores any value other
	 * than the two constants below, including the initial 0.
	 */
	private int googleForWhat = 0;
	private final static int GD_WHAT_LINK_FILE=2;
	private final static int GD_WHAT_LINK_FOLDER=3;
	/**
	 * Set only when the ChtGoogleDrive resource is 1 and the Drive app package is installed.
	 */
	private boolean canGoogleDrive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared first so the new screen counts as not loaded until its first list reply arrives.
		isLoaded = false;
		super.onCreate(savedInstanceState);
		
		// DATA takes precedence over POP_DATA; with neither, the activity finishes without
		// building its layout.
		String data = getIntent().getStringExtra("DATA");
		if ( data == null ) {
			data = getIntent().getStringExtra("POP_DATA");
		}
		if ( data == null ) {
			finish();
		} else {
			nmc.parseFromTransSt(data);
			Log.d(tag, nmc.toString());
			if(getResources().getInteger(R.integer.ChtGoogleDrive)==1){
				if(Util.isInstalledPackage(this, getResources().getString(R.string.google_driver_app_package)))
					canGoogleDrive = true;
			}
			// Decides once per creation whether sending is gated by payment.
			ispaydlg = super.isPay("nmcdlg");
			// Layout must come first because setUpData uses adapter, hdrTitle and butPst created
			// there; the message list itself is fetched from doResume, not here.
			setUpLayout();
			setUpData();
		}
	}

	/**
	 * Reuses this activity for a different conversation delivered by a new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		isLoaded = false;
		super.onNewIntent(intent);
		// Stored so the getIntent calls below read the new extras rather than the ones that
		// created the activity.
		setIntent(intent);
		
    	// A fresh map, so keys of the previous conversation such as FRD_ASK_SEQ cannot survive
    	// into the new one.
    	nmc = new SkyDataMap();
    	String data = getIntent().getStringExtra("DATA");
		if ( data == null ) {
			data = getIntent().getStringExtra("POP_DATA");
		}
		if ( data == null ) {
			finish();
		} else {
			nmc.parseFromTransSt(data);
			setUpData();
			// Forced false so loadFromServer fires even if a fetch for the old conversation is
			// pending; that older reply is then dropped by the NMC_SEQ check in
			// doWebResultCallback.
			isGetting = false;
	    	loadFromServer();
		}
	}

	/**
	 * When this screen is the only activity in its task, goToHome runs before closing and the
	 * closing animation is suppressed.
	 */
	@Override
	public void finish() {
		if (isTaskRoot()) {
			goToHome();
			super.finish();
			overridePendingTransition(0, 0);
		} else {
			super.finish();
		}
	}

	private void setUpLayout() {
		setContentView(R.layout.act_nmc_dlg);

		hdrLeft = (ImageView) findViewById(R.id.hdrLeft);
		hdrTitle = (TextView) findViewById(R.id.hdrTitle);
		butExit = findViewById(R.id.butExit);
		butTo = findViewById(R.id.butTo);
		layFrd = findViewById(R.id.layFrd);
		
		swype = (SwipeRefreshLayout) findViewById(R.id.swype);
		lstMain = (ListView) findViewById(R.id.lstMain);
		adapter = new NmcDlgListAdapter(this);
		lstMain.setAdapter(adapter);

		layInput = findViewById(R.id.layInput);
		butPlus = (ImageView) findViewById(R.id.butPlus);
		
		etCnt = (EditText) findViewById(R.id.etCnt);
		etCnt.setFilters(new InputFilter[] { Util.getFilterNoX() });
		// Tapping the text field also closes the emoticon list, handled in onClick.
		etCnt.setOnClickListener(this);
		butEmo = (ImageView) findViewById(R.id.butEmo);
		
		layExit = findViewById(R.id.layExit);
		((TextView)findViewById(R.id.txtExitStr)).setText(Util.getString(R.string.senten_chat_quit));

		butPst = (Button) findViewById(R.id.butPst);
		butSend = (Button) findViewById(R.id.butSend);
		butSend.setOnClickListener(this);
		butPst.setOnClickListener(this);

		hdrLeft.setOnClickListener(this);
		butExit.setOnClickListener(this);
		butTo.setOnClickListener(this);

		lstEmo = (ListView) findViewById(R.id.lstEmo);
		emoadt = new EmoAdapter(this);
		lstEmo.setAdapter(emoadt);
		emoadt.setOnSkyListener(this);
		// The emoticon list is filled once from CodeData; only its height and direction change
		// later.
		SkyDataList emos = CodeData.getEmos();
		emoadt.setList(emos);

		butPlus.setOnClickListener(this);
		butEmo.setOnClickListener(this);
		
		adapter.setOnSkyListener(this);

		swype.setColorSchemeResources(R.color.swipe_color1);
		swype.setOnRefreshListener(this);

		layIvEtc = findViewById(R.id.layIvEtc);
		ivEtc = (ImageView) findViewById(R.id.ivEtc);
		butEtcX = (ImageView) findViewById(R.id.butEtcX);
		tvTmpCnt = (TextView) findViewById(R.id.tvTmpCnt);
		findViewById(R.id.butFrdOk).setOnClickListener(this);
		findViewById(R.id.butFrdDeny).setOnClickListener(this);

		hdrTitle.setOnClickListener(this);
		butEtcX.setOnClickListener(this);
		tvTmpCnt.setOnClickListener(this);
		// Called after lstEmo is found because it writes lstEmo's layout params.
		setEmolistSize();
	}

	/**
	 * Clears all rows before any fetch so messages of another conversation are never mixed in,
	 * then shows butPst only when the menu parameters for the Nmc screen have PST_YN equal to Y.
	 */
	private void setUpData() {
		adapter.removeAll();
		hdrTitle.setText(nmc.getAsString("TAR_TLK_NM"));
		
		SkyDataMap par = super.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.nmc.Nmc");
		if ( par.isEqual("PST_YN", "Y") ) {
			butPst.setVisibility(View.VISIBLE);
		} else {
			butPst.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles a pushed conversation event and returns true only when it belongs to this
	 * conversation and carries a known ASK_FLG. The conversation list is refreshed in every case.
	 * Vibration and sound stay on unless the user's MMC_V_VIB or MMC_V_SND is exactly N, so a
	 * missing setting still alerts. EXT marks the conversation exited, which makes setUiByNmc hide
	 * the input bar; FRD_ASK records the requester; FRD_OK and FRD_DEN drop the pending request
	 * and set FRD_YN to Y or N.
	 */
	public boolean nmcAskFired(SkyDataMap par) {
		SkyWebServiceCaller.webServiceAction(this, "nmc", "getNmcList_havedlg", doc.git().getBaseParam(), false);
		if ( nmc.isEqual("NMC_SEQ", par.getAsString("NMC_SEQ")) ) {
			boolean vibe = true;
			boolean ring = true;
			SkyDataMap myinf = doc.git().getMyInfo();
			if ( par.isEqual("ASK_FLG", "EXT") ) {
				nmc.put("NMC_FLG", "EXT");
				if (myinf.isEqual("MMC_V_VIB", "N")) {
					vibe = false;
				}else{
					vibe = true;
				}
				if (myinf.isEqual("MMC_V_SND", "N")) {
					ring = false;
				}else{
					ring = true;
				}
				Util.vibeRing(vibe, ring);
				Util.toastShort(Util.getString(R.string.form_nmc_exit,par));
			} else if ( par.isEqual("ASK_FLG", "FRD_ASK") ) {
				nmc.put("FRD_ASK_SEQ", par.getAsString("USR_SEQ"));
				if (myinf.isEqual("MMC_V_VIB", "N")) {
					vibe = false;
				}else{
					vibe = true;
				}
				if (myinf.isEqual("MMC_V_SND", "N")) {
					ring = false;
				}else{
					ring = true;
				}
				Util.vibeRing(vibe, ring);
				Util.toastShort(Util.getString(R.string.form_nmc_frd_ask,par));
			} else if ( par.isEqual("ASK_FLG", "FRD_OK") ) {
				if (myinf.isEqual("MMC_V_VIB", "N")) {
					vibe = false;
				}else{
					vibe = true;
				}
				if (myinf.isEqual("MMC_V_SND", "N")) {
					ring = false;
				}else{
					ring = true;
				}
				Util.vibeRing(vibe, ring);
				Util.toastShort(Util.getString(R.string.form_nmc_frd_done,par));
				nmc.remove("FRD_ASK_SEQ");
				nmc.put("FRD_YN", "Y");
			} else if ( par.isEqual("ASK_FLG", "FRD_DEN") ) {
				if (myinf.isEqual("MMC_V_VIB", "N")) {
					vibe = false;
				}else{
					vibe = true;
				}
				if (myinf.isEqual("MMC_V_SND", "N")) {
					ring = false;
				}else{
					ring = true;
				}
				Util.vibeRing(vibe, ring);
				Util.toastShort(Util.getString(R.string.form_nmc_frd_refuse,par));
				nmc.remove("FRD_ASK_SEQ");
				nmc.put("FRD_YN", "N");
			} else {
				return false;
			}
			// Pulls the rows added by the event, then redraws the bars from the updated nmc.
			loadNewFromServer();
			setUiByNmc();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Marks every row read when the read receipt is for this conversation.
	 */
	public void dlgReaded(SkyDataMap par) {
		if (nmc.isEqual("NMC_SEQ", par.getAsString("NMC_SEQ"))) {
			adapter.allToReaded();
		}
	}
	
	/**
	 * Runs a full load on every resume; loadFromServer skips it while a fetch is pending.
	 */
	@Override
	public void doResume() {
		Log.d(tag, "doResume ,"+isLoaded+","+isGetting);
		loadFromServer();
		if ( ! isLoaded ) {
			isLoaded = true;
		}
	}

	/**
	 * Returns true when a new message belongs to this conversation; while a fetch is pending it
	 * only claims the event and starts no request.
	 */
	public boolean newDlgArrived(SkyDataMap par) {
		if (nmc.isEqual("NMC_SEQ", par.getAsString("NMC_SEQ"))) {
			if (isGetting) {
				return true;
			}
			// The preview banner appears only when the user has scrolled away from the end: with
			// 20 rows and the last visible index at 15, the banner shows; at 19 it does not.
			int lastindex = lstMain.getLastVisiblePosition();
			if ( lastindex != adapter.getCount()-1 ) {
				putTmpCnt(par.getAsString("TLK_NM") + ":" + Util.getString(par.getAsString("CNT")));
			}
			loadNewFromServer();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void doPause() {
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	/**
	 * ING shows the input bar and hides the exit bar; any other NMC_FLG hides input, friend bar
	 * and emoticon list and shows the exit bar. The friend bar appears only while a request is
	 * pending and FRD_YN is N; if the pending request is the user's own, the accept and deny
	 * buttons are hidden and only the asking text shows. Each view is touched only when its
	 * visibility actually changes.
	 */
	private void setUiByNmc(){
		if ( nmc.isEqual("NMC_FLG", "ING") ) {

			if (layInput.getVisibility() != View.VISIBLE)
				layInput.setVisibility(View.VISIBLE);
			if (layExit.getVisibility() != View.GONE)
				layExit.setVisibility(View.GONE);

			if (nmc.checkSt("FRD_ASK_SEQ") && nmc.isEqual("FRD_YN","N")) {
				layFrd.setVisibility(View.VISIBLE);

				TextView tvFrdCnt = (TextView) findViewById(R.id.tvFrdCnt);
				Button btnFrdOk = (Button) findViewById(R.id.butFrdOk);
				Button butFrdDeny = (Button) findViewById(R.id.butFrdDeny);
				if (nmc.isEqual("FRD_ASK_SEQ", doc.git().getMyInfo().getAsString("USR_SEQ"))) {
					tvFrdCnt.setText(Util.getString(R.string.form_nmc_frd_asking, nmc));
					if (btnFrdOk.getVisibility() != View.GONE)
						btnFrdOk.setVisibility(View.GONE);
					if (butFrdDeny.getVisibility() != View.GONE)
						butFrdDeny.setVisibility(View.GONE);
				} else {
					tvFrdCnt.setText(Util.getString(R.string.form_nmc_frd_asked, nmc));
					if (btnFrdOk.getVisibility() != View.VISIBLE)
						btnFrdOk.setVisibility(View.VISIBLE);
					if (butFrdDeny.getVisibility() != View.VISIBLE)
						butFrdDeny.setVisibility(View.VISIBLE);
				}
			} else {
				if (layFrd.getVisibility() != View.GONE)
					layFrd.setVisibility(View.GONE);
			}

		} else {

			if (layInput.getVisibility() != View.GONE)
				layInput.setVisibility(View.GONE);
			if (layFrd.getVisibility() != View.GONE)
				layFrd.setVisibility(View.GONE);
			if (layExit.getVisibility() != View.VISIBLE)
				layExit.setVisibility(View.VISIBLE);
			if (lstEmo.getVisibility() != View.GONE)
				lstEmo.setVisibility(View.GONE);

		}

		hdrTitle.setText(nmc.getAsString("TAR_TLK_NM"));
	}

	/**
	 * Pull-down fetches rows older than the smallest sequence in the adapter; with an empty
	 * adapter getMinSeq gives 0 and MIN_SEQ is omitted. It does not check isGetting, and the
	 * presence of MIN_SEQ in the request makes the reply prepend rows.
	 */
	@Override
	public void onRefresh() {
		int min_seq = adapter.getMinSeq();
		isGetting = true;
		SkyDataMap par = doc.git().getBaseParam();
		par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
		if (min_seq != 0) {
			par.put("MIN_SEQ", min_seq);
		}
		SkyWebServiceCaller.webServiceAction(this, "nmc", "getNmcDlgList", par, true);

	}

	/**
	 * Back first closes an open emoticon list and reports false so the caller does not finish; a
	 * second back returns true.
	 */
	public boolean canBackFinish() {
		if (lstEmo.getVisibility() != View.GONE) {
			lstEmo.setVisibility(View.GONE);
			return false;
		}
		return true;
	}

	/**
	 * Shows the preview text for 3000 ms; any earlier timer is cancelled, so each new message
	 * restarts the full 3 seconds.
	 */
	private void putTmpCnt(String cnt) {
		tvTmpCnt.setVisibility(View.VISIBLE);
		tvTmpCnt.setText(cnt);
		if (mTmpCntTimer != null) {
			mTmpCntTimer.cancel();
		}
		mTmpCntTask = new TimerTask() {
			@Override
			public void run() {
				// The timer runs on its own thread, so hiding the banner is posted to the UI
				// thread.
				NmcDlg.this.runOnUiThread(new Runnable() {
					public void run() {
						closeTmpCnt();
					}
				});
			}
		};
		mTmpCntTimer = new Timer();
		mTmpCntTimer.schedule(mTmpCntTask, 3000);
	}

	/**
	 * Also used when the user taps the banner, so the timer is cancelled here and both references
	 * dropped.
	 */
	private void closeTmpCnt() {
		tvTmpCnt.setVisibility(View.GONE);
		tvTmpCnt.setText("");
		if (mTmpCntTimer != null) {
			mTmpCntTimer.cancel();
		}
		mTmpCntTimer = null;
		mTmpCntTask = null;
	}

	private TimerTask mTmpCntTask = null;
	private Timer mTmpCntTimer = null;

	/**
	 * Full load with NMC_YN=Y and no sequence bound; because MIN_SEQ is absent the reply is
	 * appended through addAfter.
	 */
	private void loadFromServer() {
		if (isGetting) {
			return;
		}
		isGetting = true;
		SkyDataMap par = doc.git().getBaseParam();
		par.put("NMC_YN", "Y");
		par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
		SkyWebServiceCaller.webServiceAction(this, "nmc", "getNmcDlgList", par, true);
	}

	/**
	 * Incremental load of rows newer than the largest sequence shown; with an empty adapter
	 * getMaxSeq gives 0 and MAX_SEQ is omitted, so the server decides the range.
	 */
	public void loadNewFromServer() {
		if (isGetting) {
			return;
		}
		isGetting = true;
		int max_seq = adapter.getMaxSeq();
		SkyDataMap par = doc.git().getBaseParam();
		par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
		if (max_seq != 0) {
			par.put("MAX_SEQ", max_seq);
		}
		SkyWebServiceCaller.webServiceAction(this, "nmc", "getNmcDlgList", par, false);
	}

	/**
	 * skye.obj is the source list, objValue the tapped child view and extraValue the row map;
	 * emoticon events carry the row position in intValue.
	 */
	@Override
	public void OnSkyEvent(SkyEvent skye) {
		int c = skye.obj.getId();
		if ( c == R.id.lstMain ) {
			SkyDataMap data = ((SkyDataMap)skye.extraValue);
			int vid = ((View)skye.objValue).getId();
			if ( vid == R.id.layRow ) {
			} else if ( vid == R.id.layUsr ) {
				// The sender view opens MyInfo only on the user's own rows.
				if ( doc.git().isMe(data) ) {
					Intent inte = new Intent(this, MyInfo.class);
					inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(inte);
				}
			} else if ( vid == R.id.ivYouImg || vid == R.id.ivMyImg ) {
				Util.showImageViewer(this, R.string.TlkImgUrl, data.getAsInt("FIL_SEQ"), data.getAsString("MNA_CD"),false);
			} else if(vid == R.id.butMap){

				// The map and AR viewers take a list, so the single row is wrapped with a POS_NM
				// label built from its data.
				SkyDataList table = new SkyDataList();

				data.put("POS_NM", Util.getString(R.string.form_nmc_userspos,data));
				table.add(data);

				Intent intent = new Intent(this, ActMapView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra( "DATA", table.toTransString());
				intent.putExtra( "DETAIL_YN", "N");//버튼 숨김처리
				startActivity(intent);
			} else if(vid == R.id.butAr){

				SkyDataList table = new SkyDataList();

				data.put("POS_NM", Util.getString(R.string.form_nmc_userspos,data));
				table.add(data);

				Intent intent = new Intent(this, ActArView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra( "DATA", table.toTransString());
				intent.putExtra( "ACT_YN", "N");//버튼 숨김처리
				startActivity(intent);
			}
		} else if ( c == R.id.lstEmo ) {
			// Staging an emoticon discards any staged image, then the picker closes.
			showEtcIv(((SkyDataMap) emoadt.getItemWithRp(skye.intValue)).getAsString("CD"));
			
			lstEmo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.butExit) {
			exitChat();
		} else if (id == R.id.hdrLeft) {
			finish();
		} else if (id == R.id.hdrTitle) {
			// The title opens the member-info, report and close menu handled under MENU_WHAT_NICK.
			SkyDataList menu = new SkyDataList();
			menu.add(MenuDialog.makeMenuItem(this, R.string.menu_info));
			menu.add(MenuDialog.makeMenuItem(this, R.string.menu_cop));
			menu.add(MenuDialog.makeMenuItem(this, R.string.menu_close));
			new MenuDialog(this, MENU_WHAT_NICK, menu, null);
		}  else if(id == R.id.butSend){
			sendNmcCnt();
		} else if(id == R.id.butEmo) {
			if ( lstEmo.getVisibility() == View.VISIBLE ) {
				lstEmo.setVisibility(View.GONE);
			} else {
				lstEmo.setVisibility(View.VISIBLE);
				// Opening the emoticon list hides the soft keyboard so the two do not overlap.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etCnt.getWindowToken(), 0);
			}
		} else if (id == R.id.butPlus) {
			SkyDataList menu = new SkyDataList();
			menu.add(MenuDialog.makeMenuItem(this, R.string.menu_camera));
			menu.add(MenuDialog.makeMenuItem(this, R.string.menu_gallery));
			SkyDataMap par = super.getMemnuIntentAsSkyDataMap("com.sky.and.mania.acts.nmc.Nmc");
			// The position item needs location permission and GEO_YN set to Y in the menu
			// parameters.
			if(LocationWorker.hasLocationPermission(this) && par.isEqual("GEO_YN", "Y"))
				menu.add(MenuDialog.makeMenuItem(this, R.string.menu_my_position));
			final boolean cangdriver = canGoogleDrive;
			// The friend-request item is offered while a request is pending or FRD_YN is N; askFrd
			// still refuses when a request is pending.
			if(nmc.checkSt("FRD_ASK_SEQ") || nmc.isEqual("FRD_YN", "N")){
				menu.add(MenuDialog.makeMenuItem(this, R.string.menu_mmc_ask_frd));
				
			}
			new MenuDialog(this, MENU_WHAT_PLUS, menu, null);
		} else if ( id == R.id.butEtcX ) {
			emo_cd = null;
			rawfile = null;
			layIvEtc.setVisibility(View.GONE);
		} else if ( id == R.id.tvTmpCnt ) {
			closeTmpCnt();
			if ( adapter.getCount() > 0 ) {
				lstMain.setSelection(adapter.getCount()-1);
			}
		} else if ( id == R.id.butFrdOk ) {
			//친구맺기
			if ( nmc.checkSt("FRD_ASK_SEQ") && !nmc.isEqual("FRD_YN","Y") ) {
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_FRD_OK, 
						Util.getString(R.string.senten_nmc_want_acc_frd),
						Util.getString(R.string.word_ok),
						Util.getString(R.string.word_cancel),
						null);
			}
		} else if ( id == R.id.etCnt ) {
			if (lstEmo.getVisibility() == View.VISIBLE) {
				lstEmo.setVisibility(View.GONE);
			}
		} else if ( id == R.id.butFrdDeny ) {
			//친구거절
			if ( nmc.checkSt("FRD_ASK_SEQ") && !nmc.isEqual("FRD_YN","Y") ) {
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_FRD_DENY, 
						Util.getString(R.string.senten_nmc_want_ref_frd),
						Util.getString(R.string.word_ok),
						Util.getString(R.string.word_cancel),
						null);
			}
		} else if(id == R.id.butTo){
			// With no other conversations loaded the switch menu is not shown.
			if ( nmclist.size() < 1 ) {
				return;
			}
			SkyDataList menu = new SkyDataList();
			String tlknm = null;
			for ( int i=0; i<nmclist.size(); i++ ) {
				tlknm = nmclist.get(i).getAsString("TAR_TLK_NM");
				if ( nmclist.get(i).isEqual("NMC_FLG", "ING") ) {
					tlknm += " (#phase_ing#)";
				} else if ( nmclist.get(i).isEqual("NMC_FLG", "EXT") ) {
					tlknm += " (#phase_exited#)";
				} 
				// Each item's id is the conversation's NMC_SEQ so menuDialogCallback can find it
				// again; the status suffix is a phrase token resolved by Util.getString.
				menu.add(MenuDialog.makeMenuItem(this,nmclist.get(i).getAsInt("NMC_SEQ"),Util.getString(tlknm)));
			}
			new MenuDialog(this, MENU_WHAT_TO, menu, null);
		} else if ( id == R.id.butPst ) {
			Intent inte = new Intent(this, PstGive.class);
			inte.putExtra("TAR_SEQ", nmc.getAsString("TAR_SEQ"));
			inte.putExtra("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
			inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(inte);
		}
	}

	/**
	 * Ignores null rows and rows without a CHT_CNT_SEQ.
	 */
	public void removeChtCnt(SkyDataMap data) {
		if ( data == null || ! data.checkSt("CHT_CNT_SEQ") ) {
			return;
		} else {
			adapter.removeOne(data);
		}
	}

	/**
	 * An exited conversation is left without asking, by feeding an accepted result straight to
	 * confirmDialogResult; an ongoing one asks first; any other NMC_FLG does nothing.
	 */
	public void exitChat() {
		if ( nmc.isEqual("NMC_FLG", "EXT") ) {
			confirmDialogResult(true, CONFIRM_CHAT_EXIT,null);
		} else if ( nmc.isEqual("NMC_FLG", "ING") ) {
			ConfirmDialog.pushConfirm(this, CONFIRM_CHAT_EXIT, 
					Util.getString(R.string.senten_nmc_want_exit),
					Util.getString(R.string.word_ok),
					Util.getString(R.string.word_cancel),
					null);
		}
	}

	private void sendNmcCnt() {
		// Unpaid users without enough points are sent to the payment screen and nothing is posted.
		if ( ispaydlg && !doc.git().isPayed() && !doc.git().hasEnoughPnt() ) {
			Util.toastShort(R.string.senten_only_payuser);
			Intent inte = new Intent(NmcDlg.this, doc.git().getPayActClass());
			inte.putExtra("AS_POP", "Y");
			inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(inte);
			return;
		}
		String cnt = etCnt.getText().toString();
		if ( cnt.length() > getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH) ) {
			Util.toastShort(Util.getString(R.string.form_too_long_dlg,
					new SkyDataMap("NUM",String.valueOf(getResources().getInteger(R.integer.MAX_DLG_STR_LENGTH)))));
			return;
		}
		// Something must be staged: non-empty text, an emoticon or an image; CNT is still sent,
		// possibly empty, with an emoticon or image.
		if ( Util.checkSt(cnt) || emo_cd != null || rawfile != null ) { 
			SkyDataMap par = doc.git().getBaseParam();
			par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
			par.put("CNT", cnt);
			File tofile = Util.getSendTmpFile(this);
			if ( emo_cd != null ) {
				par.put("EMO_CD", emo_cd);
			} else if ( rawfile != null ){
				// The image is rewritten into the send temp file; 1024*1024*7 is 7,340,032 bytes,
				// and a larger result aborts the send with the attachment still staged.
				tofile = Util.generateImageFileForSend(rawfile, tofile);
				if ( tofile.length() > 1024*1024*7 ) {
					Util.toastLong(R.string.senten_too_big_file);
					return;
				}
			}
			// The send button stays disabled until the send reply re-enables it.
			butSend.setEnabled(false);
			isGetting = true;
			if ( rawfile == null ) {
				SkyWebServiceCaller.webServiceAction(this, "nmc", "sendNmcDlg", par, false);
			} else {
				SkyWebServiceCaller.webServiceAction(this, "nmc", "sendNmcDlgFile", par, tofile, true);
			}
			// Scrolls only when the list holds two or more rows, since count-1 must exceed 0.
			if ( adapter.getCount()-1 > 0 ) {
				lstMain.setSelection(adapter.getCount()-1);
			}
		}
	}

	/**
	 * ok is 1 on success; -1 marks a server-side refusal whose message is in ErrSt; other values
	 * fall back to a generic network error unless ErrSt is present.
	 */
	@Override
	public void doWebResultCallback(String worker, String webnm, int ok, SkyDataMap result, SkyDataMap par) {
		if ( webnm.equals("nmcChatExit") ) {

			swype.setRefreshing(false);
			isGetting = false;
			if ( ok == 1 ) {
				pageNmcDlg.isLoaded = false;
				finish();
			} else {
				if ( result != null && result.checkSt("ErrSt") ) {
					Util.toastShort(result.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}  else if ( webnm.equals("getNmcList_havedlg") ) {
			if ( ok == 1 ) {
				SkyDataList newlist = result.getAsSkyList("nmclist");
				if ( newlist != null && newlist.size() > 0 ) {
					nmclist.clear();
					nmclist.addAll(newlist);
					genNmcList(); 
				}
			}

		}else if ( webnm.equals("getNmcDlgList") ) {
			// Replies for a conversation other than the current one are dropped before isGetting
			// is touched.
			if ( !nmc.isEqual("NMC_SEQ", par.getAsString("NMC_SEQ")) ) {
				return;
			}
			isLoaded = true;
			isGetting = false;
			swype.setRefreshing(false);
			if ( ok == 1 ) {
				// A successful load clears the pending notification and stored alerts for this
				// conversation.
				clearCntNoti();
				SkyDataMap nmcm = result.getAsSkyMap("nmc");
				if ( nmcm != null ) {
					nmc.putAll(nmcm);
					setUiByNmc();
				}
				SkyDataList newlist = result.getAsSkyList("nmclist");
				if ( newlist != null && newlist.size() > 0 ) {
					nmclist.clear();
					nmclist.addAll(newlist);
					genNmcList();
				}

				// Decided before inserting rows: the view follows new rows only if the list was
				// empty or already showed its last row.
				boolean moveend = false;
				if ( adapter.getCount() == 0 ) {
					moveend = true;
				} else {
					if ( lstMain.getLastVisiblePosition() == adapter.getCount()-1 ) {
						moveend = true;
					}
				}

				SkyDataList list = result.getAsSkyList("list");
				adapter.genDupList(list);
				// A MIN_SEQ request is an older-page load: rows go in front and the view lands
				// just above the old first row, e.g. if that row ends at index 5, index 4 is
				// selected; at index 1 or less, the top is selected.
				if ( par.checkSt("MIN_SEQ") ) {
					adapter.addBefore(list);
					int aindex = adapter.getIndexOf(par.getAsString("MIN_SEQ"));
					if ( aindex > 1 ) {
						lstMain.setSelection(aindex-1);
					} else {
						lstMain.setSelection(0);
					}
				} else {
					adapter.addAfter(list);
					Log.d(tag, "adapter.addAfter(list);");
					if ( moveend ) {
						if ( adapter.getCount()-1 > 0 ) {
							lstMain.setSelection(adapter.getCount()-1);
						}
					}
				}
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		} else if ( webnm.equals("sendNmcDlg") || webnm.equals("sendNmcDlgFile") ) {
			isGetting = false;
			butSend.setEnabled(true);
			if ( ok == 1 ) {
				// Points are charged only after the server accepts the message.
				if ( ispaydlg && !doc.git().isPayed() ) {
					consumePntForPay();
				}
				swype.setRefreshing(false);
				// The staged text, emoticon and image are cleared only on success, so a failed
				// send can be retried as is.
				etCnt.setText("");
				emo_cd = null;
				rawfile = null;
				layIvEtc.setVisibility(View.GONE);
			} else if ( ok == -1 ) {
				Util.toastShort(result.getAsString("ErrSt"));
			} else {
				if ( result != null && result.checkSt("ErrSt") ) {
					Util.toastShort(result.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if ( webnm.equals("askNmcFriend") ) {
			// Friend request, accept and deny replies all merge the returned conversation, redraw
			// the bars and pull new rows.
			if ( ok == 1 ) {
				SkyDataMap nmcm = result.getAsSkyMap("nmc");
				nmc.putAll(nmcm);
				setUiByNmc();
				loadNewFromServer();
			} else if ( ok == -1 ) {
				Util.toastShort(result.getAsString("ErrSt"));
			} else {
				if ( result != null && result.checkSt("ErrSt") ) {
					Util.toastShort(result.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if ( webnm.equals("nmcFrdOk") ) {
			if ( ok == 1 ) {
				SkyDataMap nmcm = result.getAsSkyMap("nmc");
				nmc.putAll(nmcm);
				setUiByNmc();
				loadNewFromServer();
				Util.toastShort(Util.getString(R.string.form_nmc_frd_done,nmc));
			} else {
				if ( result != null && result.checkSt("ErrSt") ) {
					Util.toastShort(result.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if ( webnm.equals("nmcFrdDeny") ) {
			if ( ok == 1 ) {
				SkyDataMap nmcm = result.getAsSkyMap("nmc");
				nmc.putAll(nmcm);
				setUiByNmc();
				loadNewFromServer();
			} else {
				if ( result != null && result.checkSt("ErrSt") ) {
					Util.toastShort(result.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if ( webnm.equals("doNmcCop") ) {
			if ( ok == 1 ) {
				Util.toastShort(R.string.senten_cop_after);
			} else {
				// A refusal without ErrSt is reported as already reported.
				if ( ok == -1 ) {
					if ( result != null && result.checkSt("ErrSt") ) {
						Util.toastShort(result.getAsString("ErrSt"));
					} else {
						Util.toastShort(R.string.senten_already_coped);
					}
				} else {
					if ( result != null && result.checkSt("ErrSt") ) {
						Util.toastShort(result.getAsString("ErrSt"));
					} else {
						Util.toastShort(R.string.err_inet_com);
					}
				}
			}
		}
	}

	/**
	 * Picked images are staged by file path and previewed as a 200-pixel thumbnail; only RESULT_OK
	 * results are handled.
	 */
	@Override
	public void onActivityResult(int reqcode, int resultCode, Intent data) {
		if (reqcode == REQ_ACT_GALLERY && resultCode == RESULT_OK) {
			String imagePath = Util.getImageMediaPath(this, data.getData());
			
			rawfile = new File(imagePath);
			showEtcIv(Util.getTumbImg(rawfile,200));
		} else if ( reqcode == REQ_ACT_CAMERA && resultCode == RESULT_OK ) {
			// The camera wrote to the same temp file path that menuDialogCallback passed as
			// EXTRA_OUTPUT.
			rawfile = Util.tmpCameraFile(this,"");
			showEtcIv(Util.getTumbImg(rawfile,200));
		}else if (reqcode == REQ_ACT_GD_LINK && resultCode == RESULT_OK) {
		    // Достаём DriveId из возвращённых данных
		    DriveId driveId = (DriveId)data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
		    // Используем этот driveId для получения ресурса
		    DriveResource driveResource = driveId.asDriveResource();
		    
		    // The wait popup is closed on every exit path of the metadata callback.
		    Util.pushWaitPopup(this);
		    driveResource.getMetadata(googleApiClient)
		            .setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {

		                @Override
		                public void onResult(DriveResource.MetadataResult result) {
		                    // Metadata retrieved
		                    Metadata metadata = result.getMetadata();
		                    if(!result.getStatus().isSuccess()) {
		                    	Util.toastShort(R.string.err_fail_in_getgooglefile);
		                    	Util.hideWaitPopup();
		                    	return;
		                    }
		                    // Only shared Drive items are accepted as links.
		                    if(!metadata.isShared()){
		                    	Util.toastLong(R.string.err_google_driver_not_shared);
		                    	Util.hideWaitPopup();
		                    	return ;
		                    }
		                    SkyDataMap item = new SkyDataMap();
		    				item.put("LNK_ID",metadata.getDriveId().getResourceId());
		    				item.put("LNK_TIT",metadata.getTitle());
		                    if(googleForWhat == GD_WHAT_LINK_FILE)
		                    	item.put("LNK_KND_CD","FILE");
		                    else if(googleForWhat == GD_WHAT_LINK_FOLDER)
		                    	item.put("LNK_KND_CD","FOLD");
		                    
		    				// The link map rides as the dialog payload and comes back in
		    				// confirmDialogResult as dat.
		    				ConfirmDialog.pushConfirm(NmcDlg.this, CONFIRM_WHAT_ASK_SND_LNK, 
		    						Util.getString(R.string.form_want_sendlink, item),
		    						Util.getString(R.string.word_ok),
		    						Util.getString(R.string.word_cancel),
		    						item);
		                    
		                    Util.hideWaitPopup();
		                }
		    });
		    
		    
	}else if ( reqcode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK ) {
        Log.i( tag, "in onActivityResult() - resolving connection, connecting...") ;
        googleApiClient.connect() ;
    }
	}

	@Override
	public void confirmDialogResult(boolean olk, int what, Object dat) {
		// Cancelled dialogs are ignored for every code.
		if ( olk ) {
			if ( what == CONFIRM_CHAT_EXIT ) {
				SkyDataMap par = doc.git().getBaseParam();
				par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "nmc", "nmcChatExit", par, true);
			} else if(what == CONFIRM_WHAT_ASK_SND_LNK){
				SkyDataMap data = (SkyDataMap) dat;
				SkyDataMap par = doc.git().getBaseParam();
				par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
				// Copies the link fields into the request; CNT gets a file or folder phrase token
				// depending on LNK_KND_CD.
				par.putAllExceptMe(data);
				if(data.isEqual("LNK_KND_CD", "FILE"))
					par.put("CNT", "#phase_google_filelnk#");
				else
					par.put("CNT", "#phase_google_dirlnk#");
					
				butSend.setEnabled(false);
				isGetting = true;
				SkyWebServiceCaller.webServiceAction(this, "nmc", "sendNmcDlg", par, false);
			} else if(what == CONFIRM_WHAT_ASK_SND_POS){
				Location loz = ((Location)dat);
				String lat = String.valueOf(loz.getLatitude()), lon = String.valueOf(loz.getLongitude());
				SkyDataMap par = doc.git().getBaseParam();
				par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
				// Builds a CNT of phrase tokens plus rounded accuracy and provider, e.g. accuracy
				// 12.4 from gps gives "#phase_loc_acc#:12m,#phase_loc_mth#:gps".
				par.put("CNT","#phase_loc_acc#:"+Math.round(loz.getAccuracy())+"m,#phase_loc_mth#:"+loz.getProvider());
				par.put("POS_LAT", lat);
				par.put("POS_LOG", lon);
				isGetting = true;
				SkyWebServiceCaller.webServiceAction(this, "nmc", "sendNmcDlg", par, false);
			} else if(what == CONFIRM_WHAT_FRD_OK){
				friendOk();
			} else if(what == CONFIRM_WHAT_FRD_DENY){
				friendDeny();
			} else if(what == CONFIRM_WHAT_COP){
				SkyDataMap par = doc.git().getBaseParam();
				par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "nmc", "doNmcCop", par, false);
			}
		}
	}
	
	/**
	 * The emoticon list height depends on screen height, so it is recomputed on rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 방향트랙잭션함.
		setEmolistSize();
		emoadt.setDirection();
		super.onConfigurationChanged(newConfig);
	};

	/**
	 * Compares screen height in dp with 420: 1920 px at density 3 is 640 dp, giving 210*3 = 630
	 * px; 800 px at density 2 is 400 dp, giving 140*2 = 280 px.
	 */
	private void setEmolistSize() {
		int dpheight = getResources().getDisplayMetrics().heightPixels;
		float density = getResources().getDisplayMetrics().density;
		if (dpheight / density > 420) {
			lstEmo.getLayoutParams().height = (int)(210 * density);
		} else {
			lstEmo.getLayoutParams().height = (int)(140 * density);
		}
	}
	/**
	 * Callers set rawfile just before, so only the emoticon code is cleared here.
	 */
	private void showEtcIv(Bitmap src){
		emo_cd = null;
		ivEtc.setImageBitmap(src);
		layIvEtc.setVisibility(View.VISIBLE);
	}
	/**
	 * Stages an emoticon, drops any image and loads the icon through ChangImgLoader.
	 */
	private void showEtcIv(String emo){
		emo_cd = emo;
		rawfile = null;
		ChangImgLoader.getInstance().addToList(emo, 
				ivEtc, R.string.emoIcoUrl,
				DefaultChangImgHandler.getInstance());
		layIvEtc.setVisibility(View.VISIBLE);
	}
	/**
	 * Dispatches menu choices by the what code given when the MenuDialog was created.
	 */
	@Override
	public void menuDialogCallback(int what, int posid, Object obj) {
		if ( what == MENU_WHAT_PLUS ) {
			if ( posid == R.string.menu_gallery ) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_ACT_GALLERY);
			} else if ( posid == R.string.menu_camera ) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Any earlier capture at the temp path is deleted before the camera writes there.
				File tmpfile = Util.tmpCameraFile(this,"");
				if ( tmpfile.exists() ) {
					tmpfile.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(this, tmpfile));
				startActivityForResult(intent, REQ_ACT_CAMERA);
			}  else if( posid == R.string.menu_google_pick_file){
				// The client is reconnected from scratch so onConnected runs again with the newly
				// chosen googleForWhat.
				googleForWhat = GD_WHAT_LINK_FILE;
				if (googleApiClient == null) {
				      buildGoogleApiClient();
				}
				Util.pushWaitPopup();
				
				if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
				  googleApiClient.disconnect();
				}
				googleApiClient.connect();
			}  else if( posid == R.string.menu_google_pick_folder){
				googleForWhat = GD_WHAT_LINK_FOLDER;
				if (googleApiClient == null) {
				      buildGoogleApiClient();
				}
				Util.pushWaitPopup();
				
				if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
				  googleApiClient.disconnect();
				}
				googleApiClient.connect();
			} else if(posid == R.string.menu_google_driver){
	    			Intent x = doc.getApplication().getPackageManager().getLaunchIntentForPackage(getResources().getString(R.string.google_driver_app_package));
					if (x != null) {
						getContext().startActivity(x);
					} else {
						Util.toastShort(R.string.senten_cann_driver_app);
					}
			} else if(posid == R.string.menu_my_position){
				locationSend();
			} else if( posid == R.string.menu_mmc_ask_frd){
				askFrd();
			}
		} else if ( what == MENU_WHAT_CNT ) {
			SkyDataMap data = (SkyDataMap) obj;
			if ( posid == R.string.menu_cnt_copy ) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", data.getAsString("CNT"));
				clipboard.setPrimaryClip(clip);
				Util.toastShort(R.string.senten_copyed_clipboard);
			} else if ( posid == R.string.menu_cnt_share ) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				String title = Util.getString(R.string.form_make_share_text, data);
				intent.putExtra(Intent.EXTRA_TEXT, data.getAsString("CNT"));
				intent.putExtra(Intent.EXTRA_TITLE, title);
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, Util.getString(R.string.word_share)));
			}
		} else if ( what == MENU_WHAT_TO ) {

			SkyDataMap tochtn = null;
			// The last conversation with a matching NMC_SEQ wins; without a match nothing changes.
			for ( int i=0; i<nmclist.size(); i++ ) {
				if ( nmclist.get(i).isEqual("NMC_SEQ", String.valueOf(posid)) ) {
					tochtn = nmclist.get(i);
				}
			}
			if ( tochtn == null ) {
				return;
			} else {
				nmc = tochtn;
				isLoaded = false;
				setUpData();
				// Forced false so the new conversation loads even if a fetch for the old one is
				// pending.
				isGetting = false;
				loadFromServer();
			}
		} else if ( what == MENU_WHAT_NICK ) {
			if ( posid == R.string.menu_close ) {
				finish();
			} else if ( posid == R.string.menu_info ) {
				Intent inte = new Intent(this, OneMemberView.class);
				inte.putExtra("TAR_SEQ", nmc.getAsString("TAR_SEQ"));
				inte.putExtra("MODE", "NMC");
				inte.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(inte);
			} else if(posid == R.string.menu_cop){
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_COP, 
						Util.getString(R.string.senten_nmc_cop),
						Util.getString(R.string.word_ok),
						Util.getString(R.string.word_cancel),
						null);
			}
		}
	}
	/**
	 * If GPS is off the user is offered the location settings, but the observer is registered
	 * either way.
	 */
	private void locationSend(){
		if(!LocationWorker.isOnGps(this)){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(Util.getString(R.string.phase_send_pos));
			dialog.setMessage(R.string.senten_want_gps);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent inte = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					inte.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(inte);
				}
			}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).create().show();
		}
		LocationWorker.getInstance().addLocationObserver(this,true);
		Util.toastLong(R.string.senten_alram_gps);
	}
	/**
	 * Prompts only while this screen is in front and the fix is better than 100 m accuracy; the
	 * observer is removed after the first update either way, so a poorer fix ends the attempt
	 * without a prompt.
	 */
	@Override
	public void LocationChanged(Location location) {
		if(CommonActivity.getCurrentAct() instanceof NmcDlg){
			if(location.getAccuracy() <100){
				ConfirmDialog.pushConfirm(NmcDlg.this, CONFIRM_WHAT_ASK_SND_POS, 
						Util.getString(R.string.senten_wnat_send_gps),
						Util.getString(R.string.word_ok),
						Util.getString(R.string.word_cancel),
						location);
	   			LocationWorker.getInstance().removeLocationObserver(this);
			}
   			
   		}
		LocationWorker.getInstance().removeLocationObserver(this);
	}
	/**
	 * Built once and reused; uses the Drive API with file scope and reports to this activity.
	 */
	private void buildGoogleApiClient() {
		  Log.i(tag, "Building the client");
		  if (googleApiClient == null) {
			  googleApiClient = new GoogleApiClient.Builder(this)
			    .addApi(Drive.API)
			    .addScope(Drive.SCOPE_FILE)
			    .addConnectionCallbacks(this)
			    .addOnConnectionFailedListener(this)
			    .build();
		  }
		}
	/**
	 * Opens the Drive picker for a file or, in folder mode, limited to the folder MIME type; the
	 * choice returns to onActivityResult with REQ_ACT_GD_LINK.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Util.hideWaitPopup();
		Log.d(tag, "public void onConnected(Bundle bundle) {"+googleForWhat);
		 if(googleForWhat == GD_WHAT_LINK_FILE || googleForWhat == GD_WHAT_LINK_FOLDER){
		   IntentSender intentSender = null;
		   if(googleForWhat == GD_WHAT_LINK_FILE){
		   intentSender = Drive.DriveApi
				    .newOpenFileActivityBuilder()
				    .build(googleApiClient);
		   }else if(googleForWhat == GD_WHAT_LINK_FOLDER){
			   intentSender = Drive.DriveApi
					    .newOpenFileActivityBuilder()
					    .setMimeType(new String[] { 
					    	  DriveFolder.MIME_TYPE,
					    	  DriveFolder.MIME_TYPE})
					    .build(googleApiClient);
		   }
		  try {
		    startIntentSenderForResult(
		    		intentSender, REQ_ACT_GD_LINK, null, 0, 0, 0);
		  } catch (IntentSender.SendIntentException e) {
			  Log.i(tag, "Unable to send intent", e);
		  }
		  }
	}
	/**
	 * Only closes the wait popup and logs the cause.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		Util.hideWaitPopup();
		switch( cause ) {
        case CAUSE_NETWORK_LOST :
          Log.i( tag, "Connection suspended - Cause: Connection lost") ;
        break ;
        case CAUSE_SERVICE_DISCONNECTED :   
          Log.i( tag, "Connection suspended - Cause: Service disconnected") ;
        break ;
        default :
          Log.i( tag, "Connection suspended - Cause: Unknown") ;
        break ;
    }
		
	}
	private static final int REQUEST_CODE_RESOLUTION = 103 ;
	/**
	 * Without a resolution the Play services error dialog is shown; with one, the resolution
	 * screen is started and onActivityResult reconnects on success.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Util.hideWaitPopup();
		Log.i( tag, "Connection failed - result: " + result.toString()) ;
	    if( ! result.hasResolution() ) {
	        // 액티비티파운드를 사용하여에러를 표시한다.   
	        GooglePlayServicesUtil.getErrorDialog( result.getErrorCode(), this, 0 ).show() ;
	        return ;
	    
	    }
	    // The failure has a resolution. Resolve it.
	    // Called typically when the app is not yet authorized, and an 
	    // authorization dialog is displayed to the user.
	    try {
		      Log.i( tag, "trying to resolve the Connection failed error...") ;
	        result.startResolutionForResult( this, REQUEST_CODE_RESOLUTION ) ;
	    } catch( IntentSender.SendIntentException e ) {
	        Log.i( tag, "Exception while starting resolution activity", e) ;
	    }
	}

	/**
	 * Walks backwards so removing an entry does not shift indices still to be visited; butTo is
	 * shown only if other conversations remain.
	 */
	private void genNmcList(){
		
		for(int i=nmclist.size()-1;i>=0;i--){
			if(nmclist.get(i).isEqual("NMC_SEQ", nmc.getAsString("NMC_SEQ"))){
				nmclist.remove(i);
			}
		}
		Log.d(tag, "genNmcList : "+nmclist);
		if(nmclist.size()>0){
			butTo.setVisibility(View.VISIBLE);
		}else{
			butTo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Cancels the chat notification and runs the deleteNmcAlm statement with the current
	 * conversation as parameters.
	 */
	private void clearCntNoti(){
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) doc.getApplication().getSystemService(ns);
		mNotificationManager.cancel(805213);
		DbHelper.getInstance().excuteSql("deleteNmcAlm", nmc);
	}
	
	/**
	 * Refused when a request is already pending or the two are already friends.
	 */
	public void askFrd(){
		if(nmc.checkSt("FRD_ASK_SEQ") || nmc.isEqual("FRD_YN", "Y")){
			Util.toastShort(R.string.senten_cannot_done);
		}else{

			SkyDataMap par = doc.git().getBaseParam();
			par.put("CNT", Util.getString(R.string.form_nmc_frd_ask,nmc));
			par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
			SkyWebServiceCaller.webServiceAction(this, "nmc", "askNmcFriend", par, true);
		}
	}
	
	/**
	 * CNT carries the formatted text built from nmc for the notice message.
	 */
	public void friendOk(){
		
		SkyDataMap par = doc.git().getBaseParam();
		par.put("CNT", Util.getString(R.string.form_nmc_frd_done,nmc));
		par.put("NMC_SEQ",nmc.getAsString("NMC_SEQ"));
		SkyWebServiceCaller.webServiceAction(this, "nmc", "nmcFrdOk", par, false);
	}
	
	public void friendDeny(){
		
		SkyDataMap par = doc.git().getBaseParam();
		par.put("CNT", Util.getString(R.string.form_nmc_frd_refuse,nmc));
		par.put("NMC_SEQ", nmc.getAsString("NMC_SEQ"));
		SkyWebServiceCaller.webServiceAction(this, "nmc", "nmcFrdDeny", par, false);
	}
}
