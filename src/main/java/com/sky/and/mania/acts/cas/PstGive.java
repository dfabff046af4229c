/*
 * Screen for giving hearts to another user. onCreate seeds the shared map tar with the "TAR_SEQ"
 * extra, builds the layout and queues the background image. Each doResume sends a getUserForPst
 * request. doWebResultCallback replaces tar with the server record, fills the profile views and
 * pre-fills etPstAmt from the balance. butGive parses the amount and asks for confirmation, and
 * confirmDialogResult sends an encrypted givePst request whose success closes the screen.
 */
package com.sky.and.mania.acts.cas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.CodeData;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class PstGive extends CommonActivity implements ConfirmCallback, ChangImgLoaderInterface {

	/**
	 * Passed to ConfirmDialog.pushConfirm and compared in confirmDialogResult to tell the give
	 * confirmation apart from other dialogs.
	 */
	private final int CONFIRM_WHAT_GIVE = 10002;	
	/**
	 * Cap for the pre-filled amount: a balance of 120 pre-fills 50, while a balance of 30
	 * pre-fills 30.
	 */
	private final int START_PST_NUM = 50;
	
	private View hdrLeft = null;
	private TextView hdrTitle = null;

	private ImageView ivBkg = null;
	private ImageView ivUsrImg = null;
	private TextView tvNick = null;
	private TextView tvPurSt = null;
	private TextView tvEtcs = null;
	private TextView tvUsrStsSt = null;
	private EditText etPstAmt = null;
	private Button butGive = null;
	private TextView txtPstInfo = null;
	private Button butPst = null;
	
	/**
	 * Set true in doResume and reset in onNewIntent; no member of this class reads it.
	 */
	private boolean isLoaded = false; 
	/**
	 * Target user; at first it holds only USR_SEQ from the intent, then its contents are replaced
	 * by the server's "tar" record.
	 */
	private SkyDataMap tar = new SkyDataMap(); 
	/**
	 * Read from the "NMC_SEQ" extra in setUpData and forwarded unchanged in the givePst request;
	 * null when the extra is absent.
	 */
	private String nmcseq = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pairs with the slide_down_out exit animation in finish.
		overridePendingTransition(R.anim.slide_up_in,0);
		String targetto = this.getIntent().getStringExtra("TAR_SEQ");
		// Must be set before setUpData, which keys the background image by USR_SEQ.
		this.tar.put("USR_SEQ",targetto);
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, setUpData would still read NMC_SEQ from the old intent.
		this.setIntent(intent);
		// A fresh map drops the previous target's fields until the new server reply arrives.
		tar = new SkyDataMap();
		this.isLoaded = false;
		String targetto = this.getIntent().getStringExtra("TAR_SEQ");
		this.tar.put("USR_SEQ",targetto);
		setUpData();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after every finish call in this class, so each close path here uses the slide-down
		// animation.
		overridePendingTransition(0,R.anim.slide_down_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void setUpLayout() {
		this.setContentView(R.layout.act_give_pst);
		
		this.hdrTitle = (TextView)this.findViewById(R.id.hdrTitle);

		this.hdrLeft = this.findViewById(R.id.hdrLeft);
		// The activity itself is the listener; onClick dispatches by view id.
		this.hdrLeft.setOnClickListener(this);
		
		this.ivBkg = (ImageView) this.findViewById(R.id.ivBkg);
		this.ivUsrImg = (ImageView) this.findViewById(R.id.ivUsrImg);
		this.tvNick = (TextView) this.findViewById(R.id.tvNick);
		this.tvPurSt = (TextView) this.findViewById(R.id.tvPurSt);
		this.tvEtcs = (TextView) this.findViewById(R.id.tvEtcs);
		
		this.tvUsrStsSt = (TextView) this.findViewById(R.id.tvUsrStsSt);
		this.etPstAmt = (EditText) this.findViewById(R.id.etPstAmt);
		this.butGive = (Button) this.findViewById(R.id.butGive);
		this.txtPstInfo = (TextView) this.findViewById(R.id.txtPstInfo);
		this.butPst = (Button) this.findViewById(R.id.butPst);
		
		this.butGive.setOnClickListener(this);
		this.butPst.setOnClickListener(this);
		
		this.ivUsrImg.setOnClickListener(this);
	}
	
	private void setUpData() {
		this.nmcseq = this.getIntent().getStringExtra("NMC_SEQ");

		// The loaded image comes back through changAfterApplyProcess with R.string.BkgImgUrl and
		// is shown unchanged.
		ChangImgLoader.getInstance().addToList(tar.getAsString("USR_SEQ"), this.ivBkg, R.string.BkgImgUrl,this);

		this.tvEtcs.setVisibility(View.VISIBLE);
		this.tvPurSt.setVisibility(View.VISIBLE);
	}
	
	// 이전 액티비티를 통해 넘어온 유저(toUser)의 세부 정보를 출력하는 메소드
	private void setDetailInfo() {
		// Rejects a USR_SEQ below 1 (for example 0) or a missing TLK_NM by showing a toast and
		// closing the screen.
		if(tar==null || tar.getAsInt("USR_SEQ")<1 || !tar.checkSt("TLK_NM")) {
			Util.toastShort(R.string.senten_target_invalid);
			this.finish();
			return;
		}

		// Any SEX value other than "M" shows the female label.
		this.tvNick.setText(this.tar.getAsString("TLK_NM")+"/"+  Util.getString(this.tar.isEqual("SEX", "M")?R.string.word_male:R.string.word_female));
		this.tvUsrStsSt.setText(this.tar.getAsString("TLK_STS"));
		// Shows age and location name in brackets; LOC_CD is mapped to text through
		// CodeData.getLoc.
		this.tvEtcs.setText("("+this.tar.getAsString("AGE")+"/"+CodeData.getCdSt(CodeData.getLoc(),this.tar.getAsString("LOC_CD"))+")");
		this.tvPurSt.setText(CodeData.getCdSt(CodeData.getNmcPur(), this.tar.getAsString("PUR_CD")));
		String tlkNm = this.tar.getAsString("TLK_NM");
		this.hdrTitle.setText(tlkNm + "님에게 하트 선물");
	}
	
	// 소지 하트 관련 설정 메소드
	private void setPntInfo(SkyDataMap pi) {
		// Passes the pay info to doc before the local adjustments below.
		doc.git().setPayinfo(pi);

		// An active subscription is treated as paid.
		if(pi.isEqual("SUB_YN", "Y")) {
			pi.put("PAY_YN", "Y");
		}
		// Missing counts become 0, so both the label and the pre-fill show 0.
		if (!pi.checkSt("BUY_PST")) pi.put("BUY_PST", 0);
		if (!pi.checkSt("SAV_PST")) pi.put("SAV_PST", 0);
		
		this.txtPstInfo.setText(Util.currencyNumber(pi.getAsString("BUY_PST"))+" 개");
		// Pre-fills min(BUY_PST, START_PST_NUM).
		if(pi.getAsInt("BUY_PST")<START_PST_NUM) this.etPstAmt.setText(pi.getAsString("BUY_PST"));
		else this.etPstAmt.setText(String.valueOf(this.START_PST_NUM));
	}
	
	@Override
	public boolean aliveOrDie() {
		// Returns false only when doc reports bypass.
		if(doc.git().isByPass()) return false;
		else return true;
	}
	
	@Override
	public void doResume() {

		if(!this.isLoaded) {
			this.isLoaded = true;
		}
		
		// Reissued each time doResume runs, so the balance is fetched again, for example after the
		// purchase screen opened by butPst.
		loadFromServer();
		// Requested at size 150; changImgGenProcessor crops it to a circle.
		ChangImgLoader.getInstance().addToList(tar.getAsString("USR_SEQ"), this.ivUsrImg, R.string.prfThumbImgUrl,this, 150);
	}
	
	@Override
	public void doPause() {}
	
	private void loadFromServer() {
		SkyDataMap param = doc.git().getBaseParam();
		// Without base parameters no request can be sent, so the screen closes.
		if(param==null) {
			this.finish();
			return;
		}
		
		param.put("TAR_SEQ", tar.getAsString("USR_SEQ"));
		// The reply arrives in doWebResultCallback with subcmd "getUserForPst".
		SkyWebServiceCaller.webServiceAction(this,"maniam","getUserForPst",param,true);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();

		if(vid==R.id.hdrLeft) {
			this.finish();
		}
		else if(vid==R.id.butPst) {
			Intent it = new Intent(this,doc.git().getPayActClass());
			it.putExtra("AS_POP", "Y");
			// CLEAR_TOP|SINGLE_TOP brings back an existing instance of the target activity instead
			// of stacking a new one.
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			it.putExtra("TITLE", "하트 구매");
			it.putExtra("BUY_WHAT", "PST");
			this.startActivity(it);
		}
		else if(vid==R.id.butPstLog) {
			Intent it = new Intent(this,CasLogList.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			it.putExtra("TITLE", "하트 내역");
			it.putExtra("WHAT", "PSTLOG");
			this.startActivity(it);
		}
		else if(vid==R.id.butGive) {
			int amt = 0;
			// Empty text, non-numeric text, or a value beyond int range shows a toast and stops
			// here.
			try { amt = Integer.parseInt(this.etPstAmt.getText().toString()); }
			catch(Exception ex) { Util.toastShort("숫자를 입력하세요."); return; }
			
			if(amt==0) { Util.toastShort("숫자를 입력하세요."); return; }
			
			String tlkNm = tar.getAsString("TLK_NM");
			// Passes no target object; the answer comes to confirmDialogResult with
			// CONFIRM_WHAT_GIVE.
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_GIVE, tlkNm+"님에게 하트 "+amt+"개 선물 하시겠습니까?",Util.getString(R.string.word_ok),Util.getString(R.string.word_cancel),null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void OnSkyEvent(SkyEvent evt) {
		evt.obj.getId();
	}
	
	@Override
	public void doWebResultCallback(String cmd, String subcmd, int result,SkyDataMap data, SkyDataMap tarobj) {
		if(subcmd.equals("getUserForPst")) {
			if(result==1) {
				// The reply carries the target user under "tar" and the caller's heart info under
				// "pnt".
				SkyDataMap sub = data.getAsSkyMap("tar");
				SkyDataMap pi = data.getAsSkyMap("pnt");

				if(sub==null || !sub.checkSt("TLK_NM")) { 
					Util.toastShort(R.string.senten_target_invalid);//유저 정보가 정상적이지 않습니다.
					this.finish();
					return;
				}
				
				// Clears and refills the existing map in place, so every member that reads tar
				// sees the server record.
				tar.clear();
				tar.putAll(sub);
				setDetailInfo();
				setPntInfo(pi);
			}
			else {
				// Prefers the server's ErrSt message and falls back to the generic network error.
				if(data!=null && data.checkSt("ErrSt")) Util.toastShort(data.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			} 
		}
		else if(subcmd.equals("givePst")) {
			if(result==1) {
				this.finish();
			}
			else {
				if(data!=null && data.checkSt("ErrSt")) Util.toastShort(data.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			} 
		}
	}

	@Override
	public void confirmDialogResult(boolean yesno, int alertKey, Object targetobj) {
		// Cancel does nothing.
		if(!yesno) return;
		
		if(targetobj!=null) {
			@SuppressWarnings("unused")
			SkyDataMap pi = (SkyDataMap)targetobj;
		}
		
		if(alertKey==CONFIRM_WHAT_GIVE) {
			SkyDataMap param = doc.git().getBaseParam();
			// The amount is read again from the field at confirm time and sent as text.
			param.put("AMT", this.etPstAmt.getText().toString());
			param.put("TAR_SEQ", this.tar.getAsString("USR_SEQ"));
			param.put("NMC_SEQ", this.nmcseq);
			
			// A fresh key is made for each request; the param map is encrypted with it, and the
			// key and ciphertext are sent as TOKEN and DATA.
			String tokenkey = Util.makeEncKey();
			SkyDataMap txparam = new SkyDataMap();
			txparam.put("TOKEN", tokenkey);
			txparam.put("DATA", Util.encAria(param, tokenkey));
			
			SkyWebServiceCaller.webServiceAction(this,"cas","givePst",txparam,true);
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	@Override
	public Bitmap changImgGenProcessor(Bitmap orizin, int imgUrlResId) {
		// Only the profile thumbnail is cropped to a circle; other images pass through unchanged.
		if(imgUrlResId==R.string.prfThumbImgUrl) {
			return Util.getCircledBitmap(orizin);
		} else return orizin;
	}

	@Override
	public int changCacheSecond(int imgUrlResId) {
		// Profile and background images share prfImgAliveSeconds; any other id uses
		// defaultImgAliveSeconds.
		if(imgUrlResId==R.string.prfThumbImgUrl) {
			return this.getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else if(imgUrlResId==R.string.BkgImgUrl) {
			return this.getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else
			return this.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override
	public void changAfterApplyProcess(Bitmap resultImg, View vimg, int imgUrlResId) {
		// Only these two ids are applied; a null bitmap or view leaves the view as it was.
		if(imgUrlResId==R.string.prfThumbImgUrl) {
			if(resultImg==null||vimg==null) return;
			
			ImageView iv = (ImageView)vimg;
			iv.setImageBitmap(resultImg);
		} else if(imgUrlResId==R.string.BkgImgUrl) {
			if(resultImg==null||vimg==null) return;
			
			ImageView iv = (ImageView)vimg;
			iv.setImageBitmap(resultImg);
		}
	}
}
