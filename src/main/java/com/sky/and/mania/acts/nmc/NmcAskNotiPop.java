/*
 * Lock-screen popup that shows an incoming ask request passed as a serialized map in the DATA
 * extra, and lets the user deny, approve or toggle the alarm setting. onCreate and onNewIntent
 * both parse the extra into the shared data map, refresh the views and arm a handler that closes
 * the popup after ALIVE_TIME_SEC seconds. Clicks send web-service calls whose results return
 * through doWebResultCallback, which flips the on state, closes the popup, or opens the class
 * named in CLASS_NAME with the data as POP_DATA. Approval runs through afterPayObj and
 * doSomethingWithPayCheck, which doResume also calls while that object is pending.
 */
package com.sky.and.mania.acts.nmc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.DefaultChangImgHandler;
import com.sky.and.util.Util;

import java.util.ArrayList;

public class NmcAskNotiPop extends CommonActivity {

	private View layBase = null;
	private View layBox = null;
	private ImageView ivUsrImg = null;
	private TextView tvTlkNm = null;
	private TextView tvAskSt = null;
	private TextView tvPurSt = null;
	private TextView tvEtc = null;
	private View butOnOff = null;
	private ImageView ivOnoff = null;
	private View butClose = null;
	private View butDeny = null;
	private View butOk = null;
	
	private SkyDataMap data = new SkyDataMap();
	/**
	 * Auto-close delay; 20 seconds becomes a 20 * 1000 = 20000 ms message delay.
	 */
	private int ALIVE_TIME_SEC = 20; //20초간 Alive
	/**
	 * Local copy of the alarm setting; starts true, flips only when setNmcMyAlmSet succeeds, and
	 * picks the ON_YN value the toggle sends.
	 */
	private boolean on = true;
	/**
	 * Only assigned here, so the onCreate timeout always finishes the activity.
	 */
	private boolean canclose = true;
	/**
	 * Pending action set by the approve button; null means doResume has nothing to run.
	 */
	private SkyDataMap afterPayObj = null;
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isScreenLock = true;
		super.onCreate(savedInstanceState);

		// Lets the popup appear over the lock screen, wake the display and keep it on while
		// visible.
		getWindow().addFlags(
				  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);

		// 받기 
		String str = getIntent().getExtras().getString("DATA");
		data.parseFromTransSt( str );
		Log.d(tag, data.toString());
			
		//레이아웃 설정
		setUpLayout();
		setUpData();
		
