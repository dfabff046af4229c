/*
 * Loads gallery thumbnails into ImageViews through one lazily created background thread. addToList
 * sets the image at once on the calling thread, queues a GalleryImageData and interrupts the
 * thread's long sleep. The thread then drains the shared vector and posts each entry to
 * GalleryImgLoadHandler, which sets the bitmap again on the handler's thread.
 */
package com.sky.and.mania.acts.util;

import android.graphics.Bitmap;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.sky.and.mania.doc;
import com.sky.and.util.Util;

import java.io.File;
import java.util.Vector;

public class GalleryImageLoader extends Thread 
{
	public String tag = getClass().getName();
	private static final int INTERVAL = 10;
	private static GalleryImageLoader loader = null;
	private Vector<GalleryImageData> targets = new Vector<GalleryImageData>();
	private boolean isGoing = true;
	/**
	 * Created while the singleton is constructed, so the default Handler constructor binds it to
	 * the looper of whichever thread first calls getInstance.
	 */
	private GalleryImgLoadHandler handler = new GalleryImgLoadHandler();
	
	private GalleryImageLoader()
	{
		start();
	}
	
	public void addToList(String mId,File path,ImageView iv,int size)
	{
		if(iv==null)return;
		long rawId = -1;
		// A non-numeric media id leaves rawId at -1 and takes the file branch; for example "abc"
		// decodes the file directly instead of querying MediaStore.
		try{ rawId = Long.parseLong(mId);}catch(Exception e){}
		if(rawId == -1)
		{
			if(path.exists())
			{	
				try{
					// Decodes synchronously on the caller's thread and never queues, so entries
					// without a numeric media id do not go through the loader thread.
					Bitmap original = Util.getTumbImg(path,500);
					iv.setImageBitmap(original);
				}catch(Exception e){;}
			}
			return;
		}
		
		Bitmap image = MediaStore.Images.Thumbnails.getThumbnail
				(
					    doc.getApplication().getContentResolver(),
					    rawId,
					    MediaStore.Images.Thumbnails.MICRO_KIND,
					    null
				);
		iv.setImageBitmap(image);
		GalleryImageData data = new GalleryImageData(mId,path,iv,size,image);
		targets.add(data);
		interrupt();
		return;
	}
	
	public static GalleryImageLoader getInstance()
	{
		if(loader==null)
		{
			loader = new GalleryImageLoader();
		}
		return loader;
	}
	
	@Override
	public void run()
	{
		while(isGoing)
		{
			// long sleep; addToList interrupts it to wake the thread
			try{sleep(600000);}
			catch(Exception e){;}
			if(targets.size()==0)continue;
			processImageLoad();
		}
		return;
	}
	
	private void processImageLoad()
	{
		if(targets.size()==0)return;
		
		while(targets.size()!=0)
		{
			processZeroView();
		}
		return;
	}
	
	private void processZeroView()
	{
		while(targets.size()!=0)
		{
			GalleryImageData data = targets.get(0);
			targets.remove(0);
			
			Message message = new Message();
			message.obj = data;
			message.what = 0;
			handler.sendMessage(message);
		}
		return;
	}
}
