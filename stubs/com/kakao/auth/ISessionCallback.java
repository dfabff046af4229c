// A stand-in for the Kakao login SDK v1 (not served by any reachable repository; a sign-in service): see Session.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {
	public void onSessionOpened();
	public void onSessionOpenFailed(KakaoException exception);
}
