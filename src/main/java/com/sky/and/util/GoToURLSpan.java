/*
 * Makes a span of text clickable so that a tap opens its URL with an ACTION_VIEW intent started
 * from the clicked view's context, and draws the span underlined.
 */
package com.sky.and.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 해당 스팬에 웹페이지 연결
 */

public class GoToURLSpan extends ClickableSpan {

    String url;

    public GoToURLSpan(String url) {
        super();
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        view.getContext().startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setUnderlineText(true);
    }
}
