// A stand-in for the Kakao SDK v1 exception (only a type for the app: the stand-in session never fails to open).
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
}
