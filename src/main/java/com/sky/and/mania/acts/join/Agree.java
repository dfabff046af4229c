/*
 * Shows the terms page and the privacy page in two WebViews, then sends the user on to JoinForm or
 * back to JoinSelect. The DATA string extra from the launching intent is passed unchanged to
 * JoinForm when OK is tapped. onCreate builds the views, and the pages load only once, on the
 * first doResume.
 */
package com.sky.and.mania.acts.join;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.util.Util;

public class Agree extends CommonActivity {
	/**
	 * Keeps a later resume, for example after a pause, from reloading both pages.
	 */
	private boolean isLoaded = false;

	private TextView hdrTitle = null;
	private WebView wvCont1 = null, wvCont2 = null;
	private View butClose = null, butOk = null;

	private String data = "";

	@Override
	public void OnSkyEvent(SkyEvent skyEvent) {
		skyEvent.obj.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The DATA extra must be present because it is dereferenced right away for logging.
		data = getIntent().getStringExtra("DATA");
		Util.log(tag, data.toString());
		setLayout();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns the new one. Only data is refreshed; the
		// pages are not reloaded because isLoaded stays true.
		setIntent(intent);
		data = getIntent().getStringExtra("DATA");
	}

	private void setLayout() {
		setContentView(R.layout.act_agree);
		hdrTitle = findViewById(R.id.hdrTitle);
		wvCont1 = findViewById(R.id.wvCont1);
		wvCont2 = findViewById(R.id.wvCont2);
		butClose = findViewById(R.id.butClose);
		butOk = findViewById(R.id.butOk);
		
		hdrTitle.setText(Util.getString(R.string.senten_agree_rule));

		findViewById(R.id.hdrLeft).setOnClickListener(this);
		butClose.setOnClickListener(this);
		butOk.setOnClickListener(this);
		
		// Zooms each page out to fit its content width in the view.
		wvCont1.getSettings().setLoadWithOverviewMode(true);
		wvCont2.getSettings().setLoadWithOverviewMode(true);
		
	}

	@Override
	public void doWebResultCallback(String taskName, String callBackKey, int result, SkyDataMap response,
			SkyDataMap request) {
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void doResume() {
		if (!isLoaded) {
			isLoaded = true;

			// The agreement pages are loaded over plain http.
			String zUrl = doc.git().getHttpHost();
			if (zUrl.startsWith("https://")) {
				zUrl = zUrl.replaceAll("https://", "http://");
			}
			wvCont1.loadUrl(zUrl + "/etcs/mob_agree.sky?MNA_CD=" + getResources().getString(R.string.ManiaCode));
			wvCont2.loadUrl(zUrl + "/etcs/mob_private.sky?MNA_CD=" + getResources().getString(R.string.ManiaCode));
		}
	}

	@Override
	public void doPause() {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.hdrLeft || id == R.id.butClose) {
			goBack();
		} else if (id == R.id.butOk) {
			Intent intent = new Intent(this, JoinForm.class);
			// With CLEAR_TOP and SINGLE_TOP, an existing JoinForm in the stack has the activities
			// above it cleared and gets onNewIntent instead of being recreated. finish then
			// removes this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("DATA", data);
			startActivity(intent);
			finish();
		}
	}

	private void goBack() {
		// Returns without forwarding DATA, using the same flags so an existing JoinSelect is
		// reused.
		Intent intent = new Intent(this, JoinSelect.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
