/*
 * Feeds a list view of a chat room's members, kept as SkyDataMap rows and updated by setList,
 * addAll, replaceOne and deleteOne, each of which redraws. The ismine and boss flags given at
 * construction decide whether the manage buttons show. The board-rights text appears only when the
 * hosting ChatView has board activity on. Row, remove and action taps all reach the one
 * OnSkyListener as SkyEvents. Profile thumbnails load through ChangImgLoader and come back circled
 * through this adapter's loader callbacks.
 */
package com.sky.and.mania.acts.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ChatUsrListAdapter extends BaseAdapter implements ChangImgLoaderInterface{

	public String tag=getClass().getName();
	
	private SkyDataList source=new SkyDataList();
	private Context base;
	private OnSkyListener osl=null;
	private boolean ismine=false;
	private boolean boss=false;
	/**
	 * Stays true unless the context is a ChatView, whose brdacitve value is copied once in the
	 * constructor.
	 */
	private boolean brdacitve=true;
	
	public ChatUsrListAdapter(Context context,boolean ismine,boolean boss) {
		super();
		base=context;
		this.ismine=ismine;
		this.boss=boss;
		if(base instanceof ChatView){
			brdacitve=((ChatView)base).brdacitve;
		} 
		
	}
	
	// 이벤트
	public void setOnSkyListener(OnSkyListener osl){
		this.osl=osl;
	}
	
	public void replaceOne(SkyDataMap con){
		
		for(int i=0;i<source.size();i++){
			// Only the first row with the same USR_SEQ is merged; the redraw happens even when no
			// row matches.
			if(source.get(i).isEqual("USR_SEQ", con.getAsString("USR_SEQ"))){
				source.get(i).putAll(con);
				break;
			} 
		} 
		
		notifyDataSetChanged();
		
	} 

	public void deleteOne(SkyDataMap con){
		for(int i=0;i<source.size();i++){
			if(source.get(i).isEqual("USR_SEQ", con.getAsString("USR_SEQ"))){
				// Only the first row with that USR_SEQ is removed, and the loop stops there so
				// indices are not walked after the list shrinks.
				source.remove(i);
				break;
			} 
		}
		notifyDataSetChanged();
		 
	} 
	
	@Override
	public int getCount() {
		// Unlike the room list, an empty member list reports zero rows and so draws no
		// placeholder.
		return (source!=null&&source.size()!=0)? source.size():0;
	}	
	
	// 리스트세팅
	public void setList(SkyDataList list){		
		source.clear();
		addAll(list);		
	}	
	
	// 리스트 클리어
	public void removeAll(){		
		source.clear();
		notifyDataSetChanged();
	}
	
	// 노티파이 다이내믹
	public void addAll(SkyDataList list){	
		source.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		// Has no empty-list fallback; with a count of zero, the list does not ask for items.
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int cpos, View scrap, ViewGroup parent) {
		final View cview=parent;
	
		// A recycled view without ivUsrImg is not a member row, so a new one is inflated.
		if(scrap==null||scrap.findViewById(R.id.ivUsrImg)==null){
	        LayoutInflater mInflater = (LayoutInflater)base.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			scrap=mInflater.inflate(R.layout.row_chat_usr, null);  
		}   
			
		final SkyDataMap one=(SkyDataMap)getItem(cpos);
		LinearLayout layRow=(LinearLayout)scrap.findViewById(R.id.layRow);			
        ImageView ivUsrImg=(ImageView)scrap.findViewById(R.id.ivUsrImg);        
        TextView tvNick=(TextView)scrap.findViewById(R.id.tvNick);
        TextView tvEtc=(TextView)scrap.findViewById(R.id.tvEtc);
         
        View layMnt=scrap.findViewById(R.id.layMnt);
        // Hidden by default on every bind so a recycled row never keeps the buttons from an
        // earlier member.
        layMnt.setVisibility(View.GONE);
        if(ismine||boss){
	        // Managers see the buttons on every member except themselves.
	        if(!doc.git().isMe(one)){
	        	layMnt.setVisibility(View.VISIBLE);
	        }  
	        
	        // A boss who is not the owner loses the buttons on another boss's row: ismine false,
	        // boss true and a row with BOS_YN Y gives GONE.
	        if(!ismine&&one.isEqual("BOS_YN", "Y")){
	        	layMnt.setVisibility(View.GONE);
	        }
	        
	        Button butRemove=(Button) scrap.findViewById(R.id.butRemove);
	        Button butAction=(Button) scrap.findViewById(R.id.butAction);
	        // Approved members get the rights label on the action button; pending ones get the
	        // accept label.
	        if(one.isEqual("APR_YN","Y")){
	        	butAction.setText(Util.getString(R.string.word_right));
	        }else{
            	butAction.setText(Util.getString(R.string.word_accept));
	        }
	        // Both buttons send the same SkyEvent shape; the listener tells them apart by the
	        // clicked view v.
	        butRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					SkyEvent skyEvent=new SkyEvent(cview,v,cpos,one);
    				if(osl!=null){
						osl.OnSkyEvent(skyEvent);
					}
				}
			});
	        butAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					SkyEvent skyEvent=new SkyEvent(cview,v,cpos,one);
    				if(osl!=null){
						osl.OnSkyEvent(skyEvent);
					}
				}
			});
	        
        }        
        // Thumbnails are keyed by USR_SEQ and circled by changImgGenProcessor before they are set.
        ChangImgLoader.getInstance().addToList(one.getAsString("USR_SEQ"), ivUsrImg, R.string.prfThumbImgUrl,this,50);
        
        tvNick.setText(one.getAsString("NICK"));
        // Boss rows get a fixed manager-rights text, approved members get their chat rights, and
        // anyone else is shown as asking to join, in the context colour.
        if(one.isEqual("BOS_YN", "Y")){
            tvEtc.setText(Util.getString("#word_mnt# #word_right#"));
            tvEtc.setTextColor(base.getResources().getColor(R.color.color_text_weak));
        }else if(one.isEqual("APR_YN","Y")){
        	String rstr="";
        	if(one.isEqual("WRI_RIG_YN", "Y")){
        		rstr="#word_chat#(#word_read#,#word_write#)";
            }else{
            	rstr="#word_chat#(#word_read#)";
            } 
            
        	// BRD_RIG_FLG codes NO, RO, RS and RW each add a board clause and any other value adds
        	// nothing; WRI_RIG_YN Y with RO gives "#word_chat#(#word_read#,#word_write#),
        	// #word_board#(#word_read#)".
        	if(brdacitve){
                if(one.isEqual("BRD_RIG_FLG", "NO")){
                	rstr+=", #word_board#(#word_noright#)";
                }else if(one.isEqual("BRD_RIG_FLG", "RO")){
                	rstr+=", #word_board#(#word_read#)";
                }else if(one.isEqual("BRD_RIG_FLG", "RS")){
                	rstr+=", #word_board#(#word_read#,#word_sat#)";
                }else if(one.isEqual("BRD_RIG_FLG", "RW")){
                	rstr+=", #word_board#(#word_read#,#word_write#)";
                }
        	}
            tvEtc.setText(Util.getString(rstr));
            tvEtc.setTextColor(base.getResources().getColor(R.color.color_text_weak));
        }else{
        	tvEtc.setText(Util.getString(R.string.phase_cht_asking_join));
        	tvEtc.setTextColor(base.getResources().getColor(R.color.color_context));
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
		return scrap;
	 }

	@Override
	public Context getContext() {
		return base;
	}

	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap,int idres) {
		return (idres==R.string.prfThumbImgUrl)? Util.getCircledBitmap(bitmap):bitmap;
	}
	
	@Override
	public int changCacheSecond(int idres) {
		// Profile thumbnails and emoticon images each get their own lifetime; all others use the
		// default.
		if(idres==R.string.prfThumbImgUrl){
			return base.getResources().getInteger(R.integer.prfImgAliveSeconds);
		}else if(idres==R.string.emoIcoUrl){
			return base.getResources().getInteger(R.integer.permanentImgAliveSeconds);
		}else{
			return base.getResources().getInteger(R.integer.defaultImgAliveSeconds);
		}
	}
	
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View image,int idres) {
		
		if(image instanceof ImageView){
			// A null bitmap leaves whatever image the view already had.
			if(bitmap == null || image == null)return;
			((ImageView)image).setImageBitmap(bitmap);			
		}

	}	 
}
