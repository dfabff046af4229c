/*
 * Lets the user share the app's store link and send invite texts to contacts listed by the server.
 * The list is loaded into PSuggestListAdapter on first selection. A send-button tap goes through
 * sendSms, which checks for telephony and asks for confirmation, and confirmDialogResult then
 * calls sendSmsReal. When the system reports the first text as sent, the page reports it to
 * sentContactSms and merges the returned contact back into its row.
 */
package com.sky.and.mania.acts.etcs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

/**
 * Suggest 의 SMS 탭 : FixSuggest 를 탭(page)으로 옮긴 것. 공유 링크 보내기와 목록의 연락처에 초대 문자 보내기
 * (maniam/getUserForSuggest, maniam/sentContactSms).
 */
public class pageSuggestSms extends PageFragmentInterface implements View.OnClickListener, OnSkyListener, ConfirmCallback {

	/**
	 * Tags this page's confirm dialog so confirmDialogResult acts only on its own dialog.
	 */
	private static final int CONFIRM_WHAT_SEND_SMS = 80004;

	private String tag = "pageSuggestSms";
	private View myView = null;
	private View butKaKao = null;
	private ListView lstMain = null;
	private PSuggestListAdapter adapter = null;
	private boolean isLoaded = false;

	public pageSuggestSms(CommonActivity base) {
		this.base = base;
		setUpLayout();
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_suggest_sms, null);

		butKaKao = myView.findViewById(R.id.butKaKao);
		lstMain = (ListView) myView.findViewById(R.id.lstMain);
		adapter = new PSuggestListAdapter(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);

		butKaKao.setOnClickListener(this);
	}

	private void loadFromServer() {
		SkyDataMap param = doc.git().getBaseParam();
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getUserForSuggest", param, true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.butKaKao) {
			Intent tIntent = new Intent(Intent.ACTION_SEND);
			tIntent.addCategory(Intent.CATEGORY_DEFAULT);

			String title = Util.getString(R.string.senten_invite_app);
			// The shared text is the invite sentence, a blank line and the store link built from
			// the running package name.
			String message = Util.getString(R.string.senten_invite_app) + "\n\n";
			tIntent.putExtra(Intent.EXTRA_TEXT,
				message + "https://play.google.com/store/apps/details?id=" + base.getPackageName());
			tIntent.putExtra(Intent.EXTRA_TITLE, title);
			tIntent.setType("text/plain");
			base.startActivity(Intent.createChooser(tIntent, Util.getString(R.string.senten_invite_app)));
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		if (event.obj.getId() == R.id.lstMain) {
			SkyDataMap map = (SkyDataMap) event.extraValue;
			View vw = (View) event.objValue;
			if (vw.getId() == R.id.butSendSms) {
				sendSms(map);
			}
		}
	}

	private void sendSms(SkyDataMap map) {
		TelephonyManager telManager = (TelephonyManager) base.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a phone radio reports PHONE_TYPE_NONE, so the flow stops here before
		// any confirmation is asked.
		if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			Util.toastLong(R.string.senten_cannot_done);
			return;
		}

		// The contact map travels as the dialog's payload and comes back as objData in
		// confirmDialogResult.
		ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_SEND_SMS,
				Util.getString(R.string.form_want_sms_invite, map),
				Util.getString(R.string.word_ok),
				Util.getString(R.string.word_cancel),
				map);
	}

	private void sendSmsReal(final SkyDataMap map) {
		PendingIntent sentPI = PendingIntent.getBroadcast(base, 0, new Intent("SMS_SENT_ACTION"), 0);

		// The receiver is registered before anything is sent so the sent broadcast cannot be
		// missed. It unregisters itself on the first broadcast it receives.
		base.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// The wait popup shown before sending is hidden on every outcome.
				Util.hideWaitPopup();

				arg0.unregisterReceiver(this);

				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d(tag, "RESULT_OK : 전송 성공");

					SkyDataMap param = doc.git().getBaseParam();
					param.putAllExceptMe(map);
					SkyWebServiceCaller.webServiceAction(pageSuggestSms.this, "maniam", "sentContactSms", param, true);

					Util.toastShort(Util.getString(R.string.form_sms_sent, map));
					break;
				default:
					Log.d(tag, "메세지 전송 실패 : " + getResultCode());
					Util.toastShort(R.string.senten_cannot_done);
				}
			}
		}, new IntentFilter("SMS_SENT_ACTION"));

		Util.pushWaitPopup();
		SmsManager msm = SmsManager.getDefault();

		String title = Util.getString(R.string.senten_invite_app);
		// Only this first text carries sentPI, so the result handling above reflects this message
		// alone. The store link goes out as a second text with no callback.
		msm.sendTextMessage(map.getAsString("PHO_NO"), null, title, sentPI, null);

		String apkurl = "https://play.google.com/store/apps/details?id=" + base.getPackageName();
		msm.sendTextMessage(map.getAsString("PHO_NO"), null, apkurl, null, null);
	}

	@Override
	public void confirmDialogResult(boolean isOk, int what, Object objData) {
		if (isOk && what == CONFIRM_WHAT_SEND_SMS)
			sendSmsReal((SkyDataMap) objData);
	}

	@Override
	public void viewSelected() {
		// The contact list loads once and is fetched again only after invalidate clears the flag.
		if (!isLoaded) {
			isLoaded = true;
			loadFromServer();
		}
	}

	@Override
	public void invalidate() {
		isLoaded = false;
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void webResultCallback(String service, String method, int result, SkyDataMap retMap, SkyDataMap param) {
		if (method.equals("getUserForSuggest")) {
			if (result == 1) {
				SkyDataList conlist = retMap.getAsSkyList("conlist");
				adapter.setList(conlist);
			} else if (retMap != null && retMap.checkSt("ErrSt")) {
				Util.toastShort(retMap.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		} else if (method.equals("sentContactSms")) {
			if (result == 1) {
				// The returned contact is merged into the row with the same PHO_NO, so fields such
				// as SND_YN update in place.
				SkyDataMap conMap = retMap.getAsSkyMap("contact");
				adapter.replaceOne(conMap);
			} else if (retMap != null && retMap.checkSt("ErrSt")) {
				Util.toastShort(retMap.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
