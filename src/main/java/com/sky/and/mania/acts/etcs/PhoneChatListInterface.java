/*
 * Shared contract for both phone-chat list adapters, so callers can fill, clear, read and listen
 * to either one.
 */
package com.sky.and.mania.acts.etcs;

import com.sky.and.data.SkyDataList;
import com.sky.and.event.OnSkyListener;

public interface PhoneChatListInterface {
	public void setList(SkyDataList source);
	public void removeAll();
	public void addAll(SkyDataList source);
	public SkyDataList getSource();
	public void setOnSkyListener(OnSkyListener osl);
}
