/*
 * Lays out a flat list of media records as a grid of rows for a list view, two records per row in
 * portrait and four in landscape. Records enter through setList or addAll, and getCount and
 * getItem slice the list into rows by the current per-row count, so setDirection changes how the
 * same data is grouped. getView fills the four fixed slots of a row layout, queues each thumbnail
 * with the shared image loader and reports taps as SkyEvents carrying the record's flat index. The
 * loader then calls back into the ChangImgLoaderInterface methods to post-process, cache and show
 * each bitmap.
 */
package com.sky.and.mania.acts.cont;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.ImageViewSquare;

public class ContImgRowAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = this.getClass().getName();
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * Only stored and reported here; removeAll resets it to true.
	 */
	private boolean hasMore = true;
	/**
	 * Records per row, read by getCount, getItem and getView; setDirection changes it without
	 * notifying, so the grouping shown changes only on the next refresh.
	 */
	private int itemperrow = 2;
	private Context base = null;
	
	/**
	 * The row layout is searched for LAND_IMG_NUM slots; portrait uses only the first PORT_IMG_NUM
	 * of them.
	 */
	private static final int PORT_IMG_NUM = 2;
	private static final int LAND_IMG_NUM = 4;
	
	public ContImgRowAdapter(Context base){
		this.base = base; 
	}
	
	/**
	 * Returns the MDA_SEQ of the last record, with -1 standing for both an empty list and a
	 * negative value.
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
		// Rounds up so a partly filled last row still counts: 7 records at 2 per row give 7/2+1 =
		// 4 rows, while 8 give exactly 4.
		if(source.size()%itemperrow==0) return source.size()/itemperrow;
		else return source.size()/itemperrow+1;
	}

	/**
	 * The clear does not notify; the addAll call sends the single refresh.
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
	 * Returns a new list with the records of row position, taking flat indices from
	 * position*itemperrow up to the next row start and stopping at the list end: with 2 per row
	 * and 7 records, row 3 covers indices 6 and 7 but yields only index 6.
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
	 * Unlike getItem, indexes the flat record list, the same index as cpos in click events.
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
	 * filled slot gets fresh texts, placeholder image and listeners.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View cview;
		final View view;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.row_cont_img, null);
			// The parent list, not the row, becomes the source view of every event fired from this
			// row.
			cview = parent;
		}else{
			view = convertView;
			cview = parent;
		}
		
		final SkyDataList srows = (SkyDataList) getItem(position);
		
		// Sized for the four slots of the layout whatever the current per-row count.
		View imgs[] = new View[LAND_IMG_NUM];
		View imgBoard[] = new View[LAND_IMG_NUM];
		ImageViewSquare imgBmp[] = new ImageViewSquare[LAND_IMG_NUM];
		TextView good[] = new TextView[LAND_IMG_NUM];
		TextView satis[] = new TextView[LAND_IMG_NUM];
		ProgressBar prs[] = new ProgressBar[LAND_IMG_NUM];
		
		for(int i=0;i<LAND_IMG_NUM;i++){
			// Each slot is found by a numbered tag, and its children by shared tag names inside
			// that slot.
			imgs[i] 	= view.findViewWithTag("lay" + (i+1));
			imgBmp[i] 	= (ImageViewSquare)imgs[i].findViewWithTag("ivImg");
			imgBmp[i].setRatio(3, 2);
			imgBoard[i] = imgs[i].findViewWithTag("butBoard");
			good[i] 	= (TextView)imgs[i].findViewWithTag("tvGood");
			satis[i]	= (TextView)imgs[i].findViewWithTag("tvSat");
			prs[i]		= (ProgressBar)imgs[i].findViewWithTag("prsImg");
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
			
		// Within the row width, slots without a record become INVISIBLE rather than GONE, so a
		// short last row keeps the empty slots' space.
		for(int i=0;i<itemperrow;i++){
			if(srows.size() > i) imgs[i].setVisibility(View.VISIBLE);
			else imgs[i].setVisibility(View.INVISIBLE);
		}
		
		for(int i=0;i<srows.size();i++){
			// The progress bar stays visible until changAfterApplyProcess hides it; until then the
			// placeholder covers any image left in a recycled slot.
			prs[i].setVisibility(View.VISIBLE);
			satis[i].setText(srows.get(i).getAsString("SAT_NUM"));
			good[i].setText(srows.get(i).getAsString("FAC_NUM"));
			imgBmp[i].setImageResource(R.drawable.img_null_img);
			// Passes the whole slot rather than the image view, so the callback takes the
			// non-ImageView branch that hides the progress bar and sets ivImg.
			ChangImgLoader.getInstance().addToList(srows.get(i).getAsString("MDA_SEQ"), imgs[i], R.string.BrdThumbImgUrl, this, 200);
			// Flat index of this record, e.g. row 3, slot 1 at 2 per row gives 7; held final for
			// the listeners.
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
	
	@Override
	public Context getContext() {
		return base;
	}

	/**
	 * Only profile thumbnails are turned into circles; every other type is returned unchanged.
	 */
	@Override
	public Bitmap changImgGenProcessor(Bitmap source, int type) {
		if(type == R.string.prfThumbImgUrl){
			return Util.getCircledBitmap(source);
		}else return source;
	}

	/**
	 * Chooses a cache lifetime from integer resources by image type: the profile lifetime, the
	 * permanent one for emoticon icons, otherwise the default.
	 */
	@Override
	public int changCacheSecond(int type) {
		if(type == R.string.prfThumbImgUrl){
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else if(type == R.string.emoIcoUrl){
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else{
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}


	/**
	 * An ImageView target just receives the bitmap when there is one; a slot view from getView
	 * instead gets its progress bar hidden even when loading failed, and its ivImg set only when a
	 * bitmap arrived.
	 */
	@Override
	public void changAfterApplyProcess(Bitmap bm, View v, int type) {
		if(v instanceof ImageView ){
			if(bm!=null && v!=null) ((ImageView)v).setImageBitmap(bm);
		}else{
			if(type == R.string.BrdThumbImgUrl 
					&& v != null && v.findViewWithTag("prsImg")!=null){
				v.findViewWithTag("prsImg").setVisibility(View.GONE);
				if(bm == null) return;
				((ImageView)v.findViewWithTag("ivImg")).setImageBitmap(bm);
			}
		}
	}
}
