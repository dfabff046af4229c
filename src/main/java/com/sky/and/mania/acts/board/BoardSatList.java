/*
 * Shows the sats of one board entry in a ListView and lets the user post, delete and report them
 * through the "maniam" web service. onCreate parses the chat and board maps from intent extras,
 * and setInitData then hands the board's "SATS" list to SatListAdapter. Taps on rows and on the
 * emoticon list arrive in OnSkyEvent. Replies to addSat, delSat and cop come back to
 * doWebResultCallback, which merges the server data into the shared board map and refreshes the
 * list. tar_seq and emo_cd hold the pending reply target and emoticon, and finish always returns
 * the current SATS list to the caller.
 */
package com.sky.and.mania.acts.board;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.EmoAdapter;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.acts.talk.MyInfo;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

public class BoardSatList extends CommonActivity implements ConfirmCallback, MenuDialogCallback, View.OnKeyListener {

	public static final int RES_BRD_SAT_MODIFYEDFORM = 55460;
	
	/**
	 * These "what" codes are handed to MenuDialog and ConfirmDialog and compared again in the
	 * callbacks to tell which dialog answered, so they must stay distinct from each other.
	 */
	private static final int MENU_WHAT_SAT_COP = 70005;
	private static final int CONFIRM_WHAT_ASK_DEL_SAT = 80008;
	private static final int CONFIRM_WHAT_COP = 80009;
	
	private ImageView hdrLeft = null;
	private ListView lstMain = null;
	private SatListAdapter adapter;
	
	private TextView tvToNick = null;
	private EditText etCnt = null;
	private ImageView butEmo = null;
	private Button butSat = null;
	private ListView lstEmo = null;
	private EmoAdapter emoadt;
	
	private View layIvEtc = null;
	private ImageView ivEtc = null;
	private ImageView butEtcX = null;
	
	/**
	 * Starts from the "board" extra and is later merged with each server reply; its "SATS" list is
	 * both what the adapter shows and what finish sends back.
	 */
	private SkyDataMap board = new SkyDataMap();
	/**
	 * USR_SEQ of the user being replied to, with "" meaning no target; onKey calls equals on it,
	 * so it must never become null.
	 */
	private String tar_seq = "";
	/**
	 * Code of the chosen emoticon, or null when none is chosen; satAction sends EMO_CD only when
	 * this is non-null.
	 */
	private String emo_cd = null;
	
	/**
	 * Only its BOS_YN value is read, in setInitData.
	 */
	private SkyDataMap chat = new SkyDataMap();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays canceled only if the activity ends without going through finish, which overwrites
		// the result with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		// Must run before setInitData, which uses the adapter and the laySat view created here.
		setLayout();
		String data = getIntent().getStringExtra("CHT_DATA");
		if(data!=null) chat.parseFromTransSt(data);
		// chat is parsed first because setInitData reads it; with no "board" extra the list stays
		// empty.
		data = getIntent().getStringExtra("board");
		if(data != null){
			board.parseFromTransSt(data);
			setInitData();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputed on rotation because heightPixels changes with orientation.
		setEmolistSize();
		emoadt.setDirection();
		super.onConfigurationChanged(newConfig);
	}
	
