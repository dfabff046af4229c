/*
 * Declares what a chat list source must support: appending or replacing SkyDataList entries,
 * swapping one SkyDataMap, reading the last entry, and a has-more flag.
 */
package com.sky.and.mania.acts.chat;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;

public interface ChatListInterface {
	public void addAll(SkyDataList list);
	public void setList(SkyDataList list);
	public void notifyDataSetChanged();
	public SkyDataList getSource();
	public SkyDataMap getLastThing();
	public void replaceOne(SkyDataMap map);
	public void setOnSkyListener(OnSkyListener listner);
	public boolean getHasMore();
	public void setHasMore(boolean hasMore);
}
