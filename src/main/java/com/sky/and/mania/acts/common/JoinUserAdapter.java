/*
 * Shows a list of users, one row each with a sex icon, a nickname and a status line, and serves as
 * the image-loader callback for the profile thumbnails in those rows. Rows come from an internal
 * SkyDataList that callers replace with setList or extend with addAll. The hasMore flag is only
 * stored here and is read and set by the caller. Each getView queues a thumbnail load with
 * ChangImgLoader. The loader then calls changImgGenProcessor, changCacheSecond and
 * changAfterApplyProcess on this adapter.
 */
package com.sky.and.mania.acts.common;

import android.content.Context;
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
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

/**
 * ListView에 사용될 BaseAdapter
 */
public class JoinUserAdapter extends BaseAdapter implements
				ChangImgLoaderInterface {
	public String tag = this.getClass().getName();
	
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;

	private boolean			hasMore = true;
	
	// 기본 Context를 저장
	private Context							base			= null;

	public JoinUserAdapter(Context context) {
		super();
		this.base = context;
	}

	public String getLastNick(){
		// Returns null on an empty list; otherwise it returns the NICK of the row added last.
		if (source.size() == 0) return null;
		return source.get(source.size()-1).getAsString("NICK");
	}
	
	public void setHasMore(boolean hasMore){
		this.hasMore = hasMore;
	}
	
	public boolean getHasMore(){
		return this.hasMore;
	}
	
	public void setOnSkyListener(OnSkyListener osl){
		this.osl = osl;
	}
	
	@Override
	public int getCount() {
		if (source == null) {
			return 0;
		}else if(source.size() == 0){
			return 0;
		}else {
			return source.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (source == null || source.size() == 0) {
			// An empty map keeps getView from failing when the list has no rows.
			return new SkyDataMap();
		}
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 리스트뷰 데이터 교체
	public void setList(SkyDataList source) {
		// addAll returns early without notifying on a null or empty list, so the notify below is
		// what shows the cleared list in that case.
		this.source.clear();
		addAll(source);
		notifyDataSetChanged();
	}

	// 리스트뷰 초기화
	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
	}

	// 리스트뷰에 데이터 추가
	public void addAll(SkyDataList newlist) {
		if (newlist == null || newlist.size() == 0)
			return;
		// Appends after the existing rows rather than replacing them.
		source.addAll(newlist);
		notifyDataSetChanged();
	}

	
	@Override
	public View getView(int cpos, View convertView, ViewGroup parent) {
		
		// A recycled view is reused only if it has the row layout's image view; any other view is
		// replaced by a fresh inflate.
		if (convertView == null || convertView.findViewById(R.id.ivUsrImg) == null) {
			LayoutInflater vi = (LayoutInflater) base
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_join_user, null);
		}

		SkyDataMap data = (SkyDataMap) getItem(cpos);

		LinearLayout layRow		= (LinearLayout) convertView.findViewById(R.id.layRow);
		ImageView ivUsrImg		= (ImageView) convertView.findViewById(R.id.ivUsrImg);
		TextView tvNick			= (TextView) convertView.findViewById(R.id.tvNick);
		TextView tvStsSt		= (TextView) convertView.findViewById(R.id.tvStsSt);
		
		doc.git().isMe(data);
		
		// Any SEX value other than "M", including a missing one, gets the female icon, which stays
		// as the placeholder until the thumbnail arrives.
		if (data.isEqual("SEX", "M")) {
			ivUsrImg.setImageResource(R.drawable.sel_sex_male);
		}else{
			ivUsrImg.setImageResource(R.drawable.sel_sex_female);
		}
		
		// The thumbnail is requested by USR_SEQ, and this adapter is passed as the callback that
		// shapes and applies the loaded bitmap.
		ChangImgLoader.getInstance().addToList(
				data.getAsString("USR_SEQ"), 
				ivUsrImg,
				R.string.prfThumbImgUrl, this,50);

		tvNick.setText(data.getAsString("NICK"));
		tvStsSt.setText(data.getAsString("USR_STS_ST"));
		
		return convertView;
	}
	
	
	
	@Override
	public Context getContext() {
		return this.base;
	}
	
	/**
	 * 이미지 로드시 처리
	 */
	@Override
	public Bitmap changImgGenProcessor(Bitmap bi, int imgUrlStrId){
		Bitmap re = null;
		// Only profile thumbnails are cropped to a circle; other images pass through unchanged.
		if(imgUrlStrId == R.string.prfThumbImgUrl){
			re = Util.getCircledBitmap(bi);	
		}else{
			re = bi;
		}
		return re;
	}
	
	/**
	 * 캐싱 시간 설정
	 */
	@Override
	public int changCacheSecond(int imgUrlStrId){
		if(imgUrlStrId == R.string.prfThumbImgUrl){
			// Cache lifetimes come from integer resources, one for profile images and one default.
			return this.base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else{
			return this.base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	
	/**
	 * 실제 view에 이미지 적용 
	 */
	@Override
	public void changAfterApplyProcess(Bitmap bi,View targetView,int imgUrlStrId){
		if(imgUrlStrId == R.string.prfThumbImgUrl){
			// A null bitmap or view leaves the sex placeholder in place, and image ids other than
			// the profile thumbnail are never applied here.
			if(bi != null && targetView != null){			
				((ImageView)targetView).setImageBitmap(bi);
			}
		}
	}
}
