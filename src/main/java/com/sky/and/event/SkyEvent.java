package com.sky.and.event;

import android.view.View;

/*
 * What a view or adapter hands to its OnSkyListener: obj = the view that sends it (list, row, widget),
 * objValue = the clicked view, intValue = position or view id, extraValue = the row data (SkyDataMap).
 */
public class SkyEvent {
	public View obj=null;
	public int intValue=0;
	public Object objValue=null;
	public Object extraValue=null;

	public SkyEvent(View obj, int intValue, Object extraValue) {
		this.obj=obj;
		this.intValue=intValue;
		this.extraValue=extraValue;
	}
	public SkyEvent(View obj, Object objValue, int intValue) {
		this.obj=obj;
		this.objValue=objValue;
		this.intValue=intValue;
	}
	public SkyEvent(View obj, Object objValue, int intValue, Object extraValue) {
		this.obj=obj;
		this.objValue=objValue;
		this.intValue=intValue;
		this.extraValue=extraValue;
	}
}
