/*
 * Loads images on one background thread and caches them as PNG files in a "__changimg" folder
 * under the app's external files directory. Callers get the shared instance and call addToList. A
 * cache hit is delivered at once on the caller's thread; otherwise a ChangImgData entry is queued
 * and the thread is woken from its long sleep. The thread repeatedly takes the head entry, tries
 * disk then network, saves and re-reads the file, and passes the bitmap with every queued entry of
 * the same key and URL id to ChangImgHandler. Cache files are named "cacheSeconds_urlId_key", and
 * every method that builds or parses a file name relies on that pattern.
 */
package com.sky.and.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

@SuppressLint("DefaultLocale")
public class ChangImgLoader extends Thread {
	
	
	public String tag = getClass().getName();
	
	private Vector<ChangImgData> targets = new Vector<>();
	
	private boolean isGoing = true;
	
	/**
	 * 2 MB is 2,097,152 bytes; responses declaring a larger content length are dropped before
	 * decoding.
	 */
	private final int MAX_CHANG_SIZE  = 1024*1024*2; //IMG 2MB 이내 짜리만..
	
	/**
	 * True only while run sits in its ten-minute sleep, so addToList interrupts just then and not
	 * during the 500 ms batching pause or while processing.
	 */
	private boolean needIntterupt = true;
	private ChangImgHandler handler = new ChangImgHandler() ;
	private static final int INTERVAL  = 10;
	
	private String maniacd = null;

	/**
	 * Marks imgkey as a complete URL; the cache key then becomes the URL's hashCode as a string.
	 */
	public static final int RAW_URL = 77834583;

	private static final String dirst = "__changimg";
	private static final long MAX_ALIVE_DAY = 5;
	
	private static ChangImgLoader loader = null;
	
	
	/**
	 * Creating the instance starts the thread, so getInstance always returns a running loader.
	 */
	private ChangImgLoader () {
		start();
	}
	/**
	 * Deletes cached files older than MAX_ALIVE_DAY, judged by modification time; returns early if
	 * the folder was never made.
	 */
	public static void generateCache(Context ctx) {
		File root = ctx.getExternalFilesDir(null);
		File dir = new File(root,dirst);
		if (!dir.exists()) return;
		File[] files = dir.listFiles();
		for (int i=0;i<files.length;i++) {
			if (!files[i].isFile()) continue;
			Calendar c = Calendar.getInstance();
			long currTime = c.getTimeInMillis();
			long fileTime = files[i].lastModified();
			// Milliseconds become whole days by truncation, so 6.9 days gives 6 (deleted) but 5.9
			// gives 5 (kept).
			int diffday = (int)((currTime-fileTime)/60000/60/24);
			if (diffday>MAX_ALIVE_DAY) {
				files[i].delete();
			}
		}
		
	}
	
	public void addToList(String imgkey , View view , int url , ChangImgLoaderInterface cili) {
		addToList( imgkey ,  view ,  url ,  cili ,  0);
	}
	
	public void addToList(String imgkey , View view , int url , ChangImgLoaderInterface cili , int longsize) {
		
		// When Util.checkSt rejects the key, the callback runs at once with a null bitmap and
		// nothing is queued.
		if (!Util.checkSt(imgkey)) {
			cili.changAfterApplyProcess (null , view , url);
			return;
		}
		
		String key = imgkey;
		if (url==RAW_URL) key = String.valueOf(imgkey.hashCode());
		
		try {
			// 같은 VIEW, 같은 URL ID 로 대기중인 것은 IMG KEY 만 바꾸고 LIST 에 추가 안함
			for (int i=0;i<targets.size();i++) {
				// A null view never merges with a pending entry, so each null-view request is
				// queued on its own.
				if (view==null) continue;
				if (!targets.get(i).isThisView(view)) continue;
				
				if (targets.get(i).getUrlId()!=url) continue;
				
				// The pending entry is retargeted, so a reused view ends up with only the image it
				// asked for last.
				targets.get(i).setImgKey(key);
				if (url==RAW_URL) {
					targets.get(i).setRawUrl(imgkey);
				}
				return;
			}
		}catch(Exception e) {
			// If the scan throws, for example because the worker removed entries meanwhile, the
			// request is dropped with no callback.
			return;
		}
		
		Bitmap bit	= getBitFromDisk(key,url,cili,longsize);
		if (bit!=null) {
			cili.changAfterApplyProcess (cili.changImgGenProcessor (bit,url) , view , url);
			return;
		}
		
		ChangImgData td = new ChangImgData(key , new WeakReference<>(view), url ,cili,longsize);
		if (url==RAW_URL) {
			td.setRawUrl(imgkey);
		}
		this.targets.add(td);
		
		// Wakes the worker out of its ten-minute sleep so it begins draining the queue.
		if (needIntterupt) {
			interrupt();
		}
		
	}

	
	public static ChangImgLoader getInstance() {
		if (loader==null) loader = new ChangImgLoader ();
		return loader;
	}
	
