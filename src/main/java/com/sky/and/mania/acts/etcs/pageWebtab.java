/*
 * Shows one tab's URL in a WebView and loads it on the first selection rather than at
 * construction. The WebView runs JavaScript, fits wide pages to the screen with pinch zoom and
 * hidden zoom buttons, and gives page scripts a bridge object named webtab.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;

/**
 * WebTab 의 탭 한 장 : 탭 정보(TIT, URL)의 URL 을 WebView 로 보여준다.
 * 처음 선택될 때 읽고, 링크는 WebTabViewClient 가 이 WebView 안에서 연다 (tel: 은 전화 걸기).
 */
public class pageWebtab extends PageFragmentInterface {

	private String tag = "pageWebtab";
	private View myView = null;
	private WebView wvCont = null;
	private SkyDataMap tabdata = null;
	private boolean isLoaded = false;

	public pageWebtab(CommonActivity base, SkyDataMap tabdata) {
		this.base = base;
		this.tabdata = tabdata;
		setUpLayout();
	}

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_webtab, null);
		wvCont = (WebView) myView.findViewById(R.id.wvCont);
		wvCont.getSettings().setJavaScriptEnabled(true);
		wvCont.getSettings().setLoadWithOverviewMode(true);
		wvCont.getSettings().setUseWideViewPort(true);
		wvCont.getSettings().setBuiltInZoomControls(true);
		wvCont.getSettings().setDisplayZoomControls(false);
		wvCont.setWebViewClient(new WebTabViewClient(base));
		// Page scripts reach the bridge as window.webtab, and the bridge is given this page.
		wvCont.addJavascriptInterface(new WebTabJavaScriptBridge(this), "webtab");
	}

	@Override
	public void viewSelected() {
		if (isLoaded)
			return;
		// The flag is set before the URL check, so a tab without a URL is not retried until
		// invalidate.
		isLoaded = true;

		String url = tabdata.getAsString("URL");
		if (url == null)
			return;
		// A relative path gets the app's HTTP host in front, e.g. "/tab/1" becomes host +
		// "/tab/1". Anything starting with http, including https, is used as it is.
		if (!url.startsWith("http"))
			url = doc.git().getHttpHost() + url;
		wvCont.loadUrl(url);
	}

	@Override
	public void invalidate() {
		isLoaded = false;
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void webResultCallback(String service, String method, int result, SkyDataMap data, SkyDataMap param) {
	}
}
