/*
 * Holds one pending image request for ChangImgLoader: the cache key, the target view, the URL
 * resource id, the callback and a size limit for decoding. The view is held through a
 * WeakReference, and isThisView compares by identity. For RAW_URL requests the key is a hash, and
 * the full address is kept separately in rawurl.
 */
package com.sky.and.util;

import android.view.View;

import java.lang.ref.WeakReference;

public class ChangImgData {
	private String imgkey = null;
	private WeakReference<View> view = null;
	private int urlid = -1;
	/**
	 * Long-side size passed to Util.getBitMapFromfileByLong, and 0 when it comes from the short
	 * addToList overload.
	 */
	private int longsize = 0;
	private String rawurl = null;
	private ChangImgLoaderInterface cili = null;
	public ChangImgData (String imgkey,WeakReference<View> view,int urlid , ChangImgLoaderInterface cili , int longsize) {
		this.imgkey = imgkey;
		this.view = view;
		this.urlid = urlid;
		this.cili = cili;
		this.longsize = longsize;
	}
	public String getRawurl() {
		return rawurl;
	}
	public void setRawUrl(String rawurl) {
		this.rawurl = rawurl;
	}

	public int getLongsize() {
		return longsize;
	}
	public WeakReference<View> getView() {
		return view;
	}
	public int getUrlId() {
		return urlid;
	}
	public boolean isThisView(View view) {
		if (this.view==null) return false;
		return this.view.get() == view;
	}
	public String getImgkey() {
		return imgkey;
	}
	
	public void setImgKey(String key) {
		imgkey = key;
	}
	
	public ChangImgLoaderInterface getCili() {
		return cili;
	}
	public void setCili(ChangImgLoaderInterface cili) {
		this.cili = cili;
	}
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("IMGkey:"+imgkey);
		if (view!=null) {
			if (view.get()!=null) {
				buf.append(":"+view.get().getClass().getName());
			}
		}
		return buf.toString();
	}
}
