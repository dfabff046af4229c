/*
 * Puts a loaded thumbnail into every ImageView waiting for it. This runs on the main thread
 * because the handler is bound to the main looper. msg.obj must be a HashMap with BITMAP and
 * TARGET entries, or the casts fail.
 */
package com.sky.and.widgets;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * YoutubeInfoLoader 가 받은 썸네일을 UI 쓰레드에서 대상 ImageView 들에 넣는다.
 * msg.obj = HashMap{"BITMAP": Bitmap, "TARGET": ArrayList<YoutubeInfoData>}
 */
@SuppressLint("HandlerLeak")
public class MovInfoLoadHandler extends Handler {

	public MovInfoLoadHandler() {
		super(Looper.getMainLooper());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		HashMap<String, Object> mData = (HashMap<String, Object>) msg.obj;
		ArrayList<YoutubeInfoData> tlist = (ArrayList<YoutubeInfoData>) mData.get("TARGET");
		Bitmap bit = (Bitmap) mData.get("BITMAP");

		if (tlist == null || bit == null)
			return;

		for (int i = 0; i < tlist.size(); i++) {
			ImageView iv = tlist.get(i).getIv();
			// A view that has already been garbage-collected comes back null and is skipped.
			if (iv == null) continue;
			iv.setImageBitmap(bit);
		}
	}
}