	/**
	 * Each cycle sleeps ten minutes unless interrupted, then 500 ms (INTERVAL*50) so more requests
	 * can gather, then drains the queue.
	 */
	public void run() {
		
		while (isGoing) {
			
			needIntterupt = true;
			
			
			try {
				sleep (1000*60*10);
			}catch (Exception ee) {
				; // THIS IS ACTUELLY EXPECTED
			
			}
			
			needIntterupt = false;
			
			try {
				sleep (INTERVAL*50);
			}catch (Exception ee) {
				; // THIS IS ACTUELLY EXPECTED
			
			}
			
			if (targets.size()==0) continue;
			
			processImageLoad ();
			
			
		}
	}
	
	
	/**
	 * Loops until the queue is empty; each pass removes the head entry together with its
	 * duplicates.
	 */
	private void processImageLoad () {
		if (targets.size ()==0) return;
		
		do {
			
			processZeroView();			
			
		}while (targets.size()!=0);
		
		
	}
	
	
	
	private void processZeroView() {
		
		if (targets.size()==0) return;

		ChangImgData td = targets.get(0);
		if (td==null) {
			targets.remove(0);
			return;
		}
		
		String key = td.getImgkey();
		int urlId = td.getUrlId();
		ChangImgLoaderInterface cili = td.getCili();
		int longsize = td.getLongsize();
		
		// Checks disk again because an earlier pass or caller may already have cached this key.
		Bitmap bit	= getBitFromDisk(key,urlId,cili,longsize);
		if (bit==null) {
			// Get Image From Server
			bit = getImageFromServer (td);
			if (bit!=null) {
				// Must match the name getBitFromDisk builds, e.g. cache 3600 s, url id 123, key
				// "abc" gives "3600_123_abc".
				String bfn = cili.changCacheSecond(urlId)  + "_" + urlId + "_" + key; //  CacheSecond_UrlID_IMGKEY
				
				File root = cili.getContext().getExternalFilesDir(null);
				File dir = new File(root,dirst);
				if (!dir.exists()) dir.mkdirs();
				saveBitToFile (new File(dir,bfn) , bit);
				// The full-size bitmap is recycled and read back through getBitFromDisk so it is
				// scaled by longsize exactly like a cache hit.
				bit.recycle();
				bit	= getBitFromDisk(key,urlId,cili,longsize);
			}
		}
		
		// 동일한 것 다 들고옴.
		ArrayList<ChangImgData> tlist = new ArrayList<>();
		// Walks backwards so removing an entry does not shift the indexes still to be visited.
		for (int i=targets.size()-1;i>=0;i--) {
			ChangImgData ttd = targets.get(i);
			if (!key.equals(ttd.getImgkey())) continue;
			if (ttd.getUrlId()!=urlId) continue;
			targets.remove(i);
			tlist.add(ttd);
		}
		
		// If the download failed, bit is still null here and is passed through
		// changImgGenProcessor to every matching target.
		if (tlist.size()>0) {
			HashMap<String, Object>msg = new HashMap<>();
			msg.put("BITMAP", cili.changImgGenProcessor (bit,urlId));
			msg.put("TARGET", tlist);
			Message msg1 = new Message();
			msg1.obj = msg;
			msg1.what = 0;
			handler.sendMessage(msg1);
		}
		
	}
	
	
	private Bitmap getImageFromServer(ChangImgData td) {
		
		String imgkey = td.getImgkey();
		int urlId = td.getUrlId();
		ChangImgLoaderInterface cili = td.getCili();
		
		URL url;
		BufferedInputStream bis = null;
	    Bitmap bitmap = null;
		
		try {
			String loadUrl = "";
			if (urlId==RAW_URL) {
				loadUrl = td.getRawurl();
			}else {
				// Non-raw URLs join the host, the string resource named by urlId and imgkey, then
				// append MNA_CD and, when known, MY_SEQ as query parameters.
				loadUrl = doc.git().getHttpHost() + cili.getContext().getResources().getString(urlId)+imgkey;
				if (maniacd==null) maniacd = cili.getContext().getResources().getString(R.string.ManiaCode);
				loadUrl += "&MNA_CD="+maniacd;
				
				SkyDataMap mi = doc.git().getMyInfo();
				if (mi!=null && mi.checkSt("USR_SEQ")) {
					loadUrl +="&MY_SEQ="+mi.getAsString("USR_SEQ");
				}
				
			}
			
			url = new URL(loadUrl);
			URLConnection cn = (URLConnection)url.openConnection(); 
			cn.connect();  
			// A content-disposition header containing "DEFAULT" returns null, so nothing is cached
			// for that key.
			String disposition = cn.getHeaderField("content-disposition"); 
			if(disposition != null)
			{
			  if(disposition.indexOf("DEFAULT") != -1)
			  {
				return null;
			  }
			}

			bis = new BufferedInputStream(cn.getInputStream()); 
			
            Log.d(tag, "bis.available() : "+bis.available());
            // Uses the declared length; an unknown length (-1) passes this check.
            if (cn.getContentLength()>MAX_CHANG_SIZE) {
            	if (bis!=null) {
                    try{
                    	bis.close();
                    	}catch(Exception e){}
                	}
            	return null;
            }
			
			bitmap = BitmapFactory.decodeStream(bis);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if (bis!=null) {
            try{bis.close();}catch(Exception e){}
        	}
		}
		return bitmap;
	}
	
