/*
 * Web tabs. Each tab holds a WebView that loads its URL only when its tab is selected, so the
 * second tab has no URL until it is clicked. The tab's WebViewClient keeps ordinary links inside
 * the same WebView and hands tel: links to the dialer.
 */
package com.sky.and.mania.acts.etcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sky.and.mania.AppTest;
import com.sky.and.mania.Base.R;

import org.junit.Test;

public class WebTabTest extends AppTest {
	@Test
	public void webPagesInTabs() throws Exception {
		joinThisDevice("하늘", "M");
		WebTab wt=openMenu(WebTab.class);
		assertTrue(texts(wt).contains("네이버\n다음\n"));
		WebView naver=(WebView)wt.getFragmentView(0).findViewById(R.id.wvCont);
		WebView daum=(WebView)wt.getFragmentView(1).findViewById(R.id.wvCont);
		assertEquals("https://m.naver.com", shadowOf(naver).getLastLoadedUrl());
		// The second tab has not been shown yet, so nothing has been loaded into it.
		assertNull(shadowOf(daum).getLastLoadedUrl());

		clickText(wt, "다음");
		assertEquals("https://m.daum.net", shadowOf(daum).getLastLoadedUrl());

		// a link opens in the tab; a phone number link opens the dialer
		assertTrue(shadowOf(daum).getWebViewClient().shouldOverrideUrlLoading(daum, "https://m.daum.net/news"));
		assertEquals("https://m.daum.net/news", shadowOf(daum).getLastLoadedUrl());
		// A tel: link starts ACTION_DIAL instead of loading a page.
		shadowOf(daum).getWebViewClient().shouldOverrideUrlLoading(daum, "tel:0212345678");
		Intent dial=shadowOf(wt).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
	}
}
