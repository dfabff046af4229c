/*
 * Orders SkyDataMap entries by one key's int value; unlike the float comparator, ord 0 sorts
 * descending and any other ord sorts ascending.
 */
package com.sky.and.mania.acts.util;

import com.sky.and.data.SkyDataMap;

import java.util.Comparator;

public class MapCompareAsInt implements Comparator<SkyDataMap>
{
	private String tag = "MapCompareAsInt";
	private String key = "";
	private int ord = 0;
	
	public MapCompareAsInt(String key,int ord)
	{
		this.key = key;
		this.ord = ord;
	}
	
	@Override
	public int compare(SkyDataMap arg0, SkyDataMap arg1) {

		// For values 5 and 3 with ord 0, this returns -1, so 5 sorts before 3.
		if(arg0.getAsInt(key)>arg1.getAsInt(key))
		{
			if(ord == 0)
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
		else if(arg0.getAsInt(key)==arg1.getAsInt(key))
		{
			return 0;
		}
		else
		{
			if(ord == 0)
			{
				return 1;
			}
			else
			{
				return -1;
			}
		}
	}
}
