/*
 * Backs the contact invite list with its own copy of the rows and shows a single no-data row when
 * that copy is empty. Row and send-button clicks are forwarded to the registered OnSkyListener
 * along with the row data. replaceOne merges a server reply into the row that has the same PHO_NO.
 */
package com.sky.and.mania.acts.etcs;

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

/**
 * 문자 초대 목록 (FixSuggest, pageSuggestSms) : maniam/getUserForSuggest 의 conlist {PHO_NO, NM, SND_YN}.
 * butSendSms 로 초대 문자를 보내고, 보낸 뒤에는 replaceOne 이 같은 PHO_NO 의 줄을 바꾼다.
 */
public class PSuggestListAdapter extends BaseAdapter {
	public String tag = getClass().getName();
	private Context base;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;

	public PSuggestListAdapter(Context c) {
		base = c;
	}

	public void setOnSkyListener(OnSkyListener o) {
		osl = o;
	}

	/**
	 * Copies the given rows into the adapter's own list, and null leaves that list empty.
	 */
	public void setList(SkyDataList list) {
		source.clear();
		if (list != null)
			source.addAll(list);
		notifyDataSetChanged();
	}

	public void replaceOne(SkyDataMap newone) {
		if (newone == null) return;
		// Only the first row whose PHO_NO matches is updated, by merging in the new fields. If
		// nothing matches, no row changes, but the list is still redrawn.
		for (int i = 0; i < source.size(); i++) {
			if (source.get(i).isEqual("PHO_NO", newone.getAsString("PHO_NO"))) {
				source.get(i).putAll(newone);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		// Reports one item when empty so getView can draw the no-data row, and getItem returns an
		// empty map for that position.
		if (source == null || source.size() == 0)
			return 1;
		return source.size();
	}

	public Object getItem(int position) {
		if (source == null || source.size() == 0)
			return new SkyDataMap();
		return source.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int cpos, View convertView, ViewGroup parent) {
		final View cview = parent;
		View v = convertView;
		if (source == null || source.size() == 0) {
			LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_nodata, null);
			TextView tv = (TextView) v.findViewById(R.id.tvText);
			tv.setText(Util.getString(R.string.senten_nodata));
			return v;
		}

		// A recycled view is reused only if it is an invite row. The no-data row lacks butSendSms,
		// so it is replaced by a fresh inflate.
		if (v == null || v.findViewById(R.id.butSendSms) == null) {
			LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_psuggest, null);
		}

		final SkyDataMap one = (SkyDataMap) getItem(cpos);
		View layRow = v.findViewById(R.id.layRow);
		View butSendSms = v.findViewById(R.id.butSendSms);
		TextView tvNm = (TextView) v.findViewById(R.id.tvNm);
		TextView tvPhoNo = (TextView) v.findViewById(R.id.tvPhoNo);
		TextView tvEtc = (TextView) v.findViewById(R.id.tvEtc);

		tvNm.setText(one.getAsString("NM"));
		tvPhoNo.setText(one.getAsString("PHO_NO"));
		if (one.isEqual("SND_YN", "Y"))
			tvEtc.setVisibility(View.VISIBLE);
		else
			tvEtc.setVisibility(View.GONE);

		// One listener serves both the row and the send button. The clicked view goes into the
		// event so the receiver can tell them apart, and the parent list is the event source.
		View.OnClickListener ocl = new View.OnClickListener() {
			public void onClick(View v) {
				SkyEvent se = new SkyEvent(cview, v, cpos, one);
				if (osl != null)
					osl.OnSkyEvent(se);
			}
		};
		layRow.setOnClickListener(ocl);
		butSendSms.setOnClickListener(ocl);

		return v;
	}
}
