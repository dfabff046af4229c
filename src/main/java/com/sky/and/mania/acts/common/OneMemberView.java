/*
 * Shows one member's profile screen and the actions a viewer can take on it. The target's USR_SEQ
 * comes from the intent, and doResume requests the member detail once per target. The detail
 * result fills the header, labels and album, then requests the first page of the member's board
 * posts. One ListView shows either the board adapter (paged as the list scrolls) or the album
 * adapter, and it grows from a small to a full height to take over the screen. Web results for
 * every action return through doWebResultCallback, which dispatches on the action name and updates
 * the shared tar map before setDetailInfo redraws it. Camera or gallery picks, confirm dialogs,
 * menus and the NMC ask dialog come back through the callback interfaces this class implements.
 */
package com.sky.and.mania.acts.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.board.BoardListAdatper;
import com.sky.and.mania.acts.board.BoardView;
import com.sky.and.mania.acts.board.BoardWwwView;
import com.sky.and.mania.acts.nmc.Nmc;
import com.sky.and.mania.acts.nmc.NmcAskDlg;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.acts.talk.TalkDlg;
import com.sky.and.mania.doc;
import com.sky.and.mania.widget.NoTouchScrollView;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

import java.io.File;

/**
 * A single activity receives menu, confirm, image-loader, list-scroll and dialog-dismiss
 * callbacks, so each callback must check its what code, view id or dialog type before acting.
 */
