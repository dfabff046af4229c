// A stand-in for the Kakao SDK v1 gender; getValue() gives "male"/"female" as the real one.
package com.kakao.usermgmt.response.model;

public enum Gender {
	MALE("male"), FEMALE("female");

	private final String value;

	Gender(String value) { this.value=value; }

	public String getValue() { return value; }
}