	private void setEmolistSize(){
		//화면이 작을때에는 3줄과 4줄이 되는데 그 중간 사이즈를 받아 온다..
		int device_h = getResources().getDisplayMetrics().heightPixels;
		float density  = getResources().getDisplayMetrics().density;
		// Height in dp is pixels divided by density: 1920 px at density 3 is 640 dp, over 420, so
		// the list gets 210 dp = 630 px; 800 px at density 2 is 400 dp, so it gets 140 dp = 280
		// px.
		if(device_h / density > 420){
			lstEmo.getLayoutParams().height = (int)(210 * density);
		}else{
			lstEmo.getLayoutParams().height = (int)(140 * density);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first back press closes an open emoticon list, and only the next one leaves the
		// screen.
		if(lstEmo.getVisibility() != View.GONE){
			lstEmo.setVisibility(View.GONE);
			return;
		}
		finish();
	}
	
	private void setLayout(){
		setContentView(R.layout.act_board_sat);
		hdrLeft = (ImageView)findViewById(R.id.hdrLeft);
		lstMain = (ListView)findViewById(R.id.lstMain);
		
		// Created with no list; setDataSat fills it. Its row events are routed to OnSkyEvent here.
		adapter = new SatListAdapter(this, null);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		tvToNick = (TextView)findViewById(R.id.tvToNick);
		etCnt = (EditText)findViewById(R.id.etCnt);
		etCnt.setOnKeyListener(this);
		butEmo = (ImageView)findViewById(R.id.butEmo);
		butSat = (Button)findViewById(R.id.butSat);
		
		lstEmo = (ListView)findViewById(R.id.lstEmo);
		emoadt = new EmoAdapter(BoardSatList.this);
		lstEmo.setAdapter(emoadt);
		emoadt.setOnSkyListener(BoardSatList.this);
		SkyDataList emoset = CodeData.getEmos();
		emoadt.setList(emoset);
		
		butEmo.setOnClickListener(this);
		tvToNick.setOnClickListener(this);
		hdrLeft.setOnClickListener(this);
		butSat.setOnClickListener(this);
		
		layIvEtc = findViewById(R.id.layIvEtc);
		ivEtc = (ImageView)findViewById(R.id.ivEtc);
		butEtcX = (ImageView)findViewById(R.id.butEtcX);
		butEtcX.setOnClickListener(this);
		
		//레이아웃 강제 변경...Fuck!!!
		setEmolistSize();
	}
	
	private void setInitData(){
		// Boss mode is reset first, then set only when CHT_SEQ is above 0 and the chat's BOS_YN is
		// "Y".
		adapter.setBoss(false);
		if(board.getAsInt("CHT_SEQ") > 0){
			if(chat.isEqual("BOS_YN", "Y")) adapter.setBoss(true);
		}
		// Only "N" hides the input row; any other value, including a missing key, shows it.
		if(board.isEqual("CAN_SAT", "N")){
			findViewById(R.id.laySat).setVisibility(View.GONE);
		}else{
			findViewById(R.id.laySat).setVisibility(View.VISIBLE);
		}
		setDataSat();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		Intent it = new Intent();
		// The board's SATS list, serialized with toTransString, goes back as the "sats" extra so
		// the caller can refresh its count.
		it.putExtra("sats", board.getAsSkyList("SATS").toTransString());
		setResult(Activity.RESULT_OK, it);
		
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.hdrLeft){
			finish();
		}else if(id == R.id.butEmo){
			lstEmo.setVisibility(View.VISIBLE);
		}else if(id == R.id.butEtcX){
			emo_cd = null;
			layIvEtc.setVisibility(View.GONE);
		}else if(id == R.id.butSat){
			// When BoardNew.ispaysat is set and the user has neither paid nor has enough points,
			// the pay screen opens as a pop and nothing is sent.
			if( BoardNew.ispaysat  
				&& !doc.git().isPayed()
				&& !doc.git().hasEnoughPnt()
			){
				Util.toastShort(R.string.senten_only_payuser);
				Intent it = new Intent(BoardSatList.this, doc.git().getPayActClass());
				it.putExtra("AS_POP", "Y");
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(it);
				return;
			}
			satAction();
		}else if(id == R.id.tvToNick){
			// Tapping the nickname cancels the reply target.
			tar_seq = "";
			tvToNick.setText("");
			tvToNick.setVisibility(View.GONE);
		}
	}
	
