/*
 * Feeds a list of one-line posts, each a SkyDataMap keyed by ONL_SEQ, and records the ONL_SEQ of
 * the first and last row so callers can ask for older or newer pages. Rows arrive through setList,
 * addBefore or addAfter, which tag each item with TODAY_YN, recompute the bounds and notify the
 * list. getView picks one of three blocks per row: a message block when USR_SEQ is blank, the
 * own-post block with a delete button, or the other-user block with nickname and avatar. The
 * adapter passes itself to ChangImgLoader, and its interface hooks circle profile thumbnails,
 * choose cache lifetimes by image type and set each bitmap. Clicks are forwarded to the registered
 * OnSkyListener as SkyEvent objects carrying the row position.
 */
package com.sky.and.mania.acts.oneln;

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
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.ImageViewSquare;

public class OnelineListAdapter extends BaseAdapter implements ChangImgLoaderInterface
{

	public String tag = this.getClass().getName() ;
	
	
	private Context base ;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener skyListener = null;
	
	/**
	 * Only stored and returned here for callers; nothing in this class reads it.
	 */
	private boolean hasMore = true ;
	/**
	 * Set by regenSource from the first and last rows, not by searching for the smallest and
	 * largest value, and both are 0 while the list is empty.
	 */
	private int min_seq = 0 ;
	private int max_seq = 0 ;
	


	public OnelineListAdapter(Context base)
	{
		this.base = base;
	}
	
	/**
	 * Scans from the end, so with duplicate ONL_SEQ values the last match is returned; -1 means no
	 * row matches.
	 */
	public int getIndexOf(String onlseq)
	{
		 for (int i = source.size() - 1; i >= 0 ; i--) 
		 {
			 if(source.get(i).isEqual("ONL_SEQ", onlseq))
			 {
				 Log.d(tag, "public int getIndexOf(String onlseq)"+ i) ;
				 return i	 ;
			 }
		 }
		 return -1 ;
	}
	
	/**
	 * Removes at most one row, the last whose ONL_SEQ equals data's, and does nothing when none
	 * matches.
	 */
	public void deleteOne(SkyDataMap data)
	{
		 for (int i = source.size() - 1; i >= 0 ; i--) 
		 {
			 if(source.get(i).isEqual("ONL_SEQ", data.getAsString("ONL_SEQ")))
			 {
				 source.remove(i) ;
				 this.notifyDataSetChanged();
				 return ;
			 }
		 }
	}
	
	

	public int getMinSeq() {
		return min_seq;
	}

