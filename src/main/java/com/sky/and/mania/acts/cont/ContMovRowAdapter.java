/*
 * Lays out a flat list of video records as a grid of rows, two per row in portrait and four in
 * landscape, grouped the same way as the image rows. getCount and getItem slice the list by the
 * per-row count that setDirection sets, and getView fills four numbered slots of the row layout.
 * Each filled slot gets its counts, a placeholder and a thumbnail request to YoutubeInfoLoader
 * keyed by MOV_ID. Taps are reported to the registered listener as SkyEvents with the record's
 * flat index.
 */
package com.sky.and.mania.acts.cont;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.widgets.ImageViewSquare;
import com.sky.and.widgets.YoutubeInfoLoader;

public class ContMovRowAdapter extends BaseAdapter {
	public String tag = this.getClass().getName();
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	private boolean hasMore = true;
	/**
	 * Records per row; setDirection changes it without notifying, so the grouping shown changes on
	 * the next refresh.
	 */
	private int itemperrow = 2;
	private Context base = null;
	
	private static final int PORT_IMG_NUM = 2;
	private static final int LAND_IMG_NUM = 4;
	
	public ContMovRowAdapter(Context base){
		this.base = base; 
	}
	
	/**
	 * MDA_SEQ of the last record, with -1 standing for both an empty list and a negative value.
	 */
	public int getLastSeq(){
		if(source == null || source.size()==0) return -1;
		int seq = source.get(source.size()-1).getAsInt("MDA_SEQ");
		if(seq<0) return -1;
		return seq;
	}
	
	public void setHasMore(boolean hasMore){
		this.hasMore = hasMore;
	}
	
	public boolean getHasMore(){
		return hasMore;
	}
	
	public void setDirection(int direction){
		switch(direction){
			case Configuration.ORIENTATION_PORTRAIT:
				itemperrow = PORT_IMG_NUM;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				itemperrow = LAND_IMG_NUM;
				break;
			default:
				itemperrow = PORT_IMG_NUM;
				break;
		}
	}

	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}
	
	@Override
	public int getCount() {
		if(source == null || source.size()==0) return 0;
		// Ceiling division: 5 records at 2 per row give 5/2+1 = 3 rows.
		if(source.size()%itemperrow==0) return source.size()/itemperrow;
		else return source.size()/itemperrow+1;
	}

	/**
	 * Clears without notifying; the addAll call sends the single refresh.
	 */
	public void setList(SkyDataList source){
		this.source.clear();
		addAll(source);
	}
	
	public void removeAll(){
		hasMore = true;
		source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList items){
		source.addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Builds a new list of the records in row position: with 4 per row, row 1 takes flat indices 4
	 * to 7, fewer if the list ends first.
	 */
	@Override
	public Object getItem(int position) {	
		SkyDataList row = new SkyDataList();
		for(int i=position*itemperrow;i<(position*itemperrow)+itemperrow;i++){
			if(source.size() > i) row.add(source.get(i));
		}
		return row;
	}
	
	/**
	 * Indexes the flat list, the same index as cpos in click events.
	 */
	public Object getItemWithRp(int position){
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Works the same for new and recycled row views: every slot is looked up again, and each
	 * filled slot gets fresh texts, placeholder and listeners.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View cview;
		final View view;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.row_cont_mov, null);
			// The parent list is the source view reported in every event from this row.
			cview = parent;
		}else{
			view = convertView;
			cview = parent;
		}
		
		final SkyDataList srows = (SkyDataList) getItem(position);
		
		View imgs[] = new View[LAND_IMG_NUM];
		View imgBoard[] = new View[LAND_IMG_NUM];
		ImageViewSquare imgBmp[] = new ImageViewSquare[LAND_IMG_NUM];
		TextView good[] = new TextView[LAND_IMG_NUM];
		TextView satis[] = new TextView[LAND_IMG_NUM];
		
		for(int i=0;i<LAND_IMG_NUM;i++){
			imgs[i] 	= view.findViewWithTag("lay" + (i+1));
			// The image, board button and count views are found on the whole row by numbered tags,
			// so the layout must give slot n the tags ivImgn, butBoardn, tvGoodn and tvSatn.
			imgBmp[i] 	= (ImageViewSquare)view.findViewWithTag("ivImg" + (i+1));
			
			Log.d(tag, "I:"+i);
			
			imgBmp[i].setRatio(3, 2);
			imgBoard[i] = view.findViewWithTag("butBoard" + (i+1));
			good[i] 	= (TextView)view.findViewWithTag("tvGood" + (i+1));
			satis[i]	= (TextView)view.findViewWithTag("tvSat" + (i+1));
		}
		
		// Slots past the per-row count are GONE and take no space.
		if(itemperrow<LAND_IMG_NUM){
			for(int i=itemperrow;i<LAND_IMG_NUM;i++){
				imgs[i].setVisibility(View.GONE);
			}
		}else{
			for(int i=itemperrow;i<LAND_IMG_NUM;i++){
				imgs[i].setVisibility(View.VISIBLE);
			}
		}
			
		// Unfilled slots within the row are INVISIBLE, keeping their space in a short last row.
		for(int i=0;i<itemperrow;i++){
			if(srows.size() > i) imgs[i].setVisibility(View.VISIBLE);
			else imgs[i].setVisibility(View.INVISIBLE);
		}
		
		for(int i=0;i<srows.size();i++){
			satis[i].setText(srows.get(i).getAsString("SAT_NUM"));
			good[i].setText(srows.get(i).getAsString("FAC_NUM"));
			// The placeholder replaces any thumbnail left from a recycled row until the loader
			// supplies one.
			imgBmp[i].setImageResource(R.drawable.img_null_mov);
			YoutubeInfoLoader.getInstance().addToList(srows.get(i).getAsString("MOV_ID"), imgBmp[i]);
			// Flat record index, e.g. row 2, slot 3 at 4 per row gives 11.
			final int cpos = itemperrow*position+i;
			
			imgBmp[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(cview, v, cpos);
					if(osl!=null) osl.OnSkyEvent(se);
				}
			});
			
			imgBoard[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SkyEvent se = new SkyEvent(cview, v, cpos);
					if(osl!=null) osl.OnSkyEvent(se);
				}
			});
		}

		return view;
	}
}
