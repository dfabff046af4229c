/*
 * Shows one board post with its author header, place info, media, vote, comment list and comment
 * bar, and carries out the user's actions on it through web-service calls. The post lives in the
 * `board` map: it is filled first from the launch intent, and `doResume` then sends one
 * `getOneBoard` request. `doWebResultCallback` routes each reply by method name, merges it into
 * `board` through `valueSetFromServer`, and redraws through `setInitData`, `setDataDetail` or a
 * narrower `setData*` method. Most actions pass through `MenuDialog`, then `menuDialogCallback`,
 * then `ConfirmDialog`, then `confirmDialogResult`, and finally a server call, with integer "what"
 * codes telling the steps apart. Shared state such as `canSat`, `canSuv`, `tar_seq`, `emo_cd`,
 * `chat` and `changeFlag` ties these steps together, and `finish` turns `changeFlag` into the
 * result returned to the caller.
 */
package com.sky.and.mania.acts.board;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.acts.common.BoardImageViewer;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.BsPlayInterface;
import com.sky.and.util.BsUtil;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

public class BoardView extends CommonActivity implements ConfirmCallback, MenuDialogCallback, View.OnKeyListener, BsPlayInterface {
	/**
	 * Request codes that `onActivityResult` compares against. Each value is derived from the one
	 * before it, so the three stay distinct from one another.
	 */
	private static final int REQ_ACT_VOTE = 55459;
	private static final int ACT_BRD_FORM = REQ_ACT_VOTE+1;
	private static final int REQ_ACT_SATLIST = ACT_BRD_FORM + 1;



	/**
	 * Codes passed to `MenuDialog` and handed back to `menuDialogCallback`, which branches on
	 * them. The tag given to the dialog comes back with the choice, so a comment row can travel
	 * along with its menu.
	 */
	private static final int MENU_WHAT_CNT = 70002;
	private static final int MENU_WHAT_HDR_RIGHT = 70004;
	private static final int MENU_WHAT_SAT_COP = MENU_WHAT_HDR_RIGHT+1;
	private static final int MENU_WHAT_COP = MENU_WHAT_SAT_COP+1;



	/**
	 * Codes passed to `ConfirmDialog.pushConfirm` and matched in `confirmDialogResult`. The tag
	 * object passed alongside each one comes back as that method's data map.
	 */
	private static final int CONFIRM_WHAT_ASK_DEL_BRD = 80004;
	private static final int CONFIRM_WHAT_ASK_SUV = CONFIRM_WHAT_ASK_DEL_BRD+1;
	private static final int CONFIRM_WHAT_ASK_GOOD = CONFIRM_WHAT_ASK_SUV+1;
	private static final int CONFIRM_WHAT_ASK_FRD = CONFIRM_WHAT_ASK_GOOD+1;
	private static final int CONFIRM_WHAT_ASK_DEL_SAT = CONFIRM_WHAT_ASK_FRD+1;
	private static final int CONFIRM_WHAT_ASK_END_SUV = CONFIRM_WHAT_ASK_DEL_SAT+1;



	private static final int CONFIRM_WHAT_SAT_COP = CONFIRM_WHAT_ASK_END_SUV+1;


	private static final int CONFIRM_WHAT_COP = CONFIRM_WHAT_SAT_COP+1;
	/**
	 * Upper bound on the comments drawn inline. When SAT_NUM exceeds it, `setDataSat` shows only
	 * the newest entries and reveals `butSatMore`.
	 */
	private static final int MAX_SAT_VIEW_NUM = 30;

	/**
	 * Makes `doResume` send `getOneBoard` once per shown post. `onNewIntent` resets it to false so
	 * that a newly delivered post is fetched.
	 */
	private boolean isLoaded = false;

	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private ImageView hdrRight = null;
	private ScrollView mainScroll = null;

	private ImageView ivUsrImg = null;
	private TextView tvNick = null;
	private TextView tvEtc = null;
	private TextView tvBrdknd = null;
	private ImageView ivSns = null;
	private TextView  tvTime = null;
	private TextView tvRedNum = null;
	private View butBsPlay = null;
	private ImageView ivBsPlay = null;

	private View layGeoInfo = null;
	private TextView tvPosNm = null;
	private TextView tvTelno = null;
	private TextView tvHomurl = null;
	private TextView tvAddr = null;
	private View butMap = null;
	private View butPhone = null;
	private View butHome = null;
	private View butArView = null;

	private TextView tvCnt = null;



	private View butGood = null;
	private TextView tvGood = null;
	private View butShare = null;
	private View butFrd = null;
	private TextView tvFrd = null;

	private LinearLayout lstSuvExm = null;
	private LinearLayout lstLink = null;
	private LinearLayout lstImage = null;
	private LinearLayout lstMov = null;
	private View laySuv = null;
	private View butEndSuv = null;
	private TextView tvToNick = null;
	private EditText etCnt = null;
	private ImageView butEmo = null;
	private Button butSat = null;


	private TextView tvSuvCnt = null;
	private TextView tvSuvEndYn = null;
	private TextView tvSuvJon = null;
	public View butSatMore = null;
	public LinearLayout laySatList = null;


	/**
	 * Set in `setInitData` when BRD_KND_CD starts with "SNS". It switches the profile image source
	 * and the nick field, hides the header menu and friend button, and makes `valueSetFromServer`
	 * skip TAR.
	 */
	private boolean isSns = false;


	private ListView lstEmo = null;
	private View layIvEtc = null;
	private ImageView ivEtc = null;
	private ImageView butEtcX = null;

	/**
	 * The single map holding the post. It is merged from the intent and from every server reply.
	 * Client-side keys are added to it: SATS, TAR, VOTE_DATA and MDAS, plus CAN_SAT and COP_CNT
	 * just before it is handed on.
	 */
	private SkyDataMap board = new SkyDataMap();
	/**
	 * USR_SEQ of the comment author picked as reply target; an empty string means no target.
	 * `satAction` sends it as TAR_SEQ. It is cleared by tapping `tvToNick`, by pressing DEL in an
	 * empty field, and after a successful addSat.
	 */
	private String tar_seq = "";
	public SatListAdapter adapter = null;
	/**
	 * Computed by `setDataVote` from the vote status and checked when a vote option is tapped.
	 */
	private boolean canSuv = false;

	/**
	 * `finish` maps 0 to RESULT_CANCELED, and any other value to RESULT_OK with BRD_SEQ and a MODE
	 * extra.
	 */
	private int changeFlag = 0;	//0:none 1:modify 2:delete
	/**
	 * Code of the emoticon picked for the next comment, or null. It is set by `showEtcIv` and
	 * cleared by the X button or a successful addSat. A comment may consist of only this code.
	 */
	private String emo_cd = null;

	private EmoAdapter emoadt = null;
	/**
	 * Chat-room data for posts whose CHT_SEQ is above 0, filled from the getOneBoard reply. Its
	 * BOS_YN and BRD_RIG_FLG values decide the commenting and deleting rights.
	 */
	private SkyDataMap chat = new SkyDataMap();
	/**
	 * Whether the user may comment, like or vote. `appChatBrdRight` and `setDataEtcs` can turn it
	 * off, and `onNewIntent` resets it to true.
	 */
	private boolean canSat = true;
	/**
	 * False only when the intent's DTM_YN extra is exactly "N"; a missing extra shows the time.
	 */
	private boolean showDtm = true;







	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts as cancelled; `finish` replaces this with a result once something has changed.
		setResult(RESULT_CANCELED);

		// Must be set before `setLayout`, which reads it to show or hide `tvTime`.
		showDtm = (!"N".equals(getIntent().getStringExtra("DTM_YN")));
		setLayout();
		// The adapter is created inside `setLayout`, so this call has to come after it.
		adapter.setBoss(false);
		// With a "board" extra the header is drawn at once. With only POP_DATA, the header waits
		// for the getOneBoard reply, whose handler calls `setInitData`.
		String boardSt = getIntent().getStringExtra("board");
		if(boardSt!=null) {
			board.parseFromTransSt(boardSt);
			setInitData();
		}else {
			String popdata = getIntent().getStringExtra("POP_DATA");
			board.parseFromTransSt(popdata);
		}