	private void satAction(){
		String text = etCnt.getText().toString();
		// Either text or an emoticon is enough, so an emoticon-only sat is sent with whatever
		// etCnt holds as CNT.
		if( Util.checkSt(text) || Util.checkSt(emo_cd) ){
			SkyDataMap baseparam = doc.git().getBaseParam();
			// Without base parameters no request can be built, so the screen closes.
			if(baseparam==null){ finish(); return; }
			baseparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
			baseparam.put("BRD_KND_CD", board.getAsString("BRD_KND_CD"));
			if(emo_cd!=null) baseparam.put("EMO_CD", emo_cd);
			baseparam.put("CNT", text);
			baseparam.put("TAR_SEQ", tar_seq);
			// The reply arrives in doWebResultCallback under method "addSat".
			SkyWebServiceCaller.webServiceAction(
					BoardSatList.this, 
					"maniam",
					"addSat",
					baseparam, 
					true
				);
		}else{
			//서비스 타고 나가지 않는다.
			Util.toastShort(R.string.inputhint_sat);
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		int id = event.obj.getId();
		if(id == R.id.lstMain){
			SkyDataMap map = (SkyDataMap) adapter.getItem(event.intValue);
			
			// objValue is the child view tapped inside row intValue, and its id selects the
			// action.
			int vid = ((View)event.objValue).getId();
			if(vid == R.id.layRow){
				// Tapping your own row does not make you the reply target.
				if(doc.git().isMe(map)) return;
				
				tar_seq = map.getAsString("USR_SEQ");
				tvToNick.setText(map.getAsString("NICK"));
				tvToNick.setVisibility(View.VISIBLE);
			}else if(vid == R.id.ivUsrImg){
				// In bypass mode profile pages are not opened.
				if(doc.git().isByPass()) return;
				if(doc.git().isMe(map)){
					Intent it = new Intent(BoardSatList.this, MyInfo.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				}else{
					Intent it = new Intent(BoardSatList.this, OneMemberView.class);
					it.putExtra("TAR_SEQ", map.getAsString("USR_SEQ"));
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				}
			}else if(vid == R.id.butSatDel){
				//삭제
				if(!doc.git().isMe(map)){
					Util.toastShort(R.string.senten_no_right);
					return;
				}
				ConfirmDialog.pushConfirm(
					BoardSatList.this,	//부모 액티비티
					CONFIRM_WHAT_ASK_DEL_SAT,	//what
					Util.getString(R.string.senten_want_del),	//message 
					Util.getString(R.string.word_ok),					//확인 버튼글 
					Util.getString(R.string.word_cancel),					//취소 버튼글 
					map							//Object();
				);
			}else if(vid == R.id.butSatCop){
				//신고
				SkyDataList list = new SkyDataList();
				// Six report reasons; the chosen position and this row map come back in
				// menuDialogCallback.
				list.add(MenuDialog.makeMenuItem(BoardSatList.this, R.string.cop_sex));
				list.add(MenuDialog.makeMenuItem(BoardSatList.this, R.string.cop_ad));
				list.add(MenuDialog.makeMenuItem(BoardSatList.this, R.string.cop_violence));
				list.add(MenuDialog.makeMenuItem(BoardSatList.this, R.string.cop_again));
				list.add(MenuDialog.makeMenuItem(BoardSatList.this, R.string.cop_fuck));
				list.add(MenuDialog.makeMenuItem(BoardSatList.this, R.string.cop_cont));
				new MenuDialog(
						BoardSatList.this, 
						MENU_WHAT_SAT_COP, 
						list,
						map
				);
			}
		}else if(id == R.id.lstEmo){
			// getItemWithRp turns the event position into an emoticon item; choosing one shows its
			// preview and closes the list.
			SkyDataMap item = (SkyDataMap)emoadt.getItemWithRp(event.intValue);
			showEtcIv(item.getAsString("CD"));
			lstEmo.setVisibility(View.GONE);
		}
	}
	
	private void valueSetFromServer(SkyDataMap data){
		// This local board shadows the field. Server values are merged with putAll, so keys the
		// server omits keep their old values.
		SkyDataMap board = data.getAsSkyMap("brd");
		SkyDataList sats = data.getAsSkyList("sats");
		SkyDataList mdas = data.getAsSkyList("mdas");
		SkyDataMap tar = data.getAsSkyMap("tar");
		
		// With no "brd" in the reply nothing is changed, and the old SATS list stays on screen.
		if(board==null) return;
		this.board.putAll(board);
		this.board.put("SATS", sats);
		
		SkyDataMap exm = new SkyDataMap();
		
		// Survey fields are copied only when SUV_YN is "Y"; otherwise VOTE_DATA is an empty map.
		if(board.isEqual("SUV_YN", "Y")){
			SkyDataList exms = data.getAsSkyList("exmlst");
			exm.put("SUV_CNT", board.getAsString("SUV_CNT"));
			exm.put("SUV_JON_NUM", board.getAsString("SUV_JON_NUM"));
			exm.put("SUV_TAR_CD", board.getAsString("SUV_TAR_CD"));
			exm.put("SUV_DUP_YN", board.getAsString("SUV_DUP_YN"));
			exm.put("SUV_END_YN", board.getAsString("SUV_END_YN"));
			exm.put("SUV_LST", exms);
			exm.put("STS", data.getAsSkyMap("suvsts"));
		}
		this.board.put("TAR", tar);
		this.board.put("VOTE_DATA", exm);
		this.board.put("MDAS", mdas);
	}
	
	private void setDataSat(){
		SkyDataList sats = board.getAsSkyList("SATS");
		adapter.setList(sats);
	}

	@Override
	public void doWebResultCallback(String callkey, String method,
			int result, SkyDataMap data, SkyDataMap param) {
		if(method.equals("addSat")){
			if(result == 1){
				// On success the input, reply target and emoticon are all cleared so the next sat
				// starts fresh.
				valueSetFromServer(data);
				setDataSat();
				
				etCnt.setText("");
				tar_seq = "";
				tvToNick.setText("");
				tvToNick.setVisibility(View.GONE);
				emo_cd = null;
				layIvEtc.setVisibility(View.GONE);
				// Points are consumed only after a successful post, and only for users who have
				// not paid, while paid sats are on.
				if(BoardNew.ispaysat){
					if( !doc.git().isPayed()){
						consumePntForPay();
					}
				}
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etCnt.getWindowToken(), 0);
			}else{
				// In every failure branch a server ErrSt is preferred; -3 falls back to a
				// cannot-done message, other codes to a network error.
				if(result == -3){
					if(data != null && data.checkSt("ErrSt")){
						Util.toastShort(data.getAsString("ErrSt"));
					}else{
						Util.toastShort(R.string.senten_cannot_done);
					}
				}else{
					if(data != null && data.checkSt("ErrSt")){
						Util.toastShort(data.getAsString("ErrSt"));
					}else{
						Util.toastShort(R.string.err_inet_com);
					}
				}
			}
		}else if(method.equals("delSat")){
			if(result == 1){
				valueSetFromServer(data);
				setDataSat();
			}else{
				if(data != null && data.checkSt("ErrSt")){
					Util.toastShort(data.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}else if(method.equals("cop")){
			if (result == 1) {
				// 1 means the report was accepted, and -1 means the item was already reported.
				Util.toastShort("신고를 완료 하였습니다.\n신고된 건은 "
						+ Util.getString(R.string.mania)
						+ " 운영 지침에 따라 조치가 취해 집니다.");
			} else if (result == -1) {
				if (data != null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort("이미 신고된 내용입니다.");
				}
			} else {
				if (data != null && data.checkSt("ErrSt")) {
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}
	
	@Override
	public void doPause() {
		
	}

	@Override
	public void doResume() {
		
	}
	
	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void confirmDialogResult(boolean isok, int what, Object data) {
		// A cancel answer does nothing.
		if(isok){
			SkyDataMap item = null;
			// data is the row map given to pushConfirm, with COP_CNT added by menuDialogCallback
			// for reports.
			if(data!=null) item = (SkyDataMap)data;
			if(what == CONFIRM_WHAT_ASK_DEL_SAT){
				SkyDataMap baseparam = doc.git().getBaseParam();
				if(baseparam==null){ finish(); return; }
				baseparam.put("BRD_SEQ", board.getAsString("BRD_SEQ"));
				baseparam.put("BRD_KND_CD", board.getAsString("BRD_KND_CD"));
				baseparam.put("SAT_SEQ", item.getAsString("SAT_SEQ"));
				SkyWebServiceCaller.webServiceAction(BoardSatList.this, "maniam", "delSat", baseparam, true);
			}else if(what == CONFIRM_WHAT_COP){
				//신고
				SkyDataMap baseparam = doc.git().getBaseParam();
				if(baseparam==null){ finish(); return; }
				// All row fields are copied first, then the report keys are set on top, so the
				// row's own values cannot override them.
				baseparam.putAllExceptMe(item);
				baseparam.put("TAR_SEQ", item.getAsString("USR_SEQ"));
				baseparam.put("COP_KND", "SAT");
				baseparam.put("MAN_SEQ", board.getAsString("BRD_SEQ"));
				baseparam.put("SUB_SEQ", item.getAsString("SAT_SEQ"));
				baseparam.put("CNT", item.getAsString("COP_CNT"));
				SkyWebServiceCaller.webServiceAction(BoardSatList.this, "maniam", "cop", baseparam, true);
			}
		}
	}
	
	private void showEtcIv(String cd){
		// emo_cd is set at once, so a sat sent while the icon image is still loading still carries
		// the code; butEtcX clears both.
		emo_cd = cd;
		ChangImgLoader.getInstance().addToList(cd, ivEtc, R.string.emoIcoUrl, BoardSatList.this);
		layIvEtc.setVisibility(View.VISIBLE);
	}

	@Override
	public void menuDialogCallback(int what, int position, Object item) {
		if(what == MENU_WHAT_SAT_COP){
			SkyDataMap user = (SkyDataMap)item;
			user.put("COP_CNT", getResources().getString(position));
			// The row map goes along as dialog data so confirmDialogResult can send the report.
			ConfirmDialog.pushConfirm(
					BoardSatList.this,	//부모 액티비티
					CONFIRM_WHAT_COP,	//what
					getResources().getString(R.string.exp_cop), //message 
					"확인",					//확인 버튼글 
					"취소",					//취소 버튼글 
					user							//Object();
				);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The delete key on an empty field drops the reply target; returning false still lets the
		// EditText handle the key.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if(!Util.checkSt(etCnt.getText().toString())){
				if(!tar_seq.equals("")){
					tar_seq = "";
					tvToNick.setText("");
					tvToNick.setVisibility(View.GONE);
				}
			}
		}
		return false;
	}
}
