/*
 * Shows a notification popup that can appear over the lock screen, wake the device and dismiss
 * itself after a fixed time. The payload arrives as a DATA extra in the intent and is parsed into
 * one shared map. That map fills a count text, an optional image and an optional view button. When
 * the activity is relaunched, onNewIntent parses the new payload into the same map, redraws it and
 * schedules another close timer. The view button opens the activity named by CLASS_NAME and passes
 * the payload along.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.widgets.ImageViewSquare;

public class NotiPop extends CommonActivity {
	private Handler handler;
	private	View		layBase		= null;
	private	View		layBox		= null;
	private	TextView	tvCnt		= null;
	private	View		butView		= null;
	private	View		butClose	= null;
	private ImageViewSquare 	ivImg	= null;
	
	private SkyDataMap data = new SkyDataMap();
	
	/**
	 * Seconds before the popup closes itself.
	 */
	private int	ALIVE_TIME_SEC	= 20; // 초 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isScreenLock	= true;
		super.onCreate(savedInstanceState);
		
		Window wid = getWindow();
		// These flags let the window show on top of the keyguard, dismiss it, turn the screen on
		// and keep it on while the popup is open.
		wid.addFlags(
		                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		        );
		
		
		String json	= getIntent().getExtras().getString("DATA");
		data.parseFromTransSt(json);
		
		// The layout must be set up first because setUpData writes into the views it finds.
		setUpLayout();
		setUpData();
		
		// 20초 이후 종료
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				finish();
			}
		};
        // 20 seconds times 1000 gives a 20000 ms delay, after which the handler calls finish.
        handler.sendEmptyMessageDelayed(0, ALIVE_TIME_SEC * 1000);
	}
	

	protected boolean isCanBeforeLogin() {
		return true;
	}
    
	@Override 
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    setIntent(intent);
	    isScreenLock	= true;
	    String json	= getIntent().getExtras().getString("DATA");
		data.parseFromTransSt(json);
		Log.d(tag, data.toString());
		setUpData();

		// 20초 이후 종료
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				finish();
			}
		};
        handler.sendEmptyMessageDelayed(0, ALIVE_TIME_SEC * 1000);
	}
	
	
	@SuppressWarnings("deprecation")
	private void setUpLayout() {
		setContentView(R.layout.act_noti_pop);
		layBase		= findViewById(R.id.layBase);
		layBox		= findViewById(R.id.layBox);		
		tvCnt		= (TextView) findViewById(R.id.tvCnt);
		ivImg		= (ImageViewSquare) findViewById(R.id.ivImg);
		butView		= findViewById(R.id.butView);
		butClose	= findViewById(R.id.butClose);
		
		ivImg.setByImg(1.f, 1.f, true);
		
		// A tap on the background closes the popup the same way the close button does.
		layBase.setOnClickListener(this);
		butView.setOnClickListener(this);
		butClose.setOnClickListener(this);
	}
	
	private void setUpData(){
		tvCnt.setText(data.getAsString("CNT"));
		
		// 이미지를 표시하자
		if(data.get("BIT_MAP") != null){
			ivImg.setVisibility(View.VISIBLE);
			if(data.checkSt("MDA_IMG_SEQ")){
				ChangImgLoader.getInstance().addToList(
						data.getAsString("MDA_IMG_SEQ"), 
						ivImg,
						R.string.BrdThumbImgUrl, this,0);
			}
			if(data.checkSt("TIT")){
				ChangImgLoader.getInstance().addToList(
						data.getAsString("TIT"), 
						ivImg,
						ChangImgLoader.RAW_URL, this,0);
			}
		}else{
			ivImg.setVisibility(View.GONE);	
		}
		
		// Only an exact "N" hides the button; a missing VIEW_YN leaves it visible.
		if(data.isEqual("VIEW_YN", "N")){
			butView.setVisibility(View.GONE);	
		}else{
			butView.setVisibility(View.VISIBLE);	
		}
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void finish() {
		super.finish();
		// Passing 0 for both animations removes the exit transition.
		overridePendingTransition(0,0);
	}
	
	
	@Override
	public void doWebResultCallback(String serviceId, String actionId,
			int status, SkyDataMap mapResult, SkyDataMap mapEtc) {
		if(actionId.equals("getTarUsrInfo")){
		}
	}
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.layBase){
			finish();
		}else if(id == R.id.butView){
			// This flag is written into the map before it is serialized, so the opened screen
			// receives it.
			data.put("FROM_POP", "Y");
			// 보기버튼
			try {
				// The target class is read from CLASS_NAME. A missing or unknown class throws
				// here, the exception is swallowed, and the popup still closes.
				Intent i = new Intent(getApplication(), Class.forName(data.getAsString("CLASS_NAME")));
			    // NEW_TASK is needed because the start uses the application context. SINGLE_TOP
			    // with CLEAR_TOP brings an existing instance of the target forward instead of
			    // stacking a new one.
			    i.addFlags(  Intent.FLAG_ACTIVITY_NEW_TASK|
			    		Intent.FLAG_ACTIVITY_SINGLE_TOP|
			    		Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    i.putExtra("POP_DATA", data.toTransString()); // 팝업에서 넘어왔다는 것을 알린다.
			    startActivity(i);					
			} catch (Exception e) {
			}
			finish();
		}else if(id == R.id.butClose){
			finish();
		}
	}

	public void menuDialogCallback(int selIdx, int realIdx, Object obj) {
		if (selIdx == 1) {
			if (realIdx == R.string.menu_close) {
				
			}
		}
	}

	@Override
	public void onActivityResult(int reqCd, int rstCd, Intent data) {
	}

	@Override
	public void OnSkyEvent(SkyEvent evt) {
		int id = evt.obj.getId();
		if (id == R.id.layBase) {
			
		} else if (id == R.id.butView) {

		} else if (id == R.id.butClose) {
			
		}
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	public Context getContextForDialog() {
		return this;
	}

	@Override
	public void doResume() {

	}

	@Override
	public void doPause() {

	}
}