	/**
	 * Returns null when the file is missing or expired, deleting expired files; zero cache seconds
	 * means the file never expires. With 60 s and a file 90 s old, it is deleted and null is
	 * returned.
	 */
	private Bitmap getBitFromDisk(String key , int urlId , ChangImgLoaderInterface cili , int longsize ) {
		String bfn = cili.changCacheSecond(urlId)  + "_" + urlId + "_" + key; //  CacheSecond_UrlID_IMGKEY
		File root = cili.getContext().getExternalFilesDir(null);
		File dir = new File(root,dirst);
		if (!dir.exists()) dir.mkdirs();
		File bf = new File(dir,bfn);
		
		if (bf==null || !bf.exists()) {
			return null;
		}
		
		if (cili.changCacheSecond(urlId) ==0)	return getBitFromFile (bf,longsize);
		
		Calendar c = Calendar.getInstance();
		long curr = c.getTimeInMillis();
		long mod  = bf.lastModified();
		long diffsec = (curr-mod)/1000;
		if (diffsec>cili.changCacheSecond(urlId)) {
			bf.delete();
			return null;
		}
		return getBitFromFile (bf,longsize);
	}
	
	
	/**
	 * Deletes every file in the cache folder, whatever its age.
	 */
	public void truncateDir(Context ctx) {
		File root = ctx.getExternalFilesDir(null);
		File dir = new File(root,dirst);
		if (!dir.isDirectory()) return;
		
		File[] files = dir.listFiles();
		for (int i=0;i<files.length;i++) {
			if (files[i].isFile())	{
				files[i].delete();
			}
		}
	}
	
	public void deleteCache(String imgKey , int urlId , ChangImgLoaderInterface cili ) {
		
		String bfn =  cili.changCacheSecond(urlId) + "_" +  urlId + "_" + imgKey;
		
		File root = cili.getContext().getExternalFilesDir(null);
		File dir = new File(root,dirst);
		if (!dir.exists()) return;
		File f = new File(dir,bfn);
		Log.d(tag, f.getAbsolutePath());
		if (f.exists())	f.delete();
	}
	
	/**
	 * Reads the cache seconds back from the file-name prefix and deletes files older than that;
	 * zero-second files are kept, and names without a numeric prefix are skipped by the catch.
	 */
	public void regenDir(Context ctx) {
		File root = ctx.getExternalFilesDir(null);
		File dir = new File(root,dirst);
		if (!dir.isDirectory()) return;
		
		File[] files = dir.listFiles();
		for (int i=0;i<files.length;i++) {
			if (!files[i].isFile()) continue;
			
			File f = files[i];
			String[] arr = f.getName().split("_");
			try {
				int sec = Integer.parseInt(arr[0]);
				if (sec==0) continue;
				
				Calendar c = Calendar.getInstance();
				long curr = c.getTimeInMillis();
				long mod  = f.lastModified();
				long diffsec = (curr-mod)/1000;
				if (diffsec>sec) f.delete();
			}catch(Exception e) {
				
			}
			
		}
	}
	
	private Bitmap getBitFromFile (File f,  int longsize ) {
		if (!f.exists()) return null;
		return Util.getBitMapFromfileByLong(f, longsize);
	}
	
	/**
	 * Saved as PNG, so the quality 100 argument has no effect; a failed write is only printed and
	 * later shows up as a cache miss.
	 */
	private void saveBitToFile(File f , Bitmap bit) {
		if (f.exists()) f.delete();
		
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(f);
			bit.compress(Bitmap.CompressFormat.PNG, 100, fout);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally{
			try {
				if (fout!=null) fout.close();
			} catch (Exception ig) {
			}
		}
	}

	
}
