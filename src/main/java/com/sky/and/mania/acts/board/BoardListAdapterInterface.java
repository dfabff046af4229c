/*
 * Declares the contract a board list adapter offers: access to its SkyDataList source, display
 * toggles, paging state, a listener hook, and ways to set, append, clear, delete or replace
 * entries.
 */
package com.sky.and.mania.acts.board;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;

public interface BoardListAdapterInterface {

	public SkyDataList getSource();

	public void setShowKnd(boolean showKnd);

	public void setShowDtm(boolean showDtm);

	public int getLastSeq();

	public SkyDataMap getLastOne();

	public void setHasMore(boolean hasmore);

	public boolean getHasMore();

	public void setOnSkyListener(OnSkyListener osl);

	public void setDirection(int direction);

	public void setList(SkyDataList addlist);

	public void removeAll();

	public void addAll(SkyDataList addlist);

	/**
	 * Takes the board sequence as a String, while getLastSeq returns an int.
	 */
	public void deleteOne_brdseq(String brd_seq);

	public void replaceBrd(SkyDataMap newBrd);

}
