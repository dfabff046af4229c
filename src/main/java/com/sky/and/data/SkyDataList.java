package com.sky.and.data;

import java.util.ArrayList;

/*
 * SkyDataList : rows of SkyDataMap (server lists, DB result sets, menus); its trans string is the list form
 * written at the top of SkyDataMap.
 */
public class SkyDataList extends ArrayList<SkyDataMap> {
	private int resultCode=0;

	public SkyDataMap getAsMap(int idx) { return get(idx); }

	public int getResultCode() { return resultCode; }
	public void setResultCode(int code) { resultCode=code; }

	public String toTransString() {
		StringBuilder sb=new StringBuilder();
		SkyDataMap.writeList(sb, this);
		return sb.toString();
	}
	// replaces the rows of this list by the list written in st (null or blank: left empty)
	public void parseFromTransSt(String st) {
		clear();
		if(st==null || st.trim().length()==0) return;
		SkyDataMap.Parser p=new SkyDataMap.Parser(st);
		p.readList(this);
		p.end();
	}
}
