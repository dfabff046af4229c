/*
 * Backs a chat dialog list, keeping chat rows in one SkyDataList where older pages are put in
 * front by addBefore and newer ones appended by addAfter, each row stamped with TODAY_YN on
 * insertion. setList, addBefore, addAfter and removeAll refresh min_seq and max_seq from the first
 * and last rows, which callers read back to page further. getView picks a layout per row: a plain
 * message row when USR_SEQ is blank, otherwise my bubble or another user's bubble, with optional
 * text, emoticon, image, drive link and position blocks. Clicks go out as SkyEvent objects to the
 * single OnSkyListener, and images load through ChangImgLoader, which calls back into this adapter
 * to post-process, pick a cache lifetime and apply each bitmap.
 */
package com.sky.and.mania.acts.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class ChatDlgListAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();

	private SkyDataList source = new SkyDataList();
	private Context base;
	private OnSkyListener osl = null;
	private boolean hasMore = true;
	/**
	 * When true, getView shows and wires the delete button on other users' rows as well as on
	 * one's own.
	 */
	private boolean isboss = false;
	/**
	 * CHT_CNT_SEQ of the first and last row, or 0 when the list is empty; removeOne and deleteOne
	 * leave them as they were.
	 */
	private int min_seq = 0, max_seq = 0;
	
	public ChatDlgListAdapter(Context c) {
		this.base = c;
	}
	
	public void setBoss(boolean isboss){
		this.isboss = isboss;
	}
	
	/**
	 * Compares sequences as ints, scanning from the front, and removes only the first match before
	 * returning, so later duplicates stay.
	 */
	public void removeOne(SkyDataMap img) {
		for(int i = 0; i < source.size(); i++){
			if(source.get(i).getAsInt("CHT_CNT_SEQ") == img.getAsInt("CHT_CNT_SEQ")) {
				source.remove(i);
				notifyDataSetChanged();
				return;
			}
		}
	}
	
	/**
	 * Scans from the end, so with duplicate sequences the highest index is returned; -1 means no
	 * row matched.
	 */
	public int getIndexOf(String onlseq) {
		Log.d(tag, onlseq);
		for(int i = source.size() - 1; i >= 0; i--){
			if(source.get(i).isEqual("CHT_CNT_SEQ", onlseq)) {
				Log.d(tag, "public int getIndexOf(String onlseq)" + i);
				return i;
			}
		}
		Log.d(tag, "public int getIndexOf(String onlseq) -1");
		return -1;
	}
	
	/**
	 * Same removal as removeOne but matched by string through isEqual and scanning from the end,
	 * so the last matching row goes.
	 */
	public void deleteOne(SkyDataMap img) {
		for(int i = source.size() - 1; i >= 0; i--){
			if(source.get(i).isEqual("CHT_CNT_SEQ", img.getAsString("CHT_CNT_SEQ"))) {
				source.remove(i);
				notifyDataSetChanged();
				return;
			}
		}
	}
	
	public int getMinSeq(){
		return this.min_seq;
	}
	
	public int getMaxSeq(){
		return this.max_seq;
	}
	
	public void setHasMore(boolean hasMore){
		this.hasMore =hasMore;
	}
	
	public boolean getHasMore(){
		return this.hasMore;
	}
	
	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}

	@Override
	public int getCount() {
		// source is set at construction and never reassigned here, so the null test only guards
		// the zero-size case.
		if(this.source == null || this.source.size() == 0) return 0;
		return this.source.size();
	}
	
	/**
	 * addAfter does the TODAY_YN stamping, the min/max refresh and the single notify for the new
	 * list.
	 */
	public void setList(SkyDataList strArray){
		this.source.clear();
		this.addAfter(strArray);
	}
	
	public void removeAll(){
		this.source.clear();
		this.regenSource();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Edits the caller's list in place, dropping each entry whose CHT_CNT_SEQ is already shown;
	 * e.g. incoming [5,6,7] with 6 present becomes [5,7]. Iterating backwards keeps unvisited
	 * indexes stable after a removal.
	 */
	public void genDupList(SkyDataList list){
		if(list == null || list.size() == 0) return;
		
		for(int i = list.size() - 1; i >= 0; i--){
			SkyDataMap r = list.get(i);
			
			for(int j = 0; j < this.source.size(); j++){
				if(this.source.get(j).getAsInt("CHT_CNT_SEQ") == r.getAsInt("CHT_CNT_SEQ")){
					list.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Walks the batch backwards, inserting each at index 0 so the batch keeps its own order in
	 * front: [3,4] into [5,6] inserts 4 then 3, giving [3,4,5,6].
	 */
	public void addBefore(SkyDataList strArray){
		for(int i = strArray.size() - 1; i >= 0; i--){
			// TODAY_YN is computed only here at insertion; getView reads it to choose the time
			// format and never recomputes it.
			if(Util.isToday(strArray.get(i), "REG_DTM_DAY")){
				strArray.get(i).put("TODAY_YN", "Y");
			} else {
				strArray.get(i).put("TODAY_YN", "N");
			}
			this.source.add(0, strArray.get(i));
		}
		this.regenSource();
		this.notifyDataSetChanged();
	}
	
	public void addAfter(SkyDataList strArray){
		for(int i = 0; i < strArray.size(); i++){
			if(Util.isToday(strArray.get(i), "REG_DTM_DAY")){
				strArray.get(i).put("TODAY_YN", "Y");
			} else {
				strArray.get(i).put("TODAY_YN", "N");
			}
		}
		// No duplicate check happens here; genDupList is the separate step that filters a batch
		// against the shown rows.
		this.source.addAll(strArray);
		this.regenSource();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Reads the ends rather than scanning, so the values are the true minimum and maximum only
	 * while rows stay in ascending sequence order.
	 */
	private void regenSource(){
		if(this.source.size() > 0){
			this.min_seq = this.source.get(0).getAsInt("CHT_CNT_SEQ");
			this.max_seq = this.source.get(source.size() - 1).getAsInt("CHT_CNT_SEQ");
		} else {
			this.min_seq = 0;
			this.max_seq = 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return this.source.get(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The parent list view is the first argument of every SkyEvent fired below, alongside the
		// clicked child and the row position.
		final View cview = parent;
		View v = convertView;
		
		// Re-inflates when there is no recycled view or the recycled one lacks ivUsrImg, so a view
		// from a different layout is never reused.
		if(v == null || v.findViewById(R.id.ivUsrImg) == null) {
			LayoutInflater vi = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_chat_dlg, null);
		}
		final SkyDataMap item = (SkyDataMap)getItem(position);

		View layYou = v.findViewById(R.id.layYou);
		View layMy = v.findViewById(R.id.layMy);
		View layMsg = v.findViewById(R.id.layMsg);
		View layPos = v.findViewById(R.id.layPos);
		
		ImageView ivUsrYouImg = (ImageView)v.findViewById(R.id.ivUsrYouImg);
		TextView tvYouNick = (TextView)v.findViewById(R.id.tvYouNick);
		ImageViewSquare ivImg = null;
		
		// A blank USR_SEQ marks a message row that shows only CNT and hides both bubbles and the
		// position block.
		if(item.checkSt("USR_SEQ") == false) { // 메시지뿌리기
			layMsg.setVisibility(View.VISIBLE);
			layYou.setVisibility(View.GONE);
			layMy.setVisibility(View.GONE);
			layPos.setVisibility(View.GONE);

			((TextView)v.findViewById(R.id.tvMsgCnt)).setText(item.getAsString("CNT")); 
			
		} else {
			TextView tvCnt, tvTime;
			ImageView ivEmo;

			View butDel, lnkLay;
			
			
			if(doc.git().isMe(item)) {
				layMsg.setVisibility(View.GONE);
				layYou.setVisibility(View.GONE);
				layMy.setVisibility(View.VISIBLE);
				
				tvCnt = (TextView)v.findViewById(R.id.tvMyCnt);
				tvTime = (TextView)v.findViewById(R.id.tvMyTime);
				ivEmo = (ImageView)v.findViewById(R.id.ivMyEmo);
				
				ivImg = (ImageViewSquare)v.findViewById(R.id.ivMyImg) ;
				butDel = v.findViewById(R.id.butMyDel);
				
				ivImg.setByImg(1, 1, true);
				ivImg.setRounddp(15);
				
				//링크
				lnkLay = v.findViewById(R.id.layMyLnk);
				
				//삭제 이벤트
				butDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This event carries no item, so the listener has to look the row up by
						// position.
						SkyEvent onskyevent = new SkyEvent(cview, v, position);
						if(osl != null) osl.OnSkyEvent(onskyevent);
					}
				});
				
			} else {
				layMsg.setVisibility(View.GONE);
				layYou.setVisibility(View.VISIBLE);
				layMy.setVisibility(View.GONE);
				
				tvCnt = (TextView)v.findViewById(R.id.tvYouCnt);
				tvTime = (TextView)v.findViewById(R.id.tvYouTime);
				ImageView butYouDel = (ImageView)v.findViewById(R.id.butYouDel);
				
				tvYouNick.setText(item.getAsString("NICK"));
				
				// Avatar is keyed by USR_SEQ under prfThumbImgUrl, which changImgGenProcessor
				// turns into a circle.
				ChangImgLoader.getInstance().addToList(item.getAsString("USR_SEQ"), ivUsrYouImg, R.string.prfThumbImgUrl, this, 50);
				ivEmo = (ImageView)v.findViewById(R.id.ivYouEmo);
				
				ivImg = (ImageViewSquare)v.findViewById(R.id.ivYouImg) ;
				ivImg.setByImg(1, 1, true);
				ivImg.setRounddp(15);
				
				//링크
				lnkLay = v.findViewById(R.id.layYouLnk);
				
				// Recycled rows keep their old visibility, so the button is set explicitly both
				// ways on every bind.
				if(isboss) {
					butYouDel.setVisibility(View.VISIBLE);
					butYouDel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SkyEvent onskyevent = new SkyEvent(cview, v, position);
							if(osl != null) osl.OnSkyEvent(onskyevent);
						}
					});
				} else {
					butYouDel.setVisibility(View.GONE);
				}
			}
			
			//텍스트
			if(item.checkSt("CNT") && !isPosition(item)){
				// Position rows show CNT in tvPosInf instead, so the bubble text is hidden
				// whenever POS_LAT is set.
				tvCnt.setVisibility(View.VISIBLE);
				tvCnt.setText(Util.getString(item.getAsString("CNT")));
				Util.toUrlClickableText(tvCnt);
				
				tvCnt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SkyEvent onskyevent = new SkyEvent(cview, v, position);
						if(osl != null) osl.OnSkyEvent(onskyevent);
					}
				});
			} else {
				tvCnt.setVisibility(View.GONE);
			}
			
			//시간
			if(item.isEqual("TODAY_YN", "Y")){
				// Today's rows show just the time; older rows prefix it with REG_DTM_DAY and a
				// space.
				tvTime.setText(item.getAsString("REG_DTM_TIME"));	
			} else {
				tvTime.setText(item.getAsString("REG_DTM_DAY") + " " + item.getAsString("REG_DTM_TIME"));
			}
			
			if(item.checkSt("EMO_CD")) {
				ivEmo.setVisibility(View.VISIBLE);
				// The emoticon key emoIcoUrl gets the permanent cache lifetime in
				// changCacheSecond.
				ChangImgLoader.getInstance().addToList(item.getAsString("EMO_CD"), ivEmo, R.string.emoIcoUrl, this);
			} else {
				ivEmo.setVisibility(View.GONE);
			}
			
			if(item.checkSt("FIL_SEQ")){
				ivImg.setVisibility(View.VISIBLE);
				ChangImgLoader.getInstance().addToList(item.getAsString("FIL_SEQ"), ivImg, R.string.TlkThumbImgUrl, this, 250);
			} else {
				ivImg.setVisibility(View.GONE);
			}
			
			//링크
			if(item.checkSt("LNK_ID")){
				lnkLay.setVisibility(View.VISIBLE);
				lnkLay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String url = "";
						if(item.isEqual("LNK_KND_CD", "FOLD")) {
							url= "https://drive.google.com/folderview?id=";
						} else {
							url= "https://docs.google.com/uc?id=";
						}
						
						url += item.getAsString("LNK_ID") ;
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
						getContext().startActivity(intent);
					}
				});
				
				ImageView ivLnkWhat = (ImageView)lnkLay.findViewWithTag("ivLnkWhat");
				TextView tvLnkTit = (TextView)lnkLay.findViewWithTag("tvLnkTit");
				
				// Only FILE gets the file icon; every other kind, including FOLD, shows the folder
				// icon.
				if(item.isEqual("LNK_KND_CD", "FILE")){
					ivLnkWhat.setImageResource(R.drawable.ico_file);
				} else {
					ivLnkWhat.setImageResource(R.drawable.ico_folder);
				}
				
				tvLnkTit.setText(item.getAsString("LNK_TIT"));
				
			} else {
				if(lnkLay != null) lnkLay.setVisibility(View.GONE);
			}
			
			//POSITION 일때.
			if (isPosition(item)){
				// The spacers push the position block to my side or the other side, matching the
				// bubble chosen by isMe above.
				layPos.setVisibility(View.VISIBLE);
				TextView tvPosInf = (TextView)v.findViewById(R.id.tvPosInf);
				if(doc.git().isMe(item)){
					v.findViewById(R.id.spacePosMine).setVisibility(View.VISIBLE);
					v.findViewById(R.id.spacePosYou).setVisibility(View.GONE);
					v.findViewById(R.id.layPosme).setVisibility(View.VISIBLE);
					v.findViewById(R.id.layPosyou).setVisibility(View.GONE);
					
				} else {
					v.findViewById(R.id.spacePosMine).setVisibility(View.GONE);
					v.findViewById(R.id.layPosyou).setVisibility(View.VISIBLE);
					v.findViewById(R.id.spacePosYou).setVisibility(View.VISIBLE);
					v.findViewById(R.id.layPosme).setVisibility(View.GONE);
				}
				
				tvPosInf.setText(Util.getString(item.getAsString("CNT")));
				v.findViewById(R.id.butMap).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Map and AR clicks pass the item itself so the listener gets the
						// coordinates without looking up the row.
						SkyEvent onskyevent = new SkyEvent(cview, view, position, item);
						if(osl != null) osl.OnSkyEvent(onskyevent);
					}
				});
				
				v.findViewById(R.id.butAr).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SkyEvent onskyevent = new SkyEvent(cview, view, position, item);
						if(osl != null) osl.OnSkyEvent(onskyevent);
					}
				});
			} else {
				layPos.setVisibility(View.GONE);
			}
		}
		
		
		// Attached on every row, message rows included, and the event carries the item for the
		// tapped user.
		if(ivUsrYouImg != null){
			ivUsrYouImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent onskyevent = new SkyEvent(cview, v, position, item);
					if(osl != null) osl.OnSkyEvent(onskyevent);
				}
			});		
		}

		// ivImg stays null on message rows, so only bubble rows get an image click handler.
		if(ivImg != null){
			ivImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent onskyevent = new SkyEvent(cview, v, position, item);
					if(osl != null) osl.OnSkyEvent(onskyevent);
				}
			});
		}

		return v;
	}
	
	/**
	 * A row counts as a position share whenever POS_LAT passes checkSt; a null item is never one.
	 */
	private boolean isPosition(SkyDataMap item){
		if(item == null) return false;
		return item.checkSt("POS_LAT");
	}

	@Override
	public Context getContext() {
		return base;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap avatar, int key) {
		// Only profile thumbnails are circled; emoticons and chat images pass through unchanged.
		if(key == R.string.prfThumbImgUrl) return Util.getCircledBitmap(avatar);
		return avatar;
	}

	@Override
	public int changCacheSecond(int key) {
		// Cache lifetime in seconds comes from integer resources by loader key; chat image
		// thumbnails fall through to the default.
		if(key == R.string.prfThumbImgUrl) return this.base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		if(key == R.string.emoIcoUrl) return this.base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		return this.base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override
	public void changAfterApplyProcess(Bitmap avatar, View v, int key) {
		// Only ImageView targets are updated, and a null bitmap leaves the previous image in
		// place.
		if(v instanceof ImageView) {
			if(avatar == null || v == null) return;
			((ImageView) v).setImageBitmap(avatar);
		}
	}
}
