/*
 * A stand-in for the Kakao login SDK v1 session (com.kakao.auth.Session): the SDK is not served by any reachable
 * repository and Kakao sign-in is an outside service. No session is ever stored, so checkAndImplicitOpen opens
 * nothing; the session opens when the Kakao login button (com.kakao.usermgmt.LoginButton) is pressed, which calls
 * open(): every added callback gets onSessionOpened().
 */
package com.kakao.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static Session current=null;
	private final List<ISessionCallback> callbacks=new ArrayList<ISessionCallback>();

	public static synchronized Session getCurrentSession() {
		if(current==null) current=new Session();
		return current;
	}

	public void addCallback(ISessionCallback callback) {
		if(callback!=null && callbacks.contains(callback)==false) callbacks.add(callback);
	}
	public void removeCallback(ISessionCallback callback) { callbacks.remove(callback); }

	// true when a stored session was found and is being opened: never, this stand-in stores none
	public boolean checkAndImplicitOpen() { return false; }

	// true when the result belonged to a Kakao login activity: this stand-in starts none
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

	public void open() {
		for(ISessionCallback cb : new ArrayList<ISessionCallback>(callbacks)) cb.onSessionOpened();
	}
}
