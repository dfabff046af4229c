// A stand-in for the Kakao SDK v1 account data (the stand-in account has agreed to give its email and profile).
package com.kakao.usermgmt.response.model;

import com.kakao.util.OptionalBoolean;

public class UserAccount {
	private String email;
	private Gender gender;
	private Profile profile;

	public UserAccount(String email, Gender gender, Profile profile) {
		this.email=email;
		this.gender=gender;
		this.profile=profile;
	}

	public String getEmail() { return email; }
	public Gender getGender() { return gender; }
	public Profile getProfile() { return profile; }
	public OptionalBoolean emailNeedsAgreement() { return OptionalBoolean.FALSE; }
	public OptionalBoolean profileNeedsAgreement() { return OptionalBoolean.FALSE; }
}
