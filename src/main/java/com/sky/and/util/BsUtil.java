/*
 * Plays one audio stream at a time through a lazily built shared instance. playBsUrl stops any
 * current stream, strips "/listen.pls" from BS_URL and prepares a MediaPlayer asynchronously while
 * a wait popup shows. onPrepared starts playback, posts an ongoing notification and calls the
 * listener's playStarted. onError and start failures show a toast and go through stopBs, which
 * cancels the notification, calls playStopped, releases the player and clears the stored info. The
 * listener sits in a static field as a weak reference, so it can be collected while playback
 * continues.
 */
package com.sky.and.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.etcs.BsNoti;
import com.sky.and.mania.doc;

import java.lang.ref.WeakReference;

public class BsUtil implements OnPreparedListener,OnErrorListener {

	
	public static final int BS_NOTI_PUT = 21323223;
	
	private SkyDataMap bsinfo = null;
	
	/**
	 * Held weakly so the static field does not keep a listener such as an Activity alive, which
	 * means every use must check get() for null.
	 */
	private static WeakReference<BsPlayInterface> bpi = null;
	
	private static BsUtil instance = null;
	
	private MediaPlayer mp = null;
	
	private String tag = "BsUtil";
	
	public static BsUtil getInstance() {
		if (instance==null)
			instance = new BsUtil();
		return instance;
	}
	
	/**
	 * Matches on BRD_SEQ first, then on CHT_SEQ. For example, a current BRD_SEQ of "7" and a test
	 * map with BRD_SEQ "7" gives true even if CHT_SEQ differs. Returns false while nothing is
	 * stored as playing.
	 */
	public boolean isThis(SkyDataMap testBsInfo ) {
		if (bsinfo==null || testBsInfo==null) return false;
		if ( testBsInfo.checkSt("BRD_SEQ") && bsinfo.isEqual("BRD_SEQ", testBsInfo.getAsString("BRD_SEQ")) ) {
			return true;
		}
		return testBsInfo.checkSt("CHT_SEQ") && bsinfo.isEqual("CHT_SEQ", testBsInfo.getAsString("CHT_SEQ"));
	}
	
	
	/**
	 * <pre>
	 * 설명 : BS_URL 을 재생한다. 재생할 수가 없으면 senten_bsurl_wrong 메시지를 토스트로 띄운다.
	 * </pre>
	 * @param bsInfo
	 */
	public void playBsUrl(SkyDataMap bsInfo  , BsPlayInterface bpi ) {
		// Tears down the previous stream first, so its listener gets playStopped with the old info
		// before bsinfo is replaced.
		stopBs();
		
		bsinfo = bsInfo;
		if (bsinfo==null) return;

		Log.d(tag, bsinfo.toString());
		
		String bsUrl = "";
		if (bsinfo.checkSt("BS_URL")) {
			bsUrl = bsinfo.getAsString("BS_URL").replaceAll("/listen.pls", "");
			Log.d(tag, "음악 유알엘 을 MUS URL 로 " + bsUrl);
			}
		
		Log.d(tag, "음악 유알엘 : " + bsUrl);
		
		// A missing or blank BS_URL shows a warning and leaves nothing stored as playing.
		if (bsUrl.trim().equals("")) {
			Util.toastShort(R.string.senten_bsurl_wrong);
			bsinfo = null;
			return;
		}

		bsUrl += "/";
		
		// The popup stays until onPrepared, onError or the catch block below hides it.
		Util.pushWaitPopup();
		mp = new MediaPlayer();
		try {
			mp.reset(); 
			mp.setDataSource(doc.getApplication(),Uri.parse(bsUrl));
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnPreparedListener(this);
			mp.setOnErrorListener(this);
			// Preparation completes through a callback, so playback starts in onPrepared rather
			// than here.
			mp.prepareAsync();
			// The listener is replaced on every successful setup, and a null argument clears the
			// previous one.
			BsUtil.bpi = null;
			if (bpi!=null)
				BsUtil.bpi = new WeakReference<>(bpi);
		} catch (Exception e) {
			Log.d(tag, "Exception in Playing....");
			Log.d(tag, e.toString());
			// Copied before stopBs clears bsinfo, so the error report still carries the stream
			// data.
			SkyDataMap info = new SkyDataMap();
			info.putAll(bsinfo);
			e.printStackTrace();
			try {
				// Releases the partly set up player, and any failure during this cleanup is
				// ignored.
				stopBs();
			}catch(Exception e1) {
				;
			}
			mp = null;
			Util.toastLong(R.string.senten_bsurl_wrong);
			bsinfo = null;
			Util.hideWaitPopup();
			sendPlayErr(info);
			return;
		} 
	}
	
	
	public void onPrepared(MediaPlayer mp) {
		Log.d(tag, "public void onPrepared(MediaPlayer mp) {");
		Util.hideWaitPopup();
		// If stopBs ran before preparation completed, the field is null and the callback does
		// nothing.
		if (this.mp==null) return;
		try {
			mp.start();
			pushBsNoti(bsinfo);
			if (bpi!=null && bpi.get()!=null) {
				bpi.get().playStarted(bsinfo);
			}
		}catch(Exception e) {
			SkyDataMap info = new SkyDataMap();
			info.putAll(bsinfo);
			Util.toastLong(R.string.senten_bsurl_wrong);
			stopBs();
			sendPlayErr(info);
		}
	}
	
