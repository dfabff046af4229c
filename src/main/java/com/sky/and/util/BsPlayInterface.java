/*
 * Callback that BsUtil notifies when stream playback starts or stops.
 */
package com.sky.and.util;

import android.content.Context;

import com.sky.and.data.SkyDataMap;

public interface BsPlayInterface {

	public void playStarted (SkyDataMap data);
	public void playStopped (SkyDataMap data);
	
	public Context getContext();
	
}
