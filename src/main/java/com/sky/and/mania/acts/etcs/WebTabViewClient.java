/*
 * Keeps link navigation inside the WebView. tel: links open the phone dialer through the given
 * Context and the page reloads, while every other URL loads into the same view; returning true in
 * both cases stops the system from handling the URL.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebTabViewClient extends WebViewClient {
	private Context context = null;
	
	public WebTabViewClient(Context context) {
		this.context = context;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.startsWith("tel:")) {
			Intent tent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			context.startActivity(tent);
			view.reload();
			return true;
		} else {
			view.loadUrl(url);
			return true;
		}
	}
}
