/*
 * Adapts a flat list of board records into list rows that each hold two cells in portrait or four
 * in landscape. getCount and getItem slice the shared source list by itemperrow, and getView fills
 * each cell's tagged child views, starts thumbnail loads, shows the distance to the device for
 * geotagged posts, and sends cell and button clicks to the one OnSkyListener. The image loader
 * calls back into changCacheSecond and changAfterApplyProcess to place finished bitmaps. Methods
 * that change the data call notifyDataSetChanged, but setDirection does not, so callers must
 * refresh the list after changing orientation.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.LocationObsInterface;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.doc;
import com.sky.and.util.BsUtil;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.YoutubeInfoLoader;

public class BoardListAdapterImgTit extends BaseAdapter implements BoardListAdapterInterface, ChangImgLoaderInterface {

	public String tag = getClass().getName();


	private static final int PORT_IMG_NUM = 2;
	private static final int LAND_IMG_NUM = 4;
	/**
	 * Number of records per row; starts at the portrait value and drives the row count, the
	 * getItem slice and how many cells getView shows.
	 */
	private int itemperrow = PORT_IMG_NUM;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl=null;
	private Context base;

	/**
	 * Paging flag kept only for callers to read through getHasMore; removeAll sets it back to
	 * true.
	 */
	private boolean hasMore = true;

	private boolean showKnd=false;
	private boolean showDtm=true;


	public BoardListAdapterImgTit(Context base) {
		super();
		this.base=base;
	}



	@Override
	public SkyDataList getSource() {
		return source;
	}


	@Override
	public void setShowKnd(boolean showKnd) {
		this.showKnd=showKnd;
	}


	@Override
	public void setShowDtm(boolean showDtm) {
		this.showDtm=showDtm;
	}


	/**
	 * Returns the last record's BRD_SEQ, or -1 when the list is empty or the value is negative;
	 * for example 57 gives 57 and -3 gives -1.
	 */
	public int getLastSeq() {
		if (source==null || source.size()==0) {
			return -1;
		}
		else {
			int tmp=source.get(source.size()-1).getAsInt("BRD_SEQ");
			return tmp<0?-1:tmp;
		}
	}
	public SkyDataMap getLastOne() {
		if (source==null || source.size()==0) {
			return null;
		}
		else {
			return source.get(source.size()-1);
		}
	}

	public void setHasMore(boolean hasmore) {
		this.hasMore=hasmore;
	}


	public boolean getHasMore() {
		return hasMore;
	}


	@Override
	public void setOnSkyListener(OnSkyListener osl) {
		this.osl=osl;
	}


	/**
	 * Any value other than landscape falls back to the portrait count of 2.
	 */
	@Override
	public void setDirection(int direction) {
		switch (direction) {
			case Configuration.ORIENTATION_LANDSCAPE:
				itemperrow=LAND_IMG_NUM;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				itemperrow=PORT_IMG_NUM;
				break;
			default:
				itemperrow=PORT_IMG_NUM;
		}
	}

	/**
	 * Rows are size divided by itemperrow, rounded up: 5 records in portrait give 5/2=2 plus 1 for
	 * the remainder, so 3 rows, and in landscape 5/4=1 plus 1, so 2 rows. An empty list still
	 * counts one row so getView can show the no-data row.
	 */
	@Override
	public int getCount() {
		if (source==null || source.size()==0) {
			return 1;
		}
		else if (source.size()%itemperrow==0) {
			return source.size()/itemperrow;
		}
		else {
			return source.size()/itemperrow+1;
		}
	}

	@Override
	public void setList(SkyDataList addlist) {
		this.source.clear();
		this.addAll(addlist);
	}

	@Override
	public void removeAll() {
		hasMore=true;
		source.clear();
		notifyDataSetChanged();
	}

	@Override
	public void addAll(SkyDataList addlist) {
		source.addAll(addlist);
		notifyDataSetChanged();
	}

	/**
	 * Scans from the end and removes only the first match found there; a null id returns without
	 * notifying, but a missing id still notifies.
	 */
	public void deleteOne_brdseq(String brd_seq) {
		if (brd_seq==null) return;
		for (int i=source.size()-1;i>=0;i--) {
			if (source.get(i).isEqual("BRD_SEQ", brd_seq)) {
				source.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Merges the new fields into the existing map with putAll rather than replacing the entry, so
	 * keys absent from newBrd keep their old values.
	 */
	public void replaceBrd(SkyDataMap newBrd) {
		if (newBrd==null) return;
		for (int i=source.size()-1;i>=0;i--) {
			if (source.get(i).isEqual("BRD_SEQ", newBrd.getAsString("BRD_SEQ"))) {
				source.get(i).putAll(newBrd);
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Collects up to itemperrow records starting at position*itemperrow; the last row may be
	 * shorter, e.g. 5 records in portrait at position 2 check indexes 4 and 5 and return only
	 * index 4.
	 */
	@Override
	public Object getItem(int position) {
		SkyDataList items=new SkyDataList();
		for (int i=position*itemperrow;i<position*itemperrow+itemperrow;i++) {
			if (source.size()>i) {
				items.add(source.get(i));
			}
		}
		return items;
	}
	
	@Override
	public long getItemId(int position) {
		if (source==null || source.size()==0) {
			return 0;
		}
		else {
			return position;
		}
	}
	

	/**
	 * Indexes the flat record list, not a row.
	 */
	public Object getItemWithRp(int position) {
		return source.get(position);
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The parent list view is captured so click events can report it.
		final View cview=parent;
		View v = convertView;
		// The no-data row is inflated fresh each time instead of reusing convertView.
		if (source==null || source.size()==0) {
			LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_nodata, null);
			TextView tv1=(TextView)v.findViewById(R.id.tvText);
			tv1.setText(R.string.senten_nodata);
		}
		else {
			// A recycled view is reused only if it has lay1, which rules out the no-data layout.
			if (v==null || v.findViewById(R.id.lay1)==null) {
				LayoutInflater vi = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_board_img, null);
			}
			final SkyDataList items=(SkyDataList)getItem(position);
			LinearLayout[] imgLay={
					(LinearLayout)v.findViewById(R.id.lay1),
					(LinearLayout)v.findViewById(R.id.lay2),
					(LinearLayout)v.findViewById(R.id.lay3),
					(LinearLayout)v.findViewById(R.id.lay4),
			};
			// In portrait, cells 3 and 4 are set GONE so the two remaining cells share the row.
			if (itemperrow<LAND_IMG_NUM) {
				for (int k=itemperrow;k<LAND_IMG_NUM;k++) {
					imgLay[k].setVisibility(View.GONE);
				}
			}
			else {
				for (int k=itemperrow;k<LAND_IMG_NUM;k++) {
					imgLay[k].setVisibility(View.VISIBLE);
				}
			}
			
			// Filled cells are shown, while trailing empty cells are INVISIBLE so they still take
			// up their space in the row.
			for (int k=0;k<itemperrow;k++) {
				if (items.size()>k) {
					imgLay[k].setVisibility(View.VISIBLE);
				}
				else {
					imgLay[k].setVisibility(View.INVISIBLE);
				}
			}

			for (int k=0;k<items.size();k++) {
				final SkyDataMap item=items.get(k);

				ImageView ivImg=(ImageView)imgLay[k].findViewWithTag("ivImg");
				ImageView ivPlay=(ImageView)imgLay[k].findViewWithTag("ivPlay");
				final TextView tvBrdknd = (TextView)imgLay[k].findViewWithTag("tvBrdknd");
				imgLay[k].findViewWithTag("layText");
				TextView tvNick = (TextView)imgLay[k].findViewWithTag("tvNick");
				TextView tvTime=(TextView)imgLay[k].findViewWithTag("tvTime");
				TextView tvCnt=(TextView)imgLay[k].findViewWithTag("tvCnt");
				final TextView tvGood=(TextView)imgLay[k].findViewWithTag("tvGood");
				final TextView tvSat=(TextView)imgLay[k].findViewWithTag("tvSat");
				ImageView ivSns=(ImageView)imgLay[k].findViewWithTag("ivSns");
				TextView tvRedNum=(TextView)imgLay[k].findViewWithTag("tvRedNum");
				View butBsPlay=imgLay[k].findViewWithTag("butBsPlay");
				ImageView ivBsPlay=(ImageView)imgLay[k].findViewWithTag("ivBsPlay");

				tvRedNum.setText( Util.getString(R.string.word_lread) +":"+ item.getAsString("RED_NUM"));

				View layGeo=imgLay[k].findViewWithTag("layGeo");
				TextView tvDistance=(TextView)imgLay[k].findViewWithTag("tvDistance");

				tvSat.setText(item.getAsString("SAT_NUM"));
				tvGood.setText(item.getAsString("FAC_NUM"));
				// Prefers the REG_DTM_ST_GLB text when it is set and otherwise uses REG_DTM_ST.
				if (item.checkSt("REG_DTM_ST_GLB")) {
					tvTime.setText(Util.getString(item.getAsString("REG_DTM_ST_GLB")));
				}
				else {
					tvTime.setText(Util.getString(item.getAsString("REG_DTM_ST")));
				}
				tvCnt.setText(item.getAsString("CNT"));

				// Posts whose kind starts with SNS show the account id and a platform icon instead
				// of the nickname.
				if (item.getAsString("BRD_KND_CD").startsWith("SNS")) {
					tvNick.setText(item.getAsString("USR_ID"));
					ivSns.setVisibility(View.VISIBLE);
					if (item.isEqual("SNS_KND","TWIT")) {
						ivSns.setImageResource(R.drawable.twitter);
					}
					else if (item.isEqual("SNS_KND","FAC")) {
						ivSns.setImageResource(R.drawable.facebook);
					}
					else if (item.isEqual("SNS_KND","INSTA")) {
						ivSns.setImageResource(R.drawable.instagram);
					}
				}
				else {
					ivSns.setVisibility(View.GONE);
					tvNick.setText(item.getAsString("NICK"));
				}

				// The play overlay and placeholder image are reset first because a recycled cell
				// may still hold the previous record's picture. Sources are tried in order:
				// MDA_IMG_SEQ thumbnail, then a YouTube id with the play overlay, then TIT used as
				// a raw URL for kinds starting with WW.
				ivPlay.setVisibility(View.GONE);
				ivImg.setImageResource(R.drawable.noimage);
				if (item.checkSt("MDA_IMG_SEQ")) {
					ChangImgLoader.getInstance().addToList(item.getAsString("MDA_IMG_SEQ"), ivImg, R.string.BrdThumbImgUrl, this, 300);
				}
				else if (item.checkSt("MOV_ID")){
					YoutubeInfoLoader.getInstance().addToList(item.getAsString("MOV_ID"), ivImg);
					ivPlay.setVisibility(View.VISIBLE);
				}
				else if (item.getAsString("BRD_KND_CD").startsWith("WW") && item.checkSt("TIT")){
					ChangImgLoader.getInstance().addToList(item.getAsString("TIT"), ivImg, ChangImgLoader.RAW_URL, this, 300);
				}

				// For geotagged posts, tvCnt shows the place name instead of the count.
				if (item.isEqual("GEO_YN", "Y")) {
					layGeo.setVisibility(View.VISIBLE);
					tvCnt.setText(item.getAsString("POS_NM"));

					if (LocationWorker.hasLocationPermission(base)) {
						Location myloc=LocationWorker.getInstance().getCurrentLocation();
						// base is cast to LocationObsInterface, so the adapter's context must
						// implement it or this cast throws.
						LocationWorker.getInstance().addLocationObserver((LocationObsInterface)base);
						// Any exception while parsing the coordinates or measuring the distance
						// shows "- -" instead.
						try {
							Location brdloc=new Location(LocationManager.GPS_PROVIDER);
							brdloc.setLatitude(Float.parseFloat(item.getAsString("POS_LAT")));
							brdloc.setLongitude(Float.parseFloat(item.getAsString("POS_LOG")));
							float dist=brdloc.distanceTo(myloc);
							tvDistance.setText(Util.getDistanceSt(dist));
						} catch (Exception e) {
							tvDistance.setText("- -");
						}
					}
					else {
						tvDistance.setVisibility(View.GONE);
					}

				}
				else {
					layGeo.setVisibility(View.GONE);
				}

				//게시판 종류
				SkyDataMap one=doc.git().getBrdKnd(item.getAsString("BRD_KND_CD"));
				// The kind label appears only when the kind code resolves and showKnd is on.
				if (one!=null && showKnd) {
					tvBrdknd.setVisibility(View.VISIBLE);
					tvBrdknd.setText(one.getAsString("BRD_KND_ST"));
				}
				else {
					tvBrdknd.setVisibility(View.GONE);
				}

				if (showDtm) {
					tvTime.setVisibility(View.VISIBLE);
				}
				else {
					tvTime.setVisibility(View.GONE);
				}

				// Flat index of this record: row 2, cell 1 in portrait gives 2*2+1=5.
				final int cpos = position*itemperrow+k;

				// Kinds starting with MM that have HOM_URL get a play button whose icon is pause
				// when BsUtil reports this record as the one playing.
				if (item.getAsString("BRD_KND_CD").startsWith("MM") && item.checkSt("HOM_URL")) {
					butBsPlay.setVisibility(View.VISIBLE);

					if (BsUtil.getInstance().isThis(item)) {
						//재생중인 경우
						ivBsPlay.setImageResource(R.drawable.btn_bs_pause);
					}
					else {
						//정지중인 경우
						ivBsPlay.setImageResource(R.drawable.btn_bs_play);
					}

					// Both listeners send the parent, the clicked view, the flat index and the
					// record, so the listener can tell the play button from a cell tap by the
					// view.
					butBsPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SkyEvent e=new SkyEvent(cview,v,cpos,item);
							if(osl!=null)osl.OnSkyEvent(e);
						}
					});

				}
				else {
					butBsPlay.setVisibility(View.GONE);
				}


				imgLay[k].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SkyEvent e=new SkyEvent(cview,v,cpos,item);
						if(osl!=null)osl.OnSkyEvent(e);
					}
				});

			}
				
		}
		return v;
	}


	@Override
	public Context getContext() {
		return base;
	}

	@Override
	public int changCacheSecond(int _apiId) {
		// Every request gets the same lifetime from resources, whatever the id.
		return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}


	@Override
	public void changAfterApplyProcess(Bitmap bm, View targ, int _idx) {
		// Applies bitmaps only for the two request kinds this adapter issues and ignores null
		// bitmaps.
		if (_idx == R.string.BrdThumbImgUrl || _idx == ChangImgLoader.RAW_URL) {
			if (bm==null) return;
		}
		else {
			return;
		}
		if (targ!=null) ((ImageView)targ).setImageBitmap(bm);
	}


	@Override
	public Bitmap changImgGenProcessor(Bitmap bm, int _idx) {
		// Returns the bitmap unchanged.
		return bm;
	}

}
