// A stand-in for the Kakao SDK v1 profile (nickname and image URLs).
package com.kakao.usermgmt.response.model;

public class Profile {
	private String nickname;
	private String profileImageUrl;
	private String thumbnailImageUrl;

	public Profile(String nickname, String profileImageUrl, String thumbnailImageUrl) {
		this.nickname=nickname;
		this.profileImageUrl=profileImageUrl;
		this.thumbnailImageUrl=thumbnailImageUrl;
	}

	public String getNickname() { return nickname; }
	public String getProfileImageUrl() { return profileImageUrl; }
	public String getThumbnailImageUrl() { return thumbnailImageUrl; }
}
