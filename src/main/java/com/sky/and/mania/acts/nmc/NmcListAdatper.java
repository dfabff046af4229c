/*
 * Turns a SkyDataList of conversation rows into list rows; each row's icon, text colours and
 * visible buttons depend on its NMC_FLG value (ASK, ASKD, ING or EXT). Every notifyDataSetChanged
 * reloads a badge list with the "selectNmcForBadge" query. Both getView and setList match rows to
 * badges by NMC_SEQ and mark each match USED=Y. setList then deletes each unmarked badge with
 * "deleteNmcAlm". Clicks on the photo, the row and each action button reach the single
 * OnSkyListener as a SkyEvent holding the parent, the clicked view, the position and the row map.
 */
package com.sky.and.mania.acts.nmc;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.DefaultChangImgHandler;
import com.sky.and.util.Util;

public class NmcListAdatper extends BaseAdapter {

	public String tag = this.getClass().getName();	

	/**
	 * Backing rows. getSource hands out this same instance, so a caller that edits it must call
	 * notifyDataSetChanged itself.
	 */
	private SkyDataList source = new SkyDataList();

	private OnSkyListener osl = null;
	private boolean hasMore = true;

	private Context base;


	/**
	 * Code tables loaded once in the constructor; CodeData.getCdSt uses them to turn TAR_LOC_CD
	 * and TAR_PUR_CD into display text.
	 */
	private SkyDataList locds = null;
	private SkyDataList purds = null;
	/**
	 * Replaced by each notifyDataSetChanged, so USED marks set on the old list are lost when the
	 * list is swapped.
	 */
	private SkyDataList badges = new SkyDataList();
	/**
	 * Read from resources on the first getView and cached; "N" drops the location part of the
	 * age/sex text.
	 */
	private String nmc_loc_yn = null;

	public NmcListAdatper(Context context) {
		base = context;
		locds = CodeData.getLoc();
		purds = CodeData.getNmcPur();
	}

	/**
	 * Reloads badges before super so the redrawn views see the fresh set; addAll and removeAll
	 * call this, so setList reloads too.
	 */
	public void notifyDataSetChanged(){

		badges =  DbHelper.getInstance().selectForList("selectNmcForBadge");

		super.notifyDataSetChanged();	
	}

	// Marks the matching badge as used and reports whether one exists
	private boolean hasBadge(String nmc_seq){

		if(badges==null) return false;

		// Stops at the first badge with this NMC_SEQ, so a duplicate entry stays unmarked and
		// setList will delete it.
		for(int i = 0;i<badges.size();i++){
			if(badges.get(i).isEqual("NMC_SEQ",nmc_seq)){
				badges.get(i).put("USED","Y");
				return true; 
			}
		}

		return false;

	}

	public SkyDataList getSource(){return source;}	
	public void setOnSkyListener(OnSkyListener listener){osl = listener;}

	public int getCount() {
		// Reports 1 for an empty list so getView can draw the single "no data" row.
		if(source==null || source.size()==0) return 1;			
		return source.size();
	}

	/**
	 * Order matters: addAll reloads badges first, then every row marks its badge, then unmarked
	 * badges are deleted. With rows 5 and 7 and badges 5 and 9, badge 5 is marked, badge 9 is
	 * deleted and the result is true.
	 */
	public boolean setList(SkyDataList temp_source){
		
		source.clear();
		addAll(temp_source);

		boolean result = false;

		for(int i = 0;i<temp_source.size();i++){
			hasBadge(temp_source.get(i).getAsString("NMC_SEQ"));							
		}

		// Badges without a matching row are deleted
		for(int i = 0;i<badges.size();i++){
			
			if(!badges.get(i).isEqual("USED","Y")){
				// The badge map itself is the statement's parameter set. The deleted entry stays
				// in the in-memory list until the next reload, but no shown row has its NMC_SEQ.
				DbHelper.getInstance().excuteSql("deleteNmcAlm", badges.get(i),true);
				result = true;
			}
			
		}
		
		// True only when at least one badge was deleted.
		return result;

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
		// An empty map matches the count of 1 for the placeholder row.
		if(source==null || source.size()==0) return new SkyDataMap();			
		return source.get(pos);		
	}

	public long getItemId(int id) {return id;}

	public View getView(final int cpos, View cview, final ViewGroup parent) {

		// The placeholder is always freshly inflated; the recycled view is ignored.
		if(source==null || source.size()==0){
			View row = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_nodata,null);			
			((TextView)row.findViewById(R.id.tvText)).setText(Util.getString(R.string.senten_nodata));
			return row;
		}

