package com.sky.and.util;

import android.content.Context;

public interface MenuDialogCallback {

	/**
	 * @param what   메뉴를 띄울 때 넘긴 구분값
	 * @param itemId 고른 항목의 아이디 (makeMenuItem 의 id, 문자열 리소스 아이디 등)
	 * @param extra  메뉴를 띄울 때 넘긴 객체
	 */
	public void menuDialogCallback(int what, int itemId, Object extra);
	public Context getContext();

}
