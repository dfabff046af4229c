/*
 * Sets out what list screens need from a user-list adapter: a more-rows flag, a listener, list
 * replacement and edits, removing a user by key, and reading the last row or its order value.
 */
package com.sky.and.mania.acts.nmc;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;

public interface NmcUserListAdaterInterface {
	
	public void setHasMore(boolean hasMore);
	public boolean getHasMore();
	public void setOnSkyListener(OnSkyListener listener);
	
	public void setList(SkyDataList temp_source);
	public void removeAll();
	public void addAll(SkyDataList temp_source);
	public void notifyDataSetChanged();
	public void removeUser(String usr_seq);
	
	public void setDirection(int direction);
	public SkyDataList getSource();
	public String getLastOrd();
	public SkyDataMap getLastOne();
}
