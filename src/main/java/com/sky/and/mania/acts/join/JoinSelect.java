/*
 * Sign-up and login chooser screen. It offers new-member registration, normal login, Kakao login
 * and Google login, showing each option according to the appinfo LOG_MTH string and whether a
 * kakao_app_key string resource exists. The Kakao and Google paths gather profile fields into a
 * SkyDataMap and send them through SkyWebServiceCaller. The server's answer comes back in
 * doWebResultCallback, which either logs in, opens Agree for a new member, or asks to move the
 * login from another device. The Google path first picks an account by activity result, then runs
 * a name task; onActivityResult lets the Kakao session consume results before the Google handling.
 */
package com.sky.and.mania.acts.join;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.Profile;
import com.kakao.usermgmt.response.model.UserAccount;
import com.kakao.util.OptionalBoolean;
import com.kakao.util.exception.KakaoException;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

/**
 * Implements ConfirmCallback so the device-takeover dialog reports its answer back through
 * confirmDialogResult.
 */
public class JoinSelect extends CommonActivity implements ConfirmCallback{
	//코드값
	private static final int CONFIRM_TO_DEL_OTHER = 243342;	//다른 폰의 디바이스아이디 삭제 확인창
	public static final String EXTRA_ACCOUNTNAME = "extra_accountname";
	/**
	 * Request codes matched in onActivityResult for the account picker and the two Google recovery
	 * screens.
	 */
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	/**
	 * Scope handed to the name task by getUsername; handleAuthorizeResult retries with the same
	 * literal.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";	//구글
	
	//객체
	private TextView hdrTitle=null;				//타이틀
	private View butNewMember=null;				//신규회원 가입
	private View butKakao=null;					//카카오 가입/로그인
	private View butGoogle=null;				//구글가입
	private View butLogin=null;					//로그인
	
	//변수
	private boolean canKakao=false;
	/**
	 * Stays null until an account is picked; while null, getUsername opens the picker instead of
	 * starting the task. Once set, it is kept for the life of the activity, so later taps skip the
	 * picker.
	 */
	private String mEmail; // Received from newChooseAccountIntent()
	/**
	 * Registered only when the app key exists and LOG_MTH contains "KAO"; removed in onDestroy.
	 */
	private SessionCallback callback;			//카카오
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// LOG_MTH is tested by substring, so a value such as "NORGOL" keeps the normal login area
		// and the Google button and hides nothing else here.
		SkyDataMap docInfo=Util.getDocDatAsMap("appinfo");
		String logMth=docInfo.getAsString("LOG_MTH");
		
		// Must run before setUpData and the visibility changes below, because both use the views
		// that setLayout looks up.
		setLayout();
		setUpData();

		// getIdentifier returns 0 when no such resource exists, so canKakao stays false and the
		// Kakao button is hidden.
		if(getResources().getIdentifier("kakao_app_key", "string", getPackageName())>0)
			canKakao=true;
		
