/*
 * A stand-in for the Kakao SDK v1 user management (Kakao sign-in is an outside service, the SDK is not served):
 * me() answers with one Kakao account of its own, so the app goes on to its own kakaoLogin call.
 */
package com.kakao.usermgmt;

import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.Gender;
import com.kakao.usermgmt.response.model.Profile;
import com.kakao.usermgmt.response.model.UserAccount;

public class UserManagement {
	private static final long ACCOUNT_ID=1000000001L;
	private static final String ACCOUNT_EMAIL="kakao.user@example.com";
	private static final String ACCOUNT_NICKNAME="카카오친구";

	private static UserManagement instance=null;

	public static synchronized UserManagement getInstance() {
		if(instance==null) instance=new UserManagement();
		return instance;
	}

	public void me(MeV2ResponseCallback callback) {
		UserAccount account=new UserAccount(ACCOUNT_EMAIL, Gender.MALE, new Profile(ACCOUNT_NICKNAME, null, null));
		// Answers at once on the caller's thread; Kakao's own version sends a request to its
		// server first.
		callback.onSuccess(new MeV2Response(ACCOUNT_ID, account));
	}

	// nothing to log out of: the stand-in keeps no session
	public void requestLogout(LogoutResponseCallback callback) {}
}
