/*
 * A list adapter that draws ranking rows from SkyDataMap entries. setList replaces the rows and
 * takes the first row's STR_PNT as the full scale for each row's bar graph. getView picks the
 * large first-place layout or the normal row layout. It shows a medal or a rank number, loads the
 * image for the current period, lists up to three user nicknames and sizes the bar. Clicks on the
 * row or on the give button are sent to the OnSkyListener as a SkyEvent carrying the row's
 * position and map.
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
import com.sky.and.util.Util;

public class RankAdapter extends BaseAdapter {
	public String tag = getClass().getName();
	
	/* Control Informations */
	private SkyDataList source = new SkyDataList();
	/**
	 * Gets the row and give-button clicks. While it is null, those clicks are ignored.
	 */
	private OnSkyListener osl = null;
	private Context base = null;
	/**
	 * Holds the STR_PNT of the first row from the latest non-empty setList, and every bar width is
	 * scaled against it.
	 */
	private int maxStrNum = 0;
	/**
	 * Holds the period key that chooses which image column getView uses.
	 */
	private String what = "DAY";

	public RankAdapter(Context c) {
		base = c;
	}
	public void setOnSkyListener(OnSkyListener skyListener) {
		this.osl = skyListener;
	}

	@Override
	public int getCount() {
		return source.size();
	}
	/**
	 * The period is stored before addAll triggers the redraw, so redrawn rows already use it. An
	 * empty list keeps maxStrNum from the earlier call.
	 */
	public void setList(String what, SkyDataList li) {
		this.what = what;
		source.clear();
		addAll(li);
		
		if(li.size()>0) maxStrNum = li.get(0).getAsInt("STR_PNT"); 
	}
	/**
	 * Only the rows are cleared, so the period and the bar scale stay as they were.
	 */
	public void removeAll() {
		source.clear();
		notifyDataSetChanged();
	}
	public void addAll(SkyDataList li) {
		source.addAll(li);
		notifyDataSetChanged();
	}
	@Override
	public Object getItem(int _position) {
		return source.get(_position);
	}

	@Override
	public long getItemId(int position) {
		// The row's STR_RNK_SEQ value serves as its id.
		return source.get(position).getAsInt("STR_RNK_SEQ");
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup _parent) {
		// The parent list view is captured as the source for the click events below.
		final View cview = _parent;
		
		// Recycled rows are reused, so every visibility, text and layout below is set on both
		// branches, which stops a row from keeping the state of its last use.
		if(convertView == null) {
			/** Adapter Mapping **/
			convertView = ((LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_rank, null);
		}
		
		final SkyDataMap one = (SkyDataMap)getItem(position);
		// The position is also written into the row's map as IDX, so a listener can read it from
		// the event's data.
		one.put("IDX", position); //인덱스 넣어줌.
		Util.log(one.toString());
		View layRow = convertView.findViewById(R.id.layRow);		//클릭용.
		/* 1등용. */
		View lay1st = convertView.findViewById(R.id.lay1st);	//1위 전용. 클릭 없음.
		View layElse = convertView.findViewById(R.id.layElse);
		ImageView iv1st = (ImageView)convertView.findViewById(R.id.iv1st);	//1위 이미지. 확대
		TextView tv1stNm = (TextView)convertView.findViewById(R.id.tv1stNm);	//1위 이름.
		TextView tv1stPnt = (TextView)convertView.findViewById(R.id.tv1stPnt);	//1위 포인트
		/* 생략용 */
		ImageView ivRank = (ImageView)convertView.findViewById(R.id.ivRank);		//랭킹 이미지. 클릭없음.
		ImageView butGive = (ImageView)convertView.findViewById(R.id.butGive);		//힘주기 버튼.
		TextView tvRank = (TextView)convertView.findViewById(R.id.tvRank);		//랭킹 숫자.
		ImageView ivStr = (ImageView)convertView.findViewById(R.id.ivStr);		//이미지. 확대
		TextView tvStrNm = (TextView)convertView.findViewById(R.id.tvStrNm);		//이름
		TextView tvStrPnt = (TextView)convertView.findViewById(R.id.tvStrPnt);		//포인트
		ImageView ivMore = (ImageView)convertView.findViewById(R.id.ivMore);		//더보기.
		/* 바 그래프 */
		View barGraph = convertView.findViewById(R.id.barGraph);
		View barNull = convertView.findViewById(R.id.barNull);
		
		
		// The rank comes from the list position, so position 0 gives "1". A row with zero or
		// negative STR_PNT shows "..." instead.
		int rgint = (position + 1);
		String rankst = rgint+"";
		int strpnt = one.getAsInt("STR_PNT"); //포인트
		boolean italized = strpnt > 0; //포인트 걸려야 랭킹인정.
		if(italized==false) rankst = "...";
		
		// Only the first row, and only when it has points, uses the large layout. Otherwise the
		// first-place references are pointed at the normal row's views, so the code below fills
		// whichever layout is visible.
		if(rgint == 1 && italized==true) {
			lay1st.setVisibility(View.VISIBLE);
			layElse.setVisibility(View.GONE);
		} else {
			lay1st.setVisibility(View.GONE);
			layElse.setVisibility(View.VISIBLE);
			iv1st = ivStr;
			tv1stNm = tvStrNm;
			tv1stPnt = tvStrPnt;
		}
		// Positions 0 to 2 that have points get a medal image, and position 1 gets rank_2nd.
		// tvRank still receives its text even when it is hidden.
		if(rgint < 4 && italized==true) {
			ivRank.setVisibility(View.VISIBLE);
			tvRank.setVisibility(View.GONE);
			if(rgint == 1) ivRank.setImageResource(R.drawable.rank_1st);
			if(rgint == 2) ivRank.setImageResource(R.drawable.rank_2nd);
			if(rgint == 3) ivRank.setImageResource(R.drawable.rank_3rd);
		} else {
			ivRank.setVisibility(View.GONE);
			tvRank.setVisibility(View.VISIBLE);
		}
		tvRank.setText(rankst);
		tv1stNm.setText(one.getAsString("STR_NM"));
		
		// IMG_SEQ is the default. It is replaced by the column for the current period when that
		// column has a value, so with what set to "WEEK" and WEK_IMG_SEQ present, WEK_IMG_SEQ is
		// used.
		String img_seq = one.getAsString("IMG_SEQ");
		//기간 별 대입.
		if("DAY".equals(what) && one.checkSt("DAY_IMG_SEQ")) {
			img_seq = one.getAsString("DAY_IMG_SEQ");
		}
		if("WEEK".equals(what) && one.checkSt("WEK_IMG_SEQ")) {
			img_seq = one.getAsString("WEK_IMG_SEQ");
		}
		if("MONTH".equals(what) && one.checkSt("MON_IMG_SEQ")) {
			img_seq = one.getAsString("MON_IMG_SEQ");
		}
		if("YEAR".equals(what) && one.checkSt("YER_IMG_SEQ")) {
			img_seq = one.getAsString("YER_IMG_SEQ");
		}
		// The image goes to iv1st, which by now is either the large image or the normal row's
		// image.
		ChangImgLoader.getInstance().addToList(img_seq, iv1st, R.string.FileUrl, DefaultChangImgHandler.getInstance(),300);
		tv1stPnt.setText(Util.currencyNumber(one.getAsString("STR_PNT"))+" 개");
		
		/** 유져정보란 **/
		SkyDataList usrlist = one.getAsSkyList("usrlist");
		// The more icon appears only when there are over three users. INVISIBLE keeps its space,
		// so the row layout does not shift.
		if(usrlist.size() > 3) {
			ivMore.setVisibility(View.VISIBLE);
		} else {
			ivMore.setVisibility(View.INVISIBLE);
		}
		//1
		if(usrlist.size() > 0){
			SkyDataMap usr1 = usrlist.getAsMap(0);
			(convertView.findViewById(R.id.layUsr1)).setVisibility(View.VISIBLE);
			ImageView ivPrf = ((ImageView)(convertView.findViewById(R.id.layUsr1)).findViewWithTag("ivPrf"));
			TextView tvNick = ((TextView)(convertView.findViewById(R.id.layUsr1)).findViewWithTag("tvNick"));
			tvNick.setText("1."+usr1.getAsString("NICK"));
		} else (convertView.findViewById(R.id.layUsr1)).setVisibility(View.INVISIBLE);
		//2
		if(usrlist.size() > 1){
			SkyDataMap usr2 = usrlist.getAsMap(1);
			(convertView.findViewById(R.id.layUsr2)).setVisibility(View.VISIBLE);
			ImageView ivPrf = ((ImageView)(convertView.findViewById(R.id.layUsr2)).findViewWithTag("ivPrf"));
			TextView tvNick = ((TextView)(convertView.findViewById(R.id.layUsr2)).findViewWithTag("tvNick"));
			tvNick.setText("2."+usr2.getAsString("NICK"));
		} else (convertView.findViewById(R.id.layUsr2)).setVisibility(View.INVISIBLE);
		//3
		if(usrlist.size() > 2){
			SkyDataMap usr3 = usrlist.getAsMap(2);
			(convertView.findViewById(R.id.layUsr3)).setVisibility(View.VISIBLE);
			ImageView ivPrf = ((ImageView)(convertView.findViewById(R.id.layUsr3)).findViewWithTag("ivPrf"));
			TextView tvNick = ((TextView)(convertView.findViewById(R.id.layUsr3)).findViewWithTag("tvNick"));
			tvNick.setText("3."+usr3.getAsString("NICK"));
		} else (convertView.findViewById(R.id.layUsr3)).setVisibility(View.INVISIBLE);
		
		
		/* 바 그래프 */
		if(maxStrNum > 0) {
			// The weight is the row's share of the first row's points, cut by integer division.
			// With a maximum of 200 and a row of 50, the bar gets 25 and the blank part 75.
			int weight = (one.getAsInt("STR_PNT") * 100) / maxStrNum; //최대가 100이 되도록.
			barGraph.setLayoutParams(
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight));
			barNull.setLayoutParams(
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100-weight));
		} else {
			barGraph.setLayoutParams(
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
			barNull.setLayoutParams(
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}

		/* Control Events */
		/** RowClick Event **/
		layRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkyEvent se = new SkyEvent(cview, v, position, one);
				
				if(osl != null) osl.OnSkyEvent(se);
			}
		});
		/** 힘주기 Event **/
		butGive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkyEvent se = new SkyEvent(cview, v, position, one);
				
				if(osl != null) osl.OnSkyEvent(se);
			}
		});
		return convertView;
	}

}
