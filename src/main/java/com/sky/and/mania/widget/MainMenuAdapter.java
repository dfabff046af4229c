/*
 * Holds menu rows as SkyDataMap entries and renders every one of them into a given LinearLayout
 * each time the list changes, instead of recycling views the way a list adapter does. Each row
 * shows the MNU_NM title and an optional badge, plus an icon for one menu class only. Tapping a
 * row hands its whole map to CommonActivity.mainMenuAction.
 */
package com.sky.and.mania.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.util.Util;

public class MainMenuAdapter {
	public String tag = this.getClass().getName();
	private CommonActivity base;
	private SkyDataList source = new SkyDataList();
	private LinearLayout parent = null;

	public MainMenuAdapter(CommonActivity base, LinearLayout parent) {
		this.base = base;
		this.parent = parent;
	}

	/**
	 * Returns the first row whose MNU_CLS equals clsString, or null when no row matches.
	 */
	public SkyDataMap getClassMenu(String clsString) {
		for(int i=0; i< source.size(); i++) {
			SkyDataMap row = source.get(i);
			if(row.isEqual("MNU_CLS", clsString))
				return source.get(i);
		}
		return null;
	}
	
	public int getCount() {
		return source.size();
	}
	
	/**
	 * Clearing first means addAll rebuilds the views once, holding only the new rows.
	 */
	public void setList(SkyDataList source) {
		this.source.clear();
		this.addAll(source);
	}
	
	public void removeAll() {
		this.source.clear();

		this.rebuildView();
	}
	
	public void addAll(SkyDataList source) {
		this.source.addAll(source);
		this.rebuildView();
	}
	
	/**
	 * Every row view is created anew. With no parent nothing is drawn, and an empty list leaves
	 * the parent empty.
	 */
	public void rebuildView() {
		if(parent == null) return;
		
		parent.removeAllViews();
		
		if(getCount() == 0) return;
		
		for(int i=0; i<getCount(); i++) {
			View v = getView(i);
			parent.addView(v);
		}
	}

	/**
	 * An empty list yields a new, empty map instead of an item, so getView still has a map to
	 * read.
	 */
	public Object getItem(int position) {
		if(source == null || source.size() == 0)
			return new SkyDataMap();
		return source.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position) {
		LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_main_menu, null);
		final SkyDataMap one = (SkyDataMap) getItem(position);
		
		View layButton = row.findViewById(R.id.layButton);
		TextView tvText = (TextView) row.findViewById(R.id.tvMenu);
		ImageView ivIcon = (ImageView) row.findViewById(R.id.ivMenu);
		TextView tvBadge = (TextView) row.findViewById(R.id.tvBadge);

		tvText.setText(Util.getString(one.getAsString("MNU_NM")));
		// A badge both shows its text and switches the title to the badge color.
		if(one.checkSt("badge")) {
			tvBadge.setVisibility(View.VISIBLE);
			tvBadge.setText(one.getAsString("badge"));
			tvText.setTextColor(base.getResources().getColor(R.color.slide_main_menu_b));
		} else {
			tvBadge.setVisibility(View.GONE);
			tvText.setTextColor(base.getResources().getColor(R.color.slide_main_menu_n));
		}

		if(one.isEqual("MNU_CLS", "com.sky.and.mania.acts.cas.Point")) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.ico_memu_point);
		} else ivIcon.setVisibility(View.GONE);

		// The listener captures this row's map, so a click acts on the data the row was built
		// from.
		layButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				base.mainMenuAction(one);
			}
		});
		
		return row;
	}
}
