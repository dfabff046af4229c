/*
 * Adapter that turns a list of talk message maps into chat rows, each shown in one of three
 * layouts: a notice row when USR_SEQ is empty, a right-side row for the user's own messages, and a
 * left-side row with nickname and profile picture for everyone else. Rows then show or hide text,
 * chat-story card, time, unread count, emoticon, image, shared position and link blocks according
 * to which keys the map holds. Clicks are forwarded to the registered OnSkyListener as SkyEvents
 * carrying the list view and row position. Images are queued on ChangImgLoader with this adapter
 * as callback, which rounds profile pictures, picks cache lifetimes by image kind and puts loaded
 * bitmaps into their views.
 */
package com.sky.and.mania.acts.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.sky.and.widgets.ImageViewSquare;

public class TalkDlgAdapter extends BaseAdapter implements ChangImgLoaderInterface {
	public String tag = getClass().getName();
	private Context base = null;
	private SkyDataList source = new SkyDataList();
	private OnSkyListener osl      = null;

	public TalkDlgAdapter(Context context){
		this.base = context;
	}
	public void setOnSkyListener(OnSkyListener l){
		this.osl = l;
	}

	public int getCount() {				
		if(this.source == null)  return 0;
		else if(this.source.size() == 0)  return 0;
		else  return this.source.size();
	}	
	/**
	 * Replaces the contents; the single notify happens inside addAll.
	 */
	public void setList(SkyDataList dList){
		this.source.clear();
		addAll(dList);
	}

	public void removeAll(){
		this.source.clear();
		notifyDataSetChanged();
	}
	/**
	 * Each incoming map is given TODAY_YN ("Y" when REG_DTM_DAY is today, else "N"), which getView
	 * uses to choose between time-only and date-only display; the caller's maps are changed in
	 * place.
	 */
	public void addAll(SkyDataList dList) {
		for(int ii=0; ii<dList.size(); ii++){
			if(Util.isToday(dList.get(ii), "REG_DTM_DAY")){
				dList.get(ii).put("TODAY_YN", "Y");				
			}else{
				dList.get(ii).put("TODAY_YN", "N");				
			}
		}
		this.source.addAll(dList);
		notifyDataSetChanged();
	}

	/**
	 * With an empty list an empty map is returned, which has no USR_SEQ and so would be drawn as a
	 * notice row.
	 */
	public Object getItem(int pos) {
		if(this.source == null)  return new SkyDataMap();
		else if(this.source.size() == 0)  return new SkyDataMap();
		else  return this.source.get(pos);
	}

	/**
	 * Row ids come from each message's TLK_CNT_SEQ.
	 */
	public long getItemId(int pos) {
		if(this.source == null)  return 0;
		else if(this.source.size() == 0)  return 0;
		else  return this.source.get(pos).getAsInt("TLK_CNT_SEQ");
	}


	public View getView(final int cpos_p, View cview_p, ViewGroup parent) {
		final int cpos = cpos_p;
		// cview holds the parent list view, not the row; every SkyEvent below reports it as the
		// source container.
		final View cview = parent;//IDE에서 inner class, anonymous class, local class 사용시 참조형태에 final 걸어줘야함
		View rowView = cview_p;
					
		// A recycled row is reused only when it contains an ivUsrImg view; otherwise a fresh
		// row_talk_dlg layout is inflated.
		if (rowView == null || rowView.findViewById(R.id.ivUsrImg) == null) {
			LayoutInflater inflater = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_talk_dlg, null);
		}
		final SkyDataMap dMap = (SkyDataMap)getItem(cpos);

		View layYou = rowView.findViewById(R.id.layYou);
		View layMy  = rowView.findViewById(R.id.layMy);
		View layMsg = rowView.findViewById(R.id.layMsg);
		ImageView ivUsrImg  = (ImageView)rowView.findViewById(R.id.ivUsrYouImg);
		TextView  tvNick    = (TextView)rowView.findViewById(R.id.tvYouNick);
		TextView  tvCnt     = null;
		TextView  tvDtm     = null;
		TextView  tvRedNum  = null;
		ImageView ivEmo     = null;
		ImageView ivImg     = null;
		View      layPos    = rowView.findViewById(R.id.layPos);
		View      layLnk    = null;


