/*
 * Feeds a list view two phone-chat entries per row by cutting the flat source list into pairs.
 * Each row fills its left and right slot with a default image, title and nickname, and queues the
 * entry's image by its PHO_LST_SEQ. Clicks on a slot or its call button go to the single
 * registered OnSkyListener. Each one arrives as a SkyEvent carrying the list view, the clicked
 * view, the row position and the entry.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Context;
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
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.DefaultChangImgHandler;

public class PhoneChatListAdatper extends BaseAdapter implements PhoneChatListInterface{
	public String tag = this.getClass().getName();
	
	private Context base;
	/**
	 * Entries per row; getView has only two slot layouts, so this must not go above 2.
	 */
	private int itemperrow = 2;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl = null;
	
	public PhoneChatListAdatper(Context c) {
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
		// Clears first, then addAll triggers the one redraw.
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
		if(source == null || source.size() == 0) return 0 ;
		// Rows are entries divided by itemperrow, rounded up: 5 entries give 5/2 = 2 with
		// remainder 1, so 3 rows.
		if((source.size() % itemperrow) == 0) {
			return source.size() / itemperrow ;
		} else {
			return (source.size() / itemperrow) + 1 ;
		}
	}

	@Override
	public Object getItem(int position) {
		SkyDataList list = new SkyDataList() ;

		// Row p covers source indices p*itemperrow up to (p+1)*itemperrow, exclusive; with 5
		// entries, row 2 asks for 4 and 5 and gets only index 4.
		for(int i = (position * itemperrow); i < (itemperrow + (position * itemperrow)); i++)  {
			if(source.size() > i) {
				list.add(source.get(i)) ;
			}
		}
		
		return list ;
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
			v = inflater.inflate(R.layout.row_pho_chat, null);
		}
		
		cview = parent;

		SkyDataList list = (SkyDataList)getItem(cpos) ;
		
		LinearLayout[] lays = new LinearLayout[2] ;
		lays[0] = (LinearLayout) v.findViewById(R.id.lay1) ;
		lays[1] = (LinearLayout) v.findViewById(R.id.lay2) ;
		
		for(int i = 0; i < itemperrow; i++) {
			if(list.size() > i) {
				lays[i].setVisibility(View.VISIBLE) ;
			} else {
				// INVISIBLE keeps the empty slot's space, so a lone last entry stays in the left
				// position.
				lays[i].setVisibility(View.INVISIBLE) ;
			}
		}
		
		for(int i = 0; i <list.size(); i++) {
			final SkyDataMap one = list.get(i) ;

			ImageView ivImg = (ImageView)lays[i].findViewWithTag("ivImg") ;
			lays[i].findViewWithTag("layText") ;
			View butCall = lays[i].findViewWithTag("butCall") ;
			
			TextView tvTit = (TextView)lays[i].findViewWithTag("tvTit") ;
			TextView tvNick = (TextView)lays[i].findViewWithTag("tvNick") ;

			//성별 여자 기본 이미지
			ivImg.setImageResource(R.drawable.sel_sex_female_s);
			// Queues this entry's image, keyed by PHO_LST_SEQ, to replace the default set just
			// above; that reset also stops a recycled row from showing the previous entry's
			// picture.
			ChangImgLoader.getInstance().addToList(one.getAsString("PHO_LST_SEQ"), ivImg, R.string.PhoLstImgUrl, DefaultChangImgHandler.getInstance());

			tvTit.setText(one.getAsString("TIT"));
			tvNick.setText(""+one.getAsString("NICK"));

			

			lays[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cpos is the row position, not the source index: the right slot of row 1 is
					// index 3. Listeners should use the carried entry.
					SkyEvent e= new SkyEvent(cview, v, cpos, one);
					if(osl != null) osl.OnSkyEvent(e);
				}
			});
			
			// Same event as the slot click; the clicked view inside it tells the two apart.
			butCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent e= new SkyEvent(cview, v, cpos, one);
					if(osl != null) osl.OnSkyEvent(e);
				}
			});
		}
		
		
		return v;
	}	
}
