// A stand-in for the Kakao SDK v1 error of a request (only a type for the app: the stand-in reports no errors).
package com.kakao.network;

public class ErrorResult {
}
