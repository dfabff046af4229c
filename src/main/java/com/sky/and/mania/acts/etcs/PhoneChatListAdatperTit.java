/*
 * Feeds a list view one phone-chat entry per row, with its own row layout and default image. It
 * binds the title, nickname and PHO_LST_SEQ-keyed image the same way as the two-column adapter.
 * Clicks on the row or its call button go to the registered OnSkyListener. Each arrives as a
 * SkyEvent with the list view, the clicked view, the position and the entry.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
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
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.DefaultChangImgHandler;

public class PhoneChatListAdatperTit extends BaseAdapter implements PhoneChatListInterface{
	public String tag = this.getClass().getName();
	
	private Context base;
	private int itemperrow = 2;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	
	public PhoneChatListAdatperTit(Context c) {
		base = c;
	}
	
	@Override
	public SkyDataList getSource() {
		return source;
	}
	
	@Override
	public void setOnSkyListener(OnSkyListener l) {
		osl = l;
	}

	@Override
	public void setList(SkyDataList map) {
		source.clear();
		addAll(map);
	}
	
	@Override
	public void addAll(SkyDataList maps) {
		source.addAll(maps);
		notifyDataSetChanged();
	}
	
	@Override
	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
	}	

	@Override
	public int getCount() {
		// One row per entry, so the count equals the source size, 0 when empty.
		if(source == null || source.size() == 0) return 0 ;
		return source.size() ;
	}

	@Override
	public Object getItem(int position) {
		// Returns the entry map itself, which getView casts back to SkyDataMap.
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int cpos, View convertView, final ViewGroup parent) {

		final View cview;
		View v = convertView;
		
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.row_pho_chat_tit, null);
		}
		
		cview = parent;
		
		final SkyDataMap one = (SkyDataMap)getItem(cpos) ;
		
		ImageView ivImg = (ImageView)v.findViewById(R.id.ivImg);
		View layRow = v.findViewById(R.id.layRow);
		View butCall = v.findViewById(R.id.butCall);
		
		TextView tvTit = (TextView)v.findViewById(R.id.tvTit);
		TextView tvNick = (TextView)v.findViewById(R.id.tvNick);

		//성별 여자 기본 이미지
		ivImg.setImageResource(R.drawable.sel_sex_female);
		// The default image is reset on every bind, so a recycled row doesn't keep the previous
		// entry's picture until this queued load replaces it.
		ChangImgLoader.getInstance().addToList(one.getAsString("PHO_LST_SEQ"), ivImg, R.string.PhoLstImgUrl, DefaultChangImgHandler.getInstance());

		tvTit.setText(one.getAsString("TIT"));
		tvNick.setText(""+one.getAsString("NICK"));

		
		layRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkyEvent e= new SkyEvent(cview, v, cpos, one);
				if(osl != null) osl.OnSkyEvent(e);
			}
		});
		
		// Same event as the row click; the clicked view in it tells the two apart.
		butCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkyEvent e= new SkyEvent(cview, v, cpos, one);
				if(osl != null) osl.OnSkyEvent(e);
			}
		});		
		
		return v;
	}	
}
