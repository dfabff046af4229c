/*
 * Holds one gallery image request: the media id, file, requested size and a ready bitmap. The
 * target ImageView is kept only through a weak reference, so a queued request does not keep a
 * discarded view alive.
 */
package com.sky.and.mania.acts.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class GalleryImageData 
{
	private WeakReference<ImageView> ivImg;
	private File path = null;
	private String media_id = "";
	private int size = 0;
	private Bitmap bitmap = null;
	
	public GalleryImageData(String mId,File path,ImageView ivImg,int size,Bitmap bitmap)
	{
		this.ivImg = new WeakReference<ImageView>(ivImg);
		this.path = path;
		media_id = mId;
		this.size = size;
		this.bitmap = bitmap;
	}
	
	public ImageView getIv()
	{
		return ivImg.get();
	}
	
	public String getMediaId()
	{
		return media_id;
	}
	
	public File getPath()
	{
		return path;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	public void setMediaId(String mId)
	{
		media_id = mId;
	}
	
	public int getSize()
	{
		return size;
	}
	
	/**
	 * Compares by identity, so this is true only for the same view instance; once the view has
	 * been collected, it matches only null.
	 */
	public boolean isThisIv(ImageView target)
	{
		if(ivImg.get()==target)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public String toString()
	{
		String result = "";
		return result; 
	}
}
