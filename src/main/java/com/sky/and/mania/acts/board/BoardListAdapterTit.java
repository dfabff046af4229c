/*
 * Turns a list of board post records into rows for an Android list view. Callers fill it with
 * setList or addAll, change single posts with deleteOne_brdseq or replaceBrd, and page using
 * getLastSeq and the hasMore flag. Each of these changes calls notifyDataSetChanged so the list
 * redraws. getView binds one record to a row: display name, location distance, thumbnail source
 * and play button, with each tap passed to the listener set by setOnSkyListener as a SkyEvent. The
 * image loader calls back into changImgGenProcessor, changCacheSecond and changAfterApplyProcess,
 * keyed on the request code given when the load was queued.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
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
import com.sky.and.mania.LocationObsInterface;
import com.sky.and.mania.LocationWorker;
import com.sky.and.mania.doc;
import com.sky.and.util.BsUtil;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;
import com.sky.and.widgets.YoutubeInfoLoader;

public class BoardListAdapterTit extends BaseAdapter implements ChangImgLoaderInterface,BoardListAdapterInterface{
	public String tag = this.getClass().getName();

	/**
	 * Created once and never reassigned in this class; setList and removeAll clear it in place.
	 */
	private SkyDataList source = new SkyDataList();
	private Context base =null;
	private OnSkyListener osl = null;

	/**
	 * Starts true and removeAll resets it to true; the adapter only stores it for callers, who
	 * turn it off through setHasMore.
	 */
	private boolean				hasMore = true;
	private boolean				showKnd = false;
	private boolean				showDtm = true;

	public BoardListAdapterTit(Context context ) {
		this.base = context;
	}

	public SkyDataList getSource() {
		return source;
	}

	public void setShowKnd(boolean showBoardKnd){
		showKnd = showBoardKnd;
	}
	public void setShowDtm(boolean showBoardDtm){
		showDtm = showBoardDtm;
	}
	/**
	 * Gives the BRD_SEQ of the last record, used as the paging cursor; an empty list or a negative
	 * value yields -1, so a last BRD_SEQ of 57 returns 57.
	 */
	public int getLastSeq(){
		if(source==null || source.size()==0)return -1;
		int rt = source.get(source.size()-1).getAsInt("BRD_SEQ");
		if(rt<0) return -1;
		return rt;
	}
	public SkyDataMap getLastOne(){
		if(source==null || source.size()==0) return null;
		return source.get(source.size()-1);
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public boolean getHasMore() {
		return hasMore;
	}

	@Override
	public void setOnSkyListener(OnSkyListener osl) {
		this.osl = osl;
	}

	@Override
	public int getCount() {
		// An empty list still reports one item so getView can draw a single no-data row; getItem
		// and getItemId return an empty map and 0 for that position.
		if(source==null || source.size()==0) return 1;
		return source.size();
	}

	@Override
	public void setList(SkyDataList list) {
		// Clears first, then relies on addAll to append and send the single change notification.
		source.clear();
		addAll(list);
	}

	@Override
	public void removeAll(){
		hasMore=true;
		source.clear();
		notifyDataSetChanged();
	}

	@Override
	public void addAll(SkyDataList list) {
		source.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public void deleteOne_brdseq(String seq){
		if(seq==null) return ;
		// Scans from the end and removes only the first match it meets, so with duplicate BRD_SEQ
		// values only the last one goes; the notification is sent even when nothing matched.
		for (int i = source.size()-1; i >=0; i--) {
			if(source.get(i).isEqual("BRD_SEQ",seq)) {
				source.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void replaceBrd(SkyDataMap modify) {
		if(modify==null) return ;
		for (int i = source.size()-1; i >=0; i--) {
			if(source.get(i).isEqual("BRD_SEQ",modify.getAsString("BRD_SEQ"))){
				// putAll merges into the stored map in place, so keys missing from modify keep
				// their old values.
				source.get(i).putAll(modify);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		if(source==null || source.size()==0) return new SkyDataMap();
		return source.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		if(source==null || source.size()==0)
			return 0;
		return source.get(position).getAsInt("BRD_SEQ");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The parent list view, passed as the source of every SkyEvent fired from this row.
		final View cview = parent;

		// The no-data row is inflated fresh on each call rather than reused.
		if(source==null || source.size()==0){
			LayoutInflater mInflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View nodataV = mInflater.inflate(R.layout.row_nodata, null);
			TextView textV = (TextView) nodataV.findViewById(R.id.tvText);
			textV.setText(R.string.senten_nodata);
			return nodataV;
		}
		View thiz = convertView;
		// A recycled view is reused only if it holds ivUsrImg; a view without it, such as the
		// no-data row, is replaced by a newly inflated row_board_tit.
		if ( thiz == null || thiz.findViewById(R.id.ivUsrImg) == null ){
			LayoutInflater mInflater = (LayoutInflater) base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			thiz = mInflater.inflate(R.layout.row_board_tit, null);
		}

		final SkyDataMap one = (SkyDataMap) getItem(position);
		final View layRow = thiz.findViewById(R.id.layRow);
		ImageView ivImg = (ImageView)thiz.findViewById(R.id.ivImg);
		ImageView ivPlay = (ImageView)thiz.findViewById(R.id.ivPlay);
		TextView tvNick = (TextView) thiz.findViewById(R.id.tvNick);
		TextView tvEtc = (TextView) thiz.findViewById(R.id.tvEtc);
		ImageView ivSns = (ImageView)thiz.findViewById(R.id.ivSns);
		TextView tvTime = (TextView)thiz.findViewById(R.id.tvTime);

		View layGeo = thiz.findViewById(R.id.layGeo);
		TextView tvDistance = (TextView)thiz.findViewById(R.id.tvDistance);

		TextView tvGood = (TextView)thiz.findViewById(R.id.tvGood);
		TextView tvSat = (TextView)thiz.findViewById(R.id.tvSat);

		TextView tvBrdknd  = (TextView) thiz.findViewById(R.id.tvBrdknd);
		TextView tvCnt = (TextView) thiz.findViewById(R.id.tvCnt);
		View butBsPlay = thiz.findViewById(R.id.butBsPlay);
		View layUsr = thiz.findViewById(R.id.layUsr);
		View layEtcs = thiz.findViewById(R.id.layEtcs);
		TextView tvRedNum = (TextView) thiz.findViewById(R.id.tvRedNum);
		String etc="";

		// SNS posts show the network icon and USR_ID; other posts show NICK and, unless bypass
		// mode is on, a sex suffix where any SEX other than "M" gets the female word.
		if (one.getAsString("BRD_KND_CD").startsWith("SNS")){
			ivSns.setVisibility(View.VISIBLE);
			if(one.isEqual("SNS_KND","TWIT")) ivSns.setImageResource(R.drawable.twitter);
			else if(one.isEqual("SNS_KND","FAC")) ivSns.setImageResource(R.drawable.facebook);
			else if(one.isEqual("SNS_KND","INSTA")) ivSns.setImageResource(R.drawable.instagram);

			tvNick.setText(one.getAsString("USR_ID"));
			etc="";
		}else {
			ivSns.setVisibility(View.GONE);
			if(!doc.git().isByPass()) {
				if (one.isEqual("SEX", "M"))
					etc = "/" + Util.getString(R.string.word_male) + " ";
				else
					etc = "/" + Util.getString(R.string.word_female) + " ";
			}
			tvNick.setText(one.getAsString("NICK"));
		}

		// CNT is the default text; for geo-tagged posts the next block overwrites it with POS_NM.
		tvCnt.setText(one.getAsString("CNT"));

		if(one.isEqual("GEO_YN","Y")){
			layGeo.setVisibility(View.VISIBLE);
			tvCnt.setText(one.getAsString("POS_NM"));
			// Distance is only computed with location permission; base is cast to
			// LocationObsInterface, so the context must implement it, and it is registered as an
			// observer on each bind.
			if(LocationWorker.hasLocationPermission(base)){
				Location mylocation = LocationWorker.getInstance().getCurrentLocation();
				LocationWorker.getInstance().addLocationObserver((LocationObsInterface)base);
				String distStr = "- -";
				// Any parse or distance failure is swallowed and leaves the "- -" placeholder.
				try {
					Location b = new Location("gps");
					b.setLatitude		(Float.parseFloat(one.getAsString("POS_LAT")));
					b.setLongitude	(Float.parseFloat(one.getAsString("POS_LOG")));
					float distanceInMeters 	= b.distanceTo(mylocation);
					distStr = Util.getDistanceSt(distanceInMeters);
				} catch (Exception e) {}
				tvDistance.setText(distStr);
			}else {
				tvDistance.setVisibility(View.GONE);
			}
		}else {
			layGeo.setVisibility(View.GONE);
		}

		tvSat.setText(one.getAsString("SAT_NUM"));
		tvGood.setText(one.getAsString("FAC_NUM"));

		// The kind label appears only when showKnd is on and the kind code resolves to a known
		// entry.
		SkyDataMap brdknd = doc.git().getBrdKnd(one.getAsString("BRD_KND_CD"));
		if (brdknd!=null && showKnd) {
			tvBrdknd.setVisibility(View.VISIBLE);
			tvBrdknd.setText(brdknd.getAsString("BRD_KND_ST"));
		}else{
			tvBrdknd.setVisibility(View.GONE);
		}

		if(showDtm){
			tvTime.setVisibility(View.VISIBLE);
		}else {
			tvTime.setVisibility(View.GONE);
		}


		// Thumbnail priority: an uploaded image sequence, then a YouTube id with the play overlay,
		// then for WW posts the TIT value loaded as a raw URL, otherwise the no-image drawable.
		ivPlay.setVisibility(View.GONE);
		if 		(one.checkSt("MDA_IMG_SEQ")) 	ChangImgLoader.getInstance().addToList(one.getAsString("MDA_IMG_SEQ"), ivImg,R.string.BrdThumbImgUrl,this,100);
		else if	(one.checkSt("MOV_ID"))		{
			YoutubeInfoLoader.getInstance().addToList(one.getAsString("MOV_ID"), ivImg);
			ivPlay.setVisibility(View.VISIBLE);
		}
		else if (one.getAsString("BRD_KND_CD").startsWith("WW")){
			if(one.checkSt("TIT")) ChangImgLoader.getInstance().addToList(one.getAsString("TIT"), ivImg, ChangImgLoader.RAW_URL,this,100);
		} else 						ivImg.setImageResource(R.drawable.noimage);

		// Prefers the global time string and falls back to REG_DTM_ST.
		if (one.checkSt("REG_DTM_ST_GLB"))		tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST_GLB")));
		else																tvTime.setText(Util.getString(one.getAsString("REG_DTM_ST")));

		tvEtc.setText(etc);

		// WW posts hide the user and extra sections; the MM block below may hide them again after
		// this resets them.
		if (one.getAsString("BRD_KND_CD").startsWith("WW")){
			layEtcs.setVisibility(View.GONE);
			layUsr.setVisibility(View.GONE);
		}else{
			layEtcs.setVisibility(View.VISIBLE);
			layUsr.setVisibility(View.VISIBLE);
		}

		tvRedNum.setText(  Util.getString(R.string.word_lread)+":"+one.getAsString("RED_NUM"));

		// MM posts with a HOM_URL get the play button in place of the user and extra sections.
		if (one.getAsString("BRD_KND_CD").startsWith("MM") && one.checkSt("HOM_URL") ){
			butBsPlay.setVisibility(View.VISIBLE);
			layEtcs.setVisibility(View.GONE);
			layUsr.setVisibility(View.GONE);

			ImageView ivBsPlay = (ImageView) thiz.findViewById(R.id.ivBsPlay);
			// Shows pause when BsUtil reports this record as the one currently playing, play
			// otherwise.
			if( BsUtil.getInstance().isThis(one))ivBsPlay.setImageResource(R.drawable.btn_bs_pause);
			else ivBsPlay.setImageResource(R.drawable.btn_bs_play);
			// Listeners are reattached on each bind so a recycled row reports its current position
			// and record.
			butBsPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SkyEvent ev = new SkyEvent(cview, v, position, one);
					if(osl!=null)osl.OnSkyEvent(ev);
				}
			});
		}else {
			butBsPlay.setVisibility(View.GONE);
		}


		layRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkyEvent ev = new SkyEvent(cview, v, position, one);
				if(osl!=null)osl.OnSkyEvent(ev);
			}
		});
		return thiz;
	}

	/**
	 * Direction is ignored by this adapter.
	 */
	@Override
	public void setDirection(int direction) {
	}

	@Override
	public Context getContext() {
		return base;
	}
	@Override
	public Bitmap changImgGenProcessor(Bitmap originalBitmap, int reqCode) {
		// Profile image request codes get a circular crop; board thumbnails and raw URLs pass
		// through unchanged.
		if (reqCode == R.string.prfThumbImgUrl) {
			return Util.getCircledBitmap(originalBitmap);
		}else if (reqCode == R.string.snsPrfImgUrl) {
			return Util.getCircledBitmap(originalBitmap);
		}
		return originalBitmap;
	}
	@Override
	public int changCacheSecond(int reqCode) {
		// Profile images use their own cache lifetime resource; every other request code uses the
		// default one.
		if (reqCode == R.string.prfThumbImgUrl) {
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else {
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	@Override
	public void changAfterApplyProcess( Bitmap resultBitmap, View targetView, int reqCode) {
		// For profile codes the target is a container holding the prsUsrImg spinner and ivUsrImg;
		// the spinner is hidden even when the bitmap is null.
		if (reqCode == R.string.prfThumbImgUrl) {
			if(targetView==null || targetView.findViewById(R.id.prsUsrImg) == null) return;
			targetView.findViewById(R.id.prsUsrImg).setVisibility(View.GONE);
			if(resultBitmap==null) return;
			((ImageView)targetView.findViewById(R.id.ivUsrImg)).setImageBitmap(resultBitmap);
		}else if (reqCode == R.string.snsPrfImgUrl) {
			if(targetView==null || targetView.findViewById(R.id.prsUsrImg) == null) return;
			targetView.findViewById(R.id.prsUsrImg).setVisibility(View.GONE);
			if(resultBitmap==null) return;
			((ImageView)targetView.findViewById(R.id.ivUsrImg)).setImageBitmap(resultBitmap);
		}else if (reqCode == R.string.BrdThumbImgUrl) {
			// For board thumbnails and raw URLs the target is the ImageView itself, left untouched
			// when no bitmap arrived.
			if(resultBitmap==null) return;
			if(targetView!=null) ((ImageView)targetView).setImageBitmap(resultBitmap);
		}else if (reqCode==ChangImgLoader.RAW_URL){
			if(resultBitmap==null) return;
			if(targetView!=null) ((ImageView)targetView).setImageBitmap(resultBitmap);
		}
	}

}
