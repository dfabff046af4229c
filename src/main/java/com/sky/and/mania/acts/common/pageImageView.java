/*
 * Shows one image page of a swipeable viewer, chosen by imgseq, and offers share, save and
 * wallpaper actions for it. viewSelected first looks for a cached file under the app's external
 * files dir. If there is none and canStart is set, it downloads the image on a worker thread that
 * fills imgfile and posts LOAD_OK or LOAD_FAIL to mHandler. The handler closes the wait popup and
 * calls setImageToView. That call decides once whether the file is a GIF, and the resulting type
 * field then steers rendering, the swipe checks and recycling. Every button action needs imgfile
 * to be loaded first.
 */
package com.sky.and.mania.acts.common;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.util.Util;
import com.sky.and.widgets.AnimatedGifImageView;
import com.sky.and.widgets.ViewTouchImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class pageImageView extends PageFragmentInterface implements View.OnClickListener {

	/**
	 * Long-side limit passed to Util.getBitMapFromfileByLong when decoding a non-GIF image for
	 * ivImage.
	 */
	static final int LONG_SIZE = 1080;
	static final int LOAD_OK = 1;
	static final int LOAD_FAIL = -1;

	private String tag = "pageImageView";
	private View myView = null;
	private ViewTouchImage ivImage = null;
	private AnimatedGifImageView ivGifImage = null;
	private Handler mHandler = null;

	private File imgfile = null;
	private int urlseq = 0;
	private int imgseq = 0;
	private String mna_cd = "";
	/**
	 * Starts at 0 (undecided). setImageToView sets it to 1 for a still image in ivImage or 2 for a
	 * GIF in ivGifImage, and it is never reset to 0.
	 */
	private int type = 0;
	/**
	 * Set by the owner. While false, viewSelected only tries the cache and never starts a
	 * download.
	 */
	public boolean canStart = false;

	public pageImageView(BoardImageViewer base, int urlseq, int imgseq, String mna_cd) {
		this.base = base;
		this.urlseq = urlseq;
		this.imgseq = imgseq;
		this.mna_cd = mna_cd;
		// A no-argument Handler binds to the looper of the thread running this constructor. The
		// worker thread's messages are therefore handled there, where the views can be touched.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				Util.hideWaitPopup();
				if (msg.what == LOAD_OK) {
					setImageToView();
				} else {
					Util.toastLong(R.string.senten_fail_loadimg);
				}
			}};
		setUpLayout();
	}

	public void setImageToView() {
		// The GIF check runs only on the first display. A later reload after recycleBitmap reuses
		// the view chosen here.
		if (type == 0) {
			if (Util.isGifFile(imgfile)) {
				type = 2;
				ivGifImage.setVisibility(View.VISIBLE);
				ivImage.setVisibility(View.GONE);
			} else {
				type = 1;
				ivGifImage.setVisibility(View.GONE);
				ivImage.setVisibility(View.VISIBLE);
			}
		}
		if (type == 1) {
			// Still images are decoded scaled down to LONG_SIZE rather than at full resolution.
			Bitmap bm = Util.getBitMapFromfileByLong(imgfile, LONG_SIZE);
			ivImage.setImageBitmap(bm);
		} else if (type == 2) {
			try {
				ivGifImage.setAnimatedGif(imgfile.getAbsolutePath(), AnimatedGifImageView.TYPE.FIT_CENTER);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void viewSelected() {
		// A loaded page is not reloaded. recycleBitmap clears imgfile so that the next selection
		// comes back here.
		if (imgfile != null)
			return;
		imgfile = getFromLocal(imgseq);
		if (imgfile != null) {
			setImageToView();
			return;
		}
		if (canStart) {
			Util.pushWaitPopup();
			// The worker assigns imgfile on its own thread. The handler reads it only after the
			// message is delivered.
			Thread th = new Thread() {
				public void run() {
					processImageLoad();
					if (imgfile != null) {
						Message msg = Message.obtain(mHandler, LOAD_OK);
						mHandler.sendMessage(msg);
					} else {
						// lets the handler close the wait popup and report the failure
						Message msg = Message.obtain(mHandler, LOAD_FAIL);
						mHandler.sendMessage(msg);
					}
				}};
			th.start();
		}
		// Runs whether or not a load was started.
		setUpData();
	}

	public void viewUnselected() {

	}

	public boolean canGoLeft(){
		// Only a still image in the zoomable ivImage can refuse a swipe. A GIF or undecided page
		// always reports false, so the pager may move.
		if (ivImage == null)
			return false;
		if (type == 1)
			return ivImage.canGoLeft();
		return false;
	}

	public boolean canGoRight(){
		if (ivImage == null)
			return false;
		if (type == 1)
			return ivImage.canGoRight();
		return false;
	}

	public int getImgSeq() {
		return imgseq;
	}

	public void recycleBitmap(){
		// A still bitmap is recycled only when a file was loaded. GIF pages delegate cleanup to
		// the GIF view.
		if (type == 1 && imgfile != null){
			if (ivImage != null) {
				Drawable d = ivImage.getDrawable();
				if (d instanceof BitmapDrawable) {
					Bitmap b = ((BitmapDrawable)d).getBitmap();
					if (b != null) {
						b.recycle();
					}
				}
				d.setCallback(null);
				ivImage.setImageBitmap(null);
			}
		} else if (type == 2) {
			if (ivGifImage != null) {
				ivGifImage.recycle();
			}
		}
		// The cache file stays on disk, so the next viewSelected finds it through getFromLocal
		// without going to the network.
		imgfile = null;
	}

	/***********************************************************************
	 * UI 관련
	 ***********************************************************************/

	private void setUpLayout() {
		myView = LayoutInflater.from(base).inflate(R.layout.page_image_view, null);
		ivImage = (ViewTouchImage)myView.findViewById(R.id.ivImage);
		ivGifImage = (AnimatedGifImageView)myView.findViewById(R.id.ivGifImage);
		myView.findViewById(R.id.butBkg).setOnClickListener(this);
		myView.findViewById(R.id.butDownload).setOnClickListener(this);
		myView.findViewById(R.id.butShare).setOnClickListener(this);
	}

	private void setUpData() {

	}

	@Override
	public void invalidate() {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.butShare) {
			if (imgfile == null)
				return;
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			// The receiving app gets the image through a URI from Util and is granted temporary
			// read permission on it.
			Uri uri = Util.getUriFromFile(base, imgfile);
			i.setData(uri);
			i.setType(Util.isGifFile(imgfile) ? "image/gif" : "image/jpeg");
			i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			base.startActivity(Intent.createChooser(i, "Share Image")); 
		} else if (id == R.id.butDownload) {
			if (imgfile == null)
				return;					
			try {
				// Copies to Pictures/Mania under the cache name plus an extension. For example,
				// img_42 becomes img_42.jpg, or img_42.gif for a GIF.
				File to = getToSaveFile();
				Util.copyFile(imgfile, to);
				String type = "jpeg";
				if (Util.isGifFile(imgfile))
					type = "gif";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, imgfile.getName());
				values.put(MediaStore.Images.Media.DESCRIPTION, base.getResources().getString(R.string.app_name));
				values.put(MediaStore.Images.ImageColumns.DATA, to.getAbsolutePath());
				values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, java.lang.System.currentTimeMillis());
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/"+type);
				// Registers the copy with MediaStore so galleries list it. Any exception in this
				// block returns silently without the toast.
				base.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Util.toastShort(R.string.senten_proccess_done);
			} catch (Exception e) {
				return;
			}			
		} else if (id == R.id.butBkg) {
			if (imgfile == null)
				return;					
			// Decodes at full size for the wallpaper, unlike the scaled display bitmap.
			Bitmap bmp = BitmapFactory.decodeFile(imgfile.getAbsolutePath());
			if (bmp == null){ 
				Util.toastShort(R.string.senten_cannot_done);
				return;
			}
			WallpaperManager wm = WallpaperManager.getInstance(base);
			try {
				wm.setBitmap(bmp);
			} catch (Exception e) {
				Log.d(tag,e.getMessage());
			}						
			if (bmp != null) bmp.recycle();
			Util.toastShort(R.string.senten_proccess_done);
		}
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
	}	

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
		recycleBitmap();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void webResultCallback(String tag, String method,int result, SkyDataMap jo, SkyDataMap param) {
		// Only getUserNumber results are handled. On a non-1 result it shows the server's ErrSt
		// text if present, otherwise a generic network error.
		if (method.equals("getUserNumber")) {
			if (result != 1) {
				if (jo != null && jo.checkSt("ErrSt")) {
					Util.toastShort(jo.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}

	/***********************************************************************
	 * 파일 관리
	 ***********************************************************************/

	private void processImageLoad() {			
		imgfile = getFromLocal(imgseq);
		if (imgfile != null) return;
		// The string resource whose id is urlseq supplies the path, and the sequence number and
		// MNA_CD value are appended to it.
		String uri = doc.git().getHttpHost() + base.getResources().getString(urlseq) + imgseq+"&MNA_CD="+mna_cd;

		BufferedInputStream in = null;
		FileOutputStream out = null;
		try {
			URL server = new URL(uri);
			URLConnection conn = server.openConnection();
			conn.connect();
			String disposition = conn.getHeaderField("content-disposition");
			if (disposition != null) {
				// A content-disposition header containing DEFAULT means no real image. imgfile
				// stays null, so the thread posts LOAD_FAIL and nothing is cached.
				if (disposition.indexOf("DEFAULT") != -1) {
					imgfile = null;
					return;
				}
			}
			in = new BufferedInputStream(conn.getInputStream());					
			imgfile = getChacheFile(imgseq);
			// Any stale file with the same name is removed before writing.
			if (imgfile.exists()) imgfile.delete();
			out = new FileOutputStream(imgfile);					
			byte data[] = new byte[4096];
			int count;
			// read returns -1 at end of stream, which ends the loop.
			while ((count = in.read(data)) > 0) {
				out.write(data, 0, count);
			}					
		} catch (Exception e) {
			// Deletes a partly written file so getFromLocal can never later treat a truncated
			// download as a cached image.
			if (imgfile != null) imgfile.delete();
			imgfile = null;
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {}
		}
	}

	private File getFromLocal(int imgseq) {
		File file = getChacheFile(imgseq);
		if (!file.exists())
			return null;
		return file;
	}

	/**
	 * Both lookup and download use <external files dir>/viewer/img_<seq>, so a finished download
	 * is a cache hit next time. The directory is created on demand.
	 */
	private File getChacheFile(int seq) {
		File dir = base.getExternalFilesDir(null);
		File hdir = new File(dir, "viewer");
		if (!hdir.exists()) hdir.mkdirs();
		return new File(hdir, "img_"+seq);
	}

	private File getToSaveFile() {
		// Null when nothing is loaded. onClick checks imgfile before calling this.
		if (imgfile == null) return null;
		String filename = imgfile.getName();
		if (Util.isGifFile(imgfile)) {
			filename += ".gif";
		} else {
			filename += ".jpg";
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File hdir = new File(dir, "Mania");
		if (!hdir.exists()) hdir.mkdirs();
		return new File(hdir, filename);
	}

}
