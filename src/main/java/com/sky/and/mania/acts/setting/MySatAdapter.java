/*
 * Feeds a list view with rows of records held in one SkyDataList. An empty list still gives one
 * row, a "no data" message, so getCount, getItem and getView each handle that case on their own.
 * Each row shows the content, with a colored @nickname prefix when TAR_SEQ is set, the time, and
 * an optional emoticon. ChangImgLoader loads the emoticon, with this adapter as the callback that
 * sets the cache time and places the bitmap. Row clicks reach the registered OnSkyListener as a
 * SkyEvent carrying the position and record.
 */
package com.sky.and.mania.acts.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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

public class MySatAdapter extends BaseAdapter implements ChangImgLoaderInterface {

	public String tag = this.getClass().getName();
	private Context base;
	private SkyDataList source = new SkyDataList();
	/**
	 * Only stored and returned here; callers set and read it.
	 */
	private boolean hasMore = true;
	private OnSkyListener osl = null;
	
	public MySatAdapter(Context base) { this.base = base; }
	
	/**
	 * Returns the SAT_SEQ of the last row, or -1 when there are no rows or that value is negative.
	 */
	public int getLastSeq() {
		if(source == null || source.size() == 0) return -1;
		int sq = source.get(source.size() - 1).getAsInt("SAT_SEQ");
		if(sq < 0) return -1; 
		return sq;
	}
	
	public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }
	public boolean getHasMore() { return hasMore; }
	public void setOnSkyListener(OnSkyListener osl) { this.osl = osl; }
	
	public int getCount() { 
		if(source == null || source.size() == 0) return 1;
		return source.size(); 
	}
	/**
	 * Clears and notifies first, so the old rows go away even when the new list is null or empty,
	 * which addAll ignores without notifying.
	 */
	public void setList(SkyDataList list) {
		this.source.clear();
		this.notifyDataSetChanged();
		this.addAll(list);
	}
	public void removeAll() { this.source.clear(); this.notifyDataSetChanged(); }
	
	public void addAll(SkyDataList src) {
		if(src == null || src.size() == 0) return;
		this.source.addAll(src); 
		this.notifyDataSetChanged();
	}
	public Object getItem(int position) {
		// The empty map lets getView cast the result safely when only the "no data" row exists.
		if(source == null || source.size() == 0) return new SkyDataMap();
		return source.get(position);
	}
	public long getItemId(int position) { return (long) position; }
	@Override public View getView(final int pos, View convertView, ViewGroup parent) {
		final View cview = parent;
		final SkyDataMap one = (SkyDataMap) getItem(pos);
		if(source == null || source.size() == 0) {
			convertView = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_nodata, null);
			TextView tv = (TextView) convertView.findViewById(R.id.tvText);
			tv.setText(Util.getString(R.string.senten_nodata));
			return convertView;
		}
		
		// A recycled view may be the "no data" row, which has no tvCnt, so a new row layout is
		// inflated in that case.
		if(convertView == null || convertView.findViewById(R.id.tvCnt) == null) {
			convertView = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_mysat, null);
		}
		
		View layRow = convertView.findViewById(R.id.layRow);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
		TextView tvCnt = (TextView) convertView.findViewById(R.id.tvCnt);
		ImageView ivEmo = (ImageView) convertView.findViewById(R.id.ivEmo);
		
		String cnx = one.getAsString("CNT");
		if(one.checkSt("TAR_SEQ")) {
			SpannableStringBuilder spn = 
					new SpannableStringBuilder("@" + one.getAsString("TAR_NICK") + "  " + cnx);
			// The span covers the @ and the nickname; for the nickname sky it spans characters 0
			// to 4 and leaves the two spaces and content uncolored.
			spn.setSpan(
					new ForegroundColorSpan(base.getResources().getColor(R.color.color_context))
					, 0, one.getAsString("TAR_NICK").length() + 1
					, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvCnt.setText(spn);
		}
		else tvCnt.setText(one.getAsString("CNT"));
		
		if(one.checkSt("REG_DTM_ST_GLB")) tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST_GLB")));
		else tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST")));
		
		if(one.checkSt("EMO_CD")) {
			ivEmo.setVisibility(View.VISIBLE);
			ChangImgLoader.getInstance().addToList(one.getAsString("EMO_CD"), ivEmo, R.string.emoIcoUrl, this);
		}
		else ivEmo.setVisibility(View.GONE);
		
		// The listener is set on every bind, so a recycled row reports its current position and
		// record.
		layRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			SkyEvent ev = new SkyEvent(cview, v, pos, one);
			if(osl != null) osl.OnSkyEvent(ev);
		}});
		return convertView;
	}
	
	//이미지 로딩 관련 인터페이스 구현........................................................................
	@Override public Context getContext() { return this.base; }
	/**
	 * Only profile thumbnails are made circular; emoticons and other images are returned
	 * unchanged.
	 */
	@Override public Bitmap changImgGenProcessor(Bitmap source, int eleid) {
		if(eleid == R.string.prfThumbImgUrl) return Util.getCircledBitmap(source);
		return source;
	}
	/**
	 * Picks a cache lifetime by the URL resource id: the profile setting for profile thumbnails,
	 * the permanent setting for emoticons, otherwise the default.
	 */
	@Override public int changCacheSecond(int eleid) {
		if(eleid == R.string.prfThumbImgUrl) return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		else if(eleid == R.string.emoIcoUrl) return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}
	@Override public void changAfterApplyProcess(Bitmap source, View ele, int urlid) {
		// Anything that is not an ImageView, including null, and a null bitmap are skipped, so the
		// view keeps what it showed.
		if( ! (ele instanceof ImageView)) return;
		if(source == null || ele == null) return;
		((ImageView)ele).setImageBitmap(source);
	}
}
