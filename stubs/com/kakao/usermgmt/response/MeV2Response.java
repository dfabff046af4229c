// A stand-in for the Kakao SDK v1 answer of UserManagement.me: the user id and the Kakao account.
package com.kakao.usermgmt.response;

import com.kakao.usermgmt.response.model.UserAccount;

public class MeV2Response {
	private long id;
	private UserAccount kakaoAccount;

	public MeV2Response(long id, UserAccount kakaoAccount) {
		this.id=id;
		this.kakaoAccount=kakaoAccount;
	}

	public long getId() { return id; }
	public UserAccount getKakaoAccount() { return kakaoAccount; }
}
