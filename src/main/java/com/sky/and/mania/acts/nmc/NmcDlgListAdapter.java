/*
 * Backs a chat-style list view with a list of message maps. Callers fill it with setList,
 * addBefore or addAfter; each add marks rows as today or not and recomputes the first and last
 * NMC_CNT_SEQ. getView turns each map into one of several row layouts: a system notice, a heart
 * notice, the user's own bubble, another user's bubble, or a position card. Images load through
 * ChangImgLoader, which calls back into this adapter's ChangImgLoaderInterface methods to shape
 * the bitmap, choose its cache lifetime and apply it. Clicks are forwarded as SkyEvent objects to
 * the OnSkyListener if one is set.
 */
package com.sky.and.mania.acts.nmc;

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

public class NmcDlgListAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base;
	/**
	 * Backing rows in display order; every mutator below ends with notifyDataSetChanged so the
	 * list view redraws.
	 */
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * Only stored and returned here; callers read it to decide whether to request older rows.
	 */
	private boolean hasMore = true;
	/**
	 * Set by regenSource to the NMC_CNT_SEQ of the first and last rows, and 0 for both when the
	 * list is empty.
	 */
	private int min_seq=0;
	private int max_seq=0;
	/**
	 * Marks every row as read (RED_YN = Y), which hides each row's unread marker, then refreshes
	 * once after the loop.
	 */
	public void allToReaded() {
		for (int i=0;i<source.size();i++) {
			if (!source.get(i).isEqual("RED_YN","Y")) {
				source.get(i).put("RED_YN","Y");
				continue;
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Matches by integer NMC_CNT_SEQ, scanning from the front, and removes only the first match;
	 * min/max seq are not recomputed.
	 */
	public void removeOne(SkyDataMap one) {
		for (int i=0;i<source.size();i++) {
			if (source.get(i).getAsInt("NMC_CNT_SEQ")==one.getAsInt("NMC_CNT_SEQ")) {
				source.remove(i);
				notifyDataSetChanged();
				return ;
			}
		}
	}
	/**
	 * Compares the sequence as a string and scans from the end, so the last matching index is
	 * returned, or -1 if none matches.
	 */
	public int getIndexOf(String onlseq) {
		Log.d(tag,onlseq);
		for (int i=source.size()-1;i>=0;i--) {
			if (source.get(i).isEqual("NMC_CNT_SEQ",onlseq)) {
				Log.d(tag,"public int getIndexOf(String onlseq)"+i);
				return i;
			}
		}
		Log.d(tag,"public int getIndexOf(String onlseq) -1");
		return -1;
	}
	/**
	 * Same removal as removeOne, but it scans from the end and compares NMC_CNT_SEQ as strings.
	 */
	public void deleteOne(SkyDataMap one) {
		for (int i=source.size()-1;i>=0;i--) {
			if (source.get(i).isEqual("NMC_CNT_SEQ",one.getAsString("NMC_CNT_SEQ"))) {
				source.remove(i);
				notifyDataSetChanged();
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
	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}
	@Override
	public Context getContext() {
		return base;
	}
	public NmcDlgListAdapter(Context context) {
		super();
		this.base = context;
	}
	@Override
	public int getCount() {
		if (source==null||source.size()==0) {
			return 0;
		}
		return source.size(); 
	}
	/**
	 * Routes through addAfter so the new rows also get TODAY_YN and the min/max seq are
	 * recomputed.
	 */
	public void setList(SkyDataList list) {
		source.clear();
		addAfter(list);
	}
	public void removeAll() {
		source.clear();
		regenSource();
		notifyDataSetChanged();
	}
	/**
	 * Modifies the caller's list in place, dropping entries whose NMC_CNT_SEQ already exists in
	 * source. Walking backward keeps indices valid after list.remove(i): with incoming seqs
	 * [3,4,5] and 5 already present, index 2 is removed first and indices 0 and 1 are unaffected.
	 */
	public void genDupList(SkyDataList list) {
		if (list==null||list.size()==0 ) {
			return ;
		}
		for (int i=list.size()-1;i>=0;i--) {
			SkyDataMap one = list.get(i);
			for (int s=0;s<source.size();s++) {
				if (source.get(s).getAsInt("NMC_CNT_SEQ")==one.getAsInt("NMC_CNT_SEQ") ) {
					list.remove(i);
					break;
				}
			}
		}
	}
	/**
	 * Iterates backward and inserts each row at index 0, so the incoming order is kept: adding
	 * [a,b] to [c] inserts b, then a, giving [a,b,c].
	 */
	public void addBefore(SkyDataList list) {
		for (int i=list.size()-1;i>=0;i--) {
			if (Util.isToday(list.get(i),"REG_DTM_DAY")) {
				list.get(i).put("TODAY_YN","Y");
			}else {
				list.get(i).put("TODAY_YN","N");
			}
			source.add(0,list.get(i));
			
		}
		regenSource();
		notifyDataSetChanged();
	}
	public void addAfter(SkyDataList list) {
		for (int i=0;i<list.size();i++) {
			if (Util.isToday(list.get(i),"REG_DTM_DAY")) {
				list.get(i).put("TODAY_YN","Y");
			}else {
				list.get(i).put("TODAY_YN","N");
			}
		}
		source.addAll(list);
		regenSource();
		notifyDataSetChanged();
	}
	/**
	 * Reads only the first and last rows rather than scanning; with seqs [5,7,9] it gives min 5
	 * and max 9.
	 */
	private void regenSource() {
		if (source.size()>0) {
			min_seq = source.get(0).getAsInt("NMC_CNT_SEQ");
			max_seq = source.get(source.size()-1).getAsInt("NMC_CNT_SEQ");
		}else {
			min_seq = max_seq= 0;
		}
		
	}
	@Override
	public Object getItem(int position) {
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change when rows are inserted at the front.
		return position;
	}
	@Override
	public View getView(final int cpos, View cview, ViewGroup parent) {
		// The parent list view is passed as the first argument of every SkyEvent fired from this
		// row.
		final View cv = parent;
		// A recycled view that lacks ivUsrImg is not this row layout, so a fresh row is inflated
		// instead of reusing it.
		if( cview==null || cview.findViewById(R.id.ivUsrImg)==null) {
			LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cview = inflater.inflate(R.layout.row_mmc_dlg, null);
		}
		final SkyDataMap one = (SkyDataMap)getItem(cpos);
		final View youLayout = cview.findViewById(R.id.layYou);
		final View myLayout = cview.findViewById(R.id.layMy);
		final View msgLayout = cview.findViewById(R.id.layMsg);
		final View posLayout = cview.findViewById(R.id.layPos);
		final View heartLayout = cview.findViewById(R.id.layHeart);
		ImageView youImg = (ImageView)cview.findViewById(R.id.ivUsrYouImg);
		TextView youNick = (TextView)cview.findViewById(R.id.tvYouTlkNm);
		ImageViewSquare fileImg;
		// Rows without USR_SEQ are system notices; heart notices get their own layout, other
		// notices a centered message line.
		if (!one.checkSt("USR_SEQ")) {
			// isHeart also writes CNT_ST and AMT into the map, which the next lines display.
			if (isHeart(one)) {
				heartLayout.setVisibility(View.VISIBLE);
				msgLayout.setVisibility(View.GONE);
				youLayout.setVisibility(View.GONE);
				myLayout.setVisibility(View.GONE);
				posLayout.setVisibility(View.GONE);
				TextView cntTv = (TextView)cview.findViewById(R.id.tvHeartCnt);
				cntTv.setText(one.getAsString("CNT_ST"));
				cntTv = (TextView)cview.findViewById(R.id.tvHeartAmt);
				cntTv.setText(one.get("AMT")+" 개");
			}else {
				msgLayout.setVisibility(View.VISIBLE);
				youLayout.setVisibility(View.GONE);
				myLayout.setVisibility(View.GONE);
				posLayout.setVisibility(View.GONE);
				heartLayout.setVisibility(View.GONE);
				TextView cntView = (TextView)cview.findViewById(R.id.tvMsgCnt);
				// Today's rows show only the time; older rows show the day instead.
				if (one.isEqual("TODAY_YN", "Y")) {
					cntView.setText("("+one.getAsString("REG_DTM_TIME")+") "+Util.getString(one.getAsString("CNT")));
				}else {
					cntView.setText("("+one.getAsString("REG_DTM_DAY")+") "+Util.getString(one.getAsString("CNT")));
				}
			}
			// Null here means the file-image click listener further down is skipped for notice
			// rows.
			fileImg = null;
		}else {
			View lnkLayout;
			heartLayout.setVisibility(View.GONE);
			TextView cntView;
			TextView timeView;
			ImageView emoView;
			// Chooses between the user's own bubble and another user's bubble; the views picked
			// here are filled in by the shared code below.
			if (doc.git().isMe(one)) {
				msgLayout.setVisibility(View.GONE);
				youLayout.setVisibility(View.GONE);
				myLayout.setVisibility(View.VISIBLE);
				cntView = (TextView)cview.findViewById(R.id.tvMyCnt);
				timeView = (TextView)cview.findViewById(R.id.tvMyTime);
				emoView = (ImageView)cview.findViewById(R.id.ivMyEmo);
				fileImg = (ImageViewSquare)cview.findViewById(R.id.ivMyImg);
				fileImg.setByImg(1.0f, 1.0f,true);
				fileImg.setRounddp(15);
				lnkLayout = cview.findViewById(R.id.layMyLnk);
			}else {
				msgLayout.setVisibility(View.GONE);
				youLayout.setVisibility(View.VISIBLE);
				myLayout.setVisibility(View.GONE);
				cntView = (TextView)cview.findViewById(R.id.tvYouCnt);
				timeView = (TextView)cview.findViewById(R.id.tvYouTime);
				youNick.setText(one.getAsString("TLK_NM"));
				// The profile thumbnail is keyed by USR_SEQ; changImgGenProcessor turns it into a
				// circle for this resource id.
				ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), youImg,R.string.prfThumbImgUrl,this,50);
				emoView = (ImageView)cview.findViewById(R.id.ivYouEmo);
				fileImg = (ImageViewSquare)cview.findViewById(R.id.ivYouImg);
				fileImg.setByImg(1.0f, 1.0f,true);
				fileImg.setRounddp(15);
				lnkLayout = cview.findViewById(R.id.layYouLnk);
			}
			// Position rows show CNT inside the position card instead, so the bubble text is
			// hidden for them.
			if (one.checkSt("CNT")&&!isPosition(one)) {
				cntView.setVisibility(View.VISIBLE);
				cntView.setText(Util.getString(one.getAsString("CNT")));
				Util.toUrlClickableText(cntView);
				// Listeners are set again on each bind because recycled views would otherwise keep
				// the previous row's cpos.
				cntView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This event carries only the position, not the row map.
						SkyEvent evt = new SkyEvent(cv,v,cpos);
						if (osl != null) {
							osl.OnSkyEvent(evt);
						}
					}
				});
			}else {
				cntView.setVisibility(View.GONE);
			}
			
			if (one.isEqual("TODAY_YN", "Y")) {
				timeView.setText(one.getAsString("REG_DTM_TIME"));
			}else {
				timeView.setText(one.getAsString("REG_DTM_DAY")+" "+one.getAsString("REG_DTM_TIME"));
			}
			// The unread marker tvRed is visible until RED_YN is Y.
			if (one.isEqual("RED_YN", "Y")) {
				cview.findViewById(R.id.tvRed).setVisibility(View.GONE);
			}else {
				cview.findViewById(R.id.tvRed).setVisibility(View.VISIBLE);
			}
			if (one.checkSt("EMO_CD")) {
				emoView.setVisibility(View.VISIBLE);
				ChangImgLoader.getInstance().addToList(one.getAsString("EMO_CD"), emoView,R.string.emoIcoUrl,this);
			}else {
				emoView.setVisibility(View.GONE);
			}
			if (one.checkSt("FIL_SEQ")) { 
				fileImg.setVisibility(View.VISIBLE);
				ChangImgLoader.getInstance().addToList(one.getAsString("FIL_SEQ"), fileImg,R.string.TlkThumbImgUrl,this,250);
			}else {
				fileImg.setVisibility(View.GONE);
			}
			if (one.checkSt("LNK_ID")) {
				lnkLayout.setVisibility(View.VISIBLE);
				lnkLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "";
						// A FOLD link opens a folder view; any other kind opens a file by id, in
						// whatever app handles ACTION_VIEW.
						if (one.isEqual("LNK_KND_CD", "FOLD")) {
							url = "https://drive.google.com/folderview?id=";
						}else {
							url = "https://docs.google.com/uc?id=";
						}
						url = url +one.getAsString("LNK_ID");
				        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				        NmcDlgListAdapter.this.getContext().startActivity(intent);
					}
				});
				ImageView lnkImg = (ImageView)lnkLayout.findViewWithTag("ivLnkWhat");
				TextView lnkText = (TextView)lnkLayout.findViewWithTag("tvLnkTit");
				// Only FILE gets the file icon; every other kind shows the folder icon.
				if (one.isEqual("LNK_KND_CD", "FILE")) {
					lnkImg.setImageResource(R.drawable.ico_file);
				}else {
					lnkImg.setImageResource(R.drawable.ico_folder);
				}
				lnkText.setText(one.getAsString("LNK_TIT"));
			}else {
				// Guards against a row layout without a link area for this side.
				if (lnkLayout!=null) {
					lnkLayout.setVisibility(View.GONE);
				}
			}
			// Position rows show which side sent them through the spacer and layout toggles; the
			// map and AR buttons both fire an event carrying the row map.
			if (isPosition(one)) {
				posLayout.setVisibility(View.VISIBLE);
				TextView cntTv = (TextView)cview.findViewById(R.id.tvPosInf);
				if (doc.git().isMe(one)) {
					cview.findViewById(R.id.spacePosMine).setVisibility(View.VISIBLE);
					cview.findViewById(R.id.spacePosYou).setVisibility(View.GONE);
					cview.findViewById(R.id.layPosme).setVisibility(View.VISIBLE);
					cview.findViewById(R.id.layPosyou).setVisibility(View.GONE);
				}else {
					cview.findViewById(R.id.spacePosMine).setVisibility(View.GONE);
					cview.findViewById(R.id.layPosyou).setVisibility(View.VISIBLE);
					cview.findViewById(R.id.spacePosYou).setVisibility(View.VISIBLE);
					cview.findViewById(R.id.layPosme).setVisibility(View.GONE);
				}
				cntTv.setText(Util.getString(one.getAsString("CNT")));
				cview.findViewById(R.id.butMap).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SkyEvent evt = new SkyEvent(cv,v,cpos,one);
						if (osl != null) {
							osl.OnSkyEvent(evt);
						}
					}
				});
				cview.findViewById(R.id.butAr).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SkyEvent evt = new SkyEvent(cv,v,cpos,one);
						if (osl != null) {
							osl.OnSkyEvent(evt);
						}
					}
				});
			}else {
				posLayout.setVisibility(View.GONE);
			}
			
		}
		
		// Attached for every row type, including notices, since youImg is looked up before the row
		// type is chosen.
		if (youImg!=null) {
			youImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent evt = new SkyEvent(cv,v,cpos,one);
					if (osl != null) {
						osl.OnSkyEvent(evt);
					}
				}
			});
		}
		if (fileImg!=null) {
			fileImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent evt = new SkyEvent(cv,v,cpos,one);
					if (osl != null) {
						osl.OnSkyEvent(evt);
					}
				}
			});
		}
		return cview;
	}
	/**
	 * Returns true only when CNT contains all three marker phrases. It then takes the sender as
	 * the text before the first "님이", the recipient as the text between "님이" and "님에게", and the
	 * amount as the text between "하트" and "개를". These are stored as FRM_NICK, TO_NICK, AMT and a
	 * rebuilt CNT_ST.
	 */
	private boolean isHeart(SkyDataMap one) {
		if (one==null) {
			return false;
		}
		String cnt = one.getAsString("CNT");
		if (!cnt.contains("님이")) {
			return false;
		}
		if (!cnt.contains("에게 하트")) {
			return false;
		}
		if (!cnt.contains("개를 선물 했습니다")) {
			return false;
		}
		//하트 
		String frominck = cnt.substring(0,cnt.indexOf("님이")).trim();
		String tonick = cnt.substring(cnt.indexOf("님이")+2,cnt.indexOf("님에게")).trim();
		String amt = cnt.substring(cnt.indexOf("하트")+2,cnt.indexOf("개를")).trim();
		Log.i(tag,"frominck : "+frominck);
		Log.i(tag,"tonick : "+tonick);
		Log.i(tag,"amt : "+amt);
		
		one.put("FRM_NICK",frominck);
		one.put("TO_NICK",tonick);
		one.put("AMT",amt);
		one.put("CNT_ST",frominck+"님이 하트를 선물하셨습니다.");
		
		return true; 
	}
	/**
	 * A row is a position message when POS_LAT passes checkSt.
	 */
	private boolean isPosition(SkyDataMap one) {
		if (one==null) {
			return false;
		}
		return one.checkSt("POS_LAT");
	}
	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int resId) {
		if (resId == R.string.prfThumbImgUrl) {
			Bitmap retBitmap =	Util.getCircledBitmap(bitmap);
			return retBitmap;
		}
		return bitmap;
	}
	@Override
	public int changCacheSecond(int resId) {
		if (resId == R.string.prfThumbImgUrl) {
			return getContext().getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else if (resId == R.string.emoIcoUrl) {
			return getContext().getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else {
			return getContext().getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	@Override
	public void changAfterApplyProcess(Bitmap changedBitmap, View target, int resId) {
		if (target instanceof ImageView) {
			if (changedBitmap!=null&&target!=null) {
				ImageView iv = (ImageView)target;
				iv.setImageBitmap(changedBitmap);
			}
		}
	}
}
