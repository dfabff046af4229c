/*
 * Shows a flat list of emoticon entries as rows of a fixed ten-slot layout, with as many items per
 * row as the screen width in dp allows. getCount and getItem slice the source list into row-sized
 * chunks. getView fills one row, hides unused slots and queues each icon with ChangImgLoader,
 * using this adapter as the callback. It reports clicks to the registered OnSkyListener with the
 * item's flat index. The loader callbacks choose the cache lifetime and post-processing by the
 * request's URL resource id.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sky.and.data.SkyDataList;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class EmoAdapter  extends BaseAdapter implements
													ChangImgLoaderInterface{
	
	public String tag = getClass().getName();
	private int item_per_row = 5;
	private SkyDataList source = new SkyDataList();
	private static final int ITEM_WIDTH = 70;
	private static final int MAX_ITEM_PER_ROW = 10;
	private Context base;
	
	public EmoAdapter(Context base) {
		this.base  = base;
		setDirection();
	}
	
	/**
	 * 화면 넓이(dp)에 맞춰 한 행의 아이템 수를 계산
	 */
	public void setDirection(){
		int dpWidth = (int)(this.base.getResources().getDisplayMetrics().widthPixels 
				/ this.base.getResources().getDisplayMetrics().density);
		// For example, 1080 px at density 3 gives 360 dp, and 360 / 70 gives 5 per row; a 900 dp
		// screen gives 12, which is capped to 10.
		this.item_per_row = dpWidth / ITEM_WIDTH;
		if(this.item_per_row>MAX_ITEM_PER_ROW){
			item_per_row=MAX_ITEM_PER_ROW;
		}
	}
	
	private OnSkyListener osl = null;
	/**
	 * 이벤트 핸들러 지정
	 * @param osl OnSkyListener
	 */
	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}

	@Override
	public int getCount() {
		if (this.source != null && this.source.size() != 0) {			
			// Ceiling division: 12 items at 5 per row give 2 full rows plus a partial one, so 3.
			if((int)(source.size() % this.item_per_row) == 0){
				return (int)(source.size() / this.item_per_row);
			}else{
				return (int)(source.size() / this.item_per_row) + 1;
			}			
		}else{
			return 0;
		}
	}
	
	public  void setList(SkyDataList source) {
		this.source.clear();
		addAll(source);
	}
	
	public void removeAll(){
		this.source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList source){
		this.source.addAll(source);
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		SkyDataList rows = new SkyDataList();
		
		// Takes flat indexes position*n up to position*n+n-1 and skips those past the end. With 12
		// items at 5 per row, row 2 holds only indexes 10 and 11.
		for(int i=position * this.item_per_row; i < position * this.item_per_row + this.item_per_row; i++){
			if(this.source.size() > i){
				rows.add(this.source.get(i));
			}
		}
		return rows;
	}
	
	public Object getItemWithRp(int rpos){
		// rpos is a flat index into the whole list, as carried by click events, not a row
		// position.
		return this.source.get(rpos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		final View cview = parent;
		
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) this.base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.row_emo, null);
		}
		
		SkyDataList row_me = (SkyDataList) getItem(position);
		
		ImageView[] ivEmo = new ImageView[MAX_ITEM_PER_ROW];
		View[] layEmo = new View[MAX_ITEM_PER_ROW];
		for (int k = 0; k < MAX_ITEM_PER_ROW; k++) {
			layEmo[k] = view.findViewWithTag("lay" + (k+1) );
			ivEmo[k] = (ImageView) view.findViewWithTag("ivEmo" + (k+1) );
		}
		
		//보여지는 열의 갯수만큼 처리
		if(this.item_per_row < MAX_ITEM_PER_ROW){			
			for (int j = this.item_per_row; j < MAX_ITEM_PER_ROW; j++) {
				layEmo[j].setVisibility(View.GONE);;
			}
		}else{
			for (int j = this.item_per_row; j < MAX_ITEM_PER_ROW; j++) {
				layEmo[j].setVisibility(View.VISIBLE);;
			}
		}
		
		view.findViewById(R.id.layRow);			
		//각행 처리
		for (int i = 0; i < this.item_per_row; i++) {
			if(row_me.size() > i){
				layEmo[i].setVisibility(View.VISIBLE);
			}else{
				// Empty trailing slots of a short last row stay INVISIBLE and keep their space, so
				// icons line up with the full rows above.
				layEmo[i].setVisibility(View.INVISIBLE);
			} 			
		}		
		
		for (int i = 0; i < row_me.size(); i++) {
			final ImageView emoIV = ivEmo[i];
			// The placeholder is set first because a recycled row could still show an earlier
			// row's icon until the loader delivers.
			emoIV.setImageResource(R.drawable.img_null_img);
			ChangImgLoader.getInstance().addToList( 		
					row_me.get(i).getAsString("CD")  					
					, emoIV
					, R.string.emoIcoUrl
					, EmoAdapter.this
					);
			// This is the flat index for getItemWithRp: row 2, slot 1 at 5 per row gives 11.
			final int cpos = this.item_per_row * position + i;
			layEmo[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 SkyEvent se = new SkyEvent(cview, v, cpos);
					 if(osl != null){
						 osl.OnSkyEvent(se);
					 }					 
				};
			});			
		}		
		
		return view;	
	}

	@Override
	public Context getContext() {
		return this.base;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap origin, int changId) {
		// Only profile-thumbnail requests are cropped to a circle; emoticon icons pass through
		// unchanged.
		if(changId == R.string.prfThumbImgUrl){
			 return Util.getCircledBitmap(origin);
		}else{
			return origin;
		}		
	}

	@Override
	public int changCacheSecond(int changId) {
		if(changId == R.string.prfThumbImgUrl){
			 return this.base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else if(changId == R.string.emoIcoUrl){
			return this.base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else{
			return this.base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}

	@Override
	public void changAfterApplyProcess(Bitmap origin, View v, int changId) {
		// The bitmap is applied only to an ImageView and only when loading produced one, so a null
		// result leaves the placeholder.
		if(v instanceof ImageView){
			if(origin == null || v == null){}else{
				((ImageView)v).setImageBitmap(origin);
			}
		}
	}

}