	public void sendPlayErr (SkyDataMap bsErrInfo) {
		
		CommonActivity.getCurrentAct();
	}
	
	/**
	 * Returning false lets MediaPlayer go on to its completion listener, and none is set here.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Util.hideWaitPopup();
		
		SkyDataMap info = new SkyDataMap();
		info.putAll(bsinfo);
		
		Util.toastLong(R.string.senten_bsurl_wrong);
		stopBs();
		
		sendPlayErr(info);
		return false;
	}
	
	/**
	 * <PRE>
	 * 현재 재생중인 bs 를 리턴한다.
	 * </PRE>
	 * @return
	 */
	public SkyDataMap getBs() {
		return bsinfo;
	}
	
	/**
	 * With nothing playing, this only cancels the notification and clears bsinfo, and the listener
	 * gets playStopped only while info is set.
	 */
	public void stopBs() {
		clearBsNoti();
		if (bpi!=null && bpi.get()!=null && bsinfo!=null) {
			bpi.get().playStopped(bsinfo);
		}
		if (mp!=null) {
			if (mp.isPlaying())
				mp.stop();
			mp.release();
			mp = null;
		}
		bsinfo = null;
	}

	/**
	 * Posts the notification under the id BS_NOTI_PUT with TIT as its text. Tapping it opens
	 * BsNoti with the stream info serialized under "bs", and FLAG_CANCEL_CURRENT makes sure that
	 * extra is the current one.
	 */
	public void pushBsNoti (SkyDataMap bsinfo) {
		
		Application app = doc.getApplication();
		NotificationManager mNM = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(app,  BsNoti.class);
		intent.putExtra("bs", bsinfo.toTransString());

		PendingIntent pi = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification mNoti = new NotificationCompat.Builder(app)
		    .setContentTitle(Util.getString(R.string.phase_mania_bs))
		    .setContentText(bsinfo.getAsString("TIT"))
		    .setSmallIcon(R.drawable.noti_mania_tlk)
		    .setAutoCancel(false)
		    .setContentIntent(pi)
		    .build();
		// FLAG_NO_CLEAR stops the user from swiping it away, so clearBsNoti is what removes it.
		mNoti.flags |= Notification.FLAG_NO_CLEAR;
		mNM.notify(BS_NOTI_PUT, mNoti);
		
	}
	
	public void clearBsNoti() {
		Application app = doc.getApplication();
		NotificationManager mNM = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(BS_NOTI_PUT);
	}
	
	
	
	
}
