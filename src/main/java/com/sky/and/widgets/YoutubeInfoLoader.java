/*
 * Loads thumbnail images for video ids onto ImageViews on one background thread, using JPEG files
 * under the app's external files directory as a cache. Callers register an id and view with
 * addToList: a cached file is shown at once, otherwise the pair is queued and the thread is
 * interrupted to wake it. The thread drains the queue one id at a time by downloading, saving to
 * the cache, then passing the bitmap with every queued entry for that id to the handler in one
 * Message. setContext must run before any cache lookup.
 */
package com.sky.and.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.widget.ImageView;

import com.sky.and.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class YoutubeInfoLoader extends Thread {

	public String tag = getClass().getName();

	/**
	 * Work queue that addToList fills from caller threads and the loader thread reads and removes
	 * from, head first.
	 */
	private Vector<YoutubeInfoData> targets = new Vector<YoutubeInfoData>();

	/**
	 * Idle wait in minutes: 10 * 60 * 1000 gives a sleep of 600000 ms between checks when nothing
	 * interrupts the thread.
	 */
	private static final int		INTERVAL		= 10;
	private boolean					isGoing			= true;		// 종료 플래그.

	private MovInfoLoadHandler		handler			= new MovInfoLoadHandler();
	private static YoutubeInfoLoader loader;
	private static Context			context;

	/**
	 * Intervaled Url Loader Constructor...
	 */
	private YoutubeInfoLoader() {
		// Starting here means the single instance from getInstance begins looping as soon as it is
		// created.
		start();
	}

	public static void setContext(Context context) {
		YoutubeInfoLoader.context = context;
	}

	/**
	 * Add Movid Into Loading Queue... 동일 IV 인 경우 Movid 변경.
	 * 
	 * @param movid
	 * @param iv
	 */
	public void addToList(String movid, ImageView iv) {
		if (iv == null)
			return;

		try {
			// An ImageView already queued only has its id replaced, so a reused view ends up with
			// the latest requested id rather than two entries.
			for (int i = 0; i < targets.size(); i++) {
				YoutubeInfoData data = targets.get(i);
				if (data.isThisIv(iv)) {
					targets.get(i).setMovid(movid);
					return;
				}
			}
		} catch (Exception e) {
			return;
		}

		Bitmap b = getBitFromCache(movid);

		if (b != null) {
			iv.setImageBitmap(b);
			return;
		}

		YoutubeInfoData data = new YoutubeInfoData(movid, iv);
		targets.add(data);
		// Interrupting cuts the ten-minute sleep in run short so the new entry is processed right
		// away.
		YoutubeInfoLoader.this.interrupt(); // awake
	}

	public static YoutubeInfoLoader getInstance() {
		if (loader == null) {
			loader = new YoutubeInfoLoader();
		}
		return loader;
	}

	@Override
	public void run() {
		while (isGoing) {
			// An interrupt from addToList lands here and is swallowed, so the loop goes straight
			// on to the queue check.
			try {
				sleep(INTERVAL * 60 * 1000);
			} catch (Exception e) {
			}

			if (targets.size() == 0) // 등록된 대상이 없으면,
				continue;

			processInfoLoad();
		}
	}

	private Bitmap getImgFromServer(YoutubeInfoData data) {

		String urlStr = "http://img.youtube.com/vi/" + data.getMovid() + "/mqdefault.jpg";
		BufferedInputStream bin = null;
		try {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();

			conn.connect(); // gets Content-Disposition from Http Header
			String contentDisposition = conn.getHeaderField("content-disposition");
			// A content-disposition header containing DEFAULT returns getErrImg's result, which is
			// null, instead of decoding the body.
			if (contentDisposition != null && contentDisposition.indexOf("DEFAULT") != -1) {
				// 오류 이미지.
				return getErrImg();

			} else {
				bin = new BufferedInputStream(conn.getInputStream());
				Bitmap bitmap = BitmapFactory.decodeStream(bin);
				return bitmap;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (bin != null)
				try {
					bin.close();
				} catch (Exception e2) {
				}
		}

		return null;
	}

	private void processInfoLoad() {
		if (targets.size() == 0)
			return;

		// Each processZero call removes at least the head entry, so this loop ends once the queue
		// is empty.
		while (targets.size() != 0) {
			processZero();
		}
	}

	/**
	 * <li>YoutubeInfoData 를 서버에서 Loading 한다.
	 */
	private void processZero() {

		if (targets.size() == 0)
			return;

		YoutubeInfoData data = targets.get(0);
		// Entries with no data or an id that fails Util.checkSt are dropped without a download.
		if (data == null || !Util.checkSt(data.getMovid())) {
			targets.remove(0);
			return;
		}

		if (data.getIv() == null) {
			targets.remove(0);
			return;
		}

		// 이미지를 위한 정보를 수집한다.
		String movid = data.getMovid();
		Bitmap bitmap = getImgFromServer(data);

		// A failed download drops only the head entry; other entries with the same id stay queued
		// and are each tried again.
		if (bitmap == null) {
			targets.remove(0);
			return;
		}

		saveBitmapFile(bitmap, movid); // Cache 파일로 Download 받아 놓음.

		ArrayList<YoutubeInfoData> tgArr = new ArrayList<YoutubeInfoData>();
		// Walking backwards lets remove(i) run without shifting indexes still to be visited; the
		// head entry always matches, so it is removed here too.
		for (int i = targets.size() - 1; i >= 0; i--) {
			YoutubeInfoData infoData = targets.get(i);
			if (infoData.getMovid().equals(movid)) {
				targets.remove(i);
				tgArr.add(infoData);
			}
		}

		if (tgArr.size() > 0) {
			HashMap<String, Object> mData = new HashMap<String, Object>();
			mData.put("BITMAP", bitmap);
			mData.put("TARGET", tgArr);
			// One message carries the bitmap under BITMAP and all entries sharing the id under
			// TARGET to MovInfoLoadHandler.
			Message msg = new Message();
			msg.obj = mData;
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	private Bitmap getBitFromCache(String movid) {
		File chache = getChacheFile(context, movid);
		if (!chache.exists())
			return null;

		return BitmapFactory.decodeFile(chache.getAbsolutePath());
	}

	private void saveBitmapFile(Bitmap bitmap, String movid) {
		FileOutputStream fos = null;

		File chache = getChacheFile(context, movid);
		// An existing file is deleted first so the new JPEG, written at quality 100, replaces it.
		if (chache.exists()) {
			chache.delete();
		}

		try {
			fos = new FileOutputStream(chache);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

	}

	private Bitmap getErrImg() {
		return null;
	}

	public static File getChacheFile(Context context, String movid) {
		// An id such as abc maps to movthumbs/abc.jpg under the external files directory; the
		// folder is created on first use.
		File extDir = context.getExternalFilesDir(null);
		File chacheDir = new File(extDir, "movthumbs");
		if (!chacheDir.exists()) {
			chacheDir.mkdirs();
		}

		File file = new File(chacheDir, movid + ".jpg");
		return file;
	}
}