		//기능설정
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(canclose)finish();
			};
		};
		// After 20 s the empty message reaches handleMessage, which finishes the activity when
		// canclose is true.
		handler.sendEmptyMessageDelayed(0, ALIVE_TIME_SEC * 1000);
	}
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the new extras read just below.
        setIntent(intent);
        
		isScreenLock = true;
		// 받기 
		String str = getIntent().getExtras().getString("DATA");
		data.parseFromTransSt( str );
		Log.d(tag, data.toString());
        setUpData();
		
        //기능설정
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				finish();
			};
		};
		handler.sendEmptyMessageDelayed(0, ALIVE_TIME_SEC * 1000);
    }
	@Override
	public boolean aliveOrDie() {
		return true;
	}
	protected boolean isCanBeforeLogin(){
		return true;
	}
	private void setUpLayout(){
		//XML 가져오기
		setContentView( R.layout.act_mmc_ask_noti_pop);
		
		layBase = findViewById(R.id.layBase);
		layBox = findViewById(R.id.layBox);
		ivUsrImg = (ImageView) findViewById(R.id.ivUsrImg);
		tvEtc = (TextView) findViewById(R.id.tvEtc);
		tvTlkNm = (TextView) findViewById(R.id.tvTlkNm);
		tvAskSt = (TextView) findViewById(R.id.tvAskSt);
		tvPurSt = (TextView) findViewById(R.id.tvPurSt);
		butOnOff = findViewById(R.id.butOnOff);
		ivOnoff = (ImageView) findViewById(R.id.ivOnoff);
		butDeny = findViewById(R.id.butDeny);
		butClose = findViewById(R.id.butClose);
		butOk = findViewById(R.id.butOk);
		
		//기능
		butOnOff.setOnClickListener(this);
		layBase.setOnClickListener(this);
		butDeny.setOnClickListener(this);
		butOk.setOnClickListener(this);
		butClose.setOnClickListener(this);

		//한글설정
		ArrayList<View> list = Util.findViewWithTagRecursively((ViewGroup) findViewById(android.R.id.content),"textdate");
		for(int i = 0 ; i < list.size() ; i ++) {
			String key = ((TextView) list.get(i)).getText().toString();
			((TextView) list.get(i)).setText(Util.getString(key));
		}
	}
	private void setUpData(){
		ChangImgLoader.getInstance().addToList( data.getAsString("USR_SEQ") , ivUsrImg , R.string.prfThumbImgUrl , DefaultChangImgHandler.getInstance() , 100);
		tvTlkNm.setText(data.getAsString("TLK_NM"));
		tvAskSt.setText(data.getAsString("ASK_ST"));
		tvPurSt.setText( CodeData.getCdSt( CodeData.getNmcPur() ,data.getAsString("PUR_CD")));

		String loc_yn = getResources().getString(R.string.nmc_loc_yn);
		if("N".equals(loc_yn)){
			tvEtc.setText("("+data.getAsString("AGE")+")");
		} else {
			tvEtc.setText("("+data.getAsString("AGE")+"/"+CodeData.getCdSt( CodeData.getLoc() , data.getAsString("LOC_CD") )+")");
		}
	}
	@Override
	public void doResume() {
		// Sends the pending approval on return to this activity; doSomethingWithPayCheck then
		// clears afterPayObj.
		if(afterPayObj!=null){
			doSomethingWithPayCheck();
		}
	}
	@Override
	public void doPause() {
	}
	//Activity Finish
	@Override
	public void finish() {
		super.finish();
		//휘뚜루마뚜루 꺼지게
		overridePendingTransition(0, 0);
	}
	@Override
	public void OnSkyEvent(SkyEvent event) {
		event.obj.getId();
	}
	@Override
	public void doWebResultCallback(String svcCode, String webServiceName, int rslt, SkyDataMap dat, SkyDataMap orgData) {
		if (webServiceName.equals("setNmcMyAlmSet")) {				
			if (rslt == 1) {
				// XOR with true flips the flag, so the checkbox image follows the state the server
				// accepted.
				on ^=true;
				if(on)ivOnoff.setImageResource(R.drawable.check_on);
				else ivOnoff.setImageResource(R.drawable.check_off);
			} else {
				// Server error text in ErrSt is preferred over the generic network message.
				if(dat!=null && dat.checkSt("ErrSt")){
					Util.toastShort(dat.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
		else if (webServiceName.equals("nmcAskDenyCancel")) {
			if (rslt == 1) {
				Util.toastShort(R.string.senten_nmc_refuse);
				finish();
			} else {
				if(dat!=null && dat.checkSt("ErrSt")){
					Util.toastShort(dat.getAsString("ErrSt"));
				} else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
		else if(webServiceName.equals("nmcAskApprove")){
			if (rslt == 1) {
				// FROM_POP=Y is added before the data is serialized into POP_DATA for the target
				// screen.
				data.put("FROM_POP", "Y");
				try{
					Intent intent = new Intent( getApplication(), Class.forName(data.getAsString("CLASS_NAME")) );
					// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity
					// forward instead of stacking another.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("POP_DATA", data.toTransString());
					startActivity(intent);
				} catch(Exception e){
				}
				finish();
			} else {
				if(dat!=null && dat.checkSt("ErrSt")){
					Util.toastShort(dat.getAsString("ErrSt"));
				} else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.layBase) {
			finish();
		} else if (id == R.id.butOnOff) {
			// The request carries the opposite of the current state: on sends N, off sends Y.
			SkyDataMap param = doc.git().getBaseParam();
			if (on) {
				param.put("ON_YN", "N");
			} else {
				param.put("ON_YN", "Y");
			}
			SkyWebServiceCaller.webServiceAction(this, "nmc" , "setNmcMyAlmSet", param, true);
		} else if (id == R.id.butDeny) {
			SkyDataMap param = doc.git().getBaseParam();	
			param.put("NMC_SEQ", data.getAsString("NMC_SEQ"));
			SkyWebServiceCaller.webServiceAction(this, "nmc" , "nmcAskDenyCancel", param, true);
		} else if (id == R.id.butOk) {
			// OBJ is an empty map; only ACT decides what doSomethingWithPayCheck does.
			afterPayObj = new SkyDataMap();
			afterPayObj.put("OBJ", new SkyDataMap());
			afterPayObj.put("ACT", "APPNMC");
			doSomethingWithPayCheck();
		} else if (id == R.id.butClose) {
			finish();
		}
	}
	private void doSomethingWithPayCheck(){
		afterPayObj.getAsSkyMap("OBJ");
		// Only APPNMC sends nmcAskApprove; any other ACT is dropped when afterPayObj is cleared
		// below.
		if(afterPayObj.isEqual("ACT", "APPNMC") ) {
			SkyDataMap param = doc.git().getBaseParam();	
			param.put("NMC_SEQ", this.data.getAsString("NMC_SEQ"));
			SkyWebServiceCaller.webServiceAction(this, "nmc" , "nmcAskApprove", param, true);
		}
		// Clearing it keeps doResume from sending the approval a second time.
		afterPayObj = null;
	}
	public Context getContextForDialog() {
		return this;
	}
	
	public void menuDialogCallback(int tp, int code , Object obj){
		// Only a type-1 callback with the close menu code is matched, and its branch does nothing.
		if(tp == 1){
			if(code == R.string.menu_close){
			}
		}
	}
}
