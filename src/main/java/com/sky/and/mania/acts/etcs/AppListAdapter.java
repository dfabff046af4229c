/*
 * Feeds a list of app rows, each with an image, name and count, from an internal SkyDataList, and
 * forwards row taps to an OnSkyListener. getView fills each row and queues its image with
 * ChangImgLoader, keyed by APP_SEQ and tagged with the AppImgUrl resource id. The loader then
 * calls back through the ChangImgLoaderInterface methods: getContext, bitmap processing per
 * resource id, cache lifetime per resource id, and applying the finished bitmap. setList, addAll
 * and removeAll each notify the list after changing the data.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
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
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class AppListAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	private Context base;

	public AppListAdapter(Context base) {
		this.base = base;
	}
	public void setOnSkyListener(OnSkyListener osl) { this.osl = osl; }


	@Override
	public int getCount() {
		// Returns 0 for a null or empty source.
		if(source ==null || source.size() == 0) {
			return 0;
		}
		return source.size();
	}

	public void setList(SkyDataList list) {
		// Replaces the contents by copying the entries into the adapter's own list instead of
		// keeping the caller's list.
		this.source.clear();
		this.source.addAll(list);
		notifyDataSetChanged();
	}

	public void removeAll() {
		this.source.clear();
		notifyDataSetChanged();
	}

	public void addAll(SkyDataList list) {
		this.source.addAll(list);
		notifyDataSetChanged();
	}



	@Override
	public Object getItem(int position) {
		return source.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are removed or replaced.
		return position;
	}

	@Override
	public View getView(int cpos, View cv, ViewGroup parent) {
		View pCv = cv;
		View view = pCv;
		final View cview = parent;

		// A recycled view is reused only if it contains ivAppImg; otherwise a fresh row_app layout
		// is inflated.
		if( view != null && view.findViewById(R.id.ivAppImg) != null) {	} 
		else {
			view = ((LayoutInflater) base.getSystemService( Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_app, null);
		}

		SkyDataMap rowData = (SkyDataMap) getItem(cpos);
		Log.d(tag, rowData.toString() );

		final View layRow = view.findViewById(R.id.layRow); 
		ImageView ivAppImg = (ImageView) view.findViewById(R.id.ivAppImg);
		TextView tvAppNm = (TextView) view.findViewById(R.id.tvAppNm);
		TextView tvAppCnt = (TextView) view.findViewById(R.id.tvAppCnt);

		// Passing this makes the loader call back into this adapter, with R.string.AppImgUrl
		// returned as the param in each callback.
		ChangImgLoader.getInstance().addToList(rowData.getAsString("APP_SEQ"), ivAppImg, R.string.AppImgUrl, this, 80 );

		tvAppNm.setText(rowData.getAsString("APP_NM"));
		tvAppCnt.setText(rowData.getAsString("APP_CNT"));

		// A new listener is attached on every bind; it wraps the parent list, the tapped row and
		// cpos in a SkyEvent.
		layRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SkyEvent upper = new SkyEvent(cview, v, cpos);
				if(osl!=null) {osl.OnSkyEvent(upper);}
			}
		});

		return view;
	}


	@Override
	public Context getContext() {
		return this.base;
	}


	@Override
	public Bitmap changImgGenProcessor(Bitmap src, int param) {
		// Only prfThumbImgUrl images are cropped to a circle; app images pass through unchanged.
		if(param == R.string.prfThumbImgUrl) {
			return Util.getCircledBitmap(src);
		}
		return src;
	}

	@Override
	public int changCacheSecond(int param) {
		// Cache lifetime depends on the resource id: profile thumbnails use prfImgAliveSeconds,
		// app images use permanentImgAliveSeconds, and anything else uses the default.
		if(param == R.string.prfThumbImgUrl) {
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else if(param == R.string.AppImgUrl) {
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else	{
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}

	@Override
	public void changAfterApplyProcess(Bitmap bm, View appliedView, int param) {
		// The bitmap is set only on ImageView targets and only when it is non-null.
		if( appliedView instanceof ImageView ){
			if(bm != null   && appliedView!=null) { ((ImageView)appliedView).setImageBitmap(bm); }
		}
	}


}
