/*
 * Shows one image named by the intent extras and lets the user share it, save it to the gallery or
 * set it as wallpaper. When the activity resumes, it reuses a cached copy in the app's external
 * "viewer" directory unless RELOAD_YN is "Y". Otherwise it downloads the image on a worker thread
 * into that cache. The worker reports LOAD_OK or LOAD_FAIL to a main-thread handler, which hides
 * the wait popup and draws the image. The fields imgfile and type carry the loaded image between
 * these steps, and onNewIntent clears them so the next onResume loads the new image.
 */
package com.sky.and.mania.acts;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;
import com.sky.and.widgets.AnimatedGifImageView;
import com.sky.and.widgets.ViewTouchImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ActImageViewer extends Activity implements View.OnClickListener {

	private String tag = "ActImageViwer";
	
	private ImageView butX 	= null;
	private ViewTouchImage ivImage 	= null;
	private AnimatedGifImageView ivGifImage 	= null;	
	
	private String url			= null;	// 시작 기사 URL
	private String mna_cd		= null;	// 시작 메니아 코드
	private String key			= null;	// 시작 기사 키
	
	private boolean reload		= false; // 리로딩 여부.
	private Handler mHandler 	= null;
	private File imgfile		= null;	 // 이미지 파일
	/**
	 * Set lazily by setImageToView on first display and reset to 0 by onNewIntent, so each new
	 * image's format is decided once.
	 */
	private int type			= 0;	// 0: 미정, 1: 비트멥, 2: GIF
	
	
	// 핸들러 메세지
	final static int LOAD_OK	=  1;
	/**
	 * Only these two values are sent, by the download thread in onResume; any other value would
	 * also take the failure branch.
	 */
	final static int LOAD_FAIL	= -1;	

	protected boolean isCanBeforeLogin() 
	{
		return true;	// 윈도우 이전에 로그인이 진행 될 수 있는가?
	}
	
	public boolean aliveOrDie()
	{
		return true;	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		url = getIntent().getStringExtra("URL");
		mna_cd = getIntent().getStringExtra("MNA_CD");
		key = getIntent().getStringExtra("KEY");
		// Only the exact string "Y" forces a fresh download; a missing extra or any other value
		// lets onResume use the cached file.
		reload = "Y".equals(getIntent().getStringExtra("RELOAD_YN")); 
		
		// Built on the main thread, so handleMessage runs on the UI thread, where setImageToView
		// may touch the views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) 
			{
				Util.hideWaitPopup();
				
				if(msg.what == LOAD_OK) {					
					setImageToView();
						
				} else {
					Util.toastLong(R.string.senten_cannot_done);
				}				
			}
		};
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so the getIntent calls below read the new extras.
		setIntent(intent);
		type = 0;
		url = getIntent().getExtras().getString("URL");
		mna_cd = getIntent().getExtras().getString("MNA_CD");
		key = getIntent().getExtras().getString("KEY");
		// Clearing imgfile lets the onResume that follows get past its already-loaded check and
		// load the new image.
		imgfile = null;
		
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) 
			{
				Util.hideWaitPopup();
				if(msg.what == LOAD_OK) {
					setImageToView();
						
				} else {
					Util.toastLong(R.string.senten_cannot_done);
				}				
			}
		};
		
		setUpData();		
	}	

	// 이미지를 View로 연결함.
	public void setImageToView()
	{
		// GIF 여부를 설정한다.
		if(type == 0) {						
			// The choice between the two views comes from Util.isGifFile on the file, not from the
			// URL. Later calls for the same image skip this block and reuse type.
			if(Util.isGifFile(imgfile)) {
				type = 2;
				ivGifImage.setVisibility(View.VISIBLE);
				ivImage.setVisibility(View.GONE);				
			} else {
				type = 1;
				ivGifImage.setVisibility(View.GONE);
				ivImage.setVisibility(View.VISIBLE);				
			}			
		}
		
		if(type == 1) {			
			// decodeFile returns null for undecodable data, which leaves the view blank.
			Bitmap bitmap = BitmapFactory.decodeFile(imgfile.getAbsolutePath());
			ivImage.setImageBitmap(bitmap);
		} else if(type == 2) {
			try {
				ivGifImage.setAnimatedGif(imgfile.getAbsolutePath(), AnimatedGifImageView.TYPE.FIT_CENTER);
				
			} catch (Exception e) {					
				e.printStackTrace();
			}	
		}
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();		
	}

	private void setUpLayout() 
	{
		setContentView(R.layout.act_image_view);
		butX			= (ImageView) findViewById(R.id.butX);
		ivImage			= (ViewTouchImage) findViewById(R.id.ivImage);
		ivGifImage		= (AnimatedGifImageView) findViewById(R.id.ivGifImage);
		
		// 리스너 설정
		butX.setOnClickListener(this);
		findViewById(R.id.butBkg).setOnClickListener(this);
		findViewById(R.id.butDownload).setOnClickListener(this);
		findViewById(R.id.butShare).setOnClickListener(this);
	}

	private void setUpData() 
	{	
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if(url == null) return;
		
		// Already loaded, for example when returning from the share chooser, so nothing is fetched
		// or redrawn.
		if(imgfile != null) return;
		
		if(!reload) {
			imgfile = getFromLocal(key, mna_cd);	// 로컬 디렉토리로 부터 이미지 얻기.
		}
		
		if(imgfile != null){
			// 캐시 된 파일을 이미지로 뿌림.
			setImageToView();
			
		} else {		
			// 파일이 없으면 네트워크로 부터 이미지 얻기
			Util.pushWaitPopup();
			Thread thr = new Thread() {
				@Override
				public void run() 
				{
					// processImageLoad sets imgfile itself, so after it returns a non-null imgfile
					// means the cache file was written.
					processImageLoad();
					if(imgfile != null){
						Message msg = Message.obtain(mHandler, LOAD_OK);
						mHandler.sendMessage(msg);					
					} else {
						Message msg = Message.obtain(mHandler, LOAD_FAIL);
						mHandler.sendMessage(msg);
					}
				}					
			};
			thr.start();
		}	
		setUpData();
	}
	
	
	@Override
	public void onClick(View v) 
	{
		final int id = v.getId();
		if(id == R.id.butX) {
			finish();
			
		} else if(id == R.id.butShare) {
			// Share, save and wallpaper all act on the cached file, so each does nothing until a
			// load has succeeded.
			if(imgfile == null) return;
			
			Intent share = new Intent(Intent.ACTION_SEND);
			Uri shareUri = Util.getUriFromFile(this, imgfile);
			share.setData(shareUri);
			share.setType(Util.isGifFile(imgfile) ? "image/gif" : "image/jpeg");						
			share.putExtra(Intent.EXTRA_STREAM, shareUri);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(share, "Share Image"));
			
		} else if(id == R.id.butDownload) {	
			if(imgfile == null) return;
			try {				
				// For a cached JPEG named "img_7_AB" this copies it to
				// Pictures/Mania/img_7_AB.jpg, whose path is then registered with the MediaStore
				// below.
				File save = getToSaveFile();		
				Util.copyFile(imgfile, save);
				String type = "jpeg";	// 확장자 타입
				if(Util.isGifFile(imgfile)) {
					type = "gif";
				}
				
				String filePath =  save.getAbsolutePath();
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, imgfile.getName());
				values.put(MediaStore.Images.Media.DESCRIPTION, getResources().getString(R.string.app_name));
				values.put(MediaStore.Images.ImageColumns.DATA, filePath);
				values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
				values.put(MediaStore.Images.Media.MIME_TYPE,"image/" + type);
				getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Util.toastShort(R.string.senten_proccess_done);		
			} catch(Exception e) {
			}
			
		} else if(id == R.id.butBkg) {	
			if(imgfile == null) return;
			Bitmap bitmap = BitmapFactory.decodeFile(imgfile.getAbsolutePath());
			WallpaperManager wm = WallpaperManager.getInstance(this);
		    try {
		    	wm.setBitmap(bitmap);
		    	
		    } catch(Exception e){
		    	Log.d(tag, e.getMessage());
		    }
		    // The decoded bitmap is used only for the wallpaper call, so its memory is released
		    // right after.
		    if(bitmap != null) bitmap.recycle();
		    Util.toastShort(R.string.senten_proccess_done);
		}
	}
	
	private void processImageLoad() 
	{
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
							
			URL url = new URL(this.url);	// URL
			final URLConnection ucon = url.openConnection();		
			ucon.connect();				
		    // A content-disposition header containing "DEFAULT" means there is no real image.
		    // Returning with imgfile null makes onResume send LOAD_FAIL.
		    final String headerField = ucon.getHeaderField("content-disposition");
		    if(headerField != null){				    	
		    	if(headerField.indexOf("DEFAULT") != -1){
		    		imgfile = null;
		    		return ;
		    	}
		    }
			// The stream is opened before the cache path is resolved, so the finally block closes
			// it even when the path is rejected.
			bis = new BufferedInputStream(ucon.getInputStream());
			imgfile = getChacheFile(key, mna_cd);
			if(imgfile == null) {
				return;
			}
			// Removes any older copy, as in a reload, so the new download replaces it.
			if(imgfile.exists()) {
				imgfile.delete();
			}
			fos = new FileOutputStream(imgfile);
			final byte[] buff = new byte[4096];
			while(true) { 
				int read = bis.read(buff);
				// The loop stops at end of stream (-1) and also on a zero-length read.
				if(read <= 0)  break;
				fos.write(buff, 0, read);
			}
			
		} catch(Exception e) {
			// A partly written file is deleted so getFromLocal never treats it as a cached image.
			if(imgfile != null) imgfile.delete();
			imgfile = null;
			e.printStackTrace();
			
		} finally {			
			try {
				if(bis != null) bis.close();
				if(fos != null) fos.close();
			} catch(Exception e) {}
		}		
	}
	
	/**
	 * 
	 * 볼 수 있는 파일이 있으면 얻어온다.
	 */
	private File getFromLocal(String key, String mna_cd)
	{
		File file = getChacheFile(key, mna_cd);
		// A null path, from a rejected key or code, counts the same as a file that was never
		// downloaded.
		if(file == null || !file.exists()) return null;
		return file;		
	}
	
	// 캐시 파일 얻기
	private File getChacheFile(String key, String mna_cd)
	{
		File dir = getExternalFilesDir(null);
		final File viewerDir = new File(dir, "viewer");
		if(!viewerDir.exists()) viewerDir.mkdirs();
		// With key "7" and mna_cd "AB" the name is img_7_AB. Both values are intent extras, so
		// they may contain path segments.
		final File file = new File(viewerDir, "img_" + key + "_" + mna_cd);
		// Rejects names that resolve outside the viewer directory, for example a key of "../x".
		if(!isInsideDir(viewerDir, file)) return null;
		return file;
	}
	
	// 파일이 디렉토리 안에 있는지 확인
	private boolean isInsideDir(File dir, File file)
	{
		try {
			// The trailing separator keeps a sibling such as ".../viewer2/img" from matching the
			// prefix ".../viewer".
			final String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch(IOException e) {
			return false;
		}
	}
	
	// 저장할 파일 얻기
	private File getToSaveFile()
	{
		// onClick checks imgfile before calling this, so the null result is not reached from
		// there.
		if(imgfile == null) return null;
		String name = imgfile.getName();
		String preFix = "";
		if(Util.isGifFile(imgfile)) {
			preFix = ".gif";
		} else {
			preFix = ".jpg";
		}		
		name += preFix;		
		// Saved copies go to the shared Pictures directory under Mania, not to the app's private
		// cache.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File viewerDir = new File(dir, "Mania");
		if(!viewerDir.exists()) viewerDir.mkdirs();		
		return new File(viewerDir, name);				
	}
	
}