		// A copy of the post with BRD_SEQ duplicated under REL_SEQ is the parameter map for the
		// local deleteBasAlm statement. After that the push notices for this post are cleared, and
		// so is the chat-board notice when CHT_SEQ is above 0.
		SkyDataMap db = new SkyDataMap(board);
		db.copyField("BRD_SEQ", "REL_SEQ");
		DbHelper.getInstance().excuteSql("deleteBasAlm", db);
		PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));

		if(board.getAsInt("CHT_SEQ")>0) {
			PushProcessor.git().clearChtBrdNoti(board.getAsInt("CHT_SEQ"));
		}



	}



	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The activity is reused for another post here, so the per-post state (chat, commenting
		// right, boss mode, board, reply target, loaded flag) is reset before the new extras are
		// parsed. That reset lets `doResume` fetch the new post.
		chat.clear();
		canSat = true;
		adapter.setBoss(false);
		board = new SkyDataMap();
		tar_seq = "";
		isLoaded = false;
		String boardSt = getIntent().getStringExtra("board");
		if(boardSt!=null) {
			board.parseFromTransSt(boardSt);
			setInitData();
		}else {
			String popdata = getIntent().getStringExtra("POP_DATA");
			board.parseFromTransSt(popdata);
		}

		// The layout already exists at this point, so `tvTime` is toggled directly instead of
		// through `setLayout`.
		showDtm = (!"N".equals(getIntent().getStringExtra("DTM_YN")));
		if(showDtm) {
			tvTime.setVisibility(View.VISIBLE);
		}else {
			tvTime.setVisibility(View.GONE);
		}

		SkyDataMap db = new SkyDataMap(board);
		db.copyField("BRD_SEQ", "REL_SEQ");
		DbHelper.getInstance().excuteSql("deleteBasAlm", db);
		PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));

		if(board.getAsInt("CHT_SEQ")>0) {
			PushProcessor.git().clearChtBrdNoti(board.getAsInt("CHT_SEQ"));
		}

	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resizes the emoticon list for the new screen height and lets its adapter adjust before
		// the superclass handles the change.
		setEmolistSize();
		emoadt.setDirection();
		super.onConfigurationChanged(newConfig);
	}

	private void setEmolistSize() {
		// `heightDp` holds raw pixels; dividing by density gives dp. For example, 1920 px at
		// density 3.0 is 640 dp, which is above 420, so the list gets 210 dp = 630 px. 800 px at
		// density 2.0 is 400 dp, so it gets 140 dp = 280 px.
		int heightDp = getResources().getDisplayMetrics().heightPixels;
		float density = getResources().getDisplayMetrics().density;


		if ((heightDp/density)>420) {
			lstEmo.getLayoutParams().height = (int) (210*density);
		}else {
			lstEmo.getLayoutParams().height = (int) (140*density);
		}

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back first closes an open emoticon picker; the screen is left only once the picker is
		// gone.
		if(lstEmo.getVisibility()!=View.GONE) {
			lstEmo.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}



	/**
	 * Inflates the layout, binds every view, and registers this activity as the click listener for
	 * each interactive view. It also builds the emoticon adapter from `CodeData.getEmos()` and the
	 * comment adapter over `laySatList`. Everything else touches these fields, so it must run
	 * first.
	 */
	private void setLayout() {
		setContentView(R.layout.act_board_view);

		hdrLeft = (ImageView)findViewById(R.id.hdrLeft);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		hdrRight = (ImageView)findViewById(R.id.hdrRight);
		mainScroll = (ScrollView)findViewById(R.id.mainScroll);
		tvCnt = (TextView)findViewById(R.id.tvCnt);


		ivUsrImg = (ImageView)findViewById(R.id.ivUsrImg);
		tvNick = (TextView)findViewById(R.id.tvNick);
		tvEtc = (TextView)findViewById(R.id.tvEtc);
		tvBrdknd = (TextView)findViewById(R.id.tvBrdknd);
		ivSns = (ImageView)findViewById(R.id.ivSns);
		tvTime = (TextView)findViewById(R.id.tvTime);
		tvRedNum = (TextView)findViewById(R.id.tvRedNum);
		butBsPlay = findViewById(R.id.butBsPlay);
		ivBsPlay = (ImageView)findViewById(R.id.ivBsPlay);

		layGeoInfo = findViewById(R.id.layGeoInfo);
		tvPosNm = (TextView)findViewById(R.id.tvPosNm);
		tvTelno = (TextView)findViewById(R.id.tvTelno);
		tvHomurl = (TextView)findViewById(R.id.tvHomurl);
		tvAddr = (TextView)findViewById(R.id.tvAddr);
		butMap = findViewById(R.id.butMap);
		butPhone = findViewById(R.id.butPhone);
		butHome = findViewById(R.id.butHome);

		butArView = findViewById(R.id.butArView);



		butGood = findViewById(R.id.butGood);
		tvGood = (TextView) findViewById(R.id.tvGood);
		butShare = findViewById(R.id.butShare);

		butFrd = findViewById(R.id.butFrd);
		tvFrd = (TextView) findViewById(R.id.tvFrd);

		lstLink = (LinearLayout) findViewById(R.id.lstLink);
		lstImage = (LinearLayout) findViewById(R.id.lstImage);
		lstMov = (LinearLayout) findViewById(R.id.lstMov);
		laySuv = findViewById(R.id.laySuv);

		tvSuvCnt = (TextView) findViewById(R.id.tvSuvCnt);
		tvSuvEndYn = (TextView) findViewById(R.id.tvSuvEndYn);
		tvSuvJon = (TextView) findViewById(R.id.tvSuvJon);
		lstSuvExm = (LinearLayout) findViewById(R.id.lstSuvExm);
		butEndSuv = findViewById(R.id.butEndSuv);
		butSatMore = findViewById(R.id.butSatMore);
		laySatList = (LinearLayout) findViewById(R.id.laySatList);
		tvToNick = (TextView) findViewById(R.id.tvToNick);
		etCnt = (EditText) findViewById(R.id.etCnt);
		// Lets `onKey` drop the reply target when DEL is pressed in an empty field.
		etCnt.setOnKeyListener(this);
		butEmo = (ImageView) findViewById(R.id.butEmo);
		butSat = (Button) findViewById(R.id.butSat);



		lstEmo = (ListView) findViewById(R.id.lstEmo);
		emoadt = new EmoAdapter(this);
		lstEmo.setAdapter(emoadt);
		emoadt.setOnSkyListener(this);
		SkyDataList list = CodeData.getEmos();
		emoadt.setList(list);
		butEmo.setOnClickListener(this);
		// Renders comment rows into `laySatList`. Taps on rows come back to `OnSkyEvent` with
		// `laySatList` as the event source.
		adapter = new SatListAdapter(this, laySatList);
		adapter.setOnSkyListener(this);

		butBsPlay.setOnClickListener(this);
		butGood.setOnClickListener(this);
		butShare.setOnClickListener(this);
		butFrd.setOnClickListener(this);
		butSatMore.setOnClickListener(this);
		butMap.setOnClickListener(this);
		butPhone.setOnClickListener(this);
		butHome.setOnClickListener(this);
		butArView.setOnClickListener(this);
		findViewById(R.id.butAddr).setOnClickListener(this);
		ivUsrImg.setOnClickListener(this);
		tvToNick.setOnClickListener(this);
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		butEndSuv.setOnClickListener(this);
		butSat.setOnClickListener(this);
		tvCnt.setOnClickListener(this);

		layIvEtc = findViewById(R.id.layIvEtc);
		ivEtc = (ImageView) findViewById(R.id.ivEtc);
		butEtcX = (ImageView) findViewById(R.id.butEtcX);
		butEtcX.setOnClickListener(this);

		// Sizes the emoticon list once at creation; `onConfigurationChanged` repeats this on
		// rotation.
		setEmolistSize();


		if(showDtm) {
			tvTime.setVisibility(View.VISIBLE);
		}else {
			tvTime.setVisibility(View.GONE);
		}
	}





	/**
	 * Draws the header and place block from `board`. It runs at launch when a "board" extra exists
	 * and again after each getOneBoard reply, which is why every branch sets visibility both ways.
	 */
	private void setInitData() {

		// The play button appears only for kinds starting with "MM" that have a HOM_URL. Its icon
		// shows pause when `BsUtil` reports this post as the one playing.
		if(board.getAsString("BRD_KND_CD").startsWith("MM")&&board.checkSt("HOM_URL")) {
			butBsPlay.setVisibility(View.VISIBLE);
			if(BsUtil.getInstance().isThis(board)) {
				ivBsPlay.setImageResource(R.drawable.btn_bs_pause);
			}else {
				ivBsPlay.setImageResource(R.drawable.btn_bs_play);
			}
		}else {
			butBsPlay.setVisibility(View.GONE);
		}

		String etcSt = "";
		isSns= board.getAsString("BRD_KND_CD").startsWith("SNS");
		tvRedNum.setText(Util.getString(R.string.word_lread)+":"+board.getAsString("RED_NUM"));
		if(isSns) {
			ivUsrImg.setImageResource(R.drawable.unkown_prf);
			// SNS authors are looked up by USR_ID with `snsPrfImgUrl`; other authors by USR_SEQ
			// with `prfThumbImgUrl`, both at size 50.
			ChangImgLoader.getInstance().addToList(board.getAsString("USR_ID"),ivUsrImg,R.string.snsPrfImgUrl,this,50);
			ivSns.setVisibility(View.VISIBLE);
			if(board.isEqual("SNS_KND", "TWIT")) {
				ivSns.setImageResource(R.drawable.twitter);
			}else if(board.isEqual("SNS_KND", "FAC")){
				ivSns.setImageResource(R.drawable.facebook);
			}else if(board.isEqual("SNS_KND", "INSTA")){
				ivSns.setImageResource(R.drawable.instagram);
			}
			tvTime.setText(board.getAsString("WRI_DTM_ST"));

			tvNick.setText(board.getAsString("USR_ID"));
			hdrRight.setVisibility(View.GONE);
			butFrd.setVisibility(View.GONE);
		}else {
			ivSns.setVisibility(View.GONE);
			// SEX "M" selects the male text and image; any other value, including a missing one,
			// selects female. In bypass mode the sex suffix is omitted, the image is forced to the
			// male placeholder, and no remote image is loaded.
			if (board.isEqual("SEX", "M")) {
				if (!doc.git().isByPass()) {
					etcSt = "/"+Util.getString(R.string.word_male)+" ";
				}
				ivUsrImg.setImageResource(R.drawable.sel_sex_male);
			} else {
				if (!doc.git().isByPass()) {
					etcSt = "/"+Util.getString(R.string.word_female)+" ";
				}
				ivUsrImg.setImageResource(R.drawable.sel_sex_female);
			}

			if(doc.git().isByPass()) {
				ivUsrImg.setImageResource(R.drawable.sel_sex_male);
			}else {
				ChangImgLoader.getInstance().addToList(board.getAsString("USR_SEQ"),ivUsrImg,R.string.prfThumbImgUrl,this,50);
			}
			// REG_DTM_ST_GLB is preferred when present; otherwise REG_DTM_ST is used.
			if(board.checkSt("REG_DTM_ST_GLB")) {
				tvTime.setText(Util.getString(board.getAsString("REG_DTM_ST_GLB")));
			}else {
				tvTime.setText(Util.getString(board.getAsString("REG_DTM_ST")));
			}

			tvNick.setText(board.getAsString("NICK"));
			hdrRight.setVisibility(View.VISIBLE);
			butFrd.setVisibility(View.VISIBLE);
		}

		// The place block appears only when GEO_YN is "Y". The home and phone buttons appear only
		// when HOM_URL and TEL_NO are non-empty.
		if((board.isEqual("GEO_YN", "Y"))) {
			layGeoInfo.setVisibility(View.VISIBLE);
			if(board.checkSt("HOM_URL")) {
				butHome.setVisibility(View.VISIBLE);
			}else {
				butHome.setVisibility(View.GONE);
			}
			if(board.checkSt("TEL_NO")) {
				butPhone.setVisibility(View.VISIBLE);
			}else {
				butPhone.setVisibility(View.GONE);
			}


			// The AR button needs location permission. Registering as an observer lets
			// `LocationWorker` call `LocationChanged` on later updates.
			if(LocationWorker.hasLocationPermission(this)){
				butArView.setVisibility(View.VISIBLE);
				LocationWorker.getInstance().addLocationObserver(this);
			}else {
				butArView.setVisibility(View.GONE);
			}

			// Calling with null fills the place name and distance right away from the worker's
			// current location, without waiting for an update.
			LocationChanged(null);


			// When FROM_MAP is "Y", the map button is hidden.
			if(board.isEqual("FROM_MAP", "Y")) {
				butMap.setVisibility(View.GONE);
			}else {
				butMap.setVisibility(View.VISIBLE);
			}

			tvHomurl.setText(board.getAsString("HOM_URL"));
			tvTelno.setText(board.getAsString("TEL_NO"));
			tvAddr.setText(board.getAsString("POS_ADDR"));

		}else {
			layGeoInfo.setVisibility(View.GONE);
		}

		// The kind label comes from `doc`'s lookup and is hidden when the kind code is not found.
		SkyDataMap brdkd = doc.git().getBrdKnd(board.getAsString("BRD_KND_CD"));
		if (brdkd != null) {
			tvBrdknd.setVisibility(View.VISIBLE);
			tvBrdknd.setText(brdkd.getAsString("BRD_KND_ST"));
		} else {
			tvBrdknd.setVisibility(View.GONE);
		}

		tvEtc.setText(etcSt);
		tvCnt.setText(board.getAsString("CNT"));
		// Makes URLs inside the body clickable; `tvCnt` also opens the copy/share menu through
		// `onClick`.
		Util.toUrlClickableText(tvCnt);
		butFrd.setVisibility(View.GONE);	//in other
		if(doc.git().isByPass()) {
			butFrd.setVisibility(View.GONE);
		}
	}

	/**
	 * The `loc` argument is ignored; the worker's current location is read instead. POS_LAT and
	 * POS_LOG are parsed as floats and `distanceTo` gives metres. Any failure, such as a missing
	 * or non-numeric coordinate or no current location, is swallowed, and the text keeps "- -" in
	 * parentheses after POS_NM.
	 */
	@Override
	public void LocationChanged(Location loc) {
		Location el = LocationWorker.getInstance().getCurrentLocation();
		String distSt = "- -";
		try {
			Location org = new Location("gps");
			org.setLatitude(Float.parseFloat(board.getAsString("POS_LAT")));
			org.setLongitude(Float.parseFloat(board.getAsString("POS_LOG")));
			distSt = Util.getDistanceSt(org.distanceTo(el));
		}catch(Exception e){}
	    tvPosNm.setText(board.getAsString("POS_NM")+" ("+distSt+")");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	/**
	 * Sends getOneBoard once per post. If `doc` has no base parameters, the screen closes. RED_YN
	 * "Y" is added only when `doc` does not yet list this BRD_SEQ as read.
	 */
	@Override
	public void doResume() {
		if (!isLoaded) {
			isLoaded = true;
			SkyDataMap param = doc.git().getBaseParam();
			if ((param == null)||(board==null)) {
				finish();
				return;
			}
			param.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
			param.put("BRD_KND_CD", board.getAsString("BRD_KND_CD"));
			if(!doc.git().isReadedBrd(board.getAsString("BRD_SEQ"))) {
				param.put("RED_YN", "Y");
			}
			SkyWebServiceCaller.webServiceAction(this, "maniam", "getOneBoard", param, true);
		}
	}

	@Override
	public void finish() {
		if (changeFlag == 0) {
			setResult(RESULT_CANCELED);
		} else {
			Intent res = new Intent();
			res.putExtra("BRD_SEQ", board.getAsString("BRD_SEQ"));
			if (changeFlag == 1) {
				res.putExtra("MODE", "MODIFY");
			} else if (changeFlag == 2) {
				res.putExtra("MODE", "DELETE");
			}
			setResult(RESULT_OK, res);
		}

		if(isTaskRoot()) {
			goToHome();
			super.finish();
			overridePendingTransition(0, 0);
			return;
		}

		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A vote result merges the returned board, replaces STS inside VOTE_DATA with the returned
		// status, marks the post modified and redraws only the vote block.
		if (requestCode == REQ_ACT_VOTE && resultCode == Activity.RESULT_OK) {

			SkyDataMap tarBoard = new SkyDataMap();
			SkyDataMap suvSts = new SkyDataMap();
			tarBoard.parseFromTransSt(data.getStringExtra("board").toString());
			suvSts.parseFromTransSt(data.getStringExtra("suvsts").toString());
			board.putAll(tarBoard);
			board.getAsSkyMap("VOTE_DATA").put("STS", suvSts);
			changeFlag = 1;
			setDataVote();
		} else if (requestCode == ACT_BRD_FORM && resultCode == Activity.RESULT_OK) {
			changeFlag = 1;
			SkyWebServiceCaller.webServiceAction(this, "maniam", "getOneBoard", board, true);
		}else if(requestCode == REQ_ACT_SATLIST&&data!=null) {
			String tarsats = data.getStringExtra("sats");
			if(tarsats!=null) {
				board.remove("SATS");
				SkyDataList list = new SkyDataList();
				list.parseFromTransSt(tarsats);
				board.put("SATS", list);
				if(board.getAsInt("SAT_NUM")!=list.size()){
					board.put("SAT_NUM",list.size());
					changeFlag = 1;
				}
				setDataSat();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The owner gets modify and delete, a chat-room boss (BOS_YN "Y") gets delete only, and
	 * everyone else gets report.
	 */
	private void showDotMenu() {
		SkyDataList list = new SkyDataList();
		if (doc.git().isMe(board)) {
			list.add(MenuDialog.makeMenuItem(this, R.string.menu_modify));
			list.add(MenuDialog.makeMenuItem(this, R.string.menu_delete));
		}else if(chat.isEqual("BOS_YN", "Y")){
			list.add(MenuDialog.makeMenuItem(this, R.string.menu_delete));
		}else{
			list.add(MenuDialog.makeMenuItem(this, R.string.menu_cop));
		}
		if (list.size() != 0) {
			new MenuDialog(this, MENU_WHAT_HDR_RIGHT, list, null);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.hdrLeft) {
			finish();
		} else if (id == R.id.hdrRight) {
			showDotMenu();
		} else if (id == R.id.butEmo) {
			lstEmo.setVisibility(View.VISIBLE);
		} else if (id == R.id.butEtcX) {
			emo_cd = null;
			layIvEtc.setVisibility(View.GONE);
		}else if (id == R.id.butEndSuv) {
			String msg = Util.getString(R.string.senten_want_suv_done);
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_END_SUV, msg, Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
		} else if(id == R.id.butSatMore){
			// The comment list screen receives the post with a CAN_SAT flag mirroring `canSat`,
			// plus the chat data for chat-board posts. Its reply arrives under REQ_ACT_SATLIST.
			Intent intent = new Intent(this,BoardSatList.class);
			board.put("CAN_SAT", canSat?"Y":"N");
			intent.putExtra("board", board.toTransString());
			if(board.getAsInt("CHT_SEQ")>0) {
				if(chat!=null) {
					intent.putExtra("CHT_DATA",chat.toTransString());
				}
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQ_ACT_SATLIST);
		} else if (id == R.id.butSat) {
			// Posting is refused when `canSat` is false. In paid-comment mode, an unpaid user
			// without enough points is sent to the pay screen as a popup instead. Otherwise
			// `satAction` posts, and `consumePntForPay` runs after the server accepts.
			if(!canSat){
				Util.toastShort(R.string.senten_cannot_done);
				return;
			}
			if(BoardNew.ispaysat&&(!doc.git().isPayed())) {
				if(!doc.git().hasEnoughPnt()) {
					Util.toastShort(R.string.senten_only_payuser);
					Intent act = new Intent(this,doc.git().getPayActClass());
					act.putExtra("AS_POP", "Y");
					act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(act);
					return;
				}
			}
			satAction();
		} else if (id == R.id.tvToNick) {
			tar_seq = "";
			tvToNick.setText("");
			tvToNick.setVisibility(View.GONE);
		} else if (id == R.id.butGood) {
			if(!canSat){
				Util.toastShort(R.string.senten_cannot_done);
				return;
			}
			// MY_FAC "Y" means the user already liked the post, so the prompt asks to remove the
			// like. Both prompts use the same confirm code and lead to the same addFace call.
			if(board.isEqual("MY_FAC", "Y")) {
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_GOOD, Util.getString(R.string.senten_want_removegood),
						Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
			}else {
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_GOOD, Util.getString(R.string.senten_want_good),
						Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
			}
		} else if (id == R.id.ivUsrImg) {
			if (isSns) {

			} else {
				if (!doc.git().isByPass()) {
					Intent intent = new Intent(this, OneMemberView.class);
					intent.putExtra("TAR_SEQ", board.getAsString("USR_SEQ"));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		} else if (id == R.id.butShare) {

			// The shared text is the host, the share path, and the Base64 of "MNA_CD=…&BRD_SEQ=…".
			// For example, MNA_CD A1 and BRD_SEQ 7 encode "MNA_CD=A1&BRD_SEQ=7". An https host is
			// rewritten to http first.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			String text = Util.getString(R.string.form_make_share_text,board);
			String httpHost = doc.git().getHttpHost() + "/etcs/shareweb.sky?pmrt=";
			if(httpHost.startsWith("https://")) {
				httpHost = httpHost.replaceAll("https://", "http://");
			}
			sendIntent.putExtra(Intent.EXTRA_TEXT, httpHost+Util.base64Encode("MNA_CD="+board.getAsString("MNA_CD")+"&BRD_SEQ="+board.getAsString("BRD_SEQ")));
			sendIntent.putExtra(Intent.EXTRA_TITLE,text);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, Util.getString(R.string.word_share)));
		} else if (id == R.id.butFrd) {
			if(isSns) {

			}else {
				// Nothing happens without a TAR or when TAR is the user. A block in either
				// direction ("B") shows a toast instead. MY_FRD_CD "O" or "T" asks to unfriend,
				// anything else asks to befriend. The target map rides along as the confirm tag.
				SkyDataMap tar = board.getAsSkyMap("TAR");
				if (tar == null||(doc.git().isMe(tar))) {
					return;
				}
				if (tar.isEqual("MY_FRD_CD", "B") || tar.isEqual("YOU_FRD_CD", "B")) {
					Util.toastShort(Util.getString(R.string.form_cann_frd, tar));
					return;
				}
				String msg = "";
				if (tar.isEqual("MY_FRD_CD", "O") || tar.isEqual("MY_FRD_CD", "T")) {
					msg = Util.getString(R.string.form_want_nofrd, tar);
				} else {
					msg = Util.getString(R.string.form_want_frd, tar);
				}
				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_FRD, msg, Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), tar);
			}
		} else if (id == R.id.tvCnt) {

			// Tapping the body opens copy/share; the null tag tells `menuDialogCallback` to use
			// the post's own CNT.
			SkyDataList list = new SkyDataList();
			list.add(MenuDialog.makeMenuItem(this, R.string.menu_cnt_copy));
			list.add(MenuDialog.makeMenuItem(this, R.string.menu_cnt_share));


			new MenuDialog(this, MENU_WHAT_CNT, list, null);

		} else if (id == R.id.butHome) {
			if(!board.checkSt("HOM_URL")) {
				Util.toastShort(R.string.senten_thereis_no_homepage);
				return;
			}
			String url = board.getAsString("HOM_URL");
			if(!url.startsWith("http://")&&!url.startsWith("https://"))
			{
				url = "http://"+url;
			}
	        Intent cintent = new Intent(Intent.ACTION_VIEW);
	        cintent.setData(Uri.parse(url));
	        startActivity(cintent);

		} else if (id == R.id.butAddr) {
			if(!board.checkSt("POS_ADDR")) {
				return;
			}
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	        ClipData clip = ClipData.newPlainText("label", board.getAsString("POS_ADDR"));
	        clipboard.setPrimaryClip(clip);
	        Util.toastShort(R.string.senten_copyed_clipboard);
		} else if (id == R.id.butPhone) {
			if(!board.checkSt("TEL_NO")) {
				Util.toastShort(R.string.senten_thereis_no_phonenumber);
				return;
			}
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent cintent = new Intent(Intent.ACTION_DIAL);
            cintent.setData(Uri.parse("tel:" + board.getAsString("TEL_NO")));
            startActivity(cintent);
		} else if (id == R.id.butMap) {
			// The map and AR screens both receive a one-item list holding this post.
			SkyDataList list = new SkyDataList();
			list.add(board);
			Intent intent = new Intent(this, ActMapView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("DATA", list.toTransString());
			startActivity(intent);
		} else if (id == R.id.butArView) {
			SkyDataList list = new SkyDataList();
			list.add(board);
			Intent intent = new Intent(this, ActArView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("DATA", list.toTransString());
			startActivity(intent);
		} else if(id == R.id.butBsPlay) {
			// The button toggles playback. If `BsUtil` is playing this post, playback stops and
			// the icon resets. Otherwise the URL starts with BRD_SEQ and CNT as the title, and
			// `playStarted` later switches the icon to pause.
			if(BsUtil.getInstance().isThis(board)) {
				BsUtil.getInstance().stopBs();
				ivBsPlay.setImageResource(R.drawable.btn_bs_play);
				return;
			}
			if(board.checkSt("HOM_URL")&&board.getAsString("BRD_KND_CD").startsWith("MM")) {
				String url = board.getAsString("HOM_URL");
				SkyDataMap bs = new SkyDataMap();
				bs.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
				bs.put("BS_URL", url);
				bs.put("TIT", board.getAsString("CNT"));

				BsUtil.getInstance().playBsUrl(bs, this);
			}else {
				Util.toastShort(R.string.senten_cannot_done);
			}
		}
	}

	/**
	 * At least one of text or emoticon is required. For example, empty text with `emo_cd` set
	 * sends EMO_CD with an empty CNT. TAR_SEQ is sent even when empty, meaning no reply target.
	 */
	private void satAction() {
		String cnt = etCnt.getText().toString();
		if (!Util.checkSt(cnt)&&!Util.checkSt(emo_cd)) {
			Util.toastShort(R.string.senten_cont_not_input);
			return;
		}

		SkyDataMap param = doc.git().getBaseParam();
		if (param == null) {
			finish();
			return;
		}
		param.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
		param.put("BRD_KND_CD", board.getAsString("BRD_KND_CD"));
		if(emo_cd!=null) {
			param.put("EMO_CD",emo_cd);
		}
		param.put("CNT", cnt);
		param.put("TAR_SEQ", tar_seq);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "addSat", param, true);

	}


	@Override
	public void OnSkyEvent(SkyEvent event) {
		int id = event.obj.getId();
		// A tapped image opens the viewer with the whole post and the tapped MDA_SEQ; a movie
		// plays by its MOV_ID.
		if(event.obj instanceof BoardOneMda &&event.intValue == R.id.ivImg) {
			SkyDataMap owner = ((BoardOneMda)event.obj).getData();
			if(owner.isEqual("MDA_KND_CD", "IMG")) {
				Intent iv = new Intent(this,BoardImageViewer.class);
				iv.putExtra("DATA", board.toTransString());
				iv.putExtra("imgseq", owner.getAsString("MDA_SEQ"));
				startActivity(iv);
			}else if(owner.isEqual("MDA_KND_CD", "MOV")) {
				Util.playYoutube(this, owner.getAsString("MOV_ID"));
			}
		}

		if(event.obj instanceof OneSuvExm &&event.intValue == R.id.laySuvExm) {
			if(!canSat){
				Util.toastShort(R.string.senten_cannot_done);
				return;
			}
			SkyDataMap exm = ((OneSuvExm)event.obj).getData();
			// When voting is not allowed, the toast explains why. An ended vote is checked first,
			// then ME_TAR_YN "Y" in the status, and otherwise a general message is shown.
			if (!canSuv) {
				String msg = Util.getString(R.string.senten_cann_vote);
				SkyDataMap voteData = board.getAsSkyMap("VOTE_DATA");
				SkyDataMap sts = voteData.getAsSkyMap("STS");
				if (voteData.isEqual("SUV_END_YN", "Y")) {
					msg = Util.getString(R.string.senten_vote_quit);
				} else if (sts.isEqual("ME_TAR_YN", "Y")) {
					msg = Util.getString(R.string.senten_vote_already);
				}
				Util.toastShort(msg);
				return;
			}
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_SUV, Util.getString(R.string.form_want_vote_to, exm),
					Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), exm);
		}


		// For comment rows, `event.intValue` is the row index into the adapter and
		// `event.objValue` is the tapped child view.
		if(id==R.id.laySatList) {
			SkyDataMap satOne = (SkyDataMap) adapter.getItem(event.intValue);
			int vid = ((View)event.objValue).getId();
			// Tapping another user's row makes that user the reply target and shows their nick;
			// the user's own rows are ignored.
			if(vid==R.id.layRow){
				if (doc.git().isMe(satOne)) {
					return;
				}

				tar_seq = satOne.getAsString("USR_SEQ");
				tvToNick.setText(satOne.getAsString("NICK"));
				tvToNick.setVisibility(View.VISIBLE);
			}else if(vid==R.id.ivUsrImg) {
				if(!doc.git().isByPass()) {
					if (doc.git().isMe(satOne)) {
						Intent intent = new Intent(this, MyInfo.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						Intent intent = new Intent(this, OneMemberView.class);
						intent.putExtra("TAR_SEQ", satOne.getAsString("USR_SEQ"));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}else if(vid==R.id.butSatDel) {
				// Deleting a comment is allowed for its author or for the chat-room boss.
				if (!doc.git().isMe(satOne)&&!chat.isEqual("BOS_YN", "Y")) {
					Util.toastShort(Util.getString(R.string.senten_no_right));
					return;
				}
				String msg = Util.getString(R.string.senten_want_del);

				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_DEL_SAT, msg, Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), satOne);
			}else if(vid==R.id.butSatCop){
				SkyDataList list = new SkyDataList();
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_sex));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_ad));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_violence));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_again));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_fuck));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_cont));
				new MenuDialog(this, MENU_WHAT_SAT_COP, list, satOne);
			}else if(vid==R.id.tvCnt){
				SkyDataList list = new SkyDataList();
				list.add(MenuDialog.makeMenuItem(this, R.string.menu_cnt_copy));
				list.add(MenuDialog.makeMenuItem(this, R.string.menu_cnt_share));
				new MenuDialog(this, MENU_WHAT_CNT, list, satOne);
			}
		}

		// `getItemWithRp` turns the event position into an emoticon entry. Its CD becomes the
		// pending emoticon and the picker closes.
		if(id==R.id.lstEmo) {
			SkyDataMap one = (SkyDataMap) emoadt.getItemWithRp(event.intValue);
			showEtcIv(one.getAsString("CD"));
			lstEmo.setVisibility(View.GONE);
		}
	}

	/**
	 * Commenting is allowed for CHTB posts, for chat rights BRD_RIG_FLG "RS" or "RW", and for the
	 * boss, who also gets boss mode in the comment adapter. Anyone else loses the comment bar.
	 */
	private void appChatBrdRight() {//read right
		if(board.isEqual("BRD_KND_CD", "CHTB")) {
			hdrTitle.setText(Util.getString(R.string.word_notices));
		}else {
			hdrTitle.setText(Util.getString(R.string.phase_view_board));
		}
		canSat = false;
		if(board.isEqual("BRD_KND_CD", "CHTB")){
			canSat = true;
		}else if (chat.isEqual("BRD_RIG_FLG", "RS")) {
			canSat = true;

		}else if (chat.isEqual("BRD_RIG_FLG", "RW")) {
			canSat = true;
		}
		if(chat.isEqual("BOS_YN", "Y")) {
			canSat = true;
			adapter.setBoss(true);
		}

		if(canSat){
			findViewById(R.id.laySat).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.laySat).setVisibility(View.GONE);
		}
	}


	/**
	 * Merges a server reply into `board`. A missing "brd" entry, or a chat-board post without
	 * "chat", toasts and closes the screen, so addSat, addSuv and addFace replies need these
	 * entries too. SATS is replaced every time. VOTE_DATA is rebuilt from the board fields only
	 * when SUV_YN is "Y".
	 */
	private void valueSetFromServer(SkyDataMap data) {
		SkyDataMap tarBoard = data.getAsSkyMap("brd");
		SkyDataMap tarChat = null;
		if(tarBoard==null) {
			Util.toastShort(R.string.senten_notvalid_brd);
			finish();
			return;
		}
		SkyDataList tarSat = data.getAsSkyList("sats");
		SkyDataList tarMda = data.getAsSkyList("mdas");

		if(tarBoard!=null) {
			board.putAll(tarBoard);
		}
		board.put("SATS", tarSat);
		if(tarBoard.getAsInt("CHT_SEQ")>0) {

			tarChat = data.getAsSkyMap("chat");
			if(tarChat==null) {
				Util.toastShort(R.string.senten_notvalid_brd);
				finish();
				return;
			}
			chat.putAll(data.getAsSkyMap("chat"));
			appChatBrdRight();
		}

		// Stays empty for posts that are not votes; `setDataVote` then hides the block because
		// SUV_YN is not "Y".
		SkyDataMap suvData = new SkyDataMap();

		if (tarBoard.isEqual("SUV_YN", "Y")) {	// vote
			SkyDataList exm = data.getAsSkyList("exmlst");
			suvData.put("SUV_CNT", tarBoard.getAsString("SUV_CNT"));
			suvData.put("SUV_JON_NUM", tarBoard.getAsString("SUV_JON_NUM"));
			suvData.put("SUV_TAR_CD", tarBoard.getAsString("SUV_TAR_CD"));
			suvData.put("SUV_DUP_YN", tarBoard.getAsString("SUV_DUP_YN"));
			suvData.put("SUV_END_YN", tarBoard.getAsString("SUV_END_YN"));
			suvData.put("SUV_LST", exm);
			suvData.put("STS", data.getAsSkyMap("suvsts"));
		}


		
		// `isSns` is the value from the last `setInitData` call; on the getOneBoard path
		// `setInitData` runs only after this method. A missing "tar" is stored as an empty map.
		if(!isSns) {
			SkyDataMap tar = data.getAsSkyMap("tar");
			if (tar == null) {
				tar = new SkyDataMap();
			}
			board.put("TAR", tar);
		}
		board.put("VOTE_DATA", suvData);
		board.put("MDAS", tarMda);
	}

	private void setDataEtcs() {
		// The friend label comes from TAR. While commenting is allowed, a block in either
		// direction turns it off and hides the comment bar. A right already denied is never
		// restored here.
		SkyDataMap frdData = board.getAsSkyMap("TAR");
		if (frdData == null) {
			frdData = new SkyDataMap();
		}else {
			if (doc.git().isMe(frdData)) {
				tvFrd.setText(Util.getString(R.string.phase_my_brd));
			} else {
				if (frdData.isEqual("MY_FRD_CD", "O") || frdData.isEqual("MY_FRD_CD", "T")) {
					tvFrd.setText(Util.getString(R.string.phase_del_friend));
				} else {
					tvFrd.setText(Util.getString(R.string.phase_add_friend));
				}
			}
			if(canSat) {
				if (frdData.isEqual("MY_FRD_CD", "B") || frdData.isEqual("YOU_FRD_CD", "B")) {
					canSat = false;
					findViewById(R.id.laySat).setVisibility(View.GONE);
				}else {
					canSat = true;
					findViewById(R.id.laySat).setVisibility(View.VISIBLE);
				}
			}

		}
		tvGood.setText(Util.getString(R.string.word_good)+" "+board.getAsString("FAC_NUM"));
	}

	/**
	 * Past the limit, only the tail of the list is kept. With 45 items, start is 15 and indices
	 * 15–44 are copied. With only 20 items but SAT_NUM 40, start is -10, so negative indices are
	 * skipped and all 20 are copied.
	 */
	private void setDataSat() {
		SkyDataList lst = board.getAsSkyList("SATS");
		if(board.getAsInt("SAT_NUM")>MAX_SAT_VIEW_NUM) {
			SkyDataList lst2 = new SkyDataList();
			int end = lst.size();
			int start = end - MAX_SAT_VIEW_NUM;
			for(int i=0;i<MAX_SAT_VIEW_NUM;i++) {
				int ti = start+i;
				if(ti>=0) {
					lst2.add(lst.get(ti));
				}
			}
			butSatMore.setVisibility(View.VISIBLE);
			lst = lst2;
		}else {
			butSatMore.setVisibility(View.GONE);
		}
		adapter.setList(lst);

	}

	/**
	 * An ended vote disables voting and hides the end button. While it runs, voting is allowed
	 * when the status has ME_TAR_YN "Y" and either its SUV_DUP_YN is "Y" or ME_NUM is 0. For
	 * example, SUV_DUP_YN "N" with ME_NUM 1 gives false. Only the owner sees the end button.
	 */
	private void setDataVote() {
		SkyDataMap suvData = board.getAsSkyMap("VOTE_DATA");
		if (suvData != null&&board.isEqual("SUV_YN", "Y")) {
			laySuv.setVisibility(View.VISIBLE);
			tvSuvCnt.setText(suvData.getAsString("SUV_CNT"));
			tvSuvJon.setText(Util.getString(R.string.form_jon_num,new SkyDataMap("NUM",suvData.getAsString("SUV_JON_NUM"))));
			SkyDataMap sts = suvData.getAsSkyMap("STS");
			if (suvData.isEqual("SUV_END_YN", "Y")) {
				canSuv = false;
				tvSuvEndYn.setText(R.string.phase_exited);
				butEndSuv.setVisibility(View.GONE);
			} else {
				tvSuvEndYn.setText(Util.getString(R.string.phase_ing));
				if (sts.isEqual("ME_TAR_YN", "Y")) {
					if (sts.isEqual("SUV_DUP_YN", "Y")) {
						canSuv = true;
					} else {
						if (sts.getAsInt("ME_NUM") == 0) {
							canSuv = true;
						} else {
							canSuv = false;
						}
					}
				} else {
					canSuv = false;
				}
				if(doc.git().isMe(board)) {
					butEndSuv.setVisibility(View.VISIBLE);
				}else {
					butEndSuv.setVisibility(View.GONE);
				}
			}

			SkyDataList exmData = suvData.getAsSkyList("SUV_LST");
			setSuvExm(exmData);
		} else {
			laySuv.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebuilds every option row, full width and wrapping height, each one reporting taps to
	 * `OnSkyEvent`.
	 */
	private void setSuvExm(SkyDataList datas) {
		lstSuvExm.removeAllViews();
		for (int i = 0; i < datas.size(); i++) {
			OneSuvExm liv = new OneSuvExm(datas.get(i), this);
			liv.setOnSkyListener(this);
			liv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			lstSuvExm.addView(liv);
		}

	}

	/**
	 * Clears all media containers, then sorts each media item by MDA_KND_CD into images, movies or
	 * links; other kinds are skipped. After that it draws the vote, comments and like/friend block
	 * in that order.
	 */
	private void setDataDetail() {
		SkyDataList mdaData = board.getAsSkyList("MDAS");
		lstLink.removeAllViews();
		lstImage.removeAllViews();
		lstMov.removeAllViews();
		lstSuvExm.removeAllViews();
		for (int i = 0; i < mdaData.size(); i++) {
			if (mdaData.get(i).isEqual("MDA_KND_CD", "IMG")) {
				addImg(mdaData.get(i));

			} else if (mdaData.get(i).isEqual("MDA_KND_CD", "MOV")) {
				addMov(mdaData.get(i));
			} else if (mdaData.get(i).isEqual("MDA_KND_CD", "LNK")) {
				addLink(mdaData.get(i));
			}
		}

		setDataVote();

		setDataSat();
		setDataEtcs();
	}

	private void addImg(SkyDataMap data) {
		lstImage.setVisibility(View.VISIBLE);
		BoardOneMda bom = new BoardOneMda(data, -1, 1, 1,true,this);
		bom.setOnSkyListener(this);
		bom.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		lstImage.addView(bom);
	}

	private void addMov(SkyDataMap data) {
		lstMov.setVisibility(View.VISIBLE);
		BoardOneMda bom = new BoardOneMda(data, -1, 16, 9,this);
		bom.setOnSkyListener(this);
		bom.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		lstMov.addView(bom);
	}

	private void addLink(SkyDataMap data) {

		lstLink.setVisibility(View.VISIBLE);
		BoardOneLink bol = new BoardOneLink(data, -1, this);
		bol.setOnSkyListener(this);
		bol.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		lstLink.addView(bol);
	}

	/**
	 * Dispatches by method name, where `serviceResult` 1 means success. Failures show the server's
	 * ErrSt when present, otherwise a per-method fallback message.
	 */
	@Override
	public void doWebResultCallback(String baseUrl, String method, int serviceResult, SkyDataMap data, SkyDataMap param) {
		if (method.equals("getOneBoard")) {
			if (serviceResult != 1) {
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);
				}
				return;
			}

			// Order matters here: the reply is merged first, then the header is drawn (which sets
			// `isSns`), then the body.
			valueSetFromServer(data);
			setInitData();
			setDataDetail();
		} else if (method.equals("addSat")) {
			if (serviceResult != 1) {
				// Code -3 on addSat gets the cannot-do fallback; other failures get the network
				// one.
				if (serviceResult==-3) {
					if(data!=null &&data.checkSt("ErrSt")) {
						Util.toastShort(data.getAsString("ErrSt"));
					}else {
						Util.toastShort(Util.getString(R.string.senten_cannot_done));
					}
				} else {
					if(data!=null &&data.checkSt("ErrSt")) {
						Util.toastShort(data.getAsString("ErrSt"));
					}else {
						Util.toastShort(R.string.err_inet_com);
					}
				}
				return;
			}
			// After a posted comment: the list is redrawn, the input, reply target and emoticon
			// are cleared, points are charged in paid mode, the view scrolls down and the keyboard
			// hides.
			changeFlag = 1;
			valueSetFromServer(data);
			setDataSat();
			etCnt.setText("");
			tar_seq = "";
			tvToNick.setText("");
			tvToNick.setVisibility(View.GONE);
			emo_cd = null;
			layIvEtc.setVisibility(View.GONE);
			if(BoardNew.ispaysat&&(!doc.git().isPayed())) {
				consumePntForPay();
			}
			goToScrollEnd();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etCnt.getWindowToken(), 0);
		} else if (method.equals("addSuv")) {
			if (serviceResult != 1) {
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.senten_notvalid_brd);
				}
				return;
			}
			changeFlag = 1;
			valueSetFromServer(data);
			setDataVote();
		} else if (method.equals("delSat")) {
			if (serviceResult != 1) {
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);
				}
				return;
			}
			changeFlag = 1;
			// The deleted comment is removed locally by SAT_SEQ instead of refetching. The loop
			// runs backwards so that removing an item does not shift indices not yet visited.
			SkyDataList list = board.getAsSkyList("SATS");
			int len = list.size();
			for(int i=len-1;i>=0;i--) {
				if(list.get(i).isEqual("SAT_SEQ", param.getAsString("SAT_SEQ"))) {
					list.remove(i);
				}
			}
			setDataSat();
		} else if (method.equals("addFace")) {
			// Results 1 and 2 are handled the same way: merge, redraw the like count and label,
			// and confirm.
			if (serviceResult == 1) {
				changeFlag = 1;
				valueSetFromServer(data);
				setDataEtcs();
				Util.toastShort(R.string.senten_proccess_done);
			} else if (serviceResult == 2) {
				changeFlag = 1;
				valueSetFromServer(data);
				setDataEtcs();
				Util.toastShort(R.string.senten_proccess_done);
			} else {
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);
				}
				return;
			}
		} else if (method.equals("delBrd")) {
			if (serviceResult != 1) {
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);
				}
				return;
			}
			// Flag 2 makes `finish` return MODE DELETE to the caller.
			changeFlag = 2;
			Util.toastShort(R.string.senten_proccess_done);
			finish();
		}else if(method.equals("endSuv")){
			if (serviceResult != 1) {
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);
				}
				return;
			}
			// SUV_END_YN is copied into both `board` and VOTE_DATA, because `setDataVote` reads
			// the end flag from VOTE_DATA.
			SkyDataMap rbrd = data.getAsSkyMap("brd");
			board.put("SUV_END_YN", rbrd.getAsString("SUV_END_YN"));
			board.getAsSkyMap("VOTE_DATA").put("SUV_END_YN", rbrd.getAsString("SUV_END_YN"));
			setDataVote();
			Util.toastShort(R.string.senten_proccess_done);
		} else if (method.equals("doFriend")||method.equals("unBlock")||method.equals("unFriend")) {
			// All three friend calls return the updated target. It replaces TAR, the label is
			// redrawn, and the toast is chosen by method. Result -1 falls back to the block
			// message.
			if (serviceResult == 1) {
				SkyDataMap frdData = data.getAsSkyMap("tar");
				board.remove("TAR");
				board.put("TAR", frdData);
				setDataEtcs();
				if(method.equals("doFriend")) {
					Util.toastShort(Util.getString(R.string.form_frd_done, frdData));
				}else if(method.equals("unBlock")) {
					Util.toastShort(Util.getString(R.string.form_unblock_done, frdData));
				}else if(method.equals("unFriend")) {
					Util.toastShort(Util.getString(R.string.form_unfrd_done, frdData));
				}
			} else if (serviceResult == -1) {
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.senten_cann_frd_block);
				}
				return;
			} else {
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);
				}
				return;
			}
		}else if(method.equals("cop")){
			// Result -1 means the report was refused, with the already-reported text as fallback.
			if(serviceResult == 1){
				Util.toastShort(R.string.senten_cop_after);
			}else if(serviceResult == -1){
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.senten_already_coped);
				}
			}else{
				if(data!=null &&data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);
				}
				return;
			}
		}
	}

	@Override
	public void confirmDialogResult(boolean isOk, int what, Object tag) {
		if (isOk) {
			SkyDataMap data = null;
			if (tag != null) {
				data = (SkyDataMap) tag;
			}
			if (what == CONFIRM_WHAT_ASK_DEL_BRD) {
				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				param.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "delBrd", param, true);
			} if (what == CONFIRM_WHAT_ASK_SUV) {
				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				param.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
				param.put("SUV_EXM_SEQ", data.getAsString("SUV_EXM_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "addSuv", param, true);
			} else if (what == CONFIRM_WHAT_ASK_GOOD) {
				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				param.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
				param.put("BRD_KND_CD", board.getAsString("BRD_KND_CD"));
				param.put("FAC_CD", "001");
				SkyWebServiceCaller.webServiceAction(this, "maniam", "addFace", param, true);
			} else if (what == CONFIRM_WHAT_ASK_FRD) {
				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				// The call is picked from the target's MY_FRD_CD: "B" unblocks, "O" or "T"
				// unfriends, and anything else sends a friend request.
				param.put("TAR_SEQ", data.getAsString("USR_SEQ"));
				String method = "doFriend";
				if(data.isEqual("MY_FRD_CD", "B")) {
					method = "unBlock";
				}else if(data.isEqual("MY_FRD_CD", "O")||data.isEqual("MY_FRD_CD", "T")) {
					method = "unFriend";
				}
				SkyWebServiceCaller.webServiceAction(this, "maniam", method, param, true);
			} else if (what == CONFIRM_WHAT_ASK_DEL_SAT) {
				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				param.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
				param.put("BRD_KND_CD", board.getAsString("BRD_KND_CD"));
				param.put("SAT_SEQ", data.getAsString("SAT_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "delSat", param, true);

			}else if(what == CONFIRM_WHAT_ASK_END_SUV){
				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				param.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "endSuv", param, true);
			}else if(what == CONFIRM_WHAT_SAT_COP) {
				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				// A comment report starts from the comment's own fields. It adds the author as
				// TAR_SEQ, kind SAT, the post as MAN_SEQ, the comment as SUB_SEQ, and as CNT the
				// reason text stored by `menuDialogCallback`.
				param.putAllExceptMe(data);
				param.put("TAR_SEQ", data.getAsString("USR_SEQ"));
				param.put("COP_KND", "SAT");
				param.put("MAN_SEQ", board.getAsString("BRD_SEQ"));
				param.put("SUB_SEQ", data.getAsString("SAT_SEQ"));
				param.put("CNT", data.getAsString("COP_CNT"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "cop", param, true);
			}else if(what == CONFIRM_WHAT_COP) {
				SkyDataMap param = doc.git().getBaseParam();
				if (param == null) {
					finish();
					return;
				}
				// A post report names the post's author, kind BRD, the post sequence, and the
				// reason stored on `board` as COP_CNT.
				param.put("TAR_SEQ", board.getAsString("USR_SEQ"));
				param.put("COP_KND", "BRD");
				param.put("MAN_SEQ", board.getAsString("BRD_SEQ"));
				param.put("CNT", board.getAsString("COP_CNT"));
				SkyWebServiceCaller.webServiceAction(this, "maniam", "cop", param, true);
			}
		}
	}

	/**
	 * Scrolls the main view to the bottom so that the newly added comment comes into view.
	 */
	private void goToScrollEnd() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {Thread.sleep(500);} catch (Exception e) {}
				mainScroll.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Stores the code that `satAction` will send, loads its icon into the preview, and shows the
	 * preview with its X button.
	 */
	private void showEtcIv(String emo_cd) {
		this.emo_cd = emo_cd;
		ChangImgLoader.getInstance().addToList(emo_cd, ivEtc, R.string.emoIcoUrl, this);
		layIvEtc.setVisibility(View.VISIBLE);
	}


	@Override
	public void menuDialogCallback(int what, int item, Object tag) {
		if (what == MENU_WHAT_HDR_RIGHT) {
			if (item == R.string.menu_delete) {
				String msg = Util.getString(R.string.senten_want_del);

				ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_DEL_BRD, msg, Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
			} else if (item == R.string.menu_modify) {
				Intent intent = new Intent(this, BoardForm.class);
				intent.putExtra("board", board.toTransString());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, ACT_BRD_FORM);

			}else if (item == R.string.menu_cop) {
				SkyDataList list = new SkyDataList();
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_sex));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_ad));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_violence));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_again));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_fuck));
				list.add(MenuDialog.makeMenuItem(this, R.string.cop_cont));
				new MenuDialog(this, MENU_WHAT_COP, list, null);
			}else if (item == R.string.menu_brd_share) {

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				String text = Util.getString(R.string.form_make_share_text,board);
				String httpHost = doc.git().getHttpHost() + "/etcs/shareweb.sky?pmrt=";
				sendIntent.putExtra(Intent.EXTRA_TEXT, httpHost+Util.base64Encode("MNA_CD="+board.getAsString("MNA_CD")+"&BRD_SEQ="+board.getAsString("BRD_SEQ")));
				sendIntent.putExtra(Intent.EXTRA_TITLE,text);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, Util.getString(R.string.word_share)));
			}
		}else if (what == MENU_WHAT_SAT_COP) {
			// The reason's text is stored on the row map as COP_CNT; the same map then rides the
			// confirm tag to the cop call.
			SkyDataMap satData = (SkyDataMap)tag;
			String whySt = getResources().getString(item);
			satData.put("COP_CNT", whySt);
			String msg = Util.getString(R.string.exp_cop);
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_SAT_COP, msg, Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), satData);

		}else if (what == MENU_WHAT_COP) {
			String whySt = getResources().getString(item);
			board.put("COP_CNT", whySt);
			String msg = Util.getString(R.string.exp_cop);
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_COP, msg, Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), board);
		}else if(what == MENU_WHAT_CNT){
			// A null tag means the post body; otherwise the tapped comment's text is copied or
			// shared.
			String cnt = board.getAsString("CNT");
			if(tag!=null){
				SkyDataMap satOne = (SkyDataMap)tag;
				cnt = satOne.getAsString("CNT");
			}
			if (item == R.string.menu_cnt_copy) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", cnt);
				clipboard.setPrimaryClip(clip);
				Util.toastShort(R.string.senten_copyed_clipboard);
			}else if (item == R.string.menu_cnt_share) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				String text = Util.getString(R.string.form_make_share_text,board);
				sendIntent.putExtra(Intent.EXTRA_TEXT, cnt);
				sendIntent.putExtra(Intent.EXTRA_TITLE,text);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, Util.getString(R.string.word_share)));
			}else if (item == R.string.menu_brd_share) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				String text = Util.getString(R.string.form_make_share_text,board);
				String httpHost = doc.git().getHttpHost() + "/etcs/shareweb.sky?pmrt=";
				if(httpHost.startsWith("https://")) {
					httpHost = httpHost.replaceAll("https://", "http://");
				}
				sendIntent.putExtra(Intent.EXTRA_TEXT, httpHost+Util.base64Encode("MNA_CD="+board.getAsString("MNA_CD")+"&BRD_SEQ="+board.getAsString("BRD_SEQ")));
				sendIntent.putExtra(Intent.EXTRA_TITLE,text);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, Util.getString(R.string.word_share)));
			}
		}
	}


	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			String msg = etCnt.getText().toString();
			if (Util.checkSt(msg)) {
				return false;
			}
			if (!tar_seq.equals("")) {
				tar_seq = "";
				tvToNick.setText("");
				tvToNick.setVisibility(View.GONE);
			}
		}
		return false;
	}

	@Override
	public void playStarted(SkyDataMap data) {
		if(data.isEqual("BRD_SEQ", board.getAsString("BRD_SEQ"))){
			ivBsPlay.setImageResource(R.drawable.btn_bs_pause);
		}
	}

	@Override
	public void playStopped(SkyDataMap data) {
		if(data.isEqual("BRD_SEQ", board.getAsString("BRD_SEQ"))){
			ivBsPlay.setImageResource(R.drawable.btn_bs_play);
		}
	}

	@Override
	public void doPause() {}
}
