/*
 * Feeds one day's schedule entries to an Android list view. setList, addAll and removeAll change
 * the backing SkyDataList and then notify the view. getView shows a single placeholder row when
 * the list is empty; otherwise it binds each entry's title, time range, kind icon and label, plus
 * owner buttons and author details. Modify and delete clicks go to the listener set through
 * setOnSkyListener as a SkyEvent carrying the parent view, the clicked button and the position.
 * Profile thumbnails are queued with ChangImgLoader, with this adapter as its interface, whose
 * methods here circle the bitmap, pick a cache lifetime and place the image.
 */
package com.sky.and.mania.acts.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.CodeData;
import com.sky.and.util.Util;

public class DayScheduleAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = this.getClass().getName();

	private Context base = null;
	/**
	 * setList, addAll and removeAll change this list's contents but never replace the reference.
	 */
	private SkyDataList source = new SkyDataList();
	private OnSkyListener skyListener = null;
	/**
	 * Only picks the empty-state message; the modify and delete buttons depend on ownership and
	 * confirmation, not on this flag.
	 */
	private boolean canWrite = true;

	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}

	public void setOnSkyListener(OnSkyListener skyListener) {
		this.skyListener = skyListener;
	}

	public DayScheduleAdapter(Context base) {
		this.base = base;
	}

	/**
	 * Static, so the kind code list is shared by every adapter instance and fetched lazily on the
	 * first lookup.
	 */
	private static SkyDataList scheduleKindList = null;

	private String getKndString(String code) {
		if (DayScheduleAdapter.scheduleKindList == null) {
			DayScheduleAdapter.scheduleKindList = CodeData.getScheduleKnd();
		}
		return CodeData.getCdSt(DayScheduleAdapter.scheduleKindList, code);
	}

	@Override
	public int getCount() {
		// An empty list still reports one row so getView can show the placeholder, e.g. 0 entries
		// gives 1 and 3 entries give 3.
		if (source == null || source.size() == 0) {
			return 1;
		} else {
			return source.size();
		}
	}

	public void setList(SkyDataList list) {
		source.clear();
		source.addAll(list);
		notifyDataSetChanged();
	}

	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
	}

	public void addAll(SkyDataList list) {
		source.addAll(list);
		notifyDataSetChanged();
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
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final View container = parent;
		View row = null;
		// Checked before convertView is used; the placeholder is inflated fresh each time and
		// never taken from a recycled view.
		if (source == null || source.size() == 0) {
			LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.row_nodata, null);
			TextView tvMsg = (TextView) row.findViewById(R.id.tvText);

			if (canWrite) {
				tvMsg.setText(Util.getString(R.string.senten_scd_ask_info));
			} else {
				tvMsg.setText(Util.getString(R.string.senten_nodata));
			}
			tvMsg.setTextColor(base.getResources().getColor(R.color.color_text_weak));
			tvMsg.setPadding(0, 0, 0, 100);
			return row;
		}

		// A recycled view may be the placeholder row, which has no tvTit, so it is replaced with a
		// freshly inflated schedule row instead of being reused.
		if (convertView == null || convertView.findViewById(R.id.tvTit) == null) {
			LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(R.layout.row_schedule_day, null);
		} else {
			row = convertView;
		}

		SkyDataMap d = (SkyDataMap) getItem(position);

		row.findViewById(R.id.layRow);
		View layNick = row.findViewById(R.id.layNick);
		ImageView ivUsrImg = (ImageView) row.findViewById(R.id.ivUsrImg);
		TextView tvNick = (TextView) row.findViewById(R.id.tvNick);
		Button butModify = (Button) row.findViewById(R.id.butModify);
		Button butDel = (Button) row.findViewById(R.id.butDel);
		ImageView ivKnd = (ImageView) row.findViewById(R.id.ivKnd);
		TextView tvKnd = (TextView) row.findViewById(R.id.tvKnd);
		TextView tvTit = (TextView) row.findViewById(R.id.tvTit);
		TextView tvTime = (TextView) row.findViewById(R.id.tvTime);

		TextView tvEtc = (TextView) row.findViewById(R.id.tvEtc);
		TextView tvCnt = (TextView) row.findViewById(R.id.tvCnt);

		tvTit.setText(d.getAsString("TIT"));
		tvTime.setText(d.getAsString("STR_DTM_ST") + " ~ " + d.getAsString("END_DTM_ST"));
		ivKnd.setImageResource(CodeData.getScdIconResource(d.getAsString("SCD_KND_CD")));
		tvKnd.setText(getKndString(d.getAsString("SCD_KND_CD")));

		// Only the owner may modify or delete an unconfirmed schedule
		if (doc.git().isMe(d) && d.isEqual("CNF_YN", "N")) {
			butModify.setVisibility(View.VISIBLE);
			butDel.setVisibility(View.VISIBLE);
			// Both buttons get the same handler; the receiver tells them apart by the view inside
			// the SkyEvent. Listeners are set again on every bind, so a recycled row reports its
			// current position.
			butModify.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(container, v, position);
					if (skyListener != null)
						skyListener.OnSkyEvent(se);
				}
			});
			butDel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(container, v, position);
					if (skyListener != null)
						skyListener.OnSkyEvent(se);
				}
			});
		} else {
			// Hidden buttons keep any older listeners, but GONE views take no clicks.
			butModify.setVisibility(View.GONE);
			butDel.setVisibility(View.GONE);
		}
		
		// Author details appear only when the entry carries USR_SEQ; confirmed entries use the
		// strong text colour, and unconfirmed ones use the weak colour plus the not-fixed label.
		if(d.checkSt("USR_SEQ")){
			layNick.setVisibility(View.VISIBLE);
			tvNick.setText(d.getAsString("NICK"));
			if(d.isEqual("CNF_YN", "Y")){
				tvEtc.setVisibility(View.GONE);
				tvTit.setTextColor(this.base.getResources().getColor(R.color.color_text_str));
				tvKnd.setTextColor(this.base.getResources().getColor(R.color.color_text_str));
				tvTime.setTextColor(this.base.getResources().getColor(R.color.color_text_str));
				tvCnt.setTextColor(this.base.getResources().getColor(R.color.color_text_str));
				tvNick.setTextColor(this.base.getResources().getColor(R.color.color_text_str));
			} else {
				tvEtc.setVisibility(View.VISIBLE);
				tvEtc.setText(Util.getString(R.string.phase_not_fixed));
				tvTit.setTextColor(this.base.getResources().getColor(R.color.color_text_weak));
				tvKnd.setTextColor(this.base.getResources().getColor(R.color.color_text_weak));
				tvTime.setTextColor(this.base.getResources().getColor(R.color.color_text_weak));
				tvCnt.setTextColor(this.base.getResources().getColor(R.color.color_text_weak));
				tvNick.setTextColor(this.base.getResources().getColor(R.color.color_text_weak));
			}
			// The sex icon is set before the asynchronous load, so a recycled row does not show
			// the previous author's photo while the thumbnail is loading.
			if (d.isEqual("SEX", "M")) {
				ivUsrImg.setImageResource(R.drawable.sel_sex_male);
			} else {
				ivUsrImg.setImageResource(R.drawable.sel_sex_female);
			}
			// The R.string.prfThumbImgUrl action id is how the three callbacks below recognise
			// profile thumbnails.
			ChangImgLoader.getInstance().addToList(d.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 150);
		} else {
			layNick.setVisibility(View.GONE);
		}
		
		
		tvCnt.setText(d.getAsString("CNT"));
		Util.toUrlClickableText(tvCnt);

		return row;
	}

	@Override
	public Context getContext() {
		return base;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap source, int action) {
		if (action == R.string.prfThumbImgUrl) {
			return Util.getCircledBitmap(source);
		}
		return source;
	}

	@Override
	public int changCacheSecond(int action) {
		if (action == R.string.prfThumbImgUrl) {
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override
	public void changAfterApplyProcess(Bitmap target, View imgView, int action) {
		if(action == R.string.prfThumbImgUrl){
			if(target == null || imgView == null) return;
			
			ImageView img = (ImageView)imgView;
			img.setImageBitmap(target);
		}
	}
}