		// A recycled placeholder row has no ivUsrImg, so a row_nmc layout is inflated instead of
		// reusing it.
		if(cview==null || cview.findViewById(R.id.ivUsrImg)==null){
			cview = ((LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_nmc,null);			
		}

		final View cview2 = cview;

		// Final so the click listeners below capture this row's map.
		final SkyDataMap one = (SkyDataMap) getItem(cpos);		

		View layRow = ((View) cview2.findViewById(R.id.layRow));

		ImageView ivUsrImg = ((ImageView) cview2.findViewById(R.id.ivUsrImg));
		ImageView ivNmcFlg = ((ImageView) cview2.findViewById(R.id.ivNmcFlg));
		TextView tvTlkNm = ((TextView) cview2.findViewById(R.id.tvTlkNm));
		TextView tvPurSt = ((TextView) cview2.findViewById(R.id.tvPurSt));
		TextView tvEtc = ((TextView) cview2.findViewById(R.id.tvEtc));
		TextView tvTlkSts = ((TextView) cview2.findViewById(R.id.tvTlkSts));
		TextView tvAskSt = ((TextView) cview2.findViewById(R.id.tvAskSt));
		View butRefuse = ((View) cview2.findViewById(R.id.butRefuse));
		View butBlock = ((View) cview2.findViewById(R.id.butBlock));
		View butAppr = ((View) cview2.findViewById(R.id.butAppr));
		View butCancel = ((View) cview2.findViewById(R.id.butCancel));
		View butExt = ((View) cview2.findViewById(R.id.butExt));
		TextView tvCancelBut = ((TextView) cview2.findViewById(R.id.tvCancelBut));
		View butView = ((View) cview2.findViewById(R.id.butView));
		TextView tvViewBut = ((TextView) cview2.findViewById(R.id.tvViewBut));		
		View tvBadgeNum = ((View) cview2.findViewById(R.id.tvBadgeNum));				

		tvTlkSts.setText(one.getAsString("TAR_TLK_STS"));

		tvPurSt.setText(CodeData.getCdSt(purds, one.getAsString("TAR_PUR_CD")));

		if(nmc_loc_yn==null) nmc_loc_yn = base.getResources().getString(R.string.nmc_loc_yn);
		if("N".equals(nmc_loc_yn)){
			// With TAR_AGE 25 and TAR_SEX M the text is "(25/" plus the male word plus ")"; any
			// other TAR_SEX gives the female word. The else branch appends "/" and the location
			// text.
			tvEtc.setText("("+one.getAsString("TAR_AGE")+"/"+Util.getString((one.isEqual("TAR_SEX","M"))?R.string.word_male:R.string.word_female)+")");
		}
		else{
			tvEtc.setText("("+one.getAsString("TAR_AGE")+"/"+Util.getString((one.isEqual("TAR_SEX","M"))?R.string.word_male:R.string.word_female)+"/"+CodeData.getCdSt(locds, one.getAsString("TAR_LOC_CD"))+")");
		}

		ChangImgLoader.getInstance().addToList(one.getAsString("TAR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl,DefaultChangImgHandler.getInstance(),200);


		SpannableStringBuilder builder;
		builder = new SpannableStringBuilder("'"+one.getAsString("TAR_TLK_NM")+"'");
		builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_text_str)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Cleared because each branch appends to it and a recycled view would keep old text. If
		// NMC_FLG matches none of the four values, the text stays empty, and the icon and button
		// states keep what the recycled view had.
		tvTlkNm.setText("");
		if(one.isEqual("NMC_FLG","ASK"))
		{
			ivNmcFlg.setImageResource(R.drawable.ico_nmc_ask);
			// The row map is passed so Util.getString can fill the form string from it.
			builder = new SpannableStringBuilder(Util.getString(R.string.form_nmc_asking_header,one));
			builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_text_mid)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTlkNm.append(builder);
			
			builder = new SpannableStringBuilder(" "+Util.getString(R.string.phase_nmc_asking_end));
			builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_green)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTlkNm.append(builder);

			// ASK rows offer only the cancel button.
			butAppr.setVisibility(View.GONE);
			butBlock.setVisibility(View.GONE);
			butRefuse.setVisibility(View.GONE);
			butCancel.setVisibility(View.VISIBLE);
			butView.setVisibility(View.GONE);
			butExt.setVisibility(View.GONE);
			tvAskSt.setText(Util.getString(one.getAsString("ASK_ST")));
			tvCancelBut.setText(Util.getString(R.string.phase_nmc_ask_cancel));
		}
		else if(one.isEqual("NMC_FLG","ASKD"))
		{
			ivNmcFlg.setImageResource(R.drawable.ico_nmc_asked);
			
			builder = new SpannableStringBuilder(Util.getString(R.string.form_nmc_asked_header,one));
			builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_text_mid)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTlkNm.append(builder);
			
