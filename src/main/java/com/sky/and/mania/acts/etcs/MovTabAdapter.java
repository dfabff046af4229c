/*
 * Lays a flat list of entries out as a grid inside a list view, where each adapter row holds up to
 * itemperrow entries. The per-row count comes from the screen width in dp and is clamped to
 * between 2 and 10. setList, addAll and removeAll change the flat source and notify the view,
 * while getCount and getItem slice that source into rows. getView fills a row's fixed cell
 * layouts, wires clicks to the listener with the entry's flat index, and passes each entry's "id"
 * and thumbnail view to YoutubeInfoLoader.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;
import com.sky.and.widgets.YoutubeInfoLoader;

public class MovTabAdapter extends BaseAdapter {
	public String tag = getClass().getName();
	/**
	 * Also the size of the cell array built from lay1..lay10 in getView, so itemperrow must never
	 * exceed it.
	 */
	private static final int MAX_IMG_NUM  	= 10;
	private static final int PREFER_WIDTH 	= 150; 
	private int itemperrow 				= MAX_IMG_NUM;
	
	private SkyDataList source = new SkyDataList();
	private Context 	base = null;
	
	private OnSkyListener skyListener = null;
	
	public void setOnSkyListener(OnSkyListener listener) {
		this.skyListener = listener;
	}
	
	public MovTabAdapter(Context context) {
		this.base = context;
		
		int direct = base.getResources().getConfiguration().orientation;
		setDirection(direct); 
	}
	
	public void setDirection(int direct) {
		// The width is read fresh from the screen, e.g. 480 dp / 150 = 3 cells; a result below 2
		// becomes 2 and one above 10 becomes 10.
		int dwidth = Util.getScreenWidthDp(base);
		int divid = dwidth/ PREFER_WIDTH;
		
		if (divid < 2) {
			divid = 2;
		}
		
		if (divid > MAX_IMG_NUM) {
			divid = MAX_IMG_NUM;
		}
		
		itemperrow = divid;
	}

	@Override
	public int getCount() {
		int cnt = 0;
		
		if (source != null && source.size() != 0) {
			// Ceiling division: 23 entries at 3 per row gives 7 full rows plus one partial row, so
			// 8.
			if (source.size() % itemperrow == 0) {
				return (source.size()/itemperrow);
			} else {
				return ((source.size()/itemperrow) + 1);
			}
		}
		
		return cnt;
	}
	
	public int getSourceCount() {
		int cnt = 0;
		
		if (source != null && source.size() != 0) {
			cnt = source.size();
		} 
		
		return cnt;
	}
	

	public void setList(SkyDataList list) {
		source.clear();
		addAll(list);		
	}
	
	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList data) {
		source.addAll(data);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns a new list of the entries for one row; the last row may be shorter, e.g. idx 7 with
	 * 3 per row and 23 entries yields entries 21 and 22 only.
	 */
	@Override
	public Object getItem(int idx) {
		SkyDataList rows = new SkyDataList();
		
		for (int i = (idx * itemperrow); i < (idx * itemperrow) + itemperrow; i++) {
			if (source.size() > i) {
				rows.add(source.get(i));
			}
		}
		
		return rows;
	}

	@Override
	public long getItemId(int position) {
		if (source == null || source.size() == 0) {
			return 0;
		} else {
			return position;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		final View clickView = parent;
		
		if (convertView == null) {
			LayoutInflater  inf = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			convertView = inf.inflate(R.layout.row_movetab, null);
		}
				
		final SkyDataList rows = (SkyDataList) getItem(position);
		
		LinearLayout[] lays = new LinearLayout[MAX_IMG_NUM];
		lays[0] 		 	= (LinearLayout) convertView.findViewById(R.id.lay1);
		lays[1] 		 	= (LinearLayout) convertView.findViewById(R.id.lay2);
		lays[2] 		 	= (LinearLayout) convertView.findViewById(R.id.lay3);
		lays[3] 		 	= (LinearLayout) convertView.findViewById(R.id.lay4);
		lays[4] 		 	= (LinearLayout) convertView.findViewById(R.id.lay5);
		lays[5] 		 	= (LinearLayout) convertView.findViewById(R.id.lay6);
		lays[6] 		 	= (LinearLayout) convertView.findViewById(R.id.lay7);
		lays[7] 		 	= (LinearLayout) convertView.findViewById(R.id.lay8);
		lays[8] 		 	= (LinearLayout) convertView.findViewById(R.id.lay9);
		lays[9] 		 	= (LinearLayout) convertView.findViewById(R.id.lay10);
		
		// A recycled row may have been built with a different per-row count, so cells past the
		// current count are set to GONE and take no width.
		if (itemperrow < lays.length) {
			for (int i = itemperrow; i < lays.length; i++) {
				lays[i].setVisibility(View.GONE);
			}
		} else {
			for (int i = itemperrow; i < lays.length; i++) {
				lays[i].setVisibility(View.VISIBLE);
			}			
		}
		
		// Cells inside the count but without an entry, as on the last row, are INVISIBLE so they
		// keep their space and stay aligned with the cells of full rows.
		for (int i = 0; i < itemperrow; i++) {
			if (rows.size() > i) {
				lays[i].setVisibility(View.VISIBLE);
			} else {
				lays[i].setVisibility(View.INVISIBLE);
			}
		}		
		
		for (int k = 0; k < rows.size(); k++) {
			final SkyDataMap one = rows.get(k);
			
			// Inside each cell, the image and title are found by view tag rather than by id.
			ImageView ivImg = (ImageView)	lays[k].findViewWithTag("ivImg");
			TextView  tvTit = (TextView)	lays[k].findViewWithTag("tvTit");
			
			tvTit.setText(one.getAsString("title"));
			
			// Converts to the index in the flat source, e.g. row 2, cell 1 at 3 per row gives 7.
			final int cpos = (itemperrow * position) + k;
			
			lays[k].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SkyEvent event = new SkyEvent(clickView, v, cpos, one);
					// The listener is read at click time, so one set after the rows are built
					// still receives events.
					if (skyListener != null) { skyListener.OnSkyEvent(event); }
				}
			});
			
			YoutubeInfoLoader.getInstance().addToList(one.getAsString("id"), ivImg);
		}
		
		return convertView;
	}
	
}
