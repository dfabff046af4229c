/*
 * Shows and edits the signed-in user's profile: nickname, status message, age, sex, profile and
 * background pictures, optional extra images, and a purpose code with a chat-request message.
 * onCreate copies the locally cached profile into myinfo and builds the screen, and the first
 * doResume asks the "maniam" web service for fresh data. Every server reply comes back through
 * doWebResultCallback and is chosen by its action name. Edits made in dialogs are only staged in
 * myinfo and mynmc; they reach the server when the header-right button runs saveAction. Background
 * and extra images take a different path: camera or gallery, then onActivityResult, then a confirm
 * dialog, then an immediate upload.
 */
package com.sky.and.mania.acts.talk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.BoardImageViewer;
import com.sky.and.mania.acts.common.SimpleInputDialog;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.ComboSelectDialog;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;

/**
 * Acts as the listener for every dialog it opens: dismissals for age, sex, text and combo choices,
 * menu choices for picture sources, confirm answers for uploads and account actions, and text
 * changes on the nickname field.
 */
public class MyInfo extends CommonActivity implements
		DialogInterface.OnDismissListener,
		MenuDialogCallback, ConfirmCallback, TextWatcher {

	/**
	 * Ids passed to MenuDialog and read back in menuDialogCallback to tell which picture the menu
	 * was opened for: profile, background or an extra image.
	 */
	private static final int MENU_WHAT_PIC = 10001;
	private static final int MENU_WHAT_BACK = 10002;
	private static final int MENU_WHAT_IMG = 10003;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to send a gallery pick
	 * or camera shot down the profile, background or extra-image path, so all six must stay
	 * distinct.
	 */
	private static final int REQ_ACT_GALLERY = 45456;
	private static final int REQ_ACT_CAMERA = 45457;
	private static final int REQ_ACT_GALLERY_BACK = 45458;
	private static final int REQ_ACT_CAMERA_BACK = 45459;
	private static final int REQ_ACT_GALLERY_IMG = 45460;
	private static final int REQ_ACT_CAMERA_IMG = 45461;
	
	
	/**
	 * Ids handed to ConfirmDialog.pushConfirm and matched in confirmDialogResult to pick which
	 * server action runs when the user answers OK.
	 */
	private static final int CONFIRM_WHAT_ASK_BKG_CHG = 65457;
	private static final int CONFIRM_EXIT = 222458;
	private static final int CONFIRM_FREE_DEV = 222457;
	private static final int CONFIRM_WHAT_ASK_IMG_ADD = 222459;

	
	/**
	 * Dialog ids; the two SI_ values come back as the response's WHAT in onDismiss to tell the two
	 * text inputs apart, and AS_USR_AGE is passed to both the age and the sex dialog.
	 */
	private static final int AS_USR_AGE = 7458;
	private static final int SI_USR_STS_INPUT = 7457;
	private static final int SI_ASK_TMP_INPUT = 7459;

	/**
	 * Set on the first doResume so the server load runs once per activity instance; onNewIntent
	 * does not reset it.
	 */
	private boolean isLoaded = false;
	

	private View hdrLeft = null;
	private View hdrRight = null;
	private ImageView ivUsrImg = null;
	private ImageView ivBack = null;
	
	private View layImgs = null;
	private LinearLayout lstimgs = null;
	private View butAddImg = null;
	private TextView tvVitNum = null;
	private TextView tvNickTit = null;
	private TextView tvNick = null;
	private EditText etNick = null;
	private Button butDupId = null;
	private TextView tvEml = null;
	private TextView tvUsrStsSt = null;	//메세지
	private TextView tvAge = null;
	private TextView tvSex = null;
	
	private View layNmc = null;
	private View butNmcPur = null;
	private TextView tvNmcPurSt = null;

	private View butAskTmpSt = null;
	private TextView tvAskTmpSt = null;
	
	private View butFreeDev = null;
	private View butExit = null;
	private View butPay = null;
	/**
	 * Working copy of the profile; dialog choices and the nickname check flags CHK_ID and OLD_NICK
	 * are written here and read by saveAction, while mynmc holds the purpose code and chat-request
	 * message received from the server.
	 */
	private SkyDataMap myinfo = new SkyDataMap();
	private SkyDataMap mynmc = new SkyDataMap();

	/**
	 * Purpose code list from CodeData, used as the combo dialog's choices and to turn PUR_CD into
	 * its display text.
	 */
	private SkyDataList purds = null;

	/**
	 * Raw picture chosen for the profile; while it is null saveAction sends a plain saveUserInfo,
	 * and delPrfImg asks the server to delete the picture only in that case. rawbackfile and
	 * rawImgs hold a background or extra image between picking and confirmation.
	 */
	private File prflawfile = null;
	private boolean delPrfImg = false;	//프로필 사진 삭제여부
	private File rawbackfile = null;
	private File rawImgs = null;

	private boolean isimgs = false;	//유저 추가이미지 허용여부
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Order matters here: isimgs must be set before setUpLayout, which reads it to show the
		// extra-image area, and myinfo must be filled before setUpData reads it.
		purds = CodeData.getNmcPur();

		myinfo.putAll(doc.git().getMyInfo());

		//추가 이미지 허용
		SkyDataMap dat = Util.getDocDatAsMap("appinfo");
		if(dat != null) {
			// Extra images are allowed unless appinfo has USR_IMG equal to "N"; when appinfo is
			// missing entirely, isimgs keeps its false default.
			isimgs = !dat.isEqual("USR_IMG", "N");
		}

		setUpLayout();

		this.setUpData();

		Log.d(tag, Util.getString(R.string.hello_world));	
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent; the profile is re-copied from cache
		// and the views refreshed, but the server load is not repeated because isLoaded stays
		// true.
		setIntent(intent);

		//다시 불려진다.
		myinfo.putAll(doc.git().getMyInfo());
		setUpData();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	/**
	 * Inflates the layout, keeps view references and routes every click to onClick; the profile
	 * and background each get two click targets, the image itself and a separate button.
	 */
	private void setUpLayout() {
		
		setContentView(R.layout.act_myinfo);

		hdrLeft = findViewById(R.id.hdrLeft);
		hdrRight = findViewById(R.id.hdrRight);

		ivUsrImg = (ImageView) findViewById(R.id.ivUsrImg);
		ivBack = (ImageView)findViewById(R.id.ivBack);
		tvVitNum = (TextView)findViewById(R.id.tvVitNum);

		layImgs = findViewById(R.id.layImgs);
		lstimgs = (LinearLayout)findViewById(R.id.lstimgs);
		butAddImg = findViewById(R.id.butAddImg);
		tvNickTit = (TextView)findViewById(R.id.tvNickTit);
		tvNick = (TextView)findViewById(R.id.tvNick);
		etNick = (EditText)findViewById(R.id.etNick);
		butDupId = (Button)findViewById(R.id.butDupId);
		tvEml = (TextView)findViewById(R.id.tvEml);
		tvUsrStsSt = (TextView)findViewById(R.id.tvUsrStsSt);
		tvAge = (TextView)findViewById(R.id.tvAge);
		tvSex = (TextView)findViewById(R.id.tvSex);
		
		layNmc = findViewById(R.id.layNmc);
		butNmcPur = findViewById(R.id.butNmcPur);
		tvNmcPurSt = (TextView)findViewById(R.id.tvNmcPurSt);

		//채팅 허용
		butAskTmpSt = findViewById(R.id.butAskTmpSt);
		tvAskTmpSt = (TextView)findViewById(R.id.tvAskTmpSt);
		butNmcPur.setOnClickListener(this);
		butAskTmpSt.setOnClickListener(this);

		butFreeDev = findViewById(R.id.butFreeDev);
		butExit = findViewById(R.id.butExit);
		butPay = findViewById(R.id.butPay);
		
		findViewById(R.id.butUsrStsSt).setOnClickListener(this);
		findViewById(R.id.butAge).setOnClickListener(this);
		findViewById(R.id.butSex).setOnClickListener(this);
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		ivUsrImg.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		findViewById(R.id.butUsrImg).setOnClickListener(this);
		findViewById(R.id.butBackground).setOnClickListener(this);
		butFreeDev.setOnClickListener(this);
		butExit.setOnClickListener(this);
		butDupId.setOnClickListener(this);
		butPay.setOnClickListener(this);

		// The release-device button starts hidden, and nothing in this class makes it visible
		// again.
		butFreeDev.setVisibility(View.GONE);
		// Restricts what the nickname field accepts to the filters Util.getIdFilters returns.
		etNick.setFilters(Util.getIdFilters(this));

		// The add button gets its listener only when extra images are allowed, so with isimgs
		// false a tap on it does nothing.
		if(isimgs) {
			layImgs.setVisibility(View.VISIBLE);
			butAddImg.setOnClickListener(this);
		}

		// In by-pass mode the email row, the extra-image area and the layButs group are hidden;
		// this check runs after the isimgs one, so it overrides that visibility.
		if(doc.git().isByPass()) {
			findViewById(R.id.layEml).setVisibility(View.GONE);
			layImgs.setVisibility(View.GONE);
			butAddImg.setVisibility(View.GONE);
			findViewById(R.id.layButs).setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the visible fields from myinfo; it runs on create, on a new intent and after a
	 * successful save. The purpose section stays visible only when appinfo exists and has USR_VIEW
	 * equal to "NMC".
	 */
	private void setUpData() {
		
		Log.d(tag, "myinfo:" + myinfo);
		
		SkyDataMap dat = Util.getDocDatAsMap("appinfo");
		Log.d(tag, "appflg : " + dat);
		
		if(dat == null || !dat.isEqual("USR_VIEW", "NMC")) {
			layNmc.setVisibility(View.GONE);
		}
	
		// Both pictures are looked up by the same USR_SEQ but with different URL resources, so the
		// loader fetches the profile thumbnail and the background separately.
		ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), 
									ivUsrImg, R.string.prfThumbImgUrl, this);
		
		ChangImgLoader.getInstance().addToList(myinfo.getAsString("USR_SEQ"), 
									ivBack, R.string.BkgImgUrl, this);

		tvNick.setText(myinfo.getAsString("NICK"));

		// For USR_FLG "GOL" or "KAO" the email row shows a join-type sentence instead of an
		// address; any other value shows EML.
		if(myinfo.isEqual("USR_FLG", "GOL")) {
			tvEml.setText(Util.getString(R.string.senten_google_join));
		}else if(myinfo.isEqual("USR_FLG", "KAO")) {
			tvEml.setText(Util.getString(R.string.senten_kakao_join));
		}else {
			tvEml.setText(myinfo.getAsString("EML"));
		}

		tvUsrStsSt.setText(myinfo.getAsString("USR_STS_ST"));
		tvAge.setText(myinfo.getAsString("AGE"));
		// Any SEX value other than "M", including a missing one, is displayed as female.
		if(myinfo.isEqual("SEX", "M")) {
			tvSex.setText(Util.getString(R.string.word_male));
		}else {
			tvSex.setText(Util.getString(R.string.word_female));
		}
	}
	
	@Override
	public void doPause() {
		
	}

	@Override
	public void doResume() {

		// Runs on every resume but loads only the first time; the extra-image list is requested
		// only when isimgs is true.
		if(!isLoaded) {
			loadFromServer();
			isLoaded = true;
			
			
			//추가이미지 사용하면
			if(isimgs) {
				loadUsrImgInfos();
			}
		}
	}
	
	/**
	 * Rebuilds the extra-image row from a full server list, removing old views first so repeated
	 * replies do not pile up. Each item gets zero width with weight 1, so all share the row
	 * equally, and has this activity as listener, so its taps arrive in OnSkyEvent. An empty list
	 * leaves the row empty.
	 */
	private void setUserImageView(SkyDataList context) {

		lstimgs.removeAllViews();

		for(int i=0; i< context.size(); i++) {	//처음 리스트를 받아오는 것이므로 무조건 삭제키를 붙인다.
			context.get(i).put("X_YN", "Y");

			UserOneImg tmp = new UserOneImg(context.get(i), this);
			tmp.setOnSkyListener(this);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.weight = 1;				
			tmp.setLayoutParams(lp);

			lstimgs.addView(tmp);				
		}
	}


	/**
	 * Requests the profile with the base parameters; the reply, under action "getServerVersion",
	 * switches the nickname to edit mode and merges server data into myinfo and mynmc.
	 */
	private void loadFromServer() {

		SkyDataMap params = doc.git().getBaseParam();
		if(params == null) {
			finish();
		}

		SkyWebServiceCaller.webServiceAction(this, 
				"maniam",
				"getServerVersion",
				params, false);
	}

	/**
	 * The reply arrives as "getUserImageList" and is drawn by setUserImageView.
	 */
	private void loadUsrImgInfos() {

		SkyDataMap params = doc.git().getBaseParam();
		if(params == null) {
			finish();
		}

		SkyWebServiceCaller.webServiceAction(this, 
				"maniam",
				"getUserImageList",
				params, true);
	}
	
	@Override
	public void onClick(View v) {

		// Each branch either opens a dialog whose result returns through onDismiss,
		// menuDialogCallback or confirmDialogResult, or acts directly.
		int vid = v.getId();

		if(vid == R.id.butSex) {
			// Changing sex is refused when appinfo's INFO_LOCK contains "sex" anywhere; for
			// example "age,sex" blocks it, while a missing INFO_LOCK allows it.
			SkyDataMap dat = Util.getDocDatAsMap("appinfo");
			if(dat != null) {
				String str = dat.getAsString("INFO_LOCK");
				if(str != null && str.indexOf("sex") >= 0) {
					Util.toastShort(R.string.senten_cann_mod_sex);
					return;
				}
			}

			new SexSelectDialog(this, AS_USR_AGE).setOnDismissListener(this);
		}else if(vid == R.id.ivUsrImg || vid == R.id.butUsrImg) {
			SkyDataList menuList = new SkyDataList();
			menuList.add(MenuDialog.makeMenuItem(this, R.string.menu_camera));
			menuList.add(MenuDialog.makeMenuItem(this, R.string.menu_gallery));
			menuList.add(MenuDialog.makeMenuItem(this, R.string.menu_delete));
			new MenuDialog(this, MENU_WHAT_PIC, menuList, null);
		}else if(vid == R.id.ivBack || vid == R.id.butBackground) {
			SkyDataList menuList = new SkyDataList();
			menuList.add(MenuDialog.makeMenuItem(this, R.string.menu_camera));
			menuList.add(MenuDialog.makeMenuItem(this, R.string.menu_gallery));
			menuList.add(MenuDialog.makeMenuItem(this, R.string.menu_delete));
			new MenuDialog(this, MENU_WHAT_BACK, menuList, null);
		}else if(vid == R.id.butAddImg) {
			
			// The tap is refused only when the current image count already exceeds the configured
			// maximum; with a maximum of 5, six images block adding while five still allow one
			// more.
			if(lstimgs.getChildCount() > getResources().getInteger(R.integer.appflag_usrimgs_max)) {
				Util.toastLong(R.string.senten_cann_add_usrimg);
				return;
			}
			
			SkyDataList menuList = new SkyDataList();
			menuList.add(MenuDialog.makeMenuItem(this, R.string.menu_camera));
			menuList.add(MenuDialog.makeMenuItem(this, R.string.menu_gallery));
			new MenuDialog(this, MENU_WHAT_IMG, menuList, null);
		}else if(vid == R.id.hdrLeft) {
			finish();
		}else if(vid == R.id.butUsrStsSt) {
			// Prefilled with the current status; the answer returns to onDismiss with WHAT equal
			// to SI_USR_STS_INPUT.
			new SimpleInputDialog(this, SI_USR_STS_INPUT, 
													Util.getString(R.string.inputhint_usr_sts), 
													myinfo.getAsString("USR_STS_ST"), true).setOnDismissListener(this);
		}else if(vid == R.id.butAskTmpSt) {
			// Prefilled with mynmc's ASK_TMP_ST; onDismiss recognises its answer by
			// SI_ASK_TMP_INPUT and stages it in mynmc.
			new SimpleInputDialog(this, SI_ASK_TMP_INPUT,
					"\ucc44\ud305 \uc2e0\uccad \uba54\uc138\uc9c0\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.",
					mynmc.getAsString("ASK_TMP_ST"), true).setOnDismissListener(this);
		}else if(vid == R.id.hdrRight) {
			this.saveAction();
		}else if(vid == R.id.butNmcPur) {
			// Offers purds showing each entry's CNT; "pur" comes back as WHAT in onDismiss to
			// identify this dialog.
			new ComboSelectDialog(this, Util.getString(R.string.phase_nmc_pur),
					purds, "CNT", "pur").setOnDismissListener(this);
		}else if(vid == R.id.butFreeDev) {
			ConfirmDialog.pushConfirm(this, CONFIRM_FREE_DEV, Util.getString(R.string.senten_want_rel_dev), 
													Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
		}else if(vid == R.id.butExit) {
			ConfirmDialog.pushConfirm(this, CONFIRM_EXIT, Util.getString(R.string.senten_want_quit_mania), 
													Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
		}else if(vid == R.id.butAge) {
			// Opens at the current AGE; the chosen value is staged in onDismiss.
			new AgeSelectDialog(this, AS_USR_AGE, myinfo.getAsInt("AGE")).setOnDismissListener(this);
		}else if(vid == R.id.butDupId) {
			checkNick();
		}else if(vid == R.id.butPay) {
			// Opens the payment screen class supplied by doc with AS_POP "Y"; CLEAR_TOP with
			// SINGLE_TOP reuses an instance already in the task, clearing activities above it,
			// instead of stacking a new one.
			Intent i = new Intent(this, doc.git().getPayActClass());
			i.putExtra("AS_POP", "Y");
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
		}
	}

	/**
	 * Runs local checks first: length within the configured minimum and maximum, and every
	 * character defined in Unicode. Only a nickname passing all of them is sent to checkDupNick
	 * with the mania code, and the reply sets CHK_ID.
	 */
	private void checkNick() {
		
		String nick = etNick.getText().toString();

		// An exception while reading the maximum is swallowed, which skips the maximum check; the
		// minimum check below has no such guard.
		try {
			if(nick.length() > getResources().getInteger(R.integer.appflag_nick_max)) {
				Util.toastShort(R.string.senten_toolong_nick);
				return;
			}
		}catch(Exception e) {

		}

		if(nick.length() < getResources().getInteger(R.integer.appflag_nick_min)) {
			Util.toastShort(Util.getString(R.string.senten_tooshort_nick));
			return;
		}

		for(int i=0; i< nick.length(); i++) {
			if(!Character.isDefined(nick.charAt(i))) {
				Util.toastShort(Util.getString(R.string.senten_wrong_character));
				return;
			}
		}

		SkyDataMap dat = new SkyDataMap();
		dat.put("NICK", nick);
		
		dat.put("MNA_CD", getResources().getString(R.string.ManiaCode));
		
		SkyWebServiceCaller.webServiceAction(this, 
				"maniam",
				"checkDupNick",
				dat, true);
	}

	/**
	 * Builds the save request from base parameters plus staged values. The nickname is sent only
	 * when myinfo has CHK_ID, and any value other than "Y" stops the save with a toast; CHK_ID is
	 * first set by the getServerVersion reply, so before it arrives the nickname is left out.
	 */
	private void saveAction() {
		
		SkyDataMap params = doc.git().getBaseParam();
		if(params == null) {
			finish();
			return;
		}
		
		//닉네임은 변경되었을 경우에만 보낸다
		if(myinfo.checkSt("CHK_ID")) {
			if(!myinfo.isEqual("CHK_ID", "Y")) {
				Util.toastShort(R.string.senten_check_dup);
				return;
			}
			
			params.put("NICK", etNick.getText().toString());
			
		}
		
		// These fields are sent from the staged values whether or not the user changed them.
		params.put("SEX", myinfo.getAsString("SEX"));
		params.put("AGE", myinfo.getAsString("AGE"));
		params.put("USR_STS_ST", myinfo.getAsString("USR_STS_ST"));
		params.put("PUR_CD", mynmc.getAsString("PUR_CD"));
		params.put("ASK_TMP_ST", mynmc.getAsString("ASK_TMP_ST"));

		// With no new profile file this is a plain save, carrying DEL_PRF_IMG "Y" only when the
		// user chose delete.
		if(prflawfile == null) {
			
			//프로필 삭제 확인
			if(delPrfImg) {
				params.put("DEL_PRF_IMG", "Y");
			}
			
			SkyWebServiceCaller.webServiceAction(this, 
					"maniam",
					"saveUserInfo",
					params, true);
		}else {

			// The raw picture is converted into a temporary send file; a null result or a length
			// over 7340032 bytes stops with a too-big toast and nothing is sent.
			File tmpsend = Util.getSendTmpFile(this);
			File seimg = Util.generateImageFileForSend(prflawfile, tmpsend);

			if(seimg == null || seimg.length() > 7340032L) {
				Util.toastLong(R.string.senten_too_big_file);
				return;
			}

			SkyWebServiceCaller.webServiceAction(this, 
					"maniam",
					"saveUserInfoFile",
					params, seimg, true);
		}
	}

	/**
	 * Every branch also requires RESULT_OK, so a cancelled pick changes nothing. A profile picture
	 * is previewed at once as a circle and waits for save, while background and extra images go
	 * straight to a confirm dialog that uploads on OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, 
			int resultCode, Intent data) {

		if(requestCode == REQ_ACT_GALLERY && resultCode == Activity.RESULT_OK) {
			String filePath = Util.getImageMediaPath(this, data.getData());
			prflawfile = new File(filePath);

			Bitmap bm = Util.getCircledBitmap(MyInfo.this.prflawfile, 500);
			ivUsrImg.setImageBitmap(bm);
			// Picking a new picture cancels a delete staged earlier from the menu.
			delPrfImg = false;
		}else if(requestCode == REQ_ACT_CAMERA && resultCode == Activity.RESULT_OK) {
			// Uses the same "prf" tag as when the camera was launched, since the camera wrote its
			// picture to that file through EXTRA_OUTPUT.
			prflawfile = Util.tmpCameraFile(this, "prf");

			Bitmap bm = Util.getCircledBitmap(MyInfo.this.prflawfile, 500);
			ivUsrImg.setImageBitmap(bm);
			delPrfImg = false;

		}else if(requestCode == REQ_ACT_GALLERY_BACK && resultCode == Activity.RESULT_OK) {
			String filePath = Util.getImageMediaPath(this, data.getData());
			rawbackfile = new File(filePath);
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_BKG_CHG, 
					Util.getString(R.string.senten_wnat_back_img), 
					Util.getString(R.string.word_ok), 
					Util.getString(R.string.word_cancel), null);


		}else if(requestCode == REQ_ACT_CAMERA_BACK && resultCode == Activity.RESULT_OK) {
			rawbackfile = Util.tmpCameraFile(this, "bkg");
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_BKG_CHG, 
					Util.getString(R.string.senten_wnat_back_img), 
					Util.getString(R.string.word_ok), 
					Util.getString(R.string.word_cancel), null);

		}else if(requestCode == REQ_ACT_GALLERY_IMG && resultCode == Activity.RESULT_OK) {
			String filePath = Util.getImageMediaPath(this, data.getData());
			rawImgs = new File(filePath);
			
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_IMG_ADD, 
					Util.getString(R.string.senten_want_add_usrimg), 
					Util.getString(R.string.word_ok), 
					Util.getString(R.string.word_cancel), null);

		}else if(requestCode == REQ_ACT_CAMERA_IMG && resultCode == Activity.RESULT_OK) {
			rawImgs = Util.tmpCameraFile(this, "uimg");
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_IMG_ADD, 
					Util.getString(R.string.senten_want_add_usrimg), 
					Util.getString(R.string.word_ok), 
					Util.getString(R.string.word_cancel), null);
		}

		// The base class is called after this class's handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles taps from the extra-image views: ivImg opens the viewer on that image's FIL_SEQ with
	 * the whole profile as DATA, and ivButton asks the server to delete it, merging the item's map
	 * into the base parameters; the reply rebuilds the row.
	 */
	@Override
	public void OnSkyEvent(SkyEvent event) {

		int who = event.obj.getId();
		int vid = event.intValue;

		if(vid == R.id.ivImg) {	//유저 이미지를 터치했다
			Log.d(tag, "R.id.ivImg : " + event.extraValue);
			Intent i = new Intent(this, BoardImageViewer.class);
			i.putExtra("DATA", myinfo.toTransString());
			i.putExtra("imgseq", ((SkyDataMap)event.extraValue).getAsString("FIL_SEQ"));
			startActivity(i);
		}else if(vid == R.id.ivButton) {
			Log.d(tag, "R.id.ivButton : " + event.extraValue);
			
			SkyDataMap params = doc.git().getBaseParam();
			if(params == null) {
				finish();
				return;
			}

			params.putAll((SkyDataMap)event.extraValue);
			SkyWebServiceCaller.webServiceAction(this, 
					"maniam",
					"deleteUsrImg",
					params, true);
		}
	}

	/**
	 * Single entry point for every reply, chosen by action name; result 1 means success, and most
	 * failures show the server's ErrSt when present, otherwise a generic network error.
	 */
	@Override
	public void doWebResultCallback(String servicename, String actionname, 
			int result, SkyDataMap response, SkyDataMap params) {

		if(actionname.equals("saveUserInfo") ||
				actionname.equals("saveUserInfoFile")) {

			if(result == 1) {	
				// On success the cached profile is replaced with the response's myinfo and the
				// working copy rebuilt from it, which drops staged flags such as CHK_ID. Both
				// profile image caches are cleared so the new picture is fetched, and setUpData
				// runs before the screen finishes.
				doc.git().setMyInfo(response.getAsSkyMap("myinfo"));
				
				myinfo = new SkyDataMap();
				myinfo.putAll(doc.git().getMyInfo());

				ChangImgLoader.getInstance().deleteCache(myinfo.getAsString(
						"USR_SEQ"), R.string.PrfImgUrl, this);
				ChangImgLoader.getInstance().deleteCache(myinfo.getAsString(
						"USR_SEQ"), R.string.prfThumbImgUrl, this);

				Util.toastShort(R.string.senten_proccess_done);
				
				setUpData();
				
				finish();
			}else {
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);	
				}
			}
		}else if(actionname.equals("freeDev")) {

			if(result == 1) {
				// Releasing the device clears the local database and doc data, reloads the
				// profile, then ends the process.
				DbHelper.getInstance().clearDatabase();
				Util.truncateDocDat();
				doc.git().reloadMyInfo();
				Util.toastShort(R.string.senten_proccess_done);
				System.exit(1);
			}else if(result == -15) {
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.senten_cann_bad_release);	
				}

				finish();
			}else {
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);	
				}
			}
		}
		//유저 탈퇴		
		else if(actionname.equals("exitUsr")) {
			// Results 1 and 2 are handled identically.
			if(result == 1) {
				DbHelper.getInstance().clearDatabase();
				Util.truncateDocDat();
				doc.git().reloadMyInfo();
				Util.toastShort(R.string.senten_proccess_done);
				System.exit(1);
				
			}else if(result == 2) {
				DbHelper.getInstance().clearDatabase();
				Util.truncateDocDat();
				doc.git().reloadMyInfo();
				Util.toastShort(R.string.senten_proccess_done);
				System.exit(1);
				
			}else if(result == -15) {
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.senten_cann_bad_release);	
				}
			}else {
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);	
				}
			}
		}else if(actionname.equals("setBkgNull")) {

			// Both background branches clear the cache and reload the picture without checking
			// result.
			ChangImgLoader.getInstance().deleteCache(myinfo.getAsString(
					"USR_SEQ"), R.string.BkgImgUrl, this);

			ChangImgLoader.getInstance().addToList(myinfo.getAsString(
					"USR_SEQ"), ivBack, R.string.BkgImgUrl, this);
		}else if(actionname.equals("setBkgImg")) {

			ChangImgLoader.getInstance().deleteCache(myinfo.getAsString(
					"USR_SEQ"), R.string.BkgImgUrl, this);

			ChangImgLoader.getInstance().addToList(myinfo.getAsString(
					"USR_SEQ"), ivBack, R.string.BkgImgUrl, this);
		}else if(actionname.equals("addUserImage")) {
			if(result == 1) {	//추가된 이미지 전부를 전달 받는다.
				setUserImageView((SkyDataList)response.getAsSkyList("list"));
			}else {
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);	
				}
			}
		}else if(actionname.equals("deleteUsrImg")) {
			if(result == 1) {	//추가된 이미지 전부를 전달 받는다.
				setUserImageView((SkyDataList)response.getAsSkyList("list"));
			}else {
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);	
				}
			}
		}else if(actionname.equals("checkDupNick")) {
			// A free nickname becomes NICK, so afterTextChanged treats it as accepted, and the
			// check button is hidden; -1 means taken and sets CHK_ID to "N", which blocks
			// saveAction.
			if(result == 1) {
				butDupId.setVisibility(View.INVISIBLE);
				Util.toastShort(R.string.senten_can_usenick);
				myinfo.put("CHK_ID", "Y");
				myinfo.put("NICK", params.getAsString("NICK"));
			}else if(result == -1) {
				butDupId.setVisibility(View.VISIBLE);
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.senten_cann_usenick);	
				}
				myinfo.put("CHK_ID", "N");
			}else {
				if(response != null && response.checkSt("ErrSt")) {
					Util.toastShort(response.getAsString("ErrSt"));
				}else {
					Util.toastShort(R.string.err_inet_com);	
				}
			}
		}else if(actionname.equals("getServerVersion")) {
			// Success switches the nickname from a read-only label to the editable field and
			// merges the server's myinfo and mynmc before filling the related views.
			if(result == 1) {
				tvNickTit.setTextColor(getResources().getColor(R.color.color_text_str));
				tvNick.setTextColor(getResources().getColor(R.color.color_text_str));
				tvNick.setVisibility(View.GONE);
				etNick.setVisibility(View.VISIBLE);
				butDupId.setVisibility(View.VISIBLE);
				
				SkyDataMap tmp = response.getAsSkyMap("myinfo");
				if(tmp != null) {
					myinfo.putAll(tmp);
				}
				
				SkyDataMap tmpnmc = response.getAsSkyMap("mynmc");
				if(tmpnmc != null) {
					mynmc.putAll(tmpnmc);
				}
				
				tvAskTmpSt.setText(mynmc.getAsString("ASK_TMP_ST"));
				tvNmcPurSt.setText(CodeData.getCdSt(purds, mynmc.getAsString("PUR_CD")));
				CodeData.setSelected(purds, mynmc.getAsString("PUR_CD"));
				tvVitNum.setText("프로필 방문수 : " + Util.currencyNumber(myinfo.getAsString("VIT_NUM")));

				// The watcher is attached before setText, so setting the text already runs
				// afterTextChanged; CHK_ID and OLD_NICK are then set and afterTextChanged is run
				// once more by hand, hiding the check button because the field equals NICK.
				etNick.addTextChangedListener(this);
				etNick.setText(myinfo.getAsString("NICK"));
				myinfo.put("CHK_ID", "Y");
				myinfo.put("OLD_NICK", myinfo.getAsString("NICK"));
				afterTextChanged(etNick.getEditableText());
			}
		}else if(actionname.equals("getUserImageList")) {
			if(result == 1) {	//추가된 이미지 전부를 전달 받는다.
				setUserImageView((SkyDataList)response.getAsSkyList("list"));
			}
		}
	}

	/**
	 * Stages each dialog's answer in myinfo or mynmc and updates its view; nothing is sent until
	 * saveAction, and a CANCEL result returns without change.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		if(dialog instanceof AgeSelectDialog) {

			SkyDataMap selobj = ((AgeSelectDialog)dialog).getResponse();
			if(selobj.isEqual("RESULT", "CANCEL")) {
				return;
			}
			
			int as = selobj.getAsInt("AGE");
			myinfo.put("AGE", as);
			tvAge.setText(myinfo.getAsString("AGE"));

		}else if(dialog instanceof SimpleInputDialog) {

			SkyDataMap selobj = ((SimpleInputDialog)dialog).getResponse();
			if(selobj.isEqual("RESULT", "CANCEL")) {
				return;
			}
			
			if(selobj.getAsInt("WHAT") == SI_USR_STS_INPUT) {
				String sts = selobj.getAsString("CNT");
				myinfo.put("USR_STS_ST", sts);
				tvUsrStsSt.setText(myinfo.getAsString("USR_STS_ST"));
			}else if(selobj.getAsInt("WHAT") == SI_ASK_TMP_INPUT) {
				mynmc.put("ASK_TMP_ST", selobj.getAsString("CNT"));
				tvAskTmpSt.setText(mynmc.getAsString("ASK_TMP_ST"));
			}
		}else if(dialog instanceof SexSelectDialog) {

			SkyDataMap selobj = ((SexSelectDialog)dialog).getResponse();
			if(selobj.isEqual("RESULT", "CANCEL")) {
				return;
			}
			
			// Matches the sex dialog's WHAT against AS_USR_AGE, the id it was opened with.
			if(selobj.getAsInt("WHAT") == AS_USR_AGE) {
				
				myinfo.put("SEX", selobj.getAsString("SEX"));

				if(myinfo.isEqual("SEX", "M")) {
					tvSex.setText(Util.getString(R.string.word_male));
				}else {
					tvSex.setText(Util.getString(R.string.word_female));
				}
			}
		}else if(dialog instanceof ComboSelectDialog) {

			SkyDataMap selobj = ((ComboSelectDialog)dialog).getResponse();
			if(selobj.isEqual("RESULT", "CANCEL")) {
				return;
			}
			
			SkyDataMap sel = selobj.getAsSkyMap("DATA");
			Log.d(tag, "selobj : " + sel);
			
			// Only the "pur" combo is handled: its CD is staged as PUR_CD and its CNT shown.
			if(selobj.isEqual("WHAT", "pur")) {
				tvNmcPurSt.setText(sel.getAsString("CNT"));
				mynmc.put("PUR_CD", sel.getAsString("CD"));
			}
		}
	}

	/**
	 * The menu is identified by what and the chosen item by its string resource id. For the
	 * camera, an existing temp file is deleted first so a picture from an earlier shot does not
	 * remain at the output path.
	 */
	@Override
	public void menuDialogCallback(int what, int selwhat, Object data) {

		if(what == MENU_WHAT_PIC) {
			if(selwhat == R.string.menu_camera) {
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmp = Util.tmpCameraFile(MyInfo.this, "prf");
				if(tmp.exists()) {
					tmp.delete();
				}
				i.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(MyInfo.this, tmp));
				startActivityForResult(i, REQ_ACT_CAMERA);
			}

			if(selwhat == R.string.menu_gallery) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_ACT_GALLERY);
			}

			// The deletion is only staged here; saveAction sends it as DEL_PRF_IMG when no new
			// file was picked.
			if(selwhat == R.string.menu_delete) {	//온라인 이미지를 서버에서 삭제해준다.
				delPrfImg = true;
				prflawfile = null;
				ivUsrImg.setImageResource(R.drawable.unkown_prf);
			}

		}else if(what == MENU_WHAT_BACK) {
			if(selwhat == R.string.menu_camera) {
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmp = Util.tmpCameraFile(MyInfo.this, "bkg");
				if(tmp.exists()) {
					tmp.delete();
				}
				i.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(MyInfo.this, tmp));
				startActivityForResult(i, REQ_ACT_CAMERA_BACK);
			}

			if(selwhat == R.string.menu_gallery) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_ACT_GALLERY_BACK);
			}

			// Unlike the profile picture, removing the background is sent to the server at once as
			// setBkgNull.
			if(selwhat == R.string.menu_delete) {	//온라인 이미지를 서버에서 삭제해준다.
				rawbackfile = null;

				SkyDataMap params = doc.git().getBaseParam();
				if(params == null) {
					finish();
				}

				SkyWebServiceCaller.webServiceAction(this, 
						"maniam",
						"setBkgNull",
						params, true);
			}

		}else if(what == MENU_WHAT_IMG) {	//이미지 추가
			// This menu has no delete item; an extra image is deleted through its own button,
			// handled in OnSkyEvent.
			if(selwhat == R.string.menu_camera) {
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File tmp = Util.tmpCameraFile(MyInfo.this, "uimg");
				if(tmp.exists()) {
					tmp.delete();
				}
				i.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(MyInfo.this, tmp));
				startActivityForResult(i, REQ_ACT_CAMERA_IMG);
			}

			if(selwhat == R.string.menu_gallery) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_ACT_GALLERY_IMG);
			}
		}
	}

	/**
	 * Only an OK answer acts; each branch starts from fresh base parameters and closes the screen
	 * when there are none.
	 */
	@Override
	public void confirmDialogResult(boolean isOk, int requestCode,
			Object obj) {

		if(isOk) {
			SkyDataMap rtnobj = null;
			if(obj != null) {
				rtnobj = (SkyDataMap)obj;
			}

			if(requestCode == CONFIRM_FREE_DEV) {
				
				SkyDataMap params = doc.git().getBaseParam();
				if(params == null) {
					finish();
					return;
				}

				// freeDev and exitUsr also carry this device's id as DEV_ID.
				params.put("DEV_ID", doc.git().getDevId());
				SkyWebServiceCaller.webServiceAction(this, 
						"maniam",
						"freeDev",
						params, true);
			}else if(requestCode == CONFIRM_EXIT) {
				
				SkyDataMap params = doc.git().getBaseParam();
				if(params == null) {
					finish();
					return;
				}
				params.put("DEV_ID", doc.git().getDevId());
				
				SkyWebServiceCaller.webServiceAction(this, 
						"maniam",
						"exitUsr",
						params, true);
			}else if(requestCode == CONFIRM_WHAT_ASK_BKG_CHG) {
				
				SkyDataMap params = doc.git().getBaseParam();
				if(params == null) {
					finish();
					return;
				}

				// Uses the same conversion and size limit as the profile upload in saveAction.
				File tmpsend = Util.getSendTmpFile(this);
				File seimg = Util.generateImageFileForSend(rawbackfile, tmpsend);

				if(seimg == null || seimg.length() > 7340032L) {
					Util.toastLong(R.string.senten_too_big_file);
					return;
				}

				SkyWebServiceCaller.webServiceAction(this, 
						"maniam", "setBkgImg", 
						params, seimg, true);
			}else if(requestCode == CONFIRM_WHAT_ASK_IMG_ADD) {
				
				SkyDataMap params = doc.git().getBaseParam();
				if(params == null) {
					finish();
					return;
				}

				File tmpsend = Util.getSendTmpFile(this);
				File seimg = Util.generateImageFileForSend(rawImgs, tmpsend);

				if(seimg == null || seimg.length() > 7340032L) {
					Util.toastLong(R.string.senten_too_big_file);
					return;
				}

				SkyWebServiceCaller.webServiceAction(this, 
						"maniam",
						"addUserImage", 
						params, seimg, true);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

	}

	/**
	 * Keeps CHK_ID in step with the field without a server call. Example: OLD_NICK "sky" and
	 * CHK_ID "Y"; typing "sky2" sets CHK_ID "N" and shows the check button, and deleting back to
	 * "sky" restores "Y" and hides it.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
		String nid = arg0.toString();
		if(myinfo.isEqual("CHK_ID", "Y")) {
			if(!myinfo.isEqual("NICK", nid) && !myinfo.isEqual("OLD_NICK", nid)) {
				myinfo.put("CHK_ID", "N");
				butDupId.setVisibility(View.VISIBLE);
			}else {
				butDupId.setVisibility(View.INVISIBLE);
			}
		}else {
			if(myinfo.isEqual("NICK", nid) || myinfo.isEqual("OLD_NICK", nid)) {
				myinfo.put("CHK_ID", "Y");
				butDupId.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public boolean aliveOrDie() {
		
		return true;
	}

	protected boolean isCanBeforeLogin() {
		return true;
	}
}
