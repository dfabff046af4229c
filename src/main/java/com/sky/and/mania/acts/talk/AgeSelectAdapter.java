/*
 * Backs a ListView of age codes with a list of data maps in which the selected row is flagged by
 * SELECT_YN equal to "Y". That row is drawn large in the context colour with a formatted label,
 * and the other rows show their bare CD value in a weaker colour. A row tap is forwarded to the
 * registered OnSkyListener as a SkyEvent carrying the ListView, the tapped view and the row
 * position. The owner updates the flag, then reads the result back through getSelectedAge.
 */
package com.sky.and.mania.acts.talk;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

public class AgeSelectAdapter extends BaseAdapter{
	public String tag = getClass().getName();
	private SkyDataList source = new SkyDataList();

	private OnSkyListener osl = null;
	private Context base;
	
	public AgeSelectAdapter(Context base){
		this.base = base;
	}
	
	public SkyDataList getSource(){
		return this.source;
	}
	
	/**
	 * Returns the CD of the first row flagged SELECT_YN "Y", or -1 when no row is flagged or the
	 * list is empty.
	 */
	public int getSelectedAge(){
		int res = -1;
		for(int i = 0 ; i < this.source.size() ; i++){
			if (this.source.get(i).isEqual("SELECT_YN", "Y"))
				return this.source.get(i).getAsInt("CD");
		}
		return res;
	}

	public void setOnSkyListener(OnSkyListener listener){
		this.osl = listener;
	}
	

	@Override
	public int getCount() {
		return source.size();
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	/**
	 * When p is null or empty, the source ends up empty but addAll returns before calling
	 * notifyDataSetChanged.
	 */
	public void setList(SkyDataList p){
		source.clear();
		addAll(p);
	}
	
	public void removeAll(){
		this.source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList list){
		if(list == null || list.size() == 0){
			return;
		}else{
			this.source.addAll(list);
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getItem(int pos) {
		// Returns null for an empty source. getCount is then 0, so the list should not ask for an
		// item.
		if(this.source == null || this.source.size() == 0){
			return null;
		}else{
			return this.source.get(pos);
		}
	}

	@Override
	public View getView(final int cpos, View cview, ViewGroup parent) {
		// The parent, which is the ListView, becomes the event source, so listeners can match it
		// by the ListView id.
		final View cview_f = parent;
		// A recycled view is reused only if it contains ivUsrImg; otherwise a fresh row_age_select
		// row is inflated.
		if(cview == null || cview.findViewById(R.id.ivUsrImg) == null){
			LayoutInflater mInflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cview = mInflater.inflate(R.layout.row_age_select, null);
		}
		
		SkyDataMap one = (SkyDataMap) getItem(cpos);
		
		LinearLayout layRow = (LinearLayout)cview.findViewById(R.id.layRow);
		TextView tvAge = (TextView) cview.findViewById(R.id.tvAge);

		if (one.isEqual("SELECT_YN", "Y")) {
			tvAge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			tvAge.setTextColor(base.getResources().getColor(R.color.color_context));
			tvAge.setText(Util.getString("#word_age# "+one.getAsString("CD")+"  #phase_age_year#"));
		} else {
			// getDimension returns pixels, so the size is applied as COMPLEX_UNIT_PX rather than
			// as sp.
			tvAge.setTextSize(TypedValue.COMPLEX_UNIT_PX, base.getResources().getDimension(R.dimen.txtBig));
			tvAge.setTextColor(base.getResources().getColor(R.color.color_text_weak));
			tvAge.setText(one.getAsString("CD"));
		}		
		
		layRow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SkyEvent evn = new SkyEvent(cview_f, v, cpos);
				if(osl != null)	osl.OnSkyEvent(evn);
			}
		});
		
		return cview;
		
	}
}