			builder = new SpannableStringBuilder(" "+Util.getString(R.string.phase_nmc_asked_end));
			builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_blue)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTlkNm.append(builder);
			

			// ASKD rows offer approve, block and refuse; tvCancelBut keeps whatever text it had.
			butAppr.setVisibility(View.VISIBLE);
			butBlock.setVisibility(View.VISIBLE);
			butRefuse.setVisibility(View.VISIBLE);
			butCancel.setVisibility(View.GONE);
			butView.setVisibility(View.GONE);
			butExt.setVisibility(View.GONE);
			tvAskSt.setText(one.getAsString("ASK_ST"));
		}
		else if(one.isEqual("NMC_FLG","ING")){
			ivNmcFlg.setImageResource(R.drawable.ico_nmc_ing);
			builder = new SpannableStringBuilder(Util.getString(R.string.form_nmc_ing_header,one));
			builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_text_mid)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTlkNm.append(builder);
			
			builder = new SpannableStringBuilder(" "+Util.getString(R.string.phase_nmc_ing_end));
			builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_context)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTlkNm.append(builder);
			
			
			butAppr.setVisibility(View.GONE);
			butBlock.setVisibility(View.GONE);
			butRefuse.setVisibility(View.GONE);
			butCancel.setVisibility(View.GONE);
			butView.setVisibility(View.VISIBLE);
			butExt.setVisibility(View.VISIBLE);
			

			// When CNT fails checkSt, it is filled with an emoticon marker if EMO_CD is set, or
			// else an image marker if FIL_SEQ is set. Util.getString then resolves that marker for
			// tvAskSt. The put writes into the shared row map, so later draws see the filled CNT.
			if(one.checkSt("CNT")==false){
				if(one.checkSt("EMO_CD")){
					one.put("CNT",Util.getString("[#word_emocon#]"));
				}
				else if(one.checkSt("FIL_SEQ")){
					one.put("CNT","[#word_img#]");
				}
			}
			tvAskSt.setText(Util.getString(one.getAsString("CNT")));
			// ING and EXT rows show the view and exit buttons with different captions.
			tvViewBut.setText(Util.getString(R.string.phase_chag_do));
		}
		else if(one.isEqual("NMC_FLG","EXT")){
			ivNmcFlg.setImageResource(R.drawable.ico_nmc_ext);
			builder = new SpannableStringBuilder(Util.getString(R.string.form_nmc_exit_header,one));
			builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_text_mid)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTlkNm.append(builder);

			builder = new SpannableStringBuilder(" "+Util.getString(R.string.phase_nmc_exit_end));
			builder.setSpan(new ForegroundColorSpan(base.getResources().getColor(R.color.color_text_str)), 0,builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTlkNm.append(builder);
			
			
			butAppr.setVisibility(View.GONE);
			butBlock.setVisibility(View.GONE);
			butRefuse.setVisibility(View.GONE);
			butCancel.setVisibility(View.GONE);
			butView.setVisibility(View.VISIBLE);
			butExt.setVisibility(View.VISIBLE);
			tvAskSt.setText(Util.getString(one.getAsString("CNT")));
			tvViewBut.setText(Util.getString(R.string.phase_view_cont));
			tvCancelBut.setText(Util.getString(R.string.phase_chag_quit));
		}

		// Every listener sends the same arguments, so the receiver tells the buttons apart by the
		// view in the event. osl is read at click time, so a listener set after drawing still gets
		// clicks.
		ivUsrImg.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});

		butAppr.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});


		butBlock.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});

		butCancel.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});

		butRefuse.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});

		butView.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});

		butExt.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});

		// hasBadge also marks the badge USED here, during drawing.
		if(hasBadge(one.getAsString("NMC_SEQ"))) tvBadgeNum.setVisibility(View.VISIBLE);
		else tvBadgeNum.setVisibility(View.GONE);

		
		layRow.setOnClickListener(new OnClickListener() {			public void onClick(View view){
			SkyEvent se = new SkyEvent(parent,view,cpos,one);
			if(osl!=null) osl.OnSkyEvent(se);
		}});
		

		return cview2;
	}

}
