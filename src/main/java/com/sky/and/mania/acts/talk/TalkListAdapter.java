package com.sky.and.mania.acts.talk;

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

public class TalkListAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	
	private Context base = null;
	
	public TalkListAdapter(Context base){ 
		this.base = base;
		
	}
	public void setDelShow(boolean is){
		delshow = is;
		notifyDataSetChanged();
	}
	public boolean getDelShow(){
		return delshow;
	}
	
	
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	
	private boolean delshow = false;
	public void setOnSkyListener(OnSkyListener lis){
		osl = lis;
	}
	
	@Override
	public int getCount() {
		if(source == null || source.size() == 0) return 1;
		return source.size();
	}
	
	public void setList(SkyDataList list){
		source.clear();
		addAll(list);
	}
	
	public void removeAll(){
		source.clear();
		notifyDataSetChanged();
	}
	
	
	public void addAll(SkyDataList list){
		for(int i=0; i<list.size(); i++){
			if(Util.isToday(list.get(i), "REG_DTM_DAY")){
				list.get(i).put("TODAY_YN", "Y");
			} else {
				list.get(i).put("TODAY_YN", "N");
			}
			Log.d(tag, list.get(i).toString());
		}
		source.addAll(list);
		notifyDataSetChanged();
	}

	
	@Override
	public Object getItem(int position) {
		if(source == null || source.size() == 0) return new SkyDataMap();
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View cview, ViewGroup parent) {
		View view = null;
		final View cview2 = parent;
		
		if(source == null || source.size() == 0){
			LayoutInflater li = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.row_nodata, null);
			TextView tvText = (TextView)view.findViewById(R.id.tvText);
			tvText.setText(Util.getString(R.string.senten_nodata));
		} else {
			if(cview == null || cview.findViewById(R.id.ivUsrImg) == null) {
				LayoutInflater li = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.row_talk, null);
			} else {
				view = cview;
			}
			
			final SkyDataMap item = (SkyDataMap)getItem(position);

			//레이아웃 설정
			View layRow = view.findViewById(R.id.layRow);
			ImageView ivUsrImg = (ImageView)view.findViewById(R.id.ivUsrImg);
			TextView tvTit = (TextView)view.findViewById(R.id.tvTit);
			TextView tvCnt = (TextView)view.findViewById(R.id.tvCnt);
			TextView tvTime = (TextView)view.findViewById(R.id.tvTime);
			TextView tvBadgeNum = (TextView)view.findViewById(R.id.tvBadgeNum);
			ImageView butDel = (ImageView)view.findViewById(R.id.butDel);
			ImageView ivInOut = (ImageView)view.findViewById(R.id.ivInOut);
			if(delshow) butDel.setVisibility(View.VISIBLE);
			else butDel.setVisibility(View.GONE);
			
			if(item.checkSt("TAR_SEQ")){
				ChangImgLoader.getInstance().addToList(item.getAsString("TAR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl, this, 50);
			} else {
				ivUsrImg.setImageResource(R.drawable.ico_multi_talk);
			}

			ivInOut.setVisibility(View.VISIBLE);
			if(doc.git().isMe(item, "USR_SEQ")) ivInOut.setImageResource(R.drawable.ico_mmo_out);
			else ivInOut.setImageResource(R.drawable.ico_mmo_in);
			if(!item.checkSt("USR_SEQ")) ivInOut.setVisibility(View.GONE);
			
			tvTit.setText(item.getAsString("TIT"));
			tvCnt.setText(item.getAsString("CNT"));

			if(item.getAsInt("UN_RED_NUM") > 0){
				tvBadgeNum.setVisibility(View.VISIBLE);
				tvBadgeNum.setText(item.getAsString("UN_RED_NUM"));
			} else {
				tvBadgeNum.setVisibility(View.GONE);
			}
			
			if(item.isEqual("TODAY_YN", "Y")){
				tvTime.setText(item.getAsString("REG_DTM_TIME"));
			} else {
				tvTime.setText(item.getAsString("REG_DTM_DAY"));
			}
			
			layRow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SkyEvent event = new SkyEvent(cview2, v, position);
					if(osl != null) osl.OnSkyEvent(event);
				}
			});


			butDel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					SkyEvent event = new SkyEvent(cview2, v, position);
					if(osl != null) osl.OnSkyEvent(event);
				}
			});
		}
		return view;
	}
	@Override
	public Context getContext() {  return base; }

	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int resId) {
		if(resId == R.string.prfThumbImgUrl){
			Bitmap compressImage = Util.getCircledBitmap(bitmap);
			return compressImage;
		} else {
			return bitmap;
		}
	}

	@Override
	public int changCacheSecond(int resId) {
		if(resId == R.string.prfThumbImgUrl){
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		} else if(resId == R.string.emoIcoUrl){
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		} else {
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View view, int resId) {
		if(view instanceof ImageView){
			if(bitmap == null || view == null) return;
			((ImageView)view).setImageBitmap(bitmap);
		}
	}
	
}
