/*
 * Callback a view owner gives ChangImgLoader to transform the bitmap, apply it to a view, and set
 * the cache lifetime in seconds.
 */
package com.sky.and.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public interface ChangImgLoaderInterface {

	
	public Bitmap changImgGenProcessor (Bitmap bit, int urlId);
	public void changAfterApplyProcess (Bitmap bit,View view,int urlId);
	public int changCacheSecond(int urlId);
	public Context getContext();
	
	
}
