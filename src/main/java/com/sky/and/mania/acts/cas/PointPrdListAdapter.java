/*
 * Shows a list of products from source, or a single placeholder row when source is empty, with
 * contents changed through setList, addAll and removeAll. getView binds each product's name, point
 * price and an optional extra-percentage label. It queues the ICO_URL image on the shared
 * ChangImgLoader, which calls back into this adapter, as its ChangImgLoaderInterface, for cache
 * time, bitmap processing and the step that applies the bitmap. Row taps become SkyEvents for the
 * listener set through setOnSkyListener.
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

public class PointPrdListAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	
	public PointPrdListAdapter(Context baseContext) {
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
			// The presence of ivPrdImg tells a reusable product row apart from a recycled
			// placeholder, which is discarded.
			if (v == null || v.findViewById(R.id.ivPrdImg) == null) {
				LayoutInflater vi = (LayoutInflater) base
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_pnt_prd, null); 
			}

			final SkyDataMap one = (SkyDataMap) getItem(cpos);
			final View layRow = v.findViewById(R.id.layRow);
			ImageView ivPrdImg = (ImageView) v.findViewById(R.id.ivPrdImg);
			TextView tvPrdNm = (TextView) v.findViewById(R.id.tvPrdNm);
			TextView tvPnt = (TextView) v.findViewById(R.id.tvPnt);
			TextView tvAddPer = (TextView) v.findViewById(R.id.tvAddPer);

			// The row image loads asynchronously and only reaches ivPrdImg through
			// changAfterApplyProcess below.
			ChangImgLoader.getInstance().addToList(one.getAsString("ICO_URL"), ivPrdImg, ChangImgLoader.RAW_URL, this);
			
			tvPnt.setText(Util.currencyNumber(one.getAsString("PNT")));
			tvPrdNm.setText(one.getAsString("PRD_NM"));
			// The label shows only for a positive ADD_PER and is hidden otherwise, including for
			// 0. For example, ADD_PER 10 displays the word_addbill text, a space, then "10%".
			if (one.getAsInt("ADD_PER") > 0) {
				tvAddPer.setVisibility(View.VISIBLE);
				tvAddPer.setText(Util.getString(R.string.word_addbill) + " " + one.getAsString("ADD_PER") + "%" );
			} else 
				tvAddPer.setVisibility(View.GONE);
			
			// The listener is set again on each bind so the event carries this row's position and
			// record.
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
	 * One lifetime for every image key, read from defaultImgAliveSeconds.
	 */
	@Override
	public int changCacheSecond(int key) {
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap source, int key) {
		return source;
	}

	@Override
	public Context getContext() {
		return base;
	}

	/**
	 * Sets the bitmap only into an ImageView target and only when it is non-null.
	 */
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View parentView, int key) {
		if (!(parentView instanceof ImageView))
			return;

		if (bitmap != null && parentView != null)
			((ImageView) parentView).setImageBitmap(bitmap);
	}		
	
}
