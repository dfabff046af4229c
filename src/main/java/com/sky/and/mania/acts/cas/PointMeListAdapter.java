/*
 * Shows a list of point records, one row per SkyDataMap in source, or a single placeholder row
 * when source is empty. setList and addAll change the contents and notify observers. getView then
 * binds each row's text fields and a status icon, and shows or hides optional sections. Each row's
 * image is fetched through the shared ChangImgLoader. The loader calls back into this adapter, as
 * its ChangImgLoaderInterface, to get the cache lifetime, the bitmap transform and the step that
 * applies the bitmap. Taps on a row are forwarded as SkyEvents to the listener set by
 * setOnSkyListener.
 */
package com.sky.and.mania.acts.cas;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class PointMeListAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	
	public PointMeListAdapter(Context baseContext) {
		base = baseContext;
	}

	public SkyDataList getSource() {
		return source;
	}

	public void setOnSkyListener(OnSkyListener o) {
		osl = o;
	}

	public int getCount() {
		if (source == null || source.size() == 0)
			return 1;
		return source.size();
	}

	public void setList(SkyDataList list) {
		source.clear();
		addAll(list);
	}
	
	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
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
			// Reuse needs tvCnt in the recycled view; a recycled placeholder lacks it and is
			// replaced by a fresh row_pnt_me.
			if (v == null || v.findViewById(R.id.tvCnt) == null) {
				LayoutInflater vi = (LayoutInflater) base
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_pnt_me, null); 
			}

			final SkyDataMap one = (SkyDataMap) getItem(cpos);
			final View layRow = v.findViewById(R.id.layRow);
			ImageView ivPrdImg = (ImageView) v.findViewById(R.id.ivPrdImg);
			TextView tvCnt = (TextView) v.findViewById(R.id.tvCnt);
			TextView tvPnt = (TextView) v.findViewById(R.id.tvPnt);
			TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
			ImageView ivPrs = (ImageView) v.findViewById(R.id.tvPrs);
			TextView tvPhoNo = (TextView) v.findViewById(R.id.tvPhoNo);
			TextView tvAddr = (TextView) v.findViewById(R.id.tvAddr);
			TextView tvNm = (TextView) v.findViewById(R.id.tvNm);
			TextView tvBirDay = (TextView) v.findViewById(R.id.tvBirDay);
			TextView tvUsrCom = (TextView) v.findViewById(R.id.tvUsrCom);
			TextView tvMntCom = (TextView) v.findViewById(R.id.tvMntCom);

			// Queues the ICO_URL image for ivPrdImg under the RAW_URL key with this adapter as
			// callback; the image is set later in changAfterApplyProcess.
			ChangImgLoader.getInstance().addToList(one.getAsString("ICO_URL"), ivPrdImg, ChangImgLoader.RAW_URL, this);
			
			tvPnt.setText(Util.currencyNumber(one.getAsString("PNT")));
			tvPhoNo.setText(one.getAsString("PHO_NO"));
			tvNm.setText(one.getAsString("NM"));
			tvBirDay.setText(one.getAsString("BIR_DAY"));

			// Visibility is restored before the FLG_CD check because a recycled view may still
			// have the icon hidden from an earlier row. For example, FLG_CD "001" shows the proce
			// icon, and a code outside "000"–"002" hides it.
			ivPrs.setVisibility(View.VISIBLE);
			if (one.isEqual("FLG_CD", "000"))
				ivPrs.setImageResource(R.drawable.point_ico_apply);
			else if (one.isEqual("FLG_CD", "001"))
				ivPrs.setImageResource(R.drawable.point_ico_proce);
			else if (one.isEqual("FLG_CD", "002"))
				ivPrs.setImageResource(R.drawable.point_ico_complete);
			else
				ivPrs.setVisibility(View.GONE);

			tvCnt.setText(one.getAsString("CNT"));
			if (one.checkSt("REG_DTM_ST_GLB"))
				tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST_GLB")));
			else
				tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST")));

			// Each optional section is set to VISIBLE or GONE on both branches, so no state from
			// an earlier row carries over into a reused view.
			if (one.checkSt("ADDR")) {
				v.findViewById(R.id.layAddr).setVisibility(View.VISIBLE);
				tvAddr.setText(one.getAsString("ADDR"));
			} else 
				v.findViewById(R.id.layAddr).setVisibility(View.GONE);
			
			if (one.checkSt("USR_COM")) {
				tvUsrCom.setVisibility(View.VISIBLE); 
				tvUsrCom.setText(one.getAsString("USR_COM"));
			} else 
				tvUsrCom.setVisibility(View.GONE);		
			
			if (one.checkSt("MNT_COM")) {
				tvMntCom.setVisibility(View.VISIBLE);
				tvMntCom.setText(one.getAsString("MNT_COM"));
			} else 
				tvMntCom.setVisibility(View.GONE);
			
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

	/**
	 * Gives every key the same lifetime, the defaultImgAliveSeconds resource.
	 */
	@Override
	public int changCacheSecond(int key) {
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	/**
	 * Leaves loaded bitmaps unchanged.
	 */
	@Override
	public Bitmap changImgGenProcessor(Bitmap source, int key) {
		return source;
	}

	@Override
	public Context getContext() {
		return base;
	}

	/**
	 * Applies the loaded bitmap only when the target is an ImageView and the bitmap is non-null;
	 * otherwise the view keeps what it showed.
	 */
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View parentView, int key) {
		if (!(parentView instanceof ImageView))
			return;

		if (bitmap != null && parentView != null)
			((ImageView) parentView).setImageBitmap(bitmap);
	}	
	
}
