/*
 * Single callback a view or adapter calls with a SkyEvent.
 */
package com.sky.and.event;

public interface OnSkyListener {
	public void OnSkyEvent(SkyEvent e);
}
