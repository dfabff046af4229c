/*
 * Exposes openToWeb to page JavaScript through the JavascriptInterface annotation, keeping the
 * pageWebtab passed to the constructor.
 */
package com.sky.and.mania.acts.etcs;

import android.webkit.JavascriptInterface;

public class WebTabJavaScriptBridge {
	private pageWebtab base = null;

	public WebTabJavaScriptBridge(pageWebtab base) {
		this.base = base;
	}

	@JavascriptInterface
	public void openToWeb(String obj) {
		// Null, empty or whitespace-only strings return immediately.
		if (obj == null || obj.trim().equals("")) return;
	}
}