		if(canKakao){
			if(logMth.contains("KAO")){
				canKakao = true;
				callback = new SessionCallback();
	        Session.getCurrentSession().addCallback(callback);
	        // If the SDK can reopen a stored session, onSessionOpened fires and requestMe sends
	        // the login without a tap.
	        Session.getCurrentSession().checkAndImplicitOpen();
			}
		}else{
			butKakao.setVisibility(View.GONE);
		}
		if(!logMth.contains("NOR")) findViewById(R.id.layNor).setVisibility(View.GONE);
		if(!logMth.contains("GOL")) findViewById(R.id.butGoogle).setVisibility(View.GONE);
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it rather than the one that first
		// created the activity.
		this.setIntent(intent);
		setUpData();
	}
	
	//레이아웃 설정
	private void setLayout(){
		setContentView(R.layout.act_join_select);
		
		hdrTitle=(TextView)findViewById(R.id.hdrTitle);
		butNewMember=findViewById(R.id.butNewMember);
		butKakao=findViewById(R.id.butKakao);
		butGoogle=findViewById(R.id.butGoogle);
		butLogin=findViewById(R.id.butLogin);
		butNewMember.setOnClickListener(this);
		butKakao.setOnClickListener(this);
		butGoogle.setOnClickListener(this);
		butLogin.setOnClickListener(this);
	}
	
	//데이타 설정
	private void setUpData(){
		hdrTitle.setText(Util.getString(R.string.phase_start_use));
	}
	
	/**
	 * Reached only after the server confirms a login, from either a social login or setDevToMe.
	 */
	private void startMania(){
		Log.d(tag, "public void startMania()");
		super.goToHomeAndMyFinish();
	}
	
	//웹 콜백
	@Override
	public void doWebResultCallback(String cmd,String mth,int rsltCd,SkyDataMap outValMap,SkyDataMap variableMap) {
		// All three social logins share one result handling: 1 logs in, -1 means a new member, -4
		// means the account is active on another device, anything else is a failure.
		if(mth.equals("facebookLogin") || mth.equals("googleLogin") || mth.equals("kakaoLogin") ){
			if(rsltCd==1){	//로그인 성공
				SkyDataMap map2=(SkyDataMap)outValMap.get("myinfo");
				doc.git().setMyInfo(map2);
				doc.git().doPutIdProcess();
				// PRF_URL is read from the request that was sent, which carries it when a Kakao
				// profile was found, so both cached profile images for this user are dropped.
				if(variableMap.checkSt("PRF_URL")){	//변경했으니 기존 캐시를 삭제함
					ChangImgLoader.getInstance().deleteCache(map2.getAsString("USR_SEQ"),R.string.PrfImgUrl,this);
					ChangImgLoader.getInstance().deleteCache(map2.getAsString("USR_SEQ"),R.string.prfThumbImgUrl,this);
				}
				startMania();
			}else if(rsltCd==-1){	//신규회원으로 판단해 약관 페이지 실행함
				Intent i=new Intent(this,Agree.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The sent login data is forwarded to Agree as DATA so registration can reuse the
				// social profile fields.
				i.putExtra("DATA", variableMap.toTransString());
				startActivity(i);
				finish();
			}else if(rsltCd==-4){	//다른 디바이스에 이미 중복 로그인 되어 있음
				SkyDataMap map2=(SkyDataMap)outValMap.get("myinfo");
				// PWD from the sent request is copied into the returned myinfo before it is
				// stored.
				map2.put("PWD", variableMap.getAsString("PWD"));
				doc.git().setMyInfo(map2);
				// No parameter is attached; the answer arrives in confirmDialogResult under
				// CONFIRM_TO_DEL_OTHER.
				ConfirmDialog.pushConfirm(this, CONFIRM_TO_DEL_OTHER, Util.getString(R.string.senten_alram_dev_match)
					, Util.getString(R.string.word_ok), Util.getString(R.string.word_cancel), null);
			}else{	//로그인 실패
				// Shows the server's ErrSt text when present, otherwise the generic network error.
				if(outValMap!=null && outValMap.checkSt("ErrSt")){
					Util.toastShort(outValMap.getAsString("ErrSt"));	//문제있을 경우 정해진 메시지 출력
				}else{
					Util.toastShort(R.string.err_inet_com);				//기본 메시지
				}
			}
		}else if(mth.equals("setDevToMe")){	//다른 디바이스에 내 디바이스아이디 붙임
			// Result of moving this device onto the account after the user confirmed the takeover.
			if(rsltCd==1){
				doc.git().doPutIdProcess();
				startMania();
			}else{
				if(outValMap!=null && outValMap.checkSt("ErrSt")){
					Util.toastShort(outValMap.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);		//기본 메시지
				}
			}
		}
	}
	
	//클릭 이벤트
	@Override
	public void onClick(View v) {
		int id=v.getId();
		// A new member goes to Agree with DATA holding only USR_FLG "NOR", the same key a social
		// new member gets through variableMap.
		if(id==R.id.butNewMember){
			Intent i=new Intent(this,Agree.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			SkyDataMap map=new SkyDataMap();
			map.put("USR_FLG", "NOR");
			i.putExtra("DATA", map.toTransString());
			startActivity(i);
			finish();
		}else if(id==R.id.butGoogle){
			getUsername();
		}else if(id==R.id.butLogin){
			// LogIn receives USR_FLG as a plain extra, not wrapped in DATA as Agree does.
			Intent i=new Intent(this,LogIn.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("USR_FLG", "NOR");		//여기서 넘어올땐 일반 로그인
			startActivity(i);
			finish();
		}
	}
	
	//카카오톡 가입/로그인
	private class SessionCallback implements ISessionCallback {									//카카오
		@Override
		public void onSessionOpened(){
			Log.i(tag, "onSessionOpened");
			requestMe();
		}

		@Override
		public void onSessionOpenFailed(final KakaoException exception){
			if(exception != null)
				Log.e(tag, exception.toString());
		}
	}
	//카카오
  private void requestMe(){
		// Asks Kakao for the current user's profile; every outcome ends with a Kakao logout.
		UserManagement.getInstance().me(new MeV2ResponseCallback() {
			@Override
			public void onFailure(ErrorResult errorResult) {
				Util.log("failed to get user info. msg=" + errorResult);
				// Logging out on failure clears the Kakao session so the next attempt begins a new
				// one.
				UserManagement.getInstance().requestLogout(null);
			}

			@Override
			public void onSessionClosed(ErrorResult errorResult) {
				Util.log("onSessionClosed");
				UserManagement.getInstance().requestLogout(null);
			}
			@Override
			public void onSuccess(MeV2Response userProfile){
				Util.log("user id : " + userProfile.getId());	//카카오톡의 아이디
				SkyDataMap map=new SkyDataMap();
				map.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				// EML carries the Kakao numeric id, while the account email, possibly null, goes
				// separately under KAO_EML.
				map.put("EML", userProfile.getId());	//이메일 넣어야할 곳에 카카오톡 아이디를 넣음
				map.put("USR_FLG", "KAO");
				
				final UserAccount kakaoAccount = userProfile.getKakaoAccount();
				if (kakaoAccount != null){
					String email = kakaoAccount.getEmail();
					map.put("KAO_EML", email);
					if(kakaoAccount.getGender()!=null){
						String gender = kakaoAccount.getGender().getValue();
						// Any gender value other than "male" is stored as "F".
						if("male".equals(gender)) map.put("SEX", "M");
						else map.put("SEX", "F");	//남 or 여 넣음
						Util.log("gender : " + gender);
					}
					if (email != null){
						Util.log("email: " + email);
					}else if (kakaoAccount.emailNeedsAgreement() == OptionalBoolean.TRUE){
						Util.log("동의 요청 후 이메일 획득 가능");
					}else
						// 이 사용자의 이메일확보가 불가능
						Util.log("이메일 획득 불가");
					
					Profile profile = kakaoAccount.getProfile();
					if (profile != null){
						Util.log("nickname: " + profile.getNickname());		//카톡 닉네임
						Util.log("profile image: " + profile.getProfileImageUrl());	//프로필 사진
						Util.log("thumbnail image: " + profile.getThumbnailImageUrl());	//썸네일 사진
						map.put("NICK", profile.getNickname());		//카톡 닉네임 넣음
						map.put("PRF_URL", profile.getProfileImageUrl());	//프로필 사진 넣음
					}else if (kakaoAccount.profileNeedsAgreement() == OptionalBoolean.TRUE){
						// 동의 요청 후 프로필 정보 획득 가능
						Util.log("동의 요청 후 프로필");
					}else
						// 프로필 정보 획득 불가
						Util.log("프로필 획득 불가");
				}	
				// The Kakao session is ended once the fields are copied; the server login relies
				// only on the map sent below.
				UserManagement.getInstance().requestLogout(null);
				
				map.put("DEV_ID",doc.git().getDevId());		//디바이스 Id 전송
				//서비스 호출
				SkyWebServiceCaller.webServiceAction(JoinSelect.this, "maniam", "kakaoLogin", map, true);
			}
    });
	}
	
	//구글
	//구글 로그인 data설정
	public void callBackGoogleData(SkyDataMap data){
		// Fields are added and the request sent on the UI thread, so this method can be called
		// from a worker thread.
		final SkyDataMap map = new SkyDataMap();
		map.putAll(data);
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				map.put("USR_FLG", "GOL");
				map.put("DEV_ID", doc.git().getDevId());
				map.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				// Unlike the Kakao request, the Google request also sends APP_VER and CHK_DAT.
				map.put("APP_VER",doc.git().myVersion());
				map.put("CHK_DAT", doc.git().getChkDat());
				Log.d(tag, map.toString());
				SkyWebServiceCaller.webServiceAction(JoinSelect.this, "maniam", "googleLogin", map, true);
			}
		});
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		//모든 콜백을 여기서 받음
		//카카오톡
		if (canKakao){
			// handleActivityResult returns true when the result belonged to the Kakao login, in
			// which case Google handling is skipped.
			if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, intent)){
				return;
			}
		}
		
		//구글
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == REQUEST_CODE_PICK_ACCOUNT){
			// Hides the wait popup raised by pickUserAccount whatever the outcome; a cancel leaves
			// mEmail null so the next tap opens the picker again.
			Util.hideWaitPopup();
			if (resultCode == RESULT_OK){
				mEmail = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				// With mEmail now set, this call goes straight to the online check and the name
				// task.
				getUsername();
			}
		}else if((requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR || requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) && resultCode == RESULT_OK){
			// Receiving a result that follows a GoogleAuthException, try auth again
			handleAuthorizeResult(resultCode, intent);
			// Only a RESULT_OK from either recovery screen reaches here, so handleAuthorizeResult
			// retries the task.
			return;
		}
	}
	@Override
	public void confirmDialogResult(boolean result, int requestCode, Object requestPrm){
		// Cancel leaves the user on this screen with the returned info already stored.
		if(result==false) return;
		if(requestPrm!=null){
			SkyDataMap parm=(SkyDataMap)requestPrm;
		}
		switch(requestCode){
			case CONFIRM_TO_DEL_OTHER:{
				// A null base parameter map leaves no data to send, so the screen closes instead.
				SkyDataMap map=doc.git().getBaseParam();
				if(map==null){
					finish();
					return;
				}
				map.put("DEV_ID", doc.git().getDevId());
				SkyWebServiceCaller.webServiceAction(this, "maniam", "setDevToMe", map, true);
				break;
			}
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			findViewById(R.id.tvJoinTitle).setVisibility(View.GONE);
			findViewById(R.id.tvCopyRight).setVisibility(View.GONE);
		}else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
			findViewById(R.id.tvJoinTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.tvCopyRight).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs on the UI thread so the task can report errors from a background thread.
	 */
	public void handleGoogleException(final Exception e) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (e instanceof GooglePlayServicesAvailabilityException) {
					// The Google Play services APK is old, disabled, or not present.
					// Show a dialog created by Google Play services that allows
					// the user to update the APK
					int statusCode = ((GooglePlayServicesAvailabilityException) e)
							.getConnectionStatusCode();
					// Google's error dialog returns its result under the play-services request
					// code.
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
							JoinSelect.this,
							REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
					dialog.show();
				} else if (e instanceof UserRecoverableAuthException) {
					// Unable to authenticate, such as when the user has not yet granted
					// the app access to the account, but the user can fix this.
					// Forward the user to an activity in Google Play services.
					Intent intent = ((UserRecoverableAuthException) e).getIntent();
					// Uses the play-services code, which onActivityResult routes to
					// handleAuthorizeResult the same way as the auth-error code.
					startActivityForResult(intent,
							REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				}
			}
		});
	}
	private void handleAuthorizeResult(int resultCode, Intent data) {
		// A null intent or any result other than OK or canceled only logs and waits for another
		// tap.
		if (data == null) {
			Log.d(tag, "Unknown error, click the button again");
			return;
		}
		if (resultCode == RESULT_OK) {
			Log.i(tag, "Retrying");
			getTask(this, mEmail, "oauth2:https://www.googleapis.com/auth/userinfo.profile").execute();
			return;
		}
		if (resultCode == RESULT_CANCELED) {
			Log.d(tag, "User rejected authorization.");
			return;
		}
		Log.d(tag, "Unknown error, click the button again");
	}
	
	//구글
	private void getUsername(){
		// First tap with no account chosen opens the picker; the picker's result calls this method
		// again.
		if(mEmail == null)
			pickUserAccount();
		else{
			if (isDeviceOnline()){
				getTask(this, mEmail, SCOPE).execute();
			}else{
				Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
			}
		}
	}
	private void pickUserAccount(){
		Util.pushWaitPopup();
		// Restricts the picker to Google accounts.
		String[] accountTypes = new String[]{"com.google"};
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				accountTypes, false, Util.getString(R.string.senten_select_google_account), null, null, null);
		startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}
	private boolean isDeviceOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// False when no network is active or the active one is not connected.
		return (networkInfo != null && networkInfo.isConnected());
	}
	/**
	 * Returns a new task each call, so every attempt or retry executes a fresh instance.
	 */
	private AbstractGetNameTask getTask(JoinSelect activity, String email, String scope) {
		return new GetNameInForeground(activity, email, scope);
	}

	@Override
	public void OnSkyEvent(SkyEvent e) {
	}
	@Override
	public boolean aliveOrDie() {
		// Always reports true to the base class.
		return true;
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Unregisters the Kakao callback added in onCreate.
		Session.getCurrentSession().removeCallback(callback);
	}
	@Override
	public void doPause() {
	}
	@Override
	public void doResume() {
	}
}
