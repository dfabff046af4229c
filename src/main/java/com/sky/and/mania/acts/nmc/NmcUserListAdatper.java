/*
 * Turns a SkyDataList of user rows into row_mmc_usr list rows showing talk name, status, purpose,
 * age, optional location, distance and an MMC_FLG state text. setList replaces the rows, addAll
 * appends them and removeUser drops them. getLastOrd and getLastOne read the final row. Row
 * clicks, and ask-button clicks on rows other than the current user's, reach the OnSkyListener as
 * SkyEvents. An empty list shows one "no data" row.
 */
package com.sky.and.mania.acts.nmc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.sky.and.util.CodeData;
import com.sky.and.util.DefaultChangImgHandler;
import com.sky.and.util.Util;

public class NmcUserListAdatper extends BaseAdapter implements NmcUserListAdaterInterface {

	public String tag = this.getClass().getName();	

	private SkyDataList source = new SkyDataList();

	private OnSkyListener osl = null;
	private boolean hasMore = true;

	private Context base;


	private SkyDataList locds = null;
	private SkyDataList purds = null;

	public NmcUserListAdatper(Context context) {
		base = context;
		locds = CodeData.getLoc();
		purds = CodeData.getNmcPur();
	}
	

	public SkyDataList getSource(){return source;}	
	
	public void removeUser(String usr_seq){
		// Walks backward so a removal does not shift indexes not yet checked; every row with that
		// USR_SEQ goes. It does not notify, so the caller must call notifyDataSetChanged.
		for(int idx = source.size()-1;idx>=0 ;idx--){					
			if(source.get(idx).isEqual("USR_SEQ",usr_seq)) source.remove(idx);				
		}
	}
	
	public String getLastOrd(){
		if(source==null || source.size()==0) return null;
		// Null when the last row's USR_ORD fails checkSt, as well as when the list is empty.
		if(source.get(source.size()-1).checkSt("USR_ORD")==false) return null;
		return source.get(source.size()-1).getAsString("USR_ORD");
	}
	
	public SkyDataMap getLastOne(){
		if(source==null || source.size()==0) return null;
		return source.get(source.size()-1);
	}


	public int getCount() {
		// Reports 1 for an empty list so getView can draw the single "no data" row.
		if(source==null || source.size()==0) return 1;			
		return source.size();
	}

	public void setList(SkyDataList temp_source){
		source.clear();
		addAll(temp_source);
	}

	public void removeAll(){
		source.clear();
		this.notifyDataSetChanged();
	}

	public void addAll(SkyDataList temp_source){
		source.addAll(temp_source);		
		this.notifyDataSetChanged();
	}


	public Object getItem(int pos) {
		if(source==null || source.size()==0) return new SkyDataMap();			
		return source.get(pos);		
	}

	public long getItemId(int id) {return id;}

	private String nmc_loc_yn = null;
	public View getView(final int cpos, View cview, final ViewGroup parent) {

		if(source==null || source.size()==0){
			View row = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_nodata,null);			
			((TextView)row.findViewById(R.id.tvText)).setText(Util.getString(R.string.senten_nodata));
			return row;
		}

		// A recycled placeholder row has no ivUsrImg, so a row_mmc_usr layout is inflated instead
		// of reusing it.
		if(cview==null || cview.findViewById(R.id.ivUsrImg)==null){
			cview = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_mmc_usr,null);			
		}

		final View cview2 = cview;

		final SkyDataMap one = (SkyDataMap) getItem(cpos);		

		View layRow = ((View) cview2.findViewById(R.id.layRow));

		ImageView ivUsrImg = ((ImageView) cview2.findViewById(R.id.ivUsrImg));
		TextView tvTlkNm = ((TextView) cview2.findViewById(R.id.tvTlkNm));
		TextView tvPurSt = ((TextView) cview2.findViewById(R.id.tvPurSt));
		TextView tvEtc = ((TextView) cview2.findViewById(R.id.tvEtc));
		TextView tvDistance = ((TextView) cview2.findViewById(R.id.tvDistance));
		TextView tvTlkSts = ((TextView) cview2.findViewById(R.id.tvTlkSts));
		TextView tvMmcFlg = ((TextView) cview2.findViewById(R.id.tvMmcFlg));
		
		// Set before the thumbnail request so the view shows a sex-based image, not whatever the
		// recycled row held.
		if(one.isEqual("SEX","M")) ivUsrImg.setImageResource(R.drawable.sel_sex_male);
		else ivUsrImg.setImageResource(R.drawable.sel_sex_female);		
		
		View butAsk = ((View) cview2.findViewById(R.id.butAsk));

		ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl,DefaultChangImgHandler.getInstance(),120);
		// The current user's own row hides the ask button and gets no ask listener.
		if(doc.git().isMe(one)==false){
	        butAsk.setVisibility(View.VISIBLE);
	        butAsk.setOnClickListener(new OnClickListener() {			public void onClick(View view){
				SkyEvent se = new SkyEvent(parent,view,cpos,one);
				if(osl!=null) osl.OnSkyEvent(se);
			}});
		}
        else butAsk.setVisibility(View.GONE);
        
		
		
		tvTlkNm.setText(one.getAsString("TLK_NM"));
		
		tvTlkSts.setText(one.getAsString("TLK_STS"));

		tvPurSt.setText(CodeData.getCdSt(purds, one.getAsString("PUR_CD")));
		
		if(nmc_loc_yn==null) nmc_loc_yn = base.getResources().getString(R.string.nmc_loc_yn);
		
		// "N" shows only age, e.g. "(30)"; otherwise the location text follows, as in "(30/" plus
		// the location plus ")".
		if("N".equals(nmc_loc_yn)){
			tvEtc.setText("("+one.getAsString("AGE")+")");
		}
		else
		{
			tvEtc.setText("("+one.getAsString("AGE")+"/"+CodeData.getCdSt(locds, one.getAsString("LOC_CD"))+")");
		}
		
		// A value outside these five leaves the text the recycled view had.
		if(one.isEqual("MMC_FLG","FREE")) tvMmcFlg.setText(""); 
		else if(one.isEqual("MMC_FLG","ASK")) tvMmcFlg.setText(Util.getString(R.string.phase_in_asking)); 
		else if(one.isEqual("MMC_FLG","ASKD")) tvMmcFlg.setText(Util.getString(R.string.phase_in_asked)); 
		else if(one.isEqual("MMC_FLG","ING")) tvMmcFlg.setText(Util.getString(R.string.phase_in_chat)); 
		else if(one.isEqual("MMC_FLG","EXT")) tvMmcFlg.setText(Util.getString(R.string.phase_in_quit)); 

		// Cleared when absent so a recycled row does not show another user's distance.
		if(one.checkSt("DIST_ST")) tvDistance.setText(one.getAsString("DIST_ST"));
		else tvDistance.setText("");
		
		layRow.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});

		return cview2;
	}


	@Override
	public void setDirection(int direction) {
		
	}


	@Override
	public void setHasMore(boolean hasMore) {
		// Only stored for callers; this adapter never reads it.
		this.hasMore = hasMore;
	}


	@Override
	public boolean getHasMore() {
		return hasMore;
	}


	@Override
	public void setOnSkyListener(OnSkyListener listener) {
		osl = listener;
	}

}
