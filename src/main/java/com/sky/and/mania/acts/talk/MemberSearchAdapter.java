/*
 * Backs a list of member rows, each a SkyDataMap in one shared SkyDataList that setList, addAll,
 * removeAll and replaceInfo change before refreshing the view. getView fills each row with nick,
 * status and sex text, and queues the thumbnail through ChangImgLoader with this adapter as the
 * callback. It picks which buttons show from the isresult mode and the member's FRD_CD, and passes
 * button taps to the registered OnSkyListener. The loader calls changCacheSecond,
 * changImgGenProcessor and changAfterApplyProcess back with the same tag to set the cache
 * lifetime, round the thumbnail and put it into its ImageView.
 */
package com.sky.and.mania.acts.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class MemberSearchAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	/**
	 * When true, other members' rows show only the select button; when false they show the friend
	 * and block buttons instead.
	 */
	private boolean isresult = false;
	public MemberSearchAdapter(Context context, boolean isresult) {
		base = context;
		this.isresult = isresult;
	}
	/**
	 * Merges info into the first row whose USR_SEQ matches, with info's keys overwriting, and
	 * stops there; with no match the list is unchanged but still refreshed.
	 */
	public void replaceInfo(SkyDataMap info){
		int i, sz = source.size();
		for (i = 0; i<sz; i++){
			if (source.get(i).isEqual("USR_SEQ", info.getAsString("USR_SEQ"))){
				source.get(i).putAll(info);
				break;
			}
		}
		notifyDataSetChanged();
	}
	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}
	@Override
	public int getCount() {
		return (source==null || source.size() == 0) ? 0: source.size();
	}
	/**
	 * A null or empty list leaves the adapter empty, because addAll ignores it.
	 */
	public void setList(SkyDataList list){
		source.clear();
		addAll(list);
		notifyDataSetChanged();
	}
	public void removeAll(){
		source.clear();
		notifyDataSetChanged();
	}
	/**
	 * Appends in order; null or empty input returns early without a refresh.
	 */
	public void addAll(SkyDataList list){
		if (list == null || list.size() == 0) return;
		source.addAll(list);
		notifyDataSetChanged();
	}
	@Override
	public Object getItem(int position) {
		// An empty list yields a fresh empty SkyDataMap rather than indexing into the list.
		return (source==null || source.size() == 0) ? new SkyDataMap(): source.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		// A recycled view is reused only if it has ivUsrImg, so views from another layout get a
		// fresh row inflated.
		if (view == null || view.findViewById(R.id.ivUsrImg) == null){
			view = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_member_search, null);
		}
		final SkyDataMap member = (SkyDataMap)getItem(position);
		final LinearLayout layRow = (LinearLayout)view.findViewById(R.id.layRow);
		ImageView ivUsrImg = (ImageView)view.findViewById(R.id.ivUsrImg);
		TextView tvNick = (TextView)view.findViewById(R.id.tvNick);
		TextView tvEtc = (TextView)view.findViewById(R.id.tvEtc);
		TextView tvStsSt = (TextView)view.findViewById(R.id.tvStsSt);
		Button butFrd = (Button)view.findViewById(R.id.butFrd);
		Button butBlock = (Button)view.findViewById(R.id.butBlock);
		Button butSelect = (Button)view.findViewById(R.id.butSelect);
		// The thumbnail is keyed by USR_SEQ, and the R.string.prfThumbImgUrl tag is what later
		// selects circling and the profile cache lifetime.
		ChangImgLoader.getInstance().addToList(member.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
		tvNick.setText(member.getAsString("NICK"));
		tvStsSt.setText(member.getAsString("USR_STS_ST"));
		// In by-pass mode the sex label is not set; otherwise any SEX other than "M" reads as
		// female.
		if (!doc.git().isByPass()){
			tvEtc.setText(Util.getString(member.isEqual("SEX", "M") ? R.string.word_male : R.string.word_female));
		}
		// The member's own row gets no action buttons.
		if (doc.git().isMe(member)){
			butFrd.setVisibility(View.GONE);
			butBlock.setVisibility(View.GONE);
			butSelect.setVisibility(View.GONE);
		}else{
			if (!isresult){
				butFrd.setVisibility(View.VISIBLE);
				butBlock.setVisibility(View.VISIBLE);
				butSelect.setVisibility(View.GONE);
			}else{
				butSelect.setVisibility(View.VISIBLE);
				butFrd.setVisibility(View.GONE);
				butBlock.setVisibility(View.GONE);
			}
			// In list mode an FRD_CD of "O" turns the friend button into delete-friend and hides
			// block. In result mode each re-show is guarded, so only labels change and the buttons
			// stay hidden.
			if (member.isEqual("FRD_CD", "O") || member.isEqual("FRD_CD", "T")){// 맞팔
				if (!isresult) butFrd.setVisibility(View.VISIBLE);
				butFrd.setText(Util.getString(R.string.phase_del_friend));
				butBlock.setVisibility(View.GONE);
			}else if (member.isEqual("FRD_CD", "B")){// 나가 상대 차단
				if (!isresult) butBlock.setVisibility(View.VISIBLE);
				butBlock.setText(Util.getString(R.string.phase_unblock));
				butFrd.setVisibility(View.GONE);
			}else{
				if (!isresult) butFrd.setVisibility(View.VISIBLE);
				if (!isresult) butBlock.setVisibility(View.VISIBLE);
				butFrd.setText(Util.getString(R.string.word_friend));
				butBlock.setText(Util.getString(R.string.word_block));
			}
		}

		// All three buttons send the same kind of SkyEvent with the parent, the tapped view and
		// the position, so the listener tells them apart by the view. With no listener set, taps
		// are ignored; handlers are rebound each time so a reused view carries the current
		// position.
		butFrd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SkyEvent event = new SkyEvent(parent, v, position);
				if (osl != null) osl.OnSkyEvent(event);
			}
		});
		butBlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SkyEvent event = new SkyEvent(parent, v, position);
				if (osl != null) osl.OnSkyEvent(event);
			}
		});
		butSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SkyEvent event = new SkyEvent(parent, v, position);
				if (osl != null) osl.OnSkyEvent(event);
			}
		});
		ivUsrImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Taps do nothing in by-pass mode. FLAG_ACTIVITY_NEW_TASK lets startActivity run
				// even when base is not an Activity.
				if (doc.git().isByPass()) return;
				Intent intent = new Intent(base, OneMemberView.class);
				intent.putExtra("TAR_SEQ", member.getAsString("USR_SEQ"));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				base.startActivity(intent);
			}
		});

		return view;
	}
	//////////////////////////////////////
	//////// Image downloader implement
	////////////////////////////////////
	@Override
	public Context getContext() {
		return base;
	}
	@Override
	public Bitmap changImgGenProcessor(Bitmap bm, int what) {
		Bitmap out = null;
		// Only profile thumbnails are cropped to a circle; other images pass through unchanged.
		if (what == R.string.prfThumbImgUrl)
			out = Util.getCircledBitmap(bm);
		else
			out = bm;
		return out;
	}
	@Override
	public int changCacheSecond(int what) {
		// Lifetime in seconds comes from integer resources chosen by tag, with a default for
		// unknown tags.
		if (what == R.string.prfThumbImgUrl)
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		else if (what == R.string.emoIcoUrl)
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		else
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}
	@Override
	public void changAfterApplyProcess(Bitmap bm, View target, int what) {
		// The bitmap is applied only to a non-null ImageView target with a non-null bitmap.
		if (!(target instanceof ImageView)) return;
		if (bm == null || target == null) return;
		((ImageView)target).setImageBitmap(bm);
	}
}
