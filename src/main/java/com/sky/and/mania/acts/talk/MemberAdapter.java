/*
 * Backs a list of members: it holds a SkyDataList of row maps, and getView binds each map's NICK,
 * USR_STS_ST, FRD_REL, NEW_YN and TLK_CAN_YN fields onto a row_member layout. When the list is
 * empty it reports a single row and inflates a row_nodata placeholder instead. Taps on a row or
 * its talk button go to the registered OnSkyListener as a SkyEvent carrying the position, and a
 * tap on the avatar opens OneMemberView for that USR_SEQ. Profile thumbnails are queued on
 * ChangImgLoader with this adapter passed in, and the adapter implements the loader's hooks for
 * cache lifetime, bitmap processing and applying the image.
 */
package com.sky.and.mania.acts.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class MemberAdapter extends BaseAdapter implements ChangImgLoaderInterface{
	public String tag = getClass().getName();
	private SkyDataList source = new SkyDataList();
	
	private OnSkyListener osl = null;
	private Context base;
	
	private boolean hasMore = true;

	public MemberAdapter(Context base){
		this.base = base;
	}
	
	public String getLastNick(){
		// Returns null when there are no rows, otherwise the NICK of the last row added.
		if(source.size() == 0) return null;
		return source.get(source.size()-1).getAsString("NICK");
	}
	
	public void setHasMore(boolean p){hasMore = p;}
	public boolean getHasMore(){return hasMore;}

	public void setOnSkyListener(OnSkyListener listener){
		this.osl = listener;
	}
	

	@Override
	public int getCount() {
		// Reports one row when empty so the placeholder can be drawn, and getItem then returns an
		// empty SkyDataMap for it.
		if(this.source == null || this.source.size() == 0){
			return 1;
		}else{
			return source.size();
		}
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	public void setList(SkyDataList p){
		// addAll returns early without notifying on a null or empty list, so the notify below is
		// what makes a cleared list show.
		source.clear();
		addAll(p);
		notifyDataSetChanged();
	}
	
	public void removeAll(){
		this.source.clear();
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList list){
		if(list == null || list.size() == 0){
			return;
		}else{
			this.source.addAll(list);
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getItem(int pos) {
		if(this.source == null || this.source.size() == 0){
			return new SkyDataMap();
		}else{
			return this.source.get(pos);
		}
	}

	@Override
	public View getView(final int cpos, View cview, ViewGroup parent) {
		// Events carry the parent list view as their first argument, not the row view.
		final View cview_f = parent;
		
		if(this.source == null || this.source.size() == 0){
			LayoutInflater mInflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cview = mInflater.inflate(R.layout.row_nodata, null);
			TextView tv = (TextView) cview.findViewById(R.id.tvText);
			tv.setText(Util.getString(R.string.senten_nodata));
			
		}else {
			// A recycled placeholder row has no ivUsrImg, so a fresh row_member is inflated rather
			// than reusing it.
			if(cview == null || cview.findViewById(R.id.ivUsrImg) == null){
				LayoutInflater mInflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cview = mInflater.inflate(R.layout.row_member, null);
			}
			
			final SkyDataMap one = (SkyDataMap) getItem(cpos);
			
			LinearLayout layRow = (LinearLayout)cview.findViewById(R.id.layRow);
			ImageView ivUsrImg = (ImageView)cview.findViewById(R.id.ivUsrImg);
			TextView tvNick = (TextView)cview.findViewById(R.id.tvNick);
			TextView tvEtc = (TextView)cview.findViewById(R.id.tvEtc);
			TextView tvStsSt = (TextView)cview.findViewById(R.id.tvStsSt);
			ImageView butTalk = (ImageView)cview.findViewById(R.id.butTalk);
			TextView tvNewBadge = (TextView)cview.findViewById(R.id.tvNewBadge);
			
			doc.git().isMe(one);
			
			if (one.isEqual("NEW_YN", "Y"))	tvNewBadge.setVisibility(View.VISIBLE);
			else tvNewBadge.setVisibility(View.GONE);
			
			// The pk R.string.prfThumbImgUrl is what later selects the profile cache lifetime and
			// the circular crop in the hooks below.
			ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 150);
			tvNick.setText(one.getAsString("NICK"));
			tvStsSt.setText(one.getAsString("USR_STS_ST"));
			
			if(one.checkSt("FRD_REL")){
				tvEtc.setVisibility(View.VISIBLE);
				tvEtc.setText(one.getAsString("FRD_REL"));
				// A "follow" relation is drawn in the weak text colour and any other relation in
				// the context colour.
				if(one.isEqual("FRD_REL", "follow")) tvEtc.setTextColor(base.getResources().getColor(R.color.color_text_weak));
				else tvEtc.setTextColor(base.getResources().getColor(R.color.color_context));
			}else{
				tvEtc.setVisibility(View.GONE);
			}
			
			if(one.isEqual("TLK_CAN_YN", "Y")){
				butTalk.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the button's space, so rows stay aligned
				// whether or not talk is allowed.
				butTalk.setVisibility(View.INVISIBLE);
			}
			
			// Listeners are set again on every bind, so a recycled view captures the current cpos
			// and row map.
			layRow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SkyEvent evn = new SkyEvent(cview_f, v, cpos);
					if(osl != null)	osl.OnSkyEvent(evn);
				}
			});
			butTalk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent evn = new SkyEvent(cview_f, v, cpos);
					if(osl != null)	osl.OnSkyEvent(evn);
				}
			});
			ivUsrImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While isByPass is true, avatar taps do nothing.
					if (doc.git().isByPass()) return;
					// 사람
					Intent it = new Intent(base, OneMemberView.class);
					it.putExtra("TAR_SEQ", one.getAsString("USR_SEQ"));
					// NEW_TASK lets the activity start from a non-Activity context, and CLEAR_TOP
					// with SINGLE_TOP brings back an existing OneMemberView instead of stacking a
					// new one.
					it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					base.startActivity(it);
				}
			});
	     }
		return cview;
	
	}

	@Override
	public void changAfterApplyProcess(Bitmap bm, View setView, int pk) {
		// Only ImageView targets get the bitmap, and a null bitmap leaves the current image as it
		// is.
		if(setView instanceof ImageView){
			if(bm == null || setView == null) return;
			((ImageView)setView).setImageBitmap(bm);
		}
	}

	@Override
	public int changCacheSecond(int pk) {
		// Profile thumbnails use prfImgAliveSeconds, emoIcoUrl images use
		// permanentImgAliveSeconds, and every other key uses defaultImgAliveSeconds.
		if(pk == R.string.prfThumbImgUrl)
			return this.base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		else if(pk == R.string.emoIcoUrl)
			return this.base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		else
			return this.base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap bm, int pk) {
		// Only profile thumbnails are cropped to a circle; every other image is returned
		// unchanged.
		if(pk == R.string.prfThumbImgUrl)
			return Util.getCircledBitmap(bm);
		else
			return bm;
		
	}

	@Override
	public Context getContext() {
		return base;
	}
}
