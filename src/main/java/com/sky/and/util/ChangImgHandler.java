/*
 * Hands loaded bitmaps out on the handler's thread. The message carries a map holding BITMAP and a
 * TARGET list of ChangImgData, and each entry that has both a callback and a view reference gets
 * changAfterApplyProcess. The bitmap is recycled when no entry receives it.
 */
package com.sky.and.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class ChangImgHandler  extends Handler {
	public String tag = getClass().getName();
	public void handleMessage(Message msg) {
		
		// TARGET
		@SuppressWarnings("unchecked")
		
		HashMap<String, Object>msg1 = (HashMap<String, Object>)msg.obj;
		ArrayList<ChangImgData>tlist = (ArrayList<ChangImgData>) msg1.get("TARGET");
		Bitmap bit = (Bitmap) msg1.get("BITMAP");
		
		if (tlist==null) {
			if (bit!=null) bit.recycle();
			return;
		}
		
		Log.d(tag, "tlist size :"+tlist.size());
		
		boolean done = false;
		for (int i=0;i<tlist.size();i++) {
			ChangImgLoaderInterface cili = tlist.get(i).getCili();
			if (cili==null || tlist.get(i).getView()==null) continue;
			// The view may already have been collected, so callbacks can receive a null view.
			cili.changAfterApplyProcess(bit,tlist.get(i).getView().get() , tlist.get(i).getUrlId());
			done = true;
		}
		
		if (!done)
			if (bit!=null) bit.recycle();
		
	}

}
