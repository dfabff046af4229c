package com.sky.and.mania.acts.join;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * 구글 계정의 토큰을 포그라운드에서 받아온다.
 * 사용자가 해결할 수 있는 오류(권한 요청, 플레이 서비스 갱신)는 JoinSelect 로 넘긴다.
 */
public class GetNameInForeground extends AbstractGetNameTask {

	public GetNameInForeground(JoinSelect activity, String email, String scope) {
		super(activity, email, scope);
	}

	@Override
	protected String fetchToken() throws IOException {
		try {
			return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
		} catch (UserRecoverableAuthException userRecoverableException) {
			// GooglePlayServicesAvailabilityException 도 여기서 받는다.
			mActivity.handleGoogleException(userRecoverableException);
		} catch (GoogleAuthException fatalException) {
			onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
		}
		return null;
	}
}
