/*
 * Feeds a list view of chat rooms kept as SkyDataMap rows in one SkyDataList, which callers fill
 * with setList or addAll and patch with replaceOne. getView binds each room's texts, badge, play
 * button and image, and sends row and play-button taps as SkyEvents to the one OnSkyListener.
 * getLastKey and getLastThing read the bottom row to give paging keys, and hasMore is only stored
 * for the caller. An empty list still reports one item, so a no-data row is drawn.
 */
package com.sky.and.mania.acts.chat;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.sky.and.util.BsUtil;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class ChatTitListAdapter extends BaseAdapter implements ChatListInterface, ChangImgLoaderInterface{

	public String tag=getClass().getName();
	
	/**
	 * Backing rows in display order; the last element is the bottom row that the paging helpers
	 * read.
	 */
	private SkyDataList source=new SkyDataList();
	private Context base;
	private OnSkyListener osl=null;
	private boolean hasMore=true;
	/**
	 * Set once in the constructor; when false, the play button is hidden on every row.
	 */
	private boolean bsactive=false;
	
	public ChatTitListAdapter(Context context,boolean bsactive) {
		super();
		base=context;
		this.bsactive=bsactive;
	}

	// 방 최하단번호
	public int getLastKey(){
		// Gives -1 when the list is empty or the bottom row's BRD_SEQ is negative, so callers can
		// treat any negative as no key.
		int r=-1;
		if(source==null||source.size()==0)return r;
		
		r=source.get(source.size()-1).getAsInt("BRD_SEQ");
		
		if(r<0)return -1;
		
		return r;
	}
	
	public SkyDataList getSource(){
		return source;
	}
		
	public void replaceOne(SkyDataMap con){
		// A null map or one without CHT_SEQ is ignored; only the first matching row is merged, and
		// a redraw happens only when a match is found.
		if(con==null||!con.checkSt("CHT_SEQ")) return;
		for(int i=0;i<source.size();i++){
			if(con.isEqual("CHT_SEQ", source.get(i).getAsString("CHT_SEQ"))){
				source.get(i).putAll(con);
				notifyDataSetChanged();
				break;
			}	
		}
	}
	
	// 방 최하단
	public SkyDataMap getLastThing(){
		
		if(source==null||source.size()==0)return null;
		
		SkyDataMap ma=source.get(source.size()-1);
		
		// Without LST_ORD on the bottom row there is no cursor, so null comes back just as for an
		// empty list.
		if(!ma.checkSt("LST_ORD"))return null;
		
		// Builds a fresh paging cursor: a bottom row with LST_ORD 40 and CHT_SEQ 7 gives START_ORD
		// 40 and START_SEQ 7.
		SkyDataMap res=new SkyDataMap();
		res.put("START_ORD", ma.getAsString("LST_ORD"));
		res.put("START_SEQ", ma.getAsString("CHT_SEQ"));
		
		return res;
	}
	
	public SkyDataMap getLastOne(){
		
		return (source!=null&&source.size()!=0)? source.get(source.size()-1):null;
	}
	
	// next 가 가능한지 체크하는 값
	public void setHasMore(boolean value){
		hasMore=value;
	}
	
	public boolean getHasMore(){
		return hasMore;
	}
	
	// 이벤트
	public void setOnSkyListener(OnSkyListener osl){
		this.osl=osl;
	}
	
	@Override
	public int getCount() {
		// Reporting 1 for an empty list makes getView run once at position 0 so it can draw the
		// no-data row.
		return (source!=null&&source.size()!=0)? source.size():1;
	}	
	
	// 리스트세팅
	@Override
	public void setList(SkyDataList list){		
		// Clearing first makes this a full replacement; the redraw comes from addAll.
		source.clear();
		addAll(list);		
	}	
	
	// 리스트 클리어
	public void removeAll(){		
		source.clear();
		notifyDataSetChanged();
	}
	
	// 노티파이 다이내믹
	@Override
	public void addAll(SkyDataList list){	
		source.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		// For the placeholder row of an empty list, this returns a new empty map instead of
		// indexing into the list.
		return (source!=null&&source.size()!=0)? source.get(position):new SkyDataMap();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int cpos, View scrap, ViewGroup parent) {
		
		// The parent list view is captured so each click event can carry it along with the clicked
		// child view.
		final View cview=parent;
	
		if(source!=null&&source.size()!=0){
			
			// A recycled view may be the no-data row, which has no ivImg, so a fresh chat row is
			// inflated in its place.
			if(scrap==null||scrap.findViewById(R.id.ivImg)==null){
		        LayoutInflater mInflater = (LayoutInflater)base.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
				scrap=mInflater.inflate(R.layout.row_chat, null);  
			}
			
			final SkyDataMap one=(SkyDataMap)getItem(cpos);
			View layRow=scrap.findViewById(R.id.layRow);			
            ImageView ivImg=(ImageView)scrap.findViewById(R.id.ivImg);   
            // Resets the picture before queuing a load so a recycled row does not keep showing the
            // previous room's image.
            ivImg.setImageResource(R.drawable.noimage);
            TextView tvTit=(TextView)scrap.findViewById(R.id.tvTit);
            TextView tvCom=(TextView)scrap.findViewById(R.id.tvCom);
            TextView tvNick=(TextView)scrap.findViewById(R.id.tvNick);
            View butBsPlay=scrap.findViewById(R.id.butBsPlay);
            ImageView ivBsPlay=(ImageView)scrap.findViewById(R.id.ivBsPlay);
            
            // The room image is keyed by CHT_SEQ; its cache lifetime and how it is applied come
            // back through this adapter's ChangImgLoaderInterface methods.
            ChangImgLoader.getInstance().addToList(one.getAsString("CHT_SEQ"), ivImg, R.string.ChatOTImgUrl,this,200);     
            TextView tvEtc=(TextView)scrap.findViewById(R.id.tvEtc);
            TextView tvBadgeNum=(TextView)scrap.findViewById(R.id.tvBadgeNum);
         
            if(one.isEqual("JON_YN", "Y")){
            	tvTit.setTextColor(base.getResources().getColor(R.color.color_context));
            }else{
            	tvTit.setTextColor(base.getResources().getColor(R.color.color_text_str));
            }
            tvTit.setText(one.getAsString("TIT"));
            tvCom.setText(one.getAsString("COM"));
            if(one.isEqual("HAS_NEW", "Y")){
            	tvBadgeNum.setVisibility(View.VISIBLE);
            	tvBadgeNum.setText("N");
            }else{
            	tvBadgeNum.setVisibility(View.GONE);
            } 
            
            tvEtc.setText(Util.getString(R.string.form_jon_num, new SkyDataMap("NUM",one.getAsString("JON_NUM"))));           
            tvNick.setText(Util.getString("#word_opener# : "+one.getAsString("NICK")));
          
            // 곡
            if(bsactive&&one.checkSt("BS_URL")){
            	butBsPlay.setVisibility(View.VISIBLE);
            	
            	// Shows the pause icon when BsUtil reports this row as the current one, and the
            	// play icon otherwise.
            	if(BsUtil.getInstance().isThis(one)){
            		ivBsPlay.setImageResource(R.drawable.btn_bs_pause);
            	}else{
            		ivBsPlay.setImageResource(R.drawable.btn_bs_play);
            	}
            	          	
            	// Listeners are set anew on each bind so a recycled row reports its current
            	// position and map, not those of the row it showed before.
            	butBsPlay.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					
    					SkyEvent skyEvent=new SkyEvent(cview,v,cpos,one);
        				if(osl!=null){        					
        					osl.OnSkyEvent(skyEvent);
        				}
    				}
    			});     
            }else{
            	butBsPlay.setVisibility(View.GONE);
            }
            
            // 클릭
            layRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					SkyEvent skyEvent=new SkyEvent(cview,v,cpos,one);
    				if(osl!=null){
						osl.OnSkyEvent(skyEvent);
					}
				}
			});	
			
		}else{
			LayoutInflater mInflater = (LayoutInflater)base.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			scrap=mInflater.inflate(R.layout.row_nodata, null); 
			((TextView)scrap.findViewById(R.id.tvText)).setText(Util.getString(R.string.senten_nodata));
		}
    
		return scrap;
	
	}

	@Override
	public Context getContext() {
		return base;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap,int idres) {
		// Only profile thumbnails are cropped to a circle; other images pass through unchanged.
		return (idres==R.string.prfThumbImgUrl)? Util.getCircledBitmap(bitmap):bitmap;
	}
	
	@Override
	public int changCacheSecond(int idres) {
		// The cache lifetime comes from integer resources chosen by image URL resource, with the
		// default used for any other.
		if(idres==R.string.prfThumbImgUrl){
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else if(idres==R.string.ChatOTImgUrl){
			return base.getResources().getInteger(R.integer.hourAliveImgSeconds);
		}else{
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View image,int idres) {
		
		if(image instanceof ImageView){
			// A null bitmap leaves the placeholder image in place.
			if(bitmap == null || image == null)return;
			((ImageView)image).setImageBitmap(bitmap);			
		}

	}	 
}
