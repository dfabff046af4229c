/*
 * Adapts a list of board-post records for an Android list, building one row per record from a
 * reused layout, or a single "no data" row when the list is empty. Callers fill or change the
 * backing list with setList, addAll, removeAll, deleteOne_brdseq and replaceBrd, and each of these
 * ends in notifyDataSetChanged so the list redraws. getView binds each record's fields to its row
 * and queues profile and post thumbnails with ChangImgLoader, passing this adapter as the
 * ChangImgLoaderInterface callback. The three callback methods choose their behaviour by URL
 * resource id, and clicks on a row are sent to the listener set by setOnSkyListener.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.LocationObsInterface;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.doc;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.ImageViewSquare;
import com.sky.and.widgets.YoutubeInfoLoader;

public class BoardListAdatper extends BaseAdapter implements BoardListAdapterInterface, ChangImgLoaderInterface{

	//===============================================
	///LOCAL 변수들
	//===============================================	
	public String tag = this.getClass().getName() ;
	
	private Context base = null ;
	/**
	 * The list object stays the same for the adapter's life: setList and removeAll clear it rather
	 * than replace it, so getSource returns the live list.
	 */
	private SkyDataList source = new SkyDataList() ;
	
	private OnSkyListener osl = null ;
	/**
	 * Paging flag for callers; the adapter only stores it, and removeAll sets it back to true.
	 */
	private boolean hasMore = true ;
	/**
	 * Read in getView: the kind label is off by default and the time is on.
	 */
	private boolean showKnd = false ;
	private boolean showDtm = true ;
	
	//===============================================
	///INTERFACE 
	//===============================================	
	
	
	
	public BoardListAdatper(Context context) {
		this.base = context ;
	}
	
	
	public SkyDataList getSource(){
		return source ;
	}
	
	public void setShowKnd(boolean isShow){
		showKnd = isShow ;
	}
	
	public void setShowDtm(boolean isShow){
		showDtm = isShow ;
	}
	
	/**
	 * Returns the BRD_SEQ of the bottom record, or -1 when the list is empty or that value is
	 * negative; e.g. a last record with BRD_SEQ 120 gives 120.
	 */
	public int getLastSeq(){
		if(source == null || source.size() == 0 ) return -1 ;
		
		//최하단 게시글 번호를 얻음
		SkyDataMap noticedos = source.get(source.size()-1) ;
		int nowSeq = noticedos.getAsInt("BRD_SEQ") ;
		
		if(nowSeq < 0) return -1 ;
		return nowSeq ;
	}
	
	public SkyDataMap getLastOne(){
		if(source == null || source.size() == 0 ) return null ;
		
		//최하단 객체를 얻음
		return source.get(source.size()-1) ;
	}
	
	public void setHasMore(boolean isMore){
		hasMore = isMore ;
	}
	
	public boolean getHasMore(){
		return hasMore ;
	}
	
	
	public void setDirection(int direction){
		
	}
	
	
	/**
	 * An empty list still counts as 1 so getView can draw the nodata row; 0 records give 1 and 5
	 * records give 5.
	 */
	public int getCount() {
		//소스 없으면 1개 로드하여 NODATA 표시
		if(source == null || source.size() == 0) return 1;
		return source.size();
	}
	
	/**
	 * addAll sends the change notice, so the clear and the refill reach the view as one update.
	 */
	public void setList(SkyDataList buffer){
		source.clear() ;
		addAll(buffer) ;
		
	}
	
	/**
	 * Also sets hasMore back to true, so loading can start again from an empty list.
	 */
	public void removeAll(){
		hasMore = true ;
		source.clear() ;
		notifyDataSetChanged();
	}
	
	public void addAll(SkyDataList etcData){
		source.addAll(etcData) ;
		notifyDataSetChanged();
	}
	
	
	/**
	 * Scans from the bottom and removes only the first match found, which is the lowest duplicate;
	 * it notifies even when nothing matched.
	 */
	public void deleteOne_brdseq(String brdseq){
		
		if(brdseq == null ) return ;
		
		for(int i=source.size()-1; i >= 0 ; i--){
			if(source.get(i).isEqual("BRD_SEQ", brdseq)){
				source.remove(i);
				break ;
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Merges brd's keys into the matching record with putAll, so keys missing from brd keep their
	 * old values and the record stays in its position.
	 */
	public void replaceBrd(SkyDataMap brd){
		
		if(brd == null ) return ;
		
		for(int i=source.size()-1; i >= 0 ; i--){
			if(source.get(i).isEqual("BRD_SEQ", brd.getAsString("BRD_SEQ"))){
				source.get(i).putAll(brd);
				break ;
			}
		}
		
		notifyDataSetChanged();
	}
	
	
	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl ;
	}
	
	
	/**
	 * Returns a new empty map when the list is empty, to match the count of 1 from getCount.
	 */
	public Object getItem(int position) {
		if(source == null || source.size() == 0){
			return new SkyDataMap() ;
		}
		return source.get(position);
	}
	/**
	 * The row id is the record's BRD_SEQ, or 0 for the nodata row.
	 */
	public long getItemId(int position) {

		if(source == null || source.size() == 0){
			return 0 ;
		}
		return source.get(position).getAsInt("BRD_SEQ");	
	}
	
	
	public Context getContext(){
		return base ;
	}
	
	
	//이미지 리로딩을 위한 섬네일 처리
	public Bitmap changImgGenProcessor(Bitmap bitImg, int urlResID){
		
		if(urlResID == R.string.prfThumbImgUrl){
			bitImg = Util.getCircledBitmap(bitImg) ;
		}else if(urlResID == R.string.snsPrfImgUrl){
			bitImg = Util.getCircledBitmap(bitImg) ;
		}
		
		return bitImg ;
	}
	
	//이미지 유지 시간(프로필은 길게 보유)
	public int changCacheSecond(int urlResID){
		if(urlResID == R.string.prfThumbImgUrl){
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else{
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}

	//이미지 로드 이후 별도 처리가 필요 한 경우
	public void changAfterApplyProcess(Bitmap bitImg, View targetView, int urlResID){
		if(urlResID == R.string.prfThumbImgUrl){
			if(targetView != null && targetView.findViewById(R.id.prsUsrImg) != null){
				targetView.findViewById(R.id.prsUsrImg).setVisibility(View.GONE);
				if(bitImg == null ) return ;
				((ImageView)targetView.findViewById(R.id.ivUsrImg)).setImageBitmap(bitImg);
			}
		}else if(urlResID == R.string.snsPrfImgUrl){
			if(targetView != null && targetView.findViewById(R.id.prsUsrImg) != null){
				targetView.findViewById(R.id.prsUsrImg).setVisibility(View.GONE);
				if(bitImg == null ) return ;
				((ImageView)targetView.findViewById(R.id.ivUsrImg)).setImageBitmap(bitImg);
			}
		}else if(urlResID == R.string.BrdThumbImgUrl){
			if(targetView != null && targetView.findViewById(R.id.prsImg) != null){
				targetView.findViewById(R.id.prsImg).setVisibility(View.GONE);
				if(bitImg == null ) return ;
				((ImageView)targetView.findViewById(R.id.ivImg)).setImageBitmap(bitImg);
			}
		}
	}
	
	
	
	public View getView(final int cpos, View cview, final ViewGroup parent) {
		
		// The nodata row is inflated fresh on every call and any recycled view is ignored.
		if(source == null || source.size() == 0) {
			LayoutInflater li = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cview = li.inflate(R.layout.row_nodata, null);
			((TextView)cview.findViewById(R.id.tvText)).setText(R.string.senten_nodata) ;
			return cview ;
		}

		
		//화면 셋팅
		if(cview == null || cview.findViewById(R.id.ivUsrImg) == null){
			LayoutInflater li = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cview = li.inflate(R.layout.row_board, null);
		}
		
		
		//해당 ROW의 DATA
		final SkyDataMap CUROW = (SkyDataMap)getItem(cpos);		
		
		
		//Layout
		final View i_layRow = cview.findViewById(R.id.layRow) ;
		final View i_layUsr = cview.findViewById(R.id.layUsr) ;
		
		final View i_layLink = cview.findViewById(R.id.layLink) ;
		final View i_laySuv = cview.findViewById(R.id.laySuv) ;
		final View i_layMda = cview.findViewById(R.id.layMda) ;
		
		//설문조사
		if(CUROW.isEqual("SUV_YN", "Y")){
			i_laySuv.setVisibility(View.VISIBLE);
			((TextView)cview.findViewById(R.id.tvSuvCnt)).setText(CUROW.getAsString("SUV_CNT"));
			((TextView)cview.findViewById(R.id.tvSuvJon)).setText(Util.getString(R.string.form_jon_num, new SkyDataMap("NUM", CUROW.getAsString("SUV_JON_NUM"))));
		}else{
			i_laySuv.setVisibility(View.GONE);	
		}
		
		
		
		
		//링크
		if(CUROW.getAsInt("MDA_LNK_NUM") > 0){
			i_layLink.setVisibility(View.VISIBLE);
			((TextView)cview.findViewById(R.id.tvLinkNum)).setText(Util.getString("#phase_google_driver_link# : " + CUROW.getAsInt("MDA_LNK_NUM"))) ;
		}else{
			i_layLink.setVisibility(View.GONE);
		}
		
		//클립 +  이미지
		if(CUROW.getAsInt("MDA_IMG_NUM") + CUROW.getAsInt("MDA_MOV_NUM") > 0 ){
			i_layMda.setVisibility(View.VISIBLE);
		
			//게시글 이미지 표시
			if(CUROW.checkSt("MDA_IMG_SEQ")){
				final ImageViewSquare ivImg = (ImageViewSquare) cview.findViewById(R.id.ivImg) ;
				final ProgressBar pbImg = (ProgressBar) cview.findViewById(R.id.prsImg) ;
				ivImg.setRatio(16, 9);
				
				//이미지 부분은 보일
				cview.findViewById(R.id.layImg).setVisibility(View.VISIBLE);
				pbImg.setVisibility(View.VISIBLE);
				// Resets the placeholder because a recycled row can still hold the last image it
				// bound until the new load finishes.
				ivImg.setImageResource(R.drawable.img_null_169img) ;
				// The target is the whole row, so changAfterApplyProcess can find prsImg and ivImg
				// inside it.
				ChangImgLoader.getInstance().addToList(CUROW.getAsString("MDA_IMG_SEQ"), i_layRow, R.string.BrdThumbImgUrl, (ChangImgLoaderInterface)this, 500);
				((TextView)cview.findViewById(R.id.tvImgNum)).setText(Util.getString("#word_img# : " + CUROW.getAsString("MDA_IMG_NUM")));
				
			}else{
				cview.findViewById(R.id.layImg).setVisibility(View.GONE);
			}
			
			
			//유투브 동영상 표시			
			if(CUROW.checkSt("MOV_ID")){
				final ImageViewSquare ivUtube = (ImageViewSquare) cview.findViewById(R.id.ivMov) ;
				ivUtube.setRatio(16, 9);
				//이미지 부분은 보일
				cview.findViewById(R.id.layMov).setVisibility(View.VISIBLE);
				
				ivUtube.setImageResource(R.drawable.img_null_mov);
				// The clip's image is loaded by YoutubeInfoLoader straight into ivUtube, starting
				// from the null-movie placeholder.
				YoutubeInfoLoader.getInstance().addToList(CUROW.getAsString("MOV_ID"), ivUtube);
				
				((TextView)cview.findViewById(R.id.tvMovNum)).setText(Util.getString("#word_clip# : " + CUROW.getAsString("MDA_MOV_NUM")));
				
				
			}else{
				cview.findViewById(R.id.layMov).setVisibility(View.GONE);
			}
			
		}else{
			i_layMda.setVisibility(View.GONE);
		}
		
		
		
		
		
		
		
		ImageView ivUserImg = (ImageView)cview.findViewById(R.id.ivUsrImg);
		final ProgressBar pbUserImg = (ProgressBar)cview.findViewById(R.id.prsUsrImg);
		
		TextView tvNick = (TextView)cview.findViewById(R.id.tvNick);
		TextView tvEtc = (TextView)cview.findViewById(R.id.tvEtc);
		ImageView ivSns = (ImageView) cview.findViewById(R.id.ivSns);
		TextView tvTime = (TextView)cview.findViewById(R.id.tvTime);
		TextView tvBrdKnd = (TextView)cview.findViewById(R.id.tvBrdknd);
		TextView tvReadNum = (TextView)cview.findViewById(R.id.tvRedNum);
		TextView tvCnt = (TextView)cview.findViewById(R.id.tvCnt);
		
		TextView tvGood = (TextView)cview.findViewById(R.id.tvGood);
		TextView tvSat = (TextView)cview.findViewById(R.id.tvSat);
		
		View layGeo = cview.findViewById(R.id.layGeo) ;
		TextView tvDistance = (TextView)cview.findViewById(R.id.tvDistance);
		
		
		String tempEtc = "";
		
		
		// Posts whose BRD_KND_CD starts with "SNS" show the SNS user id and badge; all others show
		// the nickname and a sex icon.
		boolean isSnsBoard = CUROW.getAsString("BRD_KND_CD").startsWith("SNS") ;


		tvReadNum.setText(Util.getString(R.string.word_lread)+":"+CUROW.getAsString("RED_NUM"));
		
		
		//SNS 게시물
		if(isSnsBoard){
			//프로필 이미지
			ivUserImg.setImageResource(R.drawable.unkown_prf);
			pbUserImg.setVisibility(View.VISIBLE);
			ChangImgLoader.getInstance().addToList(CUROW.getAsString("USR_ID"), i_layRow, R.string.snsPrfImgUrl, this, 200);
			
			ivSns.setVisibility(View.VISIBLE) ;
			
			if(CUROW.isEqual("SNS_KND", "TWIT")){
				ivSns.setImageResource(R.drawable.twitter);
			}else if(CUROW.isEqual("SNS_KND", "FAC")){
				ivSns.setImageResource(R.drawable.facebook);
			}else if(CUROW.isEqual("SNS_KND", "INSTA")){
				ivSns.setImageResource(R.drawable.instagram);
			}
			
			tvNick.setText(CUROW.getAsString("USR_ID"));
			tempEtc = "";
			
		}else{		
			ivSns.setVisibility(View.GONE) ;


			// Any SEX value other than "M", including an empty one, takes the female branch.
			if(CUROW.isEqual("SEX", "M")){
				if(!doc.git().isByPass()) tempEtc = "/" + Util.getString(R.string.word_male)+" ";
				ivUserImg.setImageResource(R.drawable.sel_sex_male);	
			}else{
				if(!doc.git().isByPass()) tempEtc = "/" + Util.getString(R.string.word_female)+" ";
				ivUserImg.setImageResource(R.drawable.sel_sex_female);
			}
			pbUserImg.setVisibility(View.VISIBLE);
			
			// In bypass mode every row shows the male icon, hides its spinner and queues no
			// profile load, and tempEtc stays empty.
			if(doc.git().isByPass()) {
				ivUserImg.setImageResource(R.drawable.sel_sex_male);
				i_layRow.findViewById(R.id.prsUsrImg).setVisibility(View.GONE);
			}else{
				//프로필 이미지
				ChangImgLoader.getInstance().addToList(CUROW.getAsString("USR_SEQ"), i_layRow, R.string.prfThumbImgUrl, this, 200);
			}
			

			
			tvNick.setText(CUROW.getAsString("NICK"));
			
		}
		
		
		

		// For geo posts this text is overwritten below with POS_NM.
		tvCnt.setText(CUROW.getAsString("CNT"));

		
		
		//Geo글 여부
		if(CUROW.isEqual("GEO_YN", "Y")){
			layGeo.setVisibility(View.VISIBLE) ;
			
			tvCnt.setText(CUROW.getAsString("POS_NM"));
			
			// Without location permission the distance is hidden and no observer is added.
			if(LocationWorker.hasLocationPermission(base) == false) {
				tvDistance.setVisibility(View.GONE) ;
			}else{
				Location myloc = LocationWorker.getInstance().getCurrentLocation() ;
				// Casts the adapter's context, so that context must implement LocationObsInterface
				// or this line throws ClassCastException.
				LocationWorker.getInstance().addLocationObserver((LocationObsInterface) base) ;
				
				String distanceST = "- -" ;
				// Any exception while parsing POS_LAT or POS_LOG, or while measuring against
				// myloc, leaves the "- -" placeholder.
				try{
					Location myloc_board = new Location(LocationManager.GPS_PROVIDER);
					myloc_board.setLatitude(Float.parseFloat(CUROW.getAsString("POS_LAT"))) ;
					myloc_board.setLongitude(Float.parseFloat(CUROW.getAsString("POS_LOG"))) ;
					distanceST = Util.getDistanceSt(myloc_board.distanceTo(myloc)) ;
				}catch(Exception e){}
				tvDistance.setText( distanceST ) ;
			}
		}else{
			layGeo.setVisibility(View.GONE) ;
		}
		
		
		
		
		//게시물 종류
		SkyDataMap brdKnd = doc.git().getBrdKnd(CUROW.getAsString("BRD_KND_CD")) ;
		// The kind label shows only when showKnd is set and the kind code lookup finds an entry.
		if(brdKnd != null && showKnd){
			tvBrdKnd.setVisibility(View.VISIBLE);
			tvBrdKnd.setText(brdKnd.getAsString("BRD_KND_ST")) ;
		}else{
			tvBrdKnd.setVisibility(View.GONE) ;	
		}
		
		//시간
		if(showDtm){
			tvTime.setVisibility(View.VISIBLE);
		}else{
			tvTime.setVisibility(View.GONE);
		}
		
		// REG_DTM_ST_GLB is used when it passes checkSt; otherwise REG_DTM_ST is used.
		if(CUROW.checkSt("REG_DTM_ST_GLB")){
			tvTime.setText(Util.getString(CUROW.getAsString("REG_DTM_ST_GLB"))) ;
		}else{
			tvTime.setText(Util.getString(CUROW.getAsString("REG_DTM_ST"))) ;
		}
		
		
		
		
		
		
		
		
		// tempEtc holds "/" plus the sex word for normal posts, and is empty for SNS posts or in
		// bypass mode.
		tvEtc.setText(tempEtc);

		
		tvGood.setText(Util.getString("#word_good# " + CUROW.getAsString("FAC_NUM")));
		tvSat.setText(Util.getString("#word_sat# " + CUROW.getAsString("SAT_NUM")));

		

		
		
		//리스너
		i_layRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickView) {
				SkyEvent osevent = new SkyEvent(parent, clickView, cpos, CUROW) ;
				if(osl != null) osl.OnSkyEvent(osevent) ;
			}
		});
			
		i_layUsr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickView) {
				SkyEvent osevent = new SkyEvent(parent, clickView, cpos, CUROW) ;
				if(osl != null) osl.OnSkyEvent(osevent) ;
			}
		});
			
		
		return cview;
	}

}
