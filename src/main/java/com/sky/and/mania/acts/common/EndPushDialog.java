/*
 * Shows a dimmed full-screen dialog listing other apps fetched from the "maniam" web service, and
 * records in a result map whether the user confirmed or cancelled. The constructor shows the
 * dialog, which runs onCreate to build the list and preset RESULT to CANCEL, then requests the
 * list with getEndAppList. The callback fills the adapter or, when nothing is returned, sets OK
 * and closes at once. Tapping a row launches, opens or links to that app and reports the action
 * through sendAppLog, and callers read getResponse after dismissal.
 */
package com.sky.and.mania.acts.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.etcs.AppListAdapter;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.net.WebServiceCallback;

public class EndPushDialog extends Dialog implements OnSkyListener, View.OnClickListener, WebServiceCallback {
	
	/**
	 * Outcome for the caller, read through getResponse; RESULT holds OK or CANCEL.
	 */
	private SkyDataMap res = new SkyDataMap();
	private ListView lstMain = null;
	
	private AppListAdapter adapter;
	
	public EndPushDialog(Context cxt) {
		super(cxt, android.R.style.Theme_Translucent_NoTitleBar);
		// show() runs onCreate first, so the adapter exists before the web callback can call
		// setList on it.
		show();
		
		SkyDataMap map = doc.git().getBaseParam();
		if ( map == null ) {
			dismiss();
		}
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getEndAppList", map, false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default outcome, so a dismissal without either button still reports CANCEL.
		res.put("RESULT", "CANCEL");
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.5f;				// 0.0~1.0
		getWindow().setAttributes(lp);
		
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setLayout();
	}
	private void setLayout() {
		setContentView(R.layout.dialog_end_push);
		
		lstMain = (ListView)findViewById(R.id.lstMain);
		adapter = new AppListAdapter(getContext());
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		
		findViewById(R.id.butOk)		.setOnClickListener(this);
		findViewById(R.id.butCancel)	.setOnClickListener(this);
		
		
		
		
	}
	public SkyDataMap getResponse(){
		return res;
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if ( vid == R.id.butOk ) {
			res.put("RESULT", "OK");
			dismiss();
		}else if ( vid == R.id.butCancel ) {
			res.put("RESULT", "CANCEL");
			dismiss();
		}
	}
	@Override
	public void OnSkyEvent(SkyEvent eve) {
		// eve.obj is the list, intValue is the row position and objValue is the view tapped inside
		// that row.
		int id = eve.obj.getId();
		
		if ( id == R.id.lstMain ) {
			SkyDataMap info = (SkyDataMap)adapter.getItem(eve.intValue);
			int vid = ((View)eve.objValue).getId();
			SkyDataMap map = doc.git().getBaseParam();
			map.put("APP_SEQ", info.getAsString("APP_SEQ"));
			
			if ( vid == R.id.layRow ) {
				if ( info.checkSt("AND_ID") ) {
					PackageManager pm = doc.getApplication().getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(info.getAsString("AND_ID"));
					if ( intent != null ) {
						// installed: launch the app
						getContext().startActivity(intent);
						// EXE marks a launch and GO marks a jump to a web page or the market;
						// either flag is sent to sendAppLog together with APP_SEQ.
						map.put("EXE", "Y");
					}else {
						// not installed: open the web page or the market
						intent = new Intent(Intent.ACTION_VIEW);
						if ( info.checkSt("WEB_URL") ) {
							intent.setData(Uri.parse(info.getAsString("WEB_URL")) );
						} else {
							intent.setData(Uri.parse("market://details?id=" + info.getAsString("AND_ID")) );
						}
						getContext().startActivity(intent);
						map.put("GO", "Y");
					}
				}else {
					if ( info.checkSt("WEB_URL") ) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(info.getAsString("WEB_URL")) );
						getContext().startActivity(intent);
					}
					
					map.put("GO", "Y");
				}
				
				SkyWebServiceCaller.webServiceAction(this, "maniam", "sendAppLog", map, false);
			}
		}
	}
	
	@Override
	public void webResultCallback( String serviceNm, String methodNm,  int result, SkyDataMap data, SkyDataMap sendVal ) {
		if ( methodNm.equals("getEndAppList") ) {
			if ( result == 1 ) {
				SkyDataList list = data.getAsSkyList("list");
				// With no other apps to show, the dialog counts as confirmed and closes without
				// waiting for the user.
				if ( list == null || list.size() == 0 ) {
					res.put("RESULT", "OK");
					dismiss();
					return;
				}else {
					String apn = getContext().getPackageName();
					// Walks backwards so that removing an entry does not shift the indexes still
					// to be visited; this drops the running app itself from the list.
					for ( int i=list.size()-1; i>=0; i-- ) {
						SkyDataMap info = list.getAsMap(i);
						if ( info.isEqual("AND_ID",apn) ) {
							list.remove(i);
						}
					}
				}
				adapter.setList(list);
			}
		}
	}
}