	public int getMaxSeq() {
		return max_seq;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public boolean getHasMore() {
		return hasMore;
	}

	public void setOnSkyListener(OnSkyListener skyListener) {
		this.skyListener = skyListener;
	}
	

	// an empty list still shows one "no data" row
	@Override
	public int getCount() {
		return (source == null || source.size()  == 0 ? 1: source.size());
	}
	
	/**
	 * Goes through addAfter so the new items are tagged and the bounds recomputed with a single
	 * notify.
	 */
	public void setList(SkyDataList list)
	{
		source.clear();
		addAfter(list) ;
	}
	
	public void removeAll()
	{
		source.clear();
		regenSource() ;
		notifyDataSetChanged();
	}
	

	/**
	 * Walks the batch backward and inserts each item at index 0, so the batch keeps its order at
	 * the head: prepending [3,4] to [5,6] gives [3,4,5,6].
	 */
	public void addBefore(SkyDataList list)
	{
		for(int i = list.size() - 1 ; i >= 0 ; i--)
		{
			// TODAY_YN is written into the caller's maps and later makes getView show REG_DTM_ST
			// for today's posts and REG_DTM_DAY for older ones.
			if(Util.isToday(list.get(i) , "REG_DTM_DAY"))
				list.get(i).put("TODAY_YN", "Y") ;
			else
				list.get(i).put("TODAY_YN", "N") ;
			
			source.add(0, list.get(i));
		}
		regenSource() ;
		this.notifyDataSetChanged();
	}
	
	public void addAfter(SkyDataList list)
	{
		for(int i = 0 ; i <list.size() ; i++)
		{
			if(Util.isToday(list.get(i) , "REG_DTM_DAY"))
				list.get(i).put("TODAY_YN", "Y") ;
			else
				list.get(i).put("TODAY_YN", "N") ;
		}
		
		source.addAll(list);
		
		regenSource() ;
		this.notifyDataSetChanged();
	}
	
	/**
	 * For rows with ONL_SEQ 3, 4, 5, 6 this gives min_seq 3 and max_seq 6.
	 */
	private void regenSource() {
		if(source.size() > 0)
		{
			min_seq = source.get(0).getAsInt("ONL_SEQ");
			max_seq = source.get(source.size()-1).getAsInt("ONL_SEQ");
		}
		else
		{
			min_seq = 0 ;
			max_seq = 0 ;
			
		}
		
	}

	@Override
	public Object getItem(int position) {
		// The empty map matches the single placeholder row that getCount reports for an empty
		// list.
		return (source == null || source.size()  == 0 ? new SkyDataMap(): source.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		 // The parent list is captured as final so every click listener below can put it in its
		 // SkyEvent.
		 final View cview = parent ;
		 View rowView = convertView ;
		 // The placeholder is inflated anew on each call and convertView is ignored.
		 if (source == null || source.size()  == 0)
		 {
			 LayoutInflater inflater = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View v = inflater.inflate(R.layout.row_nodata, null);
			 TextView view = (TextView)v.findViewById(R.id.tvText) ;
			 
			 view.setText(Util.getString(R.string.senten_nodata)) ;
			 return v;
			 
		 }
		 else
		 {
			 
			 // A recycled view is reused only if it contains ivUsrImg; otherwise row_oneline is
			 // inflated fresh.
			 if (rowView == null || rowView.findViewById(R.id.ivUsrImg) == null) 
			 {
				 LayoutInflater inflater = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 rowView = inflater.inflate(R.layout.row_oneline, null);
			 
			 }
			 
			final SkyDataMap item = (SkyDataMap) getItem(position);
			 
			 View layYou = rowView.findViewById(R.id.layYou) ;
			 View layMy = rowView.findViewById(R.id.layMy) ;
			 View layMsg = rowView.findViewById(R.id.layMsg) ;
			 TextView tvCnt = null ;
			 TextView tvTime =  null ;
			 ImageView ivYouImg = (ImageView)rowView.findViewById(R.id.ivUsrYouImg) ;
			 ImageView ivEmo = null ;
			 TextView tvYouNick = (TextView)rowView.findViewById(R.id.tvYouNick) ;
			 ImageViewSquare ivCnt = null ;
			 // A blank USR_SEQ makes a message row showing only CNT, so tvCnt, tvTime, ivEmo and
			 // ivCnt stay null and the post steps below are skipped.
			 if(!item.checkSt("USR_SEQ"))
			 {
				 layMsg.setVisibility(View.VISIBLE);
				 layYou.setVisibility(View.GONE);
				 layMy.setVisibility(View.GONE);
				 ((TextView)rowView.findViewById(R.id.tvMsgCnt)).setText(item.getAsString("CNT"));
				 
			 }
			 else
			 {
				 if(doc.git().isMe(item))
				 {
					 layMsg.setVisibility(View.GONE);
					 layYou.setVisibility(View.GONE);
					 layMy.setVisibility(View.VISIBLE);
					 
					 tvCnt =(TextView) rowView.findViewById(R.id.tvMyCnt);
					 tvTime = (TextView) rowView.findViewById(R.id.tvMyTime);
					 ivEmo = (ImageView) rowView.findViewById(R.id.ivMyEmo) ;
					 ivCnt = (ImageViewSquare)rowView.findViewById(R.id.ivMyImg) ;
					 ivCnt.setByImg(1.0f,1.0f,true) ;
					 ivCnt.setRounddp(15);
					 
					 // The delete click sends only the row position; the listener tells this
					 // button apart by the view in the event.
					 View butDel = rowView.findViewById(R.id.butDel) ;
					 butDel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SkyEvent event = new SkyEvent(cview , v , position) ;
							if(skyListener != null)
								skyListener.OnSkyEvent(event) ;
							
						}
					}) ;
					
				 }
				 else
				 {
					 layMsg.setVisibility(View.GONE);
					 layYou.setVisibility(View.VISIBLE);
					 layMy.setVisibility(View.GONE);
					 
					 tvCnt =(TextView) rowView.findViewById(R.id.tvYouCnt);
					 tvTime = (TextView) rowView.findViewById(R.id.tvYouTime);
					 
					 tvYouNick.setText(item.getAsString("NICK"));
					 // Avatars are requested by USR_SEQ under prfThumbImgUrl, the type that
					 // changImgGenProcessor crops to a circle and changCacheSecond keeps for
					 // prfImgAliveSeconds.
					 ChangImgLoader.getInstance().addToList(item.getAsString("USR_SEQ"), ivYouImg , R.string.prfThumbImgUrl,this ,50);
					 
					 ivEmo = (ImageView) rowView.findViewById(R.id.ivYouEmo) ;
					 
					 ivCnt = (ImageViewSquare)rowView.findViewById(R.id.ivYouImg) ;
					 ivCnt.setByImg(1.0f,1.0f,true) ;
					 ivCnt.setRounddp(15);
					 
				 }
				 // Visibility is set in both branches here and below because rows are recycled and
				 // would otherwise keep a previous item's text or image.
				 if(item.checkSt("CNT"))
				 {
					 tvCnt.setVisibility(View.VISIBLE);
					 tvCnt.setText(item.getAsString("CNT"));
					 Util.toUrlClickableText(tvCnt);
					 tvCnt.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								SkyEvent event = new SkyEvent(cview , v , position) ;
								if(skyListener != null)
									skyListener.OnSkyEvent(event) ;
								
							}
						}) ;
				 
				 }
				 else
					 tvCnt.setVisibility(View.GONE);
				 if(item.isEqual("TODAY_YN","Y"))
					 tvTime.setText(item.getAsString("REG_DTM_ST")) ;
				 else
					 tvTime.setText(item.getAsString("REG_DTM_DAY")) ;
				 
				 if(item.checkSt("EMO_CD"))
				 {
					 ivEmo.setVisibility(View.VISIBLE) ;
					ChangImgLoader.getInstance().addToList(item.getAsString("EMO_CD"), ivEmo , R.string.emoIcoUrl,this) ;
				 }
				 else
					 ivEmo.setVisibility(View.GONE);
				 
				 if(item.checkSt("FIL_SEQ"))
				 {
					 ivCnt.setVisibility(View.VISIBLE) ;
					 ChangImgLoader.getInstance().addToList(item.getAsString("FIL_SEQ"), ivCnt , R.string.TlkThumbImgUrl,this,150) ;
				 }
				 else
				 {
					 ivCnt.setVisibility(View.GONE);
					 
				 }
			 
			 }
			 // The avatar gets a listener on every post row, even where layYou is hidden.
			 ivYouImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SkyEvent event = new SkyEvent(cview , v , position) ;
					if(skyListener != null)
						skyListener.OnSkyEvent(event) ;
					
				}
			}) ;
			
				 
			// ivCnt stays null on message rows, so they get no image click listener.
			if( ivCnt != null)
			{
				 ivCnt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SkyEvent event = new SkyEvent(cview , v , position) ;
						if(skyListener != null)
							skyListener.OnSkyEvent(event) ;
						
					}
				}) ;
			}
			
			
				 
			return rowView;
	    }
	}
	
	

	@Override
	public Context getContext() {
		return base;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap data , int type) {
		// Only profile thumbnails are cropped to a circle; emoticons and post images pass through
		// unchanged.
		if(type == R.string.prfThumbImgUrl)
			return Util.getCircledBitmap(data) ;
		else
			return data ;
	}

	@Override
	public int changCacheSecond(int type) {
		if(type == R.string.prfThumbImgUrl)
			return this.getContext().getResources().getInteger(R.integer.prfImgAliveSeconds) ;
		else if(type == R.string.emoIcoUrl)
			return this.getContext().getResources().getInteger(R.integer.permanentImgAliveSeconds) ;
		else
			return this.getContext().getResources().getInteger(R.integer.defaultImgAliveSeconds) ;
	}

	@Override
	public void changAfterApplyProcess(Bitmap data , View view , int type) {
		// The bitmap is applied only when it is non-null and the target is an ImageView; any other
		// view is left untouched.
		if (view instanceof ImageView)
		{
			if (data != null && view != null) 
			{
				((ImageView) view).setImageBitmap(data);
			} 
		}
		
	}
	
}
