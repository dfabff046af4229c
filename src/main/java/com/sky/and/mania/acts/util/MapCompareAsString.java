/*
 * Orders SkyDataMap entries lexicographically by one key's string value, ascending when ord is 0
 * and reversed by negating compareTo for any other ord. As a string comparison, "10" sorts before
 * "9".
 */
package com.sky.and.mania.acts.util;

import com.sky.and.data.SkyDataMap;

import java.util.Comparator;

public class MapCompareAsString implements Comparator<SkyDataMap>
{
	private String tag = "MapCompareAsString";
	private String key = "";
	private int ord = 0;
	
	public MapCompareAsString(String key,int ord)
	{
		this.key = key;
		this.ord = ord;
	}
	
	@Override
	public int compare(SkyDataMap arg0, SkyDataMap arg1) {

		if(ord == 0)
		{
			return arg0.getAsString(key).compareTo(arg1.getAsString(key));
		}
		else
		{
			return arg0.getAsString(key).compareTo(arg1.getAsString(key))*-1;
		}
	}
}