public class OneMemberView extends CommonActivity implements MenuDialogCallback, ConfirmCallback, 
																ChangImgLoaderInterface , 
																AbsListView.OnScrollListener,
																DialogInterface.OnDismissListener{
	
	/**
	 * Codes that tell callbacks apart: MENU_WHAT_BKG is matched in menuDialogCallback, the REQ_ACT
	 * codes in onActivityResult and CONFIRM_WHAT_ASK_BKG_CHG in confirmDialogResult; each only has
	 * to be distinct within its own channel.
	 */
	private static final int MENU_WHAT_BKG     = 70001;
	private static final int REQ_ACT_GALLERY  = 45456;
	private static final int REQ_ACT_CAMERA   = 45457;
	private static final int CONFIRM_WHAT_ASK_BKG_CHG = 65457;
	

	private View hdrLeft    =  null ;
	private TextView hdrTitle =  null ;
	
	private ImageView ivBkg          = null;
	private ImageView ivUsrImg     = null;
	private TextView  tvNick         = null;
	private TextView  tvPurSt        = null;
	private TextView  tvEtcs        = null;
	private TextView  tvUsrStsSt   = null;
	
	private View    but001           = null;
	private View    but002           = null;
	private View    but003           = null;
	private TextView  tvBut003       = null;
	private View    but004           = null;
	private TextView  tvBut004       = null;
	private View    but005           = null;
	private TextView  tvBut005       = null;
	
	private TextView  tvVitNum      = null;
	
	
	/**
	 * Both adapters live for the whole activity, but lstMain shows only one at a time; onScroll
	 * and OnSkyEvent decide behaviour by checking which adapter is attached with instanceof.
	 */
	private UserImgListAdatper iadapter = null ;
	private BoardListAdatper badapter = null ;
	
	private NoTouchScrollView scrollMain = null ;
	
	/**
	 * Set after the first detail request in doResume and reset by onNewIntent; onScroll will not
	 * page the board list until it is true.
	 */
	private boolean isLoaded = false ;
	
	/**
	 * Image picked by the camera or gallery in onActivityResult, kept until the user confirms the
	 * background change in confirmDialogResult.
	 */
	private File rawfile = null ;
	
	/**
	 * Recomputed on every setDetailInfo call; only the non-NMC path of but001 reads it.
	 */
	private boolean cantalk = true;
	/**
	 * Target member data: at first it holds only USR_SEQ from the intent, then it is filled from
	 * the server's "tar" map in the detail, friend and block results.
	 */
	private SkyDataMap   tar = new SkyDataMap() ;
	private String mode   = "NOR" ;  // NOR or MMC or NMC
	private boolean isimgs= false;    // 사용자 이미지(앨범) 표시 여부
	
	
	private ListView lstMain = null ;
	/**
	 * True while a getBoardListNew request is in flight, so repeated scroll events near the end of
	 * the list do not send overlapping page requests.
	 */
	private boolean isGetting = false ;
	
	/**
	 * Both heights stay 0 until the first detail result is shown. The small height leaves the
	 * upper profile area visible, and the full height covers everything below the header and
	 * buttons.
	 */
	private int heightLstFull = 0 ;
	private int heightLstSmall = 0 ;
	
	/**
	 * Pending action with keys ACT and OBJ; it outlives a trip to the pay screen so doResume can
	 * carry out the NMC ask once the user comes back.
	 */
	private SkyDataMap afterPayObj = null ;

	
	/**
	 * Static, so every instance shares it; each onCreate recomputes it from appinfo.
	 */
	public static boolean ispay = false ;
	
	protected boolean isCanBeforeLogin() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		overridePendingTransition(R.anim.slide_up_in, 0);
		
		// Only the sequence comes from the intent; nickname, friend codes and the rest arrive
		// later from the server.
		String usrseq = getIntent().getStringExtra("TAR_SEQ");
		tar.put("USR_SEQ", usrseq);
		
		SkyDataMap appinfo = Util.getDocDatAsMap("appinfo");
		// Mode defaults to "NOR", is overridden by appinfo USR_VIEW and then by the intent's MODE
		// extra; e.g. USR_VIEW "MMC" with MODE "NMC" gives "NMC".
		if(appinfo.checkSt("USR_VIEW")) mode = appinfo.getAsString("USR_VIEW") ; 
		if(getIntent().getStringExtra("MODE") != null) mode = getIntent().getStringExtra("MODE") ;
		// The album is enabled unless USR_IMG is exactly "N", so a missing key still shows it.
		isimgs = !appinfo.isEqual("USR_IMG", "N");
		if(appinfo != null)
		{
			// Paying applies only when PAY_YN is "Y" and PAY_TARGET is absent or contains
			// "usrimg"; e.g. "nmc,usrimg" keeps it true, "nmc" turns it false.
			ispay = appinfo.isEqual("PAY_YN","Y") ;
			if(ispay){
				String payt = appinfo.getAsString("PAY_TARGET") ;
				if(payt != null && payt.indexOf("usrimg") < 0){
					ispay = false ;
				}
			}
		}
		
		// setUpLayout reads mode and isimgs, so both must be settled before it runs.
		setUpLayout();
		setUpData() ;
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		
		// Reuses this activity for a new target: a fresh tar, emptied adapters and isLoaded false
		// make the next doResume fetch everything again; the measured list heights are kept.
		tar = new SkyDataMap() ;
		isLoaded = false ;
		badapter.removeAll();
		badapter.setHasMore(false);
		iadapter.removeAll();

		String usrseq = getIntent().getStringExtra("TAR_SEQ");
		tar.put("USR_SEQ", usrseq);
		
		setUpData();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.slide_down_out);
	}
	
	@Override
	public void onBackPressed() {
		// While the list is expanded and scrolled, the first back press only scrolls to the top; a
		// second press closes the screen.
		if(!isScrollTop()){
			scrollMain.fullScroll(View.FOCUS_UP);
			return ;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void setUpLayout(){
		
		setContentView(R.layout.act_one_member);
		
		hdrTitle    =  (TextView)findViewById(R.id.hdrTitle);
		hdrLeft        =  findViewById(R.id.hdrLeft) ;
		hdrLeft.setOnClickListener(this);
		
		
		ivBkg         = (ImageView)findViewById(R.id.ivBkg);
		
		ivUsrImg     = (ImageView)findViewById(R.id.ivUsrImg);
		tvNick         = (TextView)findViewById(R.id.tvNick);
		tvPurSt        = (TextView)findViewById(R.id.tvPurSt);
		tvEtcs        = (TextView)findViewById(R.id.tvEtcs);
		tvUsrStsSt   = (TextView)findViewById(R.id.tvUsrStsSt);
		
		lstMain   = (ListView)findViewById(R.id.lstMain);
		
		but001        = findViewById(R.id.but001);
		but002        = findViewById(R.id.but002);
		but003        = findViewById(R.id.but003);
		tvBut003     = (TextView)findViewById(R.id.tvBut003);
		but004        = findViewById(R.id.but004);
		tvBut004     = (TextView)findViewById(R.id.tvBut004);
		but005        = findViewById(R.id.but005);
		tvBut005     = (TextView)findViewById(R.id.tvBut005);
		
		
		ivUsrImg.setOnClickListener(this);
		
		but001.setOnClickListener(this);
		but002.setOnClickListener(this);
		but003.setOnClickListener(this);
		but004.setOnClickListener(this);
		but005.setOnClickListener(this);
		
		findViewById(R.id.butUpDown).setOnClickListener(this);
		findViewById(R.id.layUpper).setOnClickListener(this);
		
		scrollMain   = (NoTouchScrollView)findViewById(R.id.scrollMain);
		
		// The album button appears only when isimgs is true.
		if(this.isimgs) but005.setVisibility(View.VISIBLE);
		else but005.setVisibility(View.GONE);
		
		
		lstMain.setOnScrollListener(this);
		
		
		// The adapters are created but not attached; lstMain gets one when but002 or but005 is
		// tapped or when the first board page arrives.
		badapter = new BoardListAdatper(this) ;
		badapter.setShowKnd(true);
		badapter.setOnSkyListener(this);
		
		
		iadapter = new UserImgListAdatper(this);
		iadapter.setOnSkyListener(this);
		
		
		tvVitNum = (TextView)findViewById(R.id.tvVitNum);
		
		if("NMC".equals(mode)){
			((TextView)findViewById(R.id.textBut001)).setText(getString(R.string.phase_nmc_ask));
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Pages when the last rows are on screen: with 20 items and 8 visible, the check passes
		// once firstVisibleItem reaches 12. It runs only while the board adapter is attached, no
		// request is pending, the first load has happened and the last page was full.
		if (view.getId() != R.id.lstMain) return;
		if(!(lstMain.getAdapter() instanceof BoardListAdatper)) return;
	
		if (firstVisibleItem >= totalItemCount-visibleItemCount && totalItemCount!=0) {
			if(isGetting){
				return ;
			}
			if(badapter.getHasMore() && isLoaded){
				loadBoardFromServer();
			}
		}
	}
	

	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
	
	
	/**
	 * Starts the background image load keyed by USR_SEQ and sets which views show for the mode:
	 * MMC and NMC show age, location and purpose and hide the friend button, while NOR hides those
	 * texts and shows it.
	 */
	private void setUpData(){
			

		ChangImgLoader.getInstance().addToList(tar.getAsString("USR_SEQ") , ivBkg,  R.string.BkgImgUrl, this) ;
		
		
		if("MMC".equals(mode) || "NMC".equals(mode)){
			tvEtcs.setVisibility(View.VISIBLE);
			tvPurSt.setVisibility(View.VISIBLE);
			but001.setVisibility(View.VISIBLE);
			but003.setVisibility(View.GONE);
		}
		else{
			tvEtcs.setVisibility(View.GONE);
			tvPurSt.setVisibility(View.GONE);
			but001.setVisibility(View.VISIBLE);
			but003.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void setDetailInfo(){
		// A target without a positive USR_SEQ or a non-empty NICK is rejected and the screen
		// closes.
		if(tar == null || tar.getAsInt("USR_SEQ") < 1 || !tar.checkSt("NICK")){
			Util.toastShort(R.string.senten_target_invalid);
			finish();
			return ;
		}
		Util.log("tar : " + tar.toString());
		// The visit count is shown only when it is above zero; otherwise its view is hidden.
		if(tar.getAsInt("VIT_NUM") > 0)
			tvVitNum.setText("프로필 방문수 : " + Util.currencyNumber(tar.getAsString("VIT_NUM")));
		else
			tvVitNum.setVisibility(View.GONE);
		// MMC and NMC display TLK_NM and TLK_STS; other modes use NICK and USR_STS_ST.
		if("MMC".equals(mode) || "NMC".equals(mode)){
			tvNick.setText(tar.getAsString("TLK_NM") + "/" + Util.getString(tar.isEqual("SEX", "M")?R.string.word_male:R.string.word_female)) ;
			tvUsrStsSt.setText( tar.getAsString("TLK_STS") ) ;
			tvEtcs.setText("("+tar.getAsString("AGE") + "/" + CodeData.getCdSt(CodeData.getLoc(), tar.getAsString("LOC_CD"))+")");
			tvPurSt.setText(CodeData.getCdSt(CodeData.getNmcPur(), tar.getAsString("PUR_CD"))) ;
			hdrTitle.setText(tar.getAsString("TLK_NM"));
			if("NMC".equals(mode)){
				// 신청 불가이거나 어느 한쪽이 차단한 경우 버튼 숨김
				if(tar.isEqual("CAN_NMC_YN", "Y")) but001.setVisibility(View.VISIBLE);
				else but001.setVisibility(View.GONE);
				
				// A block on either side overrides CAN_NMC_YN, so the ask button is hidden even
				// when it is "Y".
				if(tar.isEqual("MY_FRD_CD", "B")) but001.setVisibility(View.GONE);
				if(tar.isEqual("YOU_FRD_CD", "B")) but001.setVisibility(View.GONE);
			}
			
		}
		else{
			tvNick.setText(tar.getAsString("NICK") + "/" + Util.getString(tar.isEqual("SEX", "M")?R.string.word_male:R.string.word_female)) ;
			tvUsrStsSt.setText( tar.getAsString("USR_STS_ST") ) ;
			hdrTitle.setText(tar.getAsString("NICK"));
		}
		

		if(doc.git().isByPass()) tvNick.setText(tar.getAsString("NICK")) ;
		
		// The labels are reset to their defaults on every call, so a later friend or block result
		// that changes the codes also restores the labels.
		tvBut004.setText(Util.getString(R.string.word_block));
		tvBut003.setText(Util.getString(R.string.phase_add_friend));
		
		
		// On one's own profile the labels keep their defaults. MY_FRD_CD "B" turns but004 into
		// unblock, and "O" or "T" turns but003 into delete friend.
		if(!doc.git().isMe(tar)){
			if(tar.isEqual("MY_FRD_CD", "B")){
				tvBut004.setText(Util.getString(R.string.phase_unblock));
			}
			else if(tar.isEqual("MY_FRD_CD", "O") || tar.isEqual("MY_FRD_CD", "T")){
				tvBut003.setText(Util.getString(R.string.phase_del_friend));
			}
		}
		
		
		// Talking is refused when either side blocks. With TLK_REV "MINE" it needs YOU_FRD_CD "O"
		// or "T". With TLK_REV "FRD" it needs at least one friend code present; e.g. TLK_REV "FRD"
		// with both codes empty gives false.
		cantalk = true ;
		if(tar.isEqual("MY_FRD_CD", "B") 
		|| tar.isEqual("YOU_FRD_CD", "B")){
			cantalk = false ;
		}
		
		else if(tar.isEqual("TLK_REV", "MINE") 
			&& !tar.isEqual("YOU_FRD_CD", "O") 
			&& !tar.isEqual("YOU_FRD_CD", "T")){
				cantalk = false ;
		}
		else if(tar.isEqual("TLK_REV", "FRD") 
			&& (!tar.checkSt("YOU_FRD_CD") 
				&& !tar.checkSt("MY_FRD_CD"))){
					cantalk = false ;
		}
		
		
		// Heights are measured only on the first call, after the layout exists. Example: base
		// 1000px, buttons 100, header 80 and 1dp of 3px give h 183, so full is 817; with an upper
		// area of 400, small is 417.
		if(heightLstFull == 0){
			
			 int h =    findViewById(R.id.layButtons).getHeight() 
		                    + findViewById(R.id.layHeader).getHeight() 
		                    + Util.dpToPx(1, this) ;
			
			heightLstFull = findViewById(R.id.layBase).getHeight()  - h ;
			heightLstSmall = findViewById(R.id.layBase).getHeight()  - h - findViewById(R.id.layUpper).getHeight() ;
			lstMain.getLayoutParams().height = heightLstSmall ;
			lstMain.requestLayout();
		}
	}
	
	/**
	 * The list at its small height counts as the top; once expanded, the top means a scroll offset
	 * under 50 px.
	 */
	private boolean isScrollTop(){
		
		if(lstMain.getHeight() < heightLstFull) return true ;
		return scrollMain.getScrollY() < 50 ;
	}
	
	private void goTop(){
		scrollMain.fullScroll(View.FOCUS_UP);
	}
	/**
	 * Expanding the list takes effect only after the next layout pass, so the scroll to the bottom
	 * is posted 500 ms later; if it is already full height, it scrolls at once.
	 */
	private void goBottom(){
		
		//사이즈 변경이 필요하면
		if(lstMain.getHeight() != heightLstFull){
			lstMain.getLayoutParams().height = heightLstFull ;
			lstMain.requestLayout();
			
			Runnable r = new Runnable(){
				@Override
				public void run() {
					scrollMain.fullScroll(View.FOCUS_DOWN);
				}
			};
			
			Handler h = new Handler();
			h.postDelayed(r, 500);
		}
		else{
			scrollMain.fullScroll(View.FOCUS_DOWN);
		}
		
	}
	
	
	@Override
	public boolean aliveOrDie() {
		return !doc.git().isByPass() ;
	}
	
	@Override
	public void doPause() {
	}
	
	@Override
	public void doResume() {
		
		// The detail is requested only on the first resume for a target, while the round profile
		// thumbnail is requested again on every resume.
		if(!isLoaded){
			loadFromServer();
			isLoaded = true ;
		}
		
		ChangImgLoader.getInstance().addToList(tar.getAsString("USR_SEQ") , ivUsrImg,  R.string.prfThumbImgUrl, this, 150) ;
		
		if(ispay && !doc.git().isPayed()){
			checkMyPayInfo();
		}
		
		// A pending NMC ask left before opening the pay screen is retried when the user returns.
		if(afterPayObj != null){
			doSomethingWithPayCheck();
		}
	}
	
	
	/**
	 * Sends TAR_SEQ, VIT_YN, USR_IMG_YN when the album is on, and MODE only when it isn't "NOR".
	 * NOR calls getUserDetailMmc and other modes getUserDetailInfo; the callback handles both the
	 * same way.
	 */
	private void loadFromServer(){
		
		SkyDataMap datas = doc.git().getBaseParam();
		if(datas == null){
			finish();
		}		
		datas.put("TAR_SEQ", tar.getAsString("USR_SEQ")) ;
		
		if(isimgs)  datas.put("USR_IMG_YN", "Y") ;
		
		datas.put("VIT_YN", "Y") ;
		
		datas.put("MODE", mode) ;
		if(datas.isEqual("MODE", "NOR")) datas.remove("MODE");
		
		if("NOR".equals(mode))
			SkyWebServiceCaller.webServiceAction(this, "maniam", "getUserDetailMmc" ,  datas ,  true) ;
		else
			SkyWebServiceCaller.webServiceAction(this, "maniam", "getUserDetailInfo" ,  datas ,  true) ;
		
	}
	
	/**
	 * The first page omits START_SEQ; later pages continue from the adapter's last sequence.
	 * isGetting is cleared only by the getBoardListNew result.
	 */
	private void loadBoardFromServer(){
		
		isGetting = true ;
		
		SkyDataMap datas = doc.git().getBaseParam();
		if(datas == null || tar == null){
			finish();
		}
		
		datas.put("TAR_SEQ", tar.getAsString("USR_SEQ")) ;
		
		if(badapter.getLastSeq() > 0) datas.put("START_SEQ", badapter.getLastSeq()) ;
		
		datas.put("SCR", "ONES") ;
		
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getBoardListNew" ,  datas ,  true) ;
		
	}
	
	/**
	 * && binds tighter than ||, so the ask is refused only when Nmc.ispay is true and either the
	 * user lacks payment and points or there is no pending action. Otherwise it opens NmcAskDlg
	 * with the copied target plus ASK_TMP_ST. afterPayObj is cleared on both paths, so an action
	 * runs at most once.
	 */
	private void doSomethingWithPayCheck(){
		
		if(Nmc.ispay && (Nmc.ispay && !doc.git().isPayed() && !doc.git().hasEnoughPnt() || afterPayObj == null)){
			Util.toastShort(R.string.senten_only_payuser);
			afterPayObj = null ;
			return ;
		}
		
		SkyDataMap asSkyMap = afterPayObj.getAsSkyMap("OBJ") ;
		if(afterPayObj.isEqual("ACT","ASKNMC")){
			asSkyMap.put("ASK_TMP_ST", tar.getAsString("ASK_TMP_ST"));
			NmcAskDlg dlg = new NmcAskDlg(this, asSkyMap) ;
			// The ask itself is sent from onDismiss once the dialog reports OK.
			dlg.setOnDismissListener(this);
		}
		
		afterPayObj = null ;
	}
	
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid == R.id.hdrLeft){
			finish();
		}
		else if(vid == R.id.but001){
			
			// On one's own profile, but001 opens MyInfo instead of talking.
			if(doc.git().isMe(tar)){
				Intent i = new Intent(this, MyInfo.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_SINGLE_TOP  ); 
				this.startActivity(i);
			}
			else{
				if("NMC".equals(mode)){
					
					// The action is stored before the pay check so that doResume can finish it
					// after the pay popup returns.
					afterPayObj = new SkyDataMap() ;
					SkyDataMap asSkyMap = new SkyDataMap() ;
					asSkyMap.putAll(tar) ;
					afterPayObj.put("OBJ", asSkyMap) ;
					afterPayObj.put("ACT", "ASKNMC") ;
					// 과금 화면 그냥 팝업으로 띄우자. return
					if(super.isPay("nmc") && !doc.git().isPayed() &&! doc.git().hasEnoughPnt()){
						Intent in  = new Intent(this, doc.git().getPayActClass()) ;
						in.putExtra("AS_POP", "Y");
						in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
						startActivity(in) ;
						return ;
					}
					
					doSomethingWithPayCheck();
					
				}
				else {
					// Talking is blocked both by the cantalk rules and by a direct block check
					// before TalkDlg opens with the serialized target.
					if(!cantalk){
						Util.toastShort(R.string.senten_cann_talk);
						return ;
					}
					
					if(tar.isEqual("MY_FRD_CD", "B")
							|| tar.isEqual("YOU_FRD_CD", "B")){
						Util.toastShort(R.string.senten_cann_talk);
						return ;
				    }
					
					Intent i = new Intent(this, TalkDlg.class);
					i.putExtra("TAR_USR", tar.toTransString());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_SINGLE_TOP  ); 
					this.startActivity(i);
				}
			}
			
		}
		
		else if(vid == R.id.butUpDown || vid == R.id.layUpper){
			// The up/down button and the upper area toggle between the collapsed profile view and
			// the expanded list.
			if(isScrollTop()) goBottom();
			else goTop();
		}
		
		else if(vid == R.id.but005){
			
			// The album is paid content: a user with no payment and too few points gets the pay
			// popup instead.
			if(ispay && !doc.git().isPayed() && !doc.git().hasEnoughPnt()){
				Util.toastShort(R.string.senten_only_payuser);
				Intent in  = new Intent(this, doc.git().getPayActClass()) ;
				in.putExtra("AS_POP", "Y");
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
				startActivity(in) ;
				return ;
			}
			
			goBottom();
			lstMain.setAdapter(iadapter);
			iadapter.notifyDataSetChanged();
			
			// Points are consumed only when the album has images and the user has not paid.
			if(iadapter.getSource().size() > 0 && ispay && !doc.git().isPayed()){
				consumePntForPay();
			}
		}

		else if(vid == R.id.but002){
			// Posts loaded earlier are reused; otherwise the first page is requested, and its
			// result attaches the adapter.
			goBottom();
			lstMain.setAdapter(badapter);
			
			if(badapter.getSource().size() > 0){
				lstMain.setAdapter(badapter);
				badapter.notifyDataSetChanged();
				return ;
			}else{
				loadBoardFromServer();
			}
			
		}
		else if(vid == R.id.but003){
			scrollMain.fullScroll(View.FOCUS_UP);
			// but003 has three roles: on one's own profile it offers a camera or gallery
			// background image, for friend codes "O" or "T" it unfriends, and otherwise it sends a
			// friend request.
			if(doc.git().isMe(tar)){
				SkyDataList menu = new SkyDataList();
				menu.add(MenuDialog.makeMenuItem(this, R.string.menu_camera));
				menu.add(MenuDialog.makeMenuItem(this, R.string.menu_gallery));
				new MenuDialog(this, MENU_WHAT_BKG, menu, null);
			}else if(tar.isEqual("MY_FRD_CD", "O") || tar.isEqual("MY_FRD_CD", "T")){
				SkyDataMap datas = doc.git().getBaseParam();
				if(datas == null){
					finish();
				}		
				datas.put("TAR_SEQ", tar.getAsString("USR_SEQ")) ;
				SkyWebServiceCaller.webServiceAction(this, "maniam", "unFriend" ,  datas ,  true) ;
			}
			else{
				SkyDataMap datas = doc.git().getBaseParam();
				if(datas == null){
					finish();
				}		
				datas.put("TAR_SEQ", tar.getAsString("USR_SEQ")) ;
				SkyWebServiceCaller.webServiceAction(this, "maniam", "doFriend" ,  datas ,  true) ;
			}
		}
		else if(vid == R.id.but004){
			scrollMain.fullScroll(View.FOCUS_UP);
			// but004 toggles the block according to MY_FRD_CD.
			if(tar.isEqual("MY_FRD_CD", "B")){
				SkyDataMap datas = doc.git().getBaseParam();
				if(datas == null){
					finish();
				}		
				datas.put("TAR_SEQ", tar.getAsString("USR_SEQ")) ;
				SkyWebServiceCaller.webServiceAction(this, "maniam", "unBlock" ,  datas ,  true) ;
			}else{
				SkyDataMap datas = doc.git().getBaseParam();
				if(datas == null){
					finish();
				}		
				datas.put("TAR_SEQ", tar.getAsString("USR_SEQ")) ;
				SkyWebServiceCaller.webServiceAction(this, "maniam", "doBlock" ,  datas ,  true) ;
			}
		}else if(vid == R.id.ivUsrImg){
			// Tapping the profile thumbnail opens the full profile image viewer.
			Util.showImageViewer(this, R.string.PrfImgUrl,  tar.getAsInt("USR_SEQ"), tar.getAsString("MNA_CD"), true) ;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery pick gives a content Uri that is resolved to a file path. A camera shot is
		// written to the temp file passed as EXTRA_OUTPUT in menuDialogCallback. Both ask for
		// confirmation before uploading.
		if(requestCode == REQ_ACT_GALLERY && resultCode == Activity.RESULT_OK){
			String path  = Util.getImageMediaPath(this, data.getData());
			rawfile = new File(path);
			ConfirmDialog.pushConfirm(
					this , 
					CONFIRM_WHAT_ASK_BKG_CHG,   
					Util.getString(R.string.senten_wnat_back_img),  
					Util.getString(R.string.word_ok) , 
					Util.getString(R.string.word_cancel), 
					null) ;
		}
		else if(requestCode == REQ_ACT_CAMERA && resultCode == Activity.RESULT_OK){
			rawfile = Util.tmpCameraFile(this, "");
			ConfirmDialog.pushConfirm(
					this , 
					CONFIRM_WHAT_ASK_BKG_CHG,   
					Util.getString(R.string.senten_wnat_back_img),  
					Util.getString(R.string.word_ok) , 
					Util.getString(R.string.word_cancel), 
					null) ;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void OnSkyEvent(SkyEvent event) {
		// While the list is still small, the first tap on any item only expands it instead of
		// opening the item.
		if(event.obj.getId() == R.id.lstMain){
			
			if(isScrollTop()){
				goBottom();
				return ;
			}
			
			SkyDataMap item = (SkyDataMap)event.extraValue ;
			if(lstMain.getAdapter() instanceof UserImgListAdatper){
				
				// Opening an album image requires payment; unlike but005, points are not checked
				// here.
				if(ispay && !doc.git().isPayed()){
					Util.toastShort(R.string.senten_only_payuser);
					Intent in  = new Intent(this, doc.git().getPayActClass()) ;
					in.putExtra("AS_POP", "Y");
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
					startActivity(in) ;
					return ;
				}
				
				
				Log.d(tag, item.toString());
				Intent i = new Intent(this, BoardImageViewer.class) ;
				i.putExtra("DATA", tar.toTransString());
				i.putExtra("imgseq", item.getAsString("FIL_SEQ"));
				this.startActivity(i);
			}
			else if(lstMain.getAdapter() instanceof BoardListAdatper){
				if(item.getAsString("BRD_KND_CD").startsWith("WW")){
					
					if(item.checkSt("POS_ADDR")){
						Intent i = new Intent(this, BoardWwwView.class) ;
						i.putExtra("board", item.toTransString());
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
						startActivity(i);
						
					}else{
						String url = item.getAsString("HOM_URL") ;
						if (!url.startsWith("http")) {
					        url = "http://" + url;
					    }
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);	
					}
					
					return ;
				}
				
				Intent i = new Intent(this , BoardView.class);
				i.putExtra("board", item.toTransString());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
				startActivity(i);
			}
			
		}
	}
	
	@Override
	public void doWebResultCallback(String service, String action, int what, SkyDataMap resData, SkyDataMap param) {
		// Success is what == 1 with a "tar" map that has a NICK. The same tar object is cleared
		// and refilled, then labels, the album and the first board page follow, in that order.
		if(action.equals("getUserDetailInfo") || action.equals("getUserDetailMmc")){
			if(what == 1){
				
				SkyDataMap asSkyMap = resData.getAsSkyMap("tar") ;
				
				if(asSkyMap == null || !asSkyMap.checkSt("NICK")){
					Util.toastShort(R.string.senten_target_invalid);
					finish();
					return ;
				}
				
				tar.clear();
				tar.putAll(asSkyMap)  ;
				setDetailInfo();
				SkyDataList imgs = resData.getAsSkyList("imgs");
				
				if(imgs != null){
					setUserImageView(imgs);
				}
				
				loadBoardFromServer();
				
			}else{
				if(resData != null && resData.checkSt("ErrSt")){
					Util.toastShort(resData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
		else if(action.equals("doNmcAsk")){
			// A successful ask consumes points when NMC is a paid feature for an unpaid user, sets
			// Nmc.isFirst and closes the profile; what -2 shows the server's ErrSt.
			if(what == 1){
				Log.d(tag,  "Nmc.ispay : " + super.isPay("nmc") + ", doc.git().isPayed()" + doc.git().isPayed());
				if(isPay("nmc") &&  !doc.git().isPayed()){
					consumePntForPay();
				}
				
				SkyDataMap asSkyMap = resData.getAsSkyMap("mynmc") ;
				Log.d(tag, asSkyMap.toString()) ;
				
				Nmc.isFirst = true ;
				finish();
			}
			else if(what == -2){
				Util.toastShort(resData.getAsString("ErrSt"));
			}
			
			else{
				if(resData != null && resData.checkSt("ErrSt")){
					Util.toastShort(resData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
		else if(action.equals("doFriend")){
			if(what == 1){
				Util.toastShort(R.string.senten_proccess_done);
				// Friend results replace tar with the server's map, so fields missing from it are
				// lost, while the block results below merge into the existing tar.
				tar  = resData.getAsSkyMap("tar") ;
				setDetailInfo();
			}else if(what == -1){
				if(resData != null && resData.checkSt("ErrSt")){
					Util.toastShort(resData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.senten_cannot_done);
				}
			}else{
				if(resData != null && resData.checkSt("ErrSt")){
					Util.toastShort(resData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
		else if(action.equals("unFriend")){
			if(what == 1){
				Util.toastShort(R.string.senten_proccess_done);
				tar  = resData.getAsSkyMap("tar") ;
				setDetailInfo();
			}else{
				if(resData != null && resData.checkSt("ErrSt")){
					Util.toastShort(resData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
		
		else if(action.equals("unBlock")){
			if(what == 1){
				Util.toastShort(R.string.senten_proccess_done);
				tar.putAll( resData.getAsSkyMap("tar") );
				setDetailInfo();
				
			}else{
				if(resData != null && resData.checkSt("ErrSt")){
					Util.toastShort(resData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
		else if(action.equals("doBlock")){
			if(what == 1){
				Util.toastShort(R.string.senten_proccess_done);
				tar.putAll( resData.getAsSkyMap("tar") );
				setDetailInfo();
			}else{
				if(resData != null && resData.checkSt("ErrSt")){
					Util.toastShort(resData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
		
		else if(action.equals("getBoardListNew")){
			// Cleared before the result is checked, so a failed page can be requested again on the
			// next scroll.
			isGetting = false ;
			if(what == 1){
				if(!(lstMain.getAdapter() instanceof BoardListAdatper))  lstMain.setAdapter(badapter);
				
				SkyDataList list = resData.getAsSkyList("list");
				badapter.addAll(list);
				
				// A full page means more may follow: with ROW_NUM 20, 20 rows keep paging on,
				// while 13 rows mark the last page.
				if(list.size() == resData.getAsInt("ROW_NUM")){
					badapter.setHasMore(true);
				}else{
					badapter.setHasMore(false);
				}
				
			}else{
				if(resData != null && resData.checkSt("ErrSt")){
					Util.toastShort(resData.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}
	

	

	/**
	 * The album button label shows the image count, e.g. the album word followed by "(3)".
	 */
	private void setUserImageView(SkyDataList imgs){
		
		tvBut005.setText(Util.getString(R.string.word_album) + "("+imgs.size()+")");
		iadapter.setList(imgs);
	}

	@Override
	public void changAfterApplyProcess(Bitmap bmp, View tar, int impUrl) {
		// Both the profile thumbnail and the background are set only when the bitmap and the view
		// are present.
		if(impUrl == R.string.prfThumbImgUrl){
			if(bmp == null || tar == null) return ;
			((ImageView)tar).setImageBitmap(bmp);
		}
		else if(impUrl == R.string.BkgImgUrl){
			if(bmp == null || tar == null) return ;
			((ImageView)tar).setImageBitmap(bmp);
		}
	}
	@Override
	public Bitmap changImgGenProcessor(Bitmap bmp, int impUrl) {
		// Only the profile thumbnail is cropped to a circle; the background bitmap passes through
		// unchanged.
		if(impUrl == R.string.prfThumbImgUrl){
			return Util.getCircledBitmap(bmp) ;
		}
		return bmp;
	}
	@Override
	public int changCacheSecond(int impUrl) {
		// The thumbnail and the background share the profile cache lifetime; any other image uses
		// the default.
		if(impUrl == R.string.prfThumbImgUrl){
			return getResources().getInteger(R.integer.prfImgAliveSeconds);
		}
		else if(impUrl == R.string.BkgImgUrl){
			return getResources().getInteger(R.integer.prfImgAliveSeconds);
		}
		return getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}
	
	@Override
	public void menuDialogCallback(int what, int wich, Object tag) {
		// The gallery uses ACTION_PICK on external images. The camera path deletes any existing
		// temp file, then passes its Uri as EXTRA_OUTPUT; onActivityResult reads that same path.
		if(what == MENU_WHAT_BKG){
			if(wich == R.string.menu_gallery){
				Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);      
				startActivityForResult(i, REQ_ACT_GALLERY);
			}
			if(wich == R.string.menu_camera){
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File cf = Util.tmpCameraFile(this, "");
				if(cf.exists()) cf.delete(); 
				i.putExtra(MediaStore.EXTRA_OUTPUT, Util.getUriFromFile(this,  cf));
				startActivityForResult(i, REQ_ACT_CAMERA);
			}
			
			return ;
		}
	}
	
	@Override
	public void confirmDialogResult(boolean yesnocancel, int what, Object tag) {
		// Only a yes answer acts. For a background change, the picked image is re-encoded into a
		// send temp file, checked against the size limit, and then uploaded with setBkgImg.
		if(yesnocancel){
			
			SkyDataMap data = null;
			if(tag != null){
				data = (SkyDataMap)tag;
			}
			
			if(what == CONFIRM_WHAT_ASK_BKG_CHG){
				
				
				SkyDataMap datas = doc.git().getBaseParam();
				if(datas == null){
					finish();
				}
				
				File tf = Util.getSendTmpFile(this);
				File imgfile = Util.generateImageFileForSend(rawfile,tf);
				// 7MB 초과 시 전송하지 않음
				if(imgfile.length() > 7340032L){
					Util.toastLong(R.string.senten_too_big_file);
					return ;
				}
				SkyWebServiceCaller.webServiceAction(this, "maniam", "setBkgImg" ,  datas ,  imgfile,  true);
				
			}
		}
	}

	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// When NmcAskDlg closes with RESULT "OK", doNmcAsk is sent with the target's sequence,
		// one's own NICK as TLK_NM and the entered ASK_ST; doWebResultCallback handles its result.
		if(dialog instanceof NmcAskDlg){
			SkyDataMap rtn = ((NmcAskDlg)dialog).getResponse() ;
			if(rtn.isEqual("RESULT", "OK")){
				SkyDataMap datas = doc.git().getBaseParam();
				datas.put("TAR_SEQ", rtn.getAsString("USR_SEQ")) ;
				datas.put("TLK_NM", doc.git().getMyInfo().getAsString("NICK")) ;
				datas.put("ASK_ST", rtn.getAsString("ASK_ST")) ;
				SkyWebServiceCaller.webServiceAction(this, "nmc", "doNmcAsk" ,  datas ,  true) ;
			}
		}
		
	}
	
}
