/*
 * Backs a list of board posts in which each row shows a large square image, an optional play icon
 * and an optional distance from the device. Callers fill or edit the shared row list through
 * setList, addAll, replaceBrd and deleteOne_brdseq, and each of these calls notifyDataSetChanged.
 * getView picks one image source per row and queues it with a shared loader, passing this adapter
 * as the loader's callback. The loader then calls back into changCacheSecond, changImgGenProcessor
 * and changAfterApplyProcess. An empty list still yields one row, which shows a no-data message.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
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
import com.sky.and.mania.LocationObsInterface;
import com.sky.and.mania.LocationWorker;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.ImageViewSquare;
import com.sky.and.widgets.YoutubeInfoLoader;

public class BoardListAdapterBigImg extends BaseAdapter implements BoardListAdapterInterface, ChangImgLoaderInterface{
	public String tag = getClass().getName();
	private Context base = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * Starts true and removeAll sets it back to true; only the setter changes it otherwise, and
	 * this adapter never reads it.
	 */
	private boolean hasMore = true;
	
	public BoardListAdapterBigImg(Context c){
		base = c;
	}
	
	public SkyDataList getSource(){ return source; }
	/**
	 * Gives the BRD_SEQ of the last row, or -1 when the list is empty or that value is negative.
	 */
	public int getLastSeq(){
		int result = -1;
		if(source == null || source.size() == 0) return result;
		else{
			result = source.get(source.size()-1).getAsInt("BRD_SEQ");
			if(result < 0) return -1;
		}
		return result;
	}
	public SkyDataMap getLastOne(){
		if(source == null || source.size() == 0) return null;
		return source.get(source.size()-1);
	}
	public void setHasMore(boolean v){ hasMore = v; }
	public boolean getHasMore(){ return hasMore; }
	public void setOnSkyListener(OnSkyListener listener) { this.osl = listener;}
	/**
	 * With no data the count is 1, so the list draws the single no-data placeholder row.
	 */
	public int getCount() {
		int result = 1;
		if(source != null && source.size() != 0){
			result = source.size();
		}
		return result;
	}
	public void setShowKnd(boolean v){ }
	/**
	 * Clears the rows without notifying, so addAll's one notifyDataSetChanged covers both steps.
	 */
	public void setList(SkyDataList data) {
		source.clear();
		addAll(data);
	}
	public void removeAll() {
		hasMore = true;
		source.clear();
		notifyDataSetChanged();
	}
	public void addAll(SkyDataList adddata) {
		source.addAll(adddata);
		notifyDataSetChanged();
	}
	/**
	 * Scans from the end and removes only the first row it finds with that BRD_SEQ. The adapter
	 * notifies even when no row matched.
	 */
	public void deleteOne_brdseq(String brd_seq){
		if(brd_seq == null) return;
		for(int cnt=source.size()-1; cnt>=0; --cnt){
			if(source.get(cnt).isEqual("BRD_SEQ", brd_seq)){
				source.remove(cnt);
				break;
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Merges the given fields into the matching row's existing map rather than replacing that map.
	 */
	public void replaceBrd(SkyDataMap brd){
		if(brd == null) return;
		for(int cnt=source.size()-1; cnt>=0; --cnt){
			if(source.get(cnt).isEqual("BRD_SEQ", brd.getAsString("BRD_SEQ"))){
				source.get(cnt).putAll(brd);
				break;
			}
		}
		notifyDataSetChanged();
	}
	public void setShowDtm(boolean v) {}			//날짜 표시 여부
	/**
	 * Returns a new empty map when there is no data, which matches the placeholder count of 1.
	 */
	public Object getItem(int pos) { if(source == null || source.size() == 0) return new SkyDataMap(); else return source.get(pos); }
	public long getItemId(int pos) {
		//BRD_SEQ
		if(source == null || source.size() == 0) return 1;
		else return source.get(pos).getAsInt("BRD_SEQ");
	}
	public void setDirection(int direction) {}
	public View getView(final int cpos, View crow, final ViewGroup parent) {
		View rowView = crow;
		if(source == null || source.size() == 0){
			LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_nodata, null);
			TextView tvText = (TextView) rowView.findViewById(R.id.tvText);
			tvText.setText(R.string.senten_nodata);
			return rowView;
		}
		
		// A recycled view may be the no-data layout, so a missing ivImg means the row layout must
		// be inflated again.
		if(rowView == null || rowView.findViewById(R.id.ivImg) == null){
			LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_board_bimg, null);
		}
		final SkyDataMap one = (SkyDataMap) getItem(cpos);
		View layRow = rowView.findViewById(R.id.layRow);
		ImageViewSquare ivImg = (ImageViewSquare) rowView.findViewById(R.id.ivImg);
		ImageView ivPlay = (ImageView) rowView.findViewById(R.id.ivPlay);
		View layGeo = rowView.findViewById(R.id.layGeo);
		TextView tvDistance = (TextView) rowView.findViewById(R.id.tvDistance);
		
		// Recycled rows keep the previous row's image and play icon, so both are reset before a
		// new load is queued.
		ivImg.setByImg(1, 1, 0, true);
		ivPlay.setVisibility(View.GONE);
		ivImg.setImageResource(R.drawable.noimage);
		//콘텐츠 이미지 수행
		if(one.checkSt("MDA_IMG_SEQ")){
			ChangImgLoader.getInstance().addToList(one.getAsString("MDA_IMG_SEQ"), ivImg, R.string.BrdThumbImgUrl, this, 600);
		}else if(one.checkSt("MOV_ID")){
			//유투브 썸네일 처리
			YoutubeInfoLoader.getInstance().addToList(one.getAsString("MOV_ID"), ivImg);
			ivPlay.setVisibility(View.VISIBLE);
		}else if( one.getAsString("BRD_KND_CD").startsWith("WW") && one.checkSt("TIT")){
			//제목 기반 이미지 처리
			ChangImgLoader.getInstance().addToList(one.getAsString("TIT"), ivImg, ChangImgLoader.RAW_URL, this, 500);
		}
		
		//현재 위치 정보 처리
		if(one.isEqual("GEO_YN", "Y")){
			layGeo.setVisibility(View.VISIBLE);
			if(LocationWorker.hasLocationPermission(base)){
				Location cloc = LocationWorker.getInstance().getCurrentLocation();
				// The context must implement LocationObsInterface, or this cast throws.
				LocationWorker.getInstance().addLocationObserver((LocationObsInterface)base);
				String distance = "- -";
				// If parsing or the distance call throws, the text stays "- -".
				try{
					Location uloc = new Location(LocationManager.GPS_PROVIDER);
					uloc.setLatitude(Float.parseFloat(one.getAsString("POS_LAT")));
					uloc.setLongitude(Float.parseFloat(one.getAsString("POS_LOG")));
					distance = Util.getDistanceSt(uloc.distanceTo(cloc));
				}catch( Exception e){ }
				tvDistance.setText(distance);
			}else{
				tvDistance.setVisibility(View.GONE);
			}
		}else{
			layGeo.setVisibility(View.GONE);
		}
		
		//행 클릭 처리 
		layRow.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v) {
				SkyEvent event = new SkyEvent(parent, v, cpos, one);
				if(osl != null) osl.OnSkyEvent(event);
			}
		});
		return rowView;
	}
	public Context getContext() { return base; }
	/**
	 * Gives the same cache lifetime from resources for every imgGenWay.
	 */
	public int changCacheSecond(int imgGenWay){ return base.getResources().getInteger(R.integer.defaultImgAliveSeconds); }		//캐시 가용성 시간
	public Bitmap changImgGenProcessor(Bitmap src_bit, int imgGenWay) { return src_bit; }		//이미지를 만드려고 할 때 원본 이미지
	public void changAfterApplyProcess(Bitmap real_bit, View target_view, int imgGenWay) {		//이미지 처리 이후 할일 ( 뷰 사이즈 업데이트 등 )
		// Acts only on the two load kinds this adapter queues. A null bitmap leaves the noimage
		// placeholder, and requestLayout lets the square view measure again for the new bitmap.
		if((imgGenWay == R.string.BrdThumbImgUrl || imgGenWay == ChangImgLoader.RAW_URL)  && target_view != null){
			if(real_bit == null) return;
			ImageViewSquare iv_img = (ImageViewSquare) target_view;
			iv_img.setImageBitmap(real_bit);
			iv_img.requestLayout();
		}
	}
}
