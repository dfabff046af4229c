/*
 * Supplies question-and-answer rows to a list widget from a SkyDataList, where each row is a
 * SkyDataMap read through keys such as BRD_SEQ, CNT, ANS and EXP_YN. Callers load rows with
 * setList or addAll, use getLastSeq and the hasMore flag for paging, and patch single rows matched
 * by BRD_SEQ; every mutator calls notifyDataSetChanged so the list redraws. An empty source still
 * counts as one row, which getView draws as a "no data" placeholder. Row taps go to the registered
 * OnSkyListener as a SkyEvent.
 */
package com.sky.and.mania.acts.etcs;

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

public class QaListAdatper extends BaseAdapter {
	public String tag = getClass().getName();
	
	/* Control Informations */
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	private boolean hasMore = true;
	private Context base = null;
	
	public QaListAdatper(Context c) {
		base = c;
	}
	/**
	 * Gives the BRD_SEQ of the last row, or -1 when there are no rows or the stored value is
	 * negative.
	 */
	public int getLastSeq() {
		if(source==null || source.size()==0) return -1;
		
		int seq = source.get(source.size()-1).getAsInt("BRD_SEQ");
		if(seq < 0) return -1;
		else return seq;
	}
	public void setHasMore(boolean b) { 
		hasMore = b;
	}
	public boolean getHasMore() { 
		return hasMore;
	}
	public void setOnSkyListener(OnSkyListener skyListener) {
		this.osl = skyListener;
	}

	@Override
	public int getCount() {
		// Reports one row, not zero, so that the placeholder view gets drawn.
		if(source == null || source.size()==0) return 1;
		return source.size();
	}
	public void setList(SkyDataList li) {
		source.clear();
		addAll(li);
	}
	public void removeAll() {
		// Clearing also resets hasMore to true, so paging can start over.
		hasMore = true;
		source.clear();
		notifyDataSetChanged();
	}
	public void addAll(SkyDataList li) {
		source.addAll(li);
		notifyDataSetChanged();
	}
	public void deleteOne_brdseq(String Brd_Seq) {
		if(Brd_Seq==null) return;
		
		// Scans from the end and removes only the first match it meets, so any earlier duplicate
		// stays; the redraw happens even when nothing matched.
		for(int i=source.size()-1 ; i>=0 ; i--) {
			if(source.get(i).isEqual("BRD_SEQ", Brd_Seq)) {
				source.remove(i);
				break;
			}
		}

		notifyDataSetChanged();
	}
	public void replaceBrd(SkyDataMap Data_row) {
		if(Data_row==null) return;

		for(int i=source.size()-1 ; i>=0 ; i--) {
			if(source.get(i).isEqual("BRD_SEQ", Data_row.getAsString("BRD_SEQ"))) {
				// Merges the new fields into the stored map instead of replacing it, so keys
				// missing from Data_row, such as EXP_YN, keep their values.
				source.get(i).putAll(Data_row);
				break;
			}
		}
		notifyDataSetChanged();
	}
	@Override
	public Object getItem(int position) {
		// The placeholder position gets an empty map rather than an index error.
		if(source==null || source.size()==0) return new SkyDataMap();
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(source==null || source.size()==0) return 0;
		
		return source.get(position).getAsInt("BRD_SEQ");
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup _parent) {
		final View cview = _parent;
		
		if(source==null || source.size()==0) {
			/** 데이터 없음 처리 **/
			convertView = ((LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.row_nodata, null);
			((TextView)convertView.findViewById(R.id.tvText)).setText(Util.getString(R.string.senten_nodata));

			return convertView;
		} else if(convertView == null || convertView.findViewById(R.id.ivUsrImg)==null) {
			convertView = ((LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.row_qa, null);
		}
		
		final SkyDataMap one = (SkyDataMap)getItem(position);
		
		View layRow = convertView.findViewById(R.id.layRow);	//클릭용
		View layExpand = convertView.findViewById(R.id.layExpand);
		ImageView ivCtr = (ImageView) convertView.findViewById(R.id.ivCtr);
		TextView tvCntShort = (TextView) convertView.findViewById(R.id.tvCntShort);
		TextView tvCnt = (TextView) convertView.findViewById(R.id.tvCnt);
		TextView tvAns = (TextView) convertView.findViewById(R.id.tvAns);
		
		//접기 펼치기.
		if(one.isEqual("EXP_YN", "Y")) {
			// A row is expanded only when EXP_YN is exactly "Y"; any other value or a missing key
			// shows it collapsed.
			layExpand.setVisibility(View.VISIBLE);
			ivCtr.setImageResource(R.drawable.ico_arrow_down);
		} else {
			layExpand.setVisibility(View.GONE);
			ivCtr.setImageResource(R.drawable.ico_arrow_right);
		}
		tvCntShort.setText(one.getAsString("CNT"));	//요약.
		tvCnt.setText(one.getAsString("CNT"));		//상세
		
		//답변.
		String ans = one.getAsString("ANS"); //답변.
		// A blank or missing answer shows the "no answer" string instead.
		if(!Util.checkSt(ans)) ans = Util.getString(R.string.senten_no_answer);
		tvAns.setText(ans);

		/* Control Events */
		/** RowClick Event **/
		layRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event carries the parent list, the tapped view and this row's position,
				// which is fixed when the listener is set on each bind.
				SkyEvent se = new SkyEvent(cview, v, position);
				
				if(osl != null) osl.OnSkyEvent(se);
			}
		});
		return convertView;
	}

}
