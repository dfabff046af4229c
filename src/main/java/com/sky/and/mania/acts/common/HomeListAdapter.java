/*
 * Feeds the home screen list with fixed header, notice-header and menu rows placed around the
 * notice entries. genSource rebuilds the single source list in that order. getView returns the
 * three fixed rows as views supplied by Home and inflates one row for each notice, whose taps go
 * to the registered OnSkyListener.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

public class HomeListAdapter extends BaseAdapter {
	public 	String tag 			= getClass().getName();
	private Home base			= null;
	private SkyDataList source	= new SkyDataList();
	private OnSkyListener osl	= null;
	public HomeListAdapter(Home base) {
		this.base = base;
	}
	/**
	 * The order is TOP, NOTI_TOP, each notice, then MENU, so the count is the number of notices
	 * plus three; with two notices, positions 2 and 3 are notices and 4 is the menu. A WHAT key is
	 * added to each notice map that is passed in.
	 */
	private void genSource(SkyDataList list) {
		source.clear();
		SkyDataMap one = new SkyDataMap();
		one.put("WHAT", "TOP");
		source.add(one);
		
		one = new SkyDataMap();
		one.put("WHAT", "NOTI_TOP");
		source.add(one);
		for(int i = 0; i < list.size(); i++) {
			list.get(i).put("WHAT", "NOTI_DATA");
			source.add(list.get(i));
		}
		one = new SkyDataMap();
		one.put("WHAT", "MENU");
		source.add(one);
		notifyDataSetChanged();
	}
	public SkyDataList getSource() {
		return source;
	}
	public void setOnSkyListener(OnSkyListener l) {
		this.osl = l;
	}
	@Override
	public int getCount() {
		return source.size();
	}
	public void setList(SkyDataList list) {
		this.genSource(list);
	}
	public void removeAll() {
		// Leaves only the three fixed rows.
		this.genSource(new SkyDataList());
	}
	@Override
	public Object getItem(int position) {
		return source.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int cpos, View cview, final ViewGroup parent) {
		final SkyDataMap one = (SkyDataMap)getItem(cpos);		
		if (one.isEqual("WHAT", "TOP")){
			return base.getTopView();
		} if (one.isEqual("WHAT", "NOTI_TOP")){//공지를 확인한다.
			return base.getNotiButton();
		} if (one.isEqual("WHAT", "MENU")){//메뉴를 확인한다.
			return base.getMenuView();
		}
		//none of them met
		View v = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_notice_row, null);
		View lay = v.findViewById(R.id.layRow);
		TextView tvTit = (TextView)v.findViewById(R.id.tvTit);
		TextView tvTime= (TextView)v.findViewById(R.id.tvTime);
		tvTit.setText("\u00B7"+"  "+one.getAsString("TIT"));
		// Uses REG_DTM_ST_GLB when it holds text and otherwise falls back to REG_DTM_ST.
		if(one.checkSt("REG_DTM_ST_GLB"))
			tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST_GLB")));
		else
			tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST")));
		lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vv) {
				// Passes the list, the tapped view, the position and the notice map; nothing
				// happens if no listener is set.
				SkyEvent eve = new SkyEvent(parent, vv, cpos, one);
				if(osl != null)
					osl.OnSkyEvent(eve);
			}
		});
		return v;
	}
}
