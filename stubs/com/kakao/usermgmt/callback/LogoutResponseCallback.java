// A stand-in for the Kakao SDK v1 logout callback (only a type for the app, which passes null).
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
}
