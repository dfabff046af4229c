/*
 * Runs on its looper's thread and applies a queued GalleryImageData bitmap to its view. When the
 * view was collected or no bitmap was produced, it only logs the file path and whether that file
 * exists.
 */
package com.sky.and.mania.acts.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class GalleryImgLoadHandler extends Handler
{
	public String tag = getClass().getName();
	
	@Override
	public void handleMessage(Message msg)
	{
		GalleryImageData data = (GalleryImageData) msg.obj;
		if(data.getIv()==null || data.getBitmap()==null)
		{
			Log.d(tag,"path : " + data.getPath() + ", " + data.getPath().exists());
			return;
		}
		
		data.getIv().setImageBitmap(data.getBitmap());
		return;
	}
}
