/*
 * Shows one phone-chat entry as a server page in a WebView, with a close button and a dial button.
 * The entry comes as a serialized string in the "data" extra and is parsed into info on create and
 * on each new intent. doResume then loads the page for its PHO_LST_SEQ.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;

import java.util.Calendar;

public class PhoneChatDetail extends CommonActivity{
	
	private WebView wvCont = null;
	private View butClose = null;
	private View butCall = null;
	/**
	 * Entry fields; stays empty when no "data" extra is given.
	 */
	private SkyDataMap info = new SkyDataMap();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String st = getIntent().getStringExtra("data");
		if(st != null) info.parseFromTransSt(st);
		
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent nit) {
		super.onNewIntent(nit);
		// Storing the new intent makes the getIntent call below read its extra instead of the one
		// the activity started with.
		setIntent(nit);
		
		String st = getIntent().getStringExtra("data");
		if(st != null) info.parseFromTransSt(st);
		
		setUpData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returning true lets this screen open without a login.
	 */
	protected boolean isCanBeforeLogin() {
		return true;
	}
	
	private void setUpData() {
		
	}	

	private void setUpLayout() {
		setContentView(R.layout.act_phonechat_view);
		
		butClose = findViewById(R.id.butClose);
		butCall = findViewById(R.id.butCall);
		
		wvCont = (WebView)findViewById(R.id.wvCont);
		wvCont.getSettings().setLoadWithOverviewMode(true);
		wvCont.getSettings().setJavaScriptEnabled(true);
		wvCont.setWebViewClient(new WebViewClient());
		wvCont.getSettings().setDisplayZoomControls(false);
		wvCont.getSettings().setBuiltInZoomControls(true);
		
		butClose.setOnClickListener(this);
		butCall.setOnClickListener(this);
	}	
	
	@Override
	public void doResume() {
		// The millisecond timestamp in "dummy" makes every load's URL different, so a cached copy
		// isn't reused; PHO_LST_SEQ 12 gives ".../mob_phone_chat.sky?PHO_LST_SEQ=12&dummy=" plus
		// the current millis.
		String url = doc.git().getHttpHost() + "/etcs/mob_phone_chat.sky?PHO_LST_SEQ="+info.getAsString("PHO_LST_SEQ")+"&dummy="+Calendar.getInstance().getTimeInMillis() ;
		if(url != null) wvCont.loadUrl(url);
	}

	@Override
	public void doWebResultCallback(String work, String cmd, int resno, SkyDataMap result, SkyDataMap files) {
	}

	@Override
	public void OnSkyEvent(SkyEvent e) {
		int id = e.obj.getId();
	}

	@Override
	public void doPause() {
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.butClose) {
			finish();
		} else if(id == R.id.butCall) {
			// ACTION_DIAL opens the dialer with the NUM value filled in; the user still places the
			// call, and this screen closes right away.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(info.getAsString("NUM")));
			startActivity(callIntent);
			finish();
		}
		
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void finish() {
		// As the task's only activity, goToHome runs before finishing and the exit transition is
		// disabled; otherwise it just finishes.
		if(isTaskRoot()) {
			goToHome();
			super.finish();
			overridePendingTransition(0, 0);
		} else {
			super.finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
	}	
}
