/*
 * Pairs a video id with a weakly held ImageView, so a queued entry does not keep the view alive.
 * getIv returns null once the view is collected.
 */
package com.sky.and.widgets;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * YoutubeInfoLoader 의 대기열 항목 : 유튜브 영상 아이디와 썸네일을 넣을 ImageView
 */
public class YoutubeInfoData {
	private String movid = null;
	private WeakReference<ImageView> iv = null;

	public YoutubeInfoData(String movid, ImageView iv) {
		this.movid = movid;
		this.iv = new WeakReference<ImageView>(iv);
	}

	public String getMovid() {
		return movid;
	}

	public void setMovid(String movid) {
		this.movid = movid;
	}

	public ImageView getIv() {
		return iv.get();
	}

	public boolean isThisIv(ImageView view) {
		return iv.get() == view;
	}
}
