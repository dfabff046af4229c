/*
 * Adapter that lists heart withdrawal records. Each row shows cash, time, amount and status text.
 * When the list is empty it reports one item and draws a single "no data" row. getLastSeq and the
 * hasMore flag let the caller page for older records. A row click is forwarded to the registered
 * OnSkyListener as a SkyEvent.
 */
package com.sky.and.mania.acts.cas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

public class PstOutListAdapter extends BaseAdapter {
	public String tag = this.getClass().getName();
	/**
	 * Never reassigned; setList and addAll copy entries into this one list.
	 */
	private SkyDataList source = new SkyDataList();
	private Context base;
	private OnSkyListener osl = null;
	/**
	 * Only stored here; the caller sets and reads it to decide whether to fetch another page.
	 */
	private boolean hasMore = true;
	
	public PstOutListAdapter(Context base) {
		super();
		this.base = base;
	}
	
	public SkyDataList getSource() { return this.source; }
	
	/**
	 * Returns the last record's PST_OUT_SEQ as the next-page cursor, or null when the list is
	 * empty or that field is blank.
	 */
	public String getLastSeq() {
		if(this.source==null || this.source.size()==0) return null;
		
		SkyDataMap record = this.source.get(this.source.size()-1);
		
		if(!record.checkSt("PST_OUT_SEQ")) return null;
		else return record.getAsString("PST_OUT_SEQ");
	}
	
	public SkyDataMap getLastOne() {
		if(this.source==null || this.source.size()==0) return null;
		else return this.source.get(this.source.size()-1);
	}

	public void setHasMore(boolean flag) { this.hasMore = flag; }
	public boolean getHasMore() { return this.hasMore; }
	
	public void setOnSkyListener(OnSkyListener onsky) {
		this.osl = onsky;
	}
	
	@Override 
	public int getCount() {
		// Reports 1 when empty so the ListView still asks getView for the placeholder row.
		if(this.source==null || this.source.size()==0) return 1;
		return this.source.size();
	}
	
	public void setList(SkyDataList source) {
		// Clears first, then lets addAll add the entries and notify once.
		this.source.clear();
		addAll(source);
	}
	
	public void removeAll() {
		this.source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList source) {
		this.source.addAll(source);
		notifyDataSetChanged();
	}
	
	public Object getItem(int position) {
		// An empty map stands in for the placeholder row.
		if(this.source==null || this.source.size()==0) return new SkyDataMap();
		else return this.source.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int cpos, View v, ViewGroup parent) {
		// The parent list, passed as the event's first argument.
		final View cview = parent;
		if(this.source==null || this.source.size()==0) {
			LayoutInflater ltf = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = ltf.inflate(R.layout.row_nodata, null);
			TextView tvText = (TextView)v.findViewById(R.id.tvText);
			tvText.setText(Util.getString(R.string.senten_nodata));
		}
		else {
			// Reuses v only when it contains tvCnt; a null view or a recycled no-data row gets a
			// fresh row_pst_out.
			if(v==null||v.findViewById(R.id.tvCnt)==null) {
				LayoutInflater ltf = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = ltf.inflate(R.layout.row_pst_out, null);
			}
			final SkyDataMap one = (SkyDataMap)this.getItem(cpos);

			View layRow = v.findViewById(R.id.layRow);
			
			TextView tvCash = (TextView)v.findViewById(R.id.tvCash);
			TextView tvTime = (TextView)v.findViewById(R.id.tvTime);
			TextView tvFlg = (TextView)v.findViewById(R.id.tvFlg);
			final ImageView ivAmt = (ImageView)v.findViewById(R.id.ivAmt);
			final TextView tvAmt = (TextView)v.findViewById(R.id.tvAmt);
			
			// Formats CASH with currencyNumber before adding the fixed label and unit.
			tvCash.setText("입금될 금액 : "+Util.currencyNumber(one.getAsString("CASH"))+" 원");
			tvTime.setText(Util.getString(one.getAsString("ASK_DTM_ST")));
			tvAmt.setText(Util.currencyNumber(one.getAsString("AMT")));
			tvFlg.setText(one.getAsString("FLG_ST"));
			
			layRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The event carries the parent list, the clicked row, its position and its
					// record; it is dropped when no listener is set.
					SkyEvent evt = new SkyEvent(cview, v, cpos, one);
					if(osl!=null) osl.OnSkyEvent(evt);
				}
			});
		}
		return v;
	}
	
}
