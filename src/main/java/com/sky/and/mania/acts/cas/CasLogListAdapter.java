/*
 * Shows two paged log lists: heart history rows with PST_LOG_SEQ, and in-app purchase rows with
 * IAB_LOG_SEQ. setList replaces the rows and addAll appends a page, each notifying the list.
 * getLastSeq gives the last row's key for requesting the next page, and hasMore is only stored for
 * the caller to decide whether to load more. Each row is drawn by its type and sign, and a tap
 * sends a SkyEvent with the row to the listener.
 */
package com.sky.and.mania.acts.cas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * 하트 내역(cas/getPSTLogList : PST_LOG_SEQ, CNT, SIGN, AMT, REG_DTM_ST)과
 * 인앱구매 내역(cas/getIABLogList : IAB_LOG_SEQ, PRD_NM, PRICE, REG_DTM_ST) 목록.
 * 더보기 키는 마지막 줄의 PST_LOG_SEQ 또는 IAB_LOG_SEQ.
 */
public class CasLogListAdapter extends BaseAdapter {
	public String tag = getClass().getName();
	private Context base;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * Starts true; the adapter never changes it itself, so the caller must clear it when a page
	 * comes back short.
	 */
	private boolean hasMore = true;

	public CasLogListAdapter(Context baseContext) {
		base = baseContext;
	}

	public String getLastSeq() {
		// The key is taken only from the last row, PST_LOG_SEQ first; null means an empty list or
		// a row with neither key.
		if (source == null || source.size() == 0) return null;
		SkyDataMap one = source.get(source.size()-1);
		if (one.checkSt("PST_LOG_SEQ")) return one.getAsString("PST_LOG_SEQ");
		if (one.checkSt("IAB_LOG_SEQ")) return one.getAsString("IAB_LOG_SEQ");
		return null;
	}

	public void setHasMore(boolean t) {
		hasMore = t;
	}

	public boolean getHasMore() {
		return hasMore;
	}

	public void setOnSkyListener(OnSkyListener o) {
		osl = o;
	}

	public int getCount() {
		// Returns 1 on an empty list so the no-data row is shown.
		if (source == null || source.size() == 0)
			return 1;
		return source.size();
	}

	public void setList(SkyDataList list) {
		source.clear();
		addAll(list);
	}

	public void addAll(SkyDataList list) {
		source.addAll(list);
		notifyDataSetChanged();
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
			LayoutInflater vi = (LayoutInflater) base
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_nodata, null);
			TextView tv = (TextView) v.findViewById(R.id.tvText);
			tv.setText(Util.getString(R.string.senten_nodata));
		} else {
			// A recycled view is reused only if it is a log row; the no-data row has no tvCnt.
			if (v == null || v.findViewById(R.id.tvCnt) == null) {
				LayoutInflater vi = (LayoutInflater) base
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_cas_log, null);
			}

			final SkyDataMap one = (SkyDataMap) getItem(cpos);
			final View layRow = v.findViewById(R.id.layRow);
			ImageView ivInOut = (ImageView) v.findViewById(R.id.ivInOut);
			TextView tvCnt = (TextView) v.findViewById(R.id.tvCnt);
			TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
			TextView tvAmt = (TextView) v.findViewById(R.id.tvAmt);

			if (one.checkSt("REG_DTM_ST_GLB"))
				tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST_GLB")));
			else
				tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST")));

			// Purchase rows are detected by IAB_LOG_SEQ and always shown in blue with a won price;
			// all other rows are heart entries.
			if (one.checkSt("IAB_LOG_SEQ")) {
				tvCnt.setText(Util.getString(one.getAsString("PRD_NM")));
				ivInOut.setImageResource(R.drawable.point_ico_lblue);
				tvAmt.setTextColor(base.getResources().getColor(R.color.color_cas_blue));
				tvAmt.setText(Util.currencyNumber(one.getAsString("PRICE")) + " 원");
			} else {
				tvCnt.setText(Util.getString(one.getAsString("CNT")));
				// Only SIGN "P" counts as a gain; any other value, including a missing one, is
				// shown as a red deduction.
				if (one.isEqual("SIGN", "P")) {
					ivInOut.setImageResource(R.drawable.point_ico_lblue);
					tvAmt.setTextColor(base.getResources().getColor(R.color.color_cas_blue));
					tvAmt.setText("+" + Util.currencyNumber(one.getAsString("AMT")) + " 개");
				} else {
					ivInOut.setImageResource(R.drawable.point_ico_rred);
					tvAmt.setTextColor(Color.RED);
					tvAmt.setText("-" + Util.currencyNumber(one.getAsString("AMT")) + " 개");
				}
			}

			// Only log rows get a click listener; the no-data row sends no events.
			layRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(cview, v, cpos, one);
					if (osl != null)
						osl.OnSkyEvent(se);
				}
			});
		}

		return v;
	}

}