		// A map without USR_SEQ is treated as a notice: only its CNT text is shown and position,
		// time and the other blocks are not touched.
		if(!dMap.checkSt("USR_SEQ")){//Start 공지..
			layMsg.setVisibility(View.VISIBLE);
			layYou.setVisibility(View.GONE);
			layMy.setVisibility(View.GONE);
 			
			tvCnt = (TextView)rowView.findViewById(R.id.tvMsgCnt);
			tvCnt.setText(dMap.getAsString("CNT"));
			layPos.setVisibility(View.GONE);
		}else{
			// isMe decides which side's views get filled; the other side's layout is hidden so the
			// recycled row shows only one.
			if(doc.git().isMe(dMap)){//내가 보낸...
				layMsg.setVisibility(View.GONE);
				layYou.setVisibility(View.GONE);
				layMy.setVisibility(View.VISIBLE);

				tvCnt = (TextView)rowView.findViewById(R.id.tvMyCnt);
				tvDtm = (TextView)rowView.findViewById(R.id.tvMyTime);
				tvRedNum= (TextView)rowView.findViewById(R.id.tvMyRedNum);
				ivEmo = (ImageView)rowView.findViewById(R.id.ivMyEmo);
				ivImg = (ImageViewSquare)rowView.findViewById(R.id.ivMyImg);
				((ImageViewSquare)ivImg).setByImg(1.0f, 1.0f, true);
				((ImageViewSquare)ivImg).setRounddp(15);
				layLnk= rowView.findViewById(R.id.layMyLnk);
			}else{//공지도 아니고 내가 보낸것도 아닌 상황... 상대가 보낸것일 수 밖에...
				layMsg.setVisibility(View.GONE);
				layYou.setVisibility(View.VISIBLE);
				layMy.setVisibility(View.GONE);

				tvCnt = (TextView)rowView.findViewById(R.id.tvYouCnt);
				tvDtm = (TextView)rowView.findViewById(R.id.tvYouTime);
				tvRedNum= (TextView)rowView.findViewById(R.id.tvYouRedNum);
				
				tvNick.setText(dMap.getAsString("NICK"));
				// Profile thumbnails use the prfThumbImgUrl tag, which changImgGenProcessor turns
				// into a circle.
				ChangImgLoader.getInstance().addToList(dMap.getAsString("USR_SEQ"), (ImageView)ivUsrImg, R.string.prfThumbImgUrl, this, 50); 
				ivEmo = (ImageView)rowView.findViewById(R.id.ivYouEmo);			
				ivImg = (ImageViewSquare)rowView.findViewById(R.id.ivYouImg);
				((ImageViewSquare)ivImg).setByImg(1.0f, 1.0f, true);
				((ImageViewSquare)ivImg).setRounddp(15);
				layLnk= rowView.findViewById(R.id.layYouLnk);
			}
			
			// Position messages keep their CNT for the address label below, so plain text is shown
			// only for non-position messages that have CNT.
			if(dMap.checkSt("CNT") && isPosition(dMap) == false){//위치가 아닐때... 
				tvCnt.setVisibility(View.VISIBLE);	
				tvCnt.setText(Util.getString(dMap.getAsString("CNT")));
				Util.toUrlClickableText(tvCnt);//Url은 Link를 걸어준다.

				tvCnt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SkyEvent event = new SkyEvent(cview, v, cpos);
						if(osl != null) osl.OnSkyEvent(event);
					}
				});	
			}else{
				tvCnt.setVisibility(View.GONE);	
			}

			//채팅이야기 처리
			final View butChtView = rowView.findViewById(R.id.butChtView);

			// A chat-story message replaces the text bubble with a card whose title is the CNT
			// text and whose image is loaded by CHT_SEQ.
			if(dMap.checkSt("CHT_SEQ")){//채팅이야기가 존재한다면...
				tvCnt.setVisibility(View.GONE);	
				
				butChtView.setVisibility(View.VISIBLE);
				final TextView  tvChtTitView= (TextView)rowView.findViewById(R.id.tvChtTit);
				final ImageView imgChtView  = (ImageView)rowView.findViewById(R.id.imgCht);
				
				ChangImgLoader.getInstance().addToList(dMap.getAsString("CHT_SEQ"), imgChtView, R.string.ChatOTImgUrl, this, 350);
				
				if(doc.git().isMe(dMap)){
					rowView.findViewById(R.id.spaceMine).setVisibility(View.VISIBLE);
					rowView.findViewById(R.id.spaceYou).setVisibility(View.GONE);
				}else{
					rowView.findViewById(R.id.spaceMine).setVisibility(View.GONE);
					rowView.findViewById(R.id.spaceYou).setVisibility(View.VISIBLE);
				}
				
				tvChtTitView.setText(dMap.getAsString("CNT"));
				butChtView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SkyEvent event = new SkyEvent(cview, v, cpos);
						if(osl != null) osl.OnSkyEvent(event);
					}
				});			
			}else{
				butChtView.setVisibility(View.GONE);
			}

			//날짜 표시
			if(dMap.isEqual("TODAY_YN", "Y")){
				tvDtm.setText(dMap.getAsString("REG_DTM_TIME"));//시간만...
			}else{
				tvDtm.setText(dMap.getAsString("REG_DTM_DAY"));//날짜만...
			}
			//안읽은 수 표시
			if(dMap.getAsInt("RED_NUM") > 0){					
				tvRedNum.setVisibility(View.VISIBLE);
				tvRedNum.setText(dMap.getAsString("RED_NUM"));
			}else{
				tvRedNum.setVisibility(View.GONE);
			}

			//감정 표시 (이모티콘 코드가 있는 경우만)
			if(dMap.checkSt("EMO_CD")){
				ivEmo.setVisibility(View.VISIBLE);
				ChangImgLoader.getInstance().addToList(dMap.getAsString("EMO_CD"), ivEmo, R.string.emoIcoUrl, this);				
			}else{
				ivEmo.setVisibility(View.GONE);
			}

			//이미지 표시
			if(dMap.checkSt("FIL_SEQ")){
				ivImg.setVisibility(View.VISIBLE);
				ChangImgLoader.getInstance().addToList(dMap.getAsString("FIL_SEQ"), ivImg, R.string.TlkThumbImgUrl, this, 150);				
			}else{
				ivImg.setVisibility(View.GONE);
			}

			//위치공유정보
			if(isPosition(dMap)){//위치 정보가 들어있다.
				layPos.setVisibility(View.VISIBLE);
				final TextView tvPosInf = (TextView)rowView.findViewById(R.id.tvPosInf);//주소 정보  
				if(doc.git().isMe(dMap)){
					rowView.findViewById(R.id.spacePosMine).setVisibility(View.VISIBLE);
					rowView.findViewById(R.id.spacePosYou).setVisibility(View.GONE);

					rowView.findViewById(R.id.layPosme).setVisibility(View.VISIBLE);
					rowView.findViewById(R.id.layPosyou).setVisibility(View.GONE);
				}else{
					rowView.findViewById(R.id.spacePosMine).setVisibility(View.GONE);
					rowView.findViewById(R.id.layPosyou).setVisibility(View.VISIBLE);
					rowView.findViewById(R.id.spacePosYou).setVisibility(View.VISIBLE);

					rowView.findViewById(R.id.layPosme).setVisibility(View.GONE);
				}

				
				tvPosInf.setText(Util.getString(dMap.getAsString("CNT")));

				rowView.findViewById(R.id.butMap).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Map and AR button events also carry the message map so the listener can
						// read its coordinates.
						SkyEvent event = new SkyEvent(cview, v, cpos, dMap);
						if(osl != null) osl.OnSkyEvent(event);
					}
				});	
				rowView.findViewById(R.id.butAr).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SkyEvent event = new SkyEvent(cview, v, cpos, dMap);
						if(osl != null) osl.OnSkyEvent(event);
					}
				});	
			}else{
				layPos.setVisibility(View.GONE);
			}
		}
				
		// Looked up before the branch, so the profile click listener is attached on every row
		// type, notices included.
		if(ivUsrImg != null) {
			ivUsrImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SkyEvent event = new SkyEvent(cview, v, cpos);
					if(osl != null) osl.OnSkyEvent(event);
				}
			});
		}
		
		// The link block exists only in the own and other layouts; layLnk stays null for notice
		// rows.
		if(dMap.checkSt("LNK_ID")){//하이퍼링크 정보가 존재하는 항목
			layLnk.setVisibility(View.VISIBLE);
			layLnk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Link kind FOLD opens a Google Drive folder view; every other kind opens a
					// Google Docs file link, with LNK_ID appended as the id.
					String httStr = dMap.isEqual("LNK_KND_CD", "FOLD")?"https://drive.google.com/folderview?id=":"https://docs.google.com/uc?id=";
					httStr += dMap.getAsString("LNK_ID");
					Intent intnt = new Intent(Intent.ACTION_VIEW, Uri.parse(httStr));
	       			getContext().startActivity(intnt);
				}
			});
			ImageView ivLnkWhat = (ImageView)layLnk.findViewWithTag("ivLnkWhat");
			TextView  tvLnkTit = (TextView)layLnk.findViewWithTag("tvLnkTit");
			// The icon test checks FILE while the URL test checks FOLD, so any other kind gets the
			// folder icon but the file URL.
			if(dMap.isEqual("LNK_KND_CD", "FILE")){//파일
				ivLnkWhat.setImageResource(R.drawable.ico_file);
			}else{
				ivLnkWhat.setImageResource(R.drawable.ico_folder);
			}
			tvLnkTit.setText(dMap.getAsString("LNK_TIT"));
		}else if(layLnk != null){
			layLnk.setVisibility(View.GONE);
		}
		if(ivImg != null) {
			ivImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SkyEvent event = new SkyEvent(cview, v, cpos);
					if(osl != null) osl.OnSkyEvent(event);
				}
			});
		}
	
		return rowView;
	}
	
	
	/**
	 * Position detection depends only on POS_LAT being present; POS_LAT is not read in this code.
	 */
	private boolean isPosition(SkyDataMap dat){
		if(dat == null) return false;
		return dat.checkSt("POS_LAT");		
	}


	@Override
	public Context getContext() {	return base;	}
	
	@Override
	public Bitmap changImgGenProcessor(Bitmap lodedImg, int downTag) {
		if(downTag == R.string.prfThumbImgUrl) {//회원사진이면...
			return Util.getCircledBitmap(lodedImg);			
		}else{
			return lodedImg;
		}
		
	}
	
	@Override
	public int changCacheSecond(int downTag) {
		if(downTag == R.string.prfThumbImgUrl) {//회원사진이면...
				return getContext().getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else if(downTag == R.string.emoIcoUrl) {//이모티콘이면...
			return getContext().getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else if(downTag == R.string.ChatOTImgUrl) {//채팅이미지이면...
			return getContext().getResources().getInteger(R.integer.hourAliveImgSeconds);
		}
		return getContext().getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}
		
	@Override
	public void changAfterApplyProcess(Bitmap lodedImg,  View applyView, int downTag){
		// A bitmap is applied only to ImageView targets and only when loading produced one;
		// otherwise the view is left unchanged.
		if(applyView instanceof ImageView) {//이미지뷰인 경우에만 적용
			if(lodedImg != null && applyView != null) ((ImageView)applyView).setImageBitmap(lodedImg);
		}
	}	
}
