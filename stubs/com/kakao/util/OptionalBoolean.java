// A stand-in for the Kakao SDK v1 three-valued boolean.
package com.kakao.util;

public enum OptionalBoolean {
	TRUE, FALSE, NONE
}
