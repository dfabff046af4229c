/*
 * Orders SkyDataMap entries by parsing one key's string value as a double; ord 0 sorts ascending
 * and any other ord sorts descending.
 */
package com.sky.and.mania.acts.util;

import com.sky.and.data.SkyDataMap;

import java.util.Comparator;

public class MapCompareAsFloat implements Comparator<SkyDataMap>
{	
	private String tag = "MapCompareAsFloat";
	private String key = "";
	private int ord = 0;
	
	public MapCompareAsFloat(String key,int ord)
	{
		this.key = key;
		this.ord = ord;
	}
	
	@Override
	public int compare(SkyDataMap arg0, SkyDataMap arg1) {
		
		if(ord == 0)
		{
			return (new Double(Double.parseDouble(arg0.getAsString(key)))).compareTo(new Double(Double.parseDouble(arg1.getAsString(key)) )) ;
		}
		else
		{
			// Double.compareTo yields exactly -1, 0 or 1, so swapping those values reverses the
			// order; for 2.5 against 1.0 this returns -1, putting 2.5 first.
			if((new Double(Double.parseDouble(arg0.getAsString(key)))).compareTo(new Double(Double.parseDouble(arg1.getAsString(key)) )) == 1)
			{
				return -1;
			}
			else if((new Double(Double.parseDouble(arg0.getAsString(key)))).compareTo(new Double(Double.parseDouble(arg1.getAsString(key)) )) == -1)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}
}
