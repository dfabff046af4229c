/*
 * Lists contacts fetched from the server and lets the user invite them, either through a share
 * chooser or by SMS to one row. The FROM_ELS extra sets fromMain before the layout is built, which
 * picks the header icon, its click action and whether the slide menu exists. doResume loads the
 * list once. A row's SMS button reaches OnSkyEvent; sendSms asks for confirmation,
 * confirmDialogResult calls sendSmsReal, and a one-shot broadcast receiver reports a successful
 * send to the server, whose reply replaces that row in the adapter.
 */
package com.sky.and.mania.acts.etcs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.MenuDialogCallback;
import com.sky.and.util.Util;

public class FixSuggest extends CommonActivity implements ConfirmCallback,  MenuDialogCallback {
	
	/**
	 * Tags that route dialog results to the matching case in confirmDialogResult and
	 * menuDialogCallback.
	 */
	private static final int CONFIRM_WHAT_SEND_SMS 	 	= 80004;
	private static final int MENU_WHAT_ROW				= 70004;
	
	private boolean isLoaded = false;
	private ImageView 		hdrMenu 	= null;
	private TextView  		hdrTitle 	= null;
	
	private View  			butKaKao 	= null;
	private  ListView		lstMain		= null;
	
	private boolean fromMain = true;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Must be read before setUpLayout, which uses fromMain.
		if (getIntent().getStringExtra("FROM_ELS") != null)  { fromMain = false; }		
		setUpLayout();
		setUpData();
	}
	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		// Only the title is refreshed here; the header icon and menu built in onCreate stay as
		// they were, even if fromMain turns false.
		if (getIntent().getStringExtra("FROM_ELS") != null)  { fromMain = false; }		
		setUpData();
		
	}

	@Override
	public void onBackPressed() {
		if (_left_main_menu != null && _left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
		} else {
			// A MENU_IDX of 0 takes the normal back step; any other value, including a missing
			// extra (-1), returns home via goToHomeAndMyFinish.
			if (this.getIntent().getIntExtra("MENU_IDX", -1) == 0) {
				super.onBackPressed();
			} else {
				this.goToHomeAndMyFinish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	private void setUpLayout() {
		setContentView(R.layout.act_suggestp);
		
		hdrMenu  = (ImageView) findViewById(R.id.hdrMenu);
			if (fromMain) {
				hdrMenu.setImageResource(R.drawable.hdr_menu);
			} else {
				hdrMenu.setImageResource(R.drawable.hdr_back);
			}
			hdrMenu.setOnClickListener(this);
		hdrTitle  = (TextView) findViewById(R.id.hdrTitle);
		
		butKaKao  = findViewById(R.id.butKaKao);
		
		lstMain  = (ListView) findViewById(R.id.lstMain);	
		adapter  = new PSuggestListAdapter(this); 
		lstMain.setAdapter(adapter);
		// Row events from the adapter come back through OnSkyEvent carrying the list's id.
		adapter.setOnSkyListener(this);
		
		butKaKao.setOnClickListener(this);
		
		// Without the slide menu, the header button finishes the activity instead of toggling the
		// menu (see onClick).
		if (fromMain) {
		    makeSlideMenu();
		}
	}
	
	private PSuggestListAdapter adapter = null;
	
	private void setUpData() {
		if (getIntent().getStringExtra("TITLE") != null) {
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
		}	
	}
	
	public void doResume() {
		if (isLoaded == false) {
			loadFromServer();
			isLoaded = true;
		}
	}
	
	public void doPause() {     }


	private void loadFromServer() {
		SkyDataMap param = doc.git().getBaseParam();
        SkyWebServiceCaller.webServiceAction(this, "maniam", "getUserForSuggest", param, true);
	}
	
	public void onClick(View v) {
		super.onClick(v);		
		int id = v.getId();
		
		if (id == R.id.hdrMenu) {
			if (fromMain) { 
				_left_main_menu.toggle();
			} else {
				this.finish();
			}
		} else if (id == R.id.butKaKao) {
			// Shares the invite sentence followed by the store link built from this package name
			// as plain text through the system chooser.
			Intent tIntent = new Intent(Intent.ACTION_SEND);
			tIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			String title 	= Util.getString(R.string.senten_invite_app);
			String message 	= Util.getString(R.string.senten_invite_app) + "\n\n";
			tIntent.putExtra(Intent.EXTRA_TEXT, 
				message + "https://play.google.com/store/apps/details?id=" + getPackageName());
			tIntent.putExtra(Intent.EXTRA_TITLE, title);
			tIntent.setType("text/plain");
			startActivity(Intent.createChooser(tIntent, Util.getString(R.string.senten_invite_app)));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		int svid = event.obj.getId();
		
		if (svid == R.id.lstMain) {
			SkyDataMap  map = (SkyDataMap) event.extraValue;
			View  		vw = (View) event.objValue;
			if (vw.getId() == R.id.butSendSms) {
				sendSms(map);				
			} else 	if (vw.getId() == R.id.layRow) {
				
			}
		}
		
	}
	
	private void sendSms(SkyDataMap map) {
		TelephonyManager telManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Devices with no telephony radio cannot send SMS, so a toast is shown and no dialog
		// opens.
		if(telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
		    Util.toastLong(R.string.senten_cannot_done);
		    return;
		}
		
		// The contact map rides along as the dialog payload and returns as objData in
		// confirmDialogResult.
		ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_SEND_SMS, 
				Util.getString(R.string.form_want_sms_invite, map), 
				Util.getString(R.string.word_ok), 
				Util.getString(R.string.word_cancel), 
				map);
	}
	
	private void sendSmsReal(final SkyDataMap map) {
		// The PendingIntent fires the SMS_SENT_ACTION broadcast once the first message's send
		// result is known; the receiver below listens for that action.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, 
				new Intent("SMS_SENT_ACTION"), 0);
		
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				Util.hideWaitPopup();
				
				// Unregistering on the first broadcast makes the receiver one-shot, so each
				// sendSmsReal call registers its own.
				arg0.unregisterReceiver(this);

	            // getResultCode carries the send outcome, and only RESULT_OK reports to the
	            // server. The failure cases have no break, so a generic failure logs through every
	            // later case, and each listed failure ends at the same toast.
	            switch (getResultCode()) {
	            case Activity.RESULT_OK:
	            	Log.d(tag, "RESULT_OK : 전송 성공");
	            	
	            	SkyDataMap param = doc.git().getBaseParam();
	        	    if (param == null) {
	        	    	FixSuggest.this.finish();
	        	    	return;
	        	    }
	        	    
	        	    // The contact's fields are merged into the base parameters that go with the
	        	    // sentContactSms call.
	        	    param.putAllExceptMe(map);
	        	    SkyWebServiceCaller.webServiceAction(FixSuggest.this, "maniam", "sentContactSms", param, true);
	        	    
	        	    Util.toastShort(Util.getString(R.string.form_sms_sent, map));
	        	    
	        	    break;
	            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	        	    Log.d(tag, "RESULT_ERROR_GENERIC_FAILURE : 전송 실패");
	            case SmsManager.RESULT_ERROR_NO_SERVICE:
	        	    Log.d(tag, "RESULT_ERROR_NO_SERVICE : 메세지 전송 실패");
	            case SmsManager.RESULT_ERROR_RADIO_OFF:
	        	    Log.d(tag, "RESULT_ERROR_NO_SERVICE : 메세지 전송 실패");
	            case SmsManager.RESULT_ERROR_NULL_PDU:
	        	    Log.d(tag, "RESULT_ERROR_NULL_PDU : 메세지 전송 실패");
	        	    Util.toastShort(R.string.senten_cannot_done);
	            }				
			}
		}, new IntentFilter("SMS_SENT_ACTION"));
		
		// The wait popup stays up until the receiver hides it.
		Util.pushWaitPopup();
		SmsManager msm = SmsManager.getDefault();
		
		String title 	= Util.getString(R.string.senten_invite_app);
		// Two texts go out to PHO_NO: the invite sentence, whose status drives the receiver, then
		// the store link, sent with no status intent.
		msm.sendTextMessage(map.getAsString("PHO_NO"), null, title, sentPI, null);		
		
		String apkurl  = "https://play.google.com/store/apps/details?id=" + getPackageName();
		msm.sendTextMessage(map.getAsString("PHO_NO"), null, apkurl, null, null);
	}
	
	public void doWebResultCallback(String cmdString, String methodName, int result, SkyDataMap retMap, SkyDataMap resultMap) {
		if (methodName.equals("getUserForSuggest")) {
			if (result == 1) {
				SkyDataList conlist = retMap.getAsSkyList("conlist");
				
				adapter.setList(conlist);
				
			}  else {
				if (retMap != null && retMap.checkSt("ErrSt")) {
					Util.toastShort(retMap.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else 	if (methodName.equals("sentContactSms")) {
			if (result == 1) {
				// The server returns the updated contact, which replaces its row in the list.
				SkyDataMap conMap = retMap.getAsSkyMap("contact");
				adapter.replaceOne(conMap);
				
			}  else {
				if (retMap != null && retMap.checkSt("ErrSt")) {
					Util.toastShort(retMap.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}			
		}
	} 
	
	public void confirmDialogResult(boolean isOk, int tag, Object objData) {
		// Cancel does nothing; the payload is cast back to the contact map given in sendSms.
		if (isOk == true) {
			SkyDataMap reterMap = null;
			if (objData != null) { reterMap = (SkyDataMap) objData; }
			switch (tag) { 				
				case CONFIRM_WHAT_SEND_SMS :
					sendSmsReal(reterMap);
					break;				
			}
		}
	}
	
	public void menuDialogCallback(int dtag, int idx, Object retObj) {
		SkyDataMap reMap = null;
		
		reMap = (SkyDataMap) retObj;
		
		switch (dtag) {			
			case MENU_WHAT_ROW :
				break;
		}		
		
	}
	
	protected boolean isCanBeforeLogin() {
		return true;
	}

	public boolean aliveOrDie() {
		return true;
	}

}
