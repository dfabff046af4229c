/*
 * Renders one Google Drive link entry of a board as a row with a kind icon, a title and one
 * button, all set from the SkyDataMap passed in. A positive res puts the row in a removable mode,
 * where the button only raises a SkyEvent to the registered OnSkyListener. Otherwise the button
 * and the title both open the Drive item in an external viewer. The image-loader callbacks hide
 * the progress view and apply any returned bitmap unchanged.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.util.Util;

public class BoardOneLink extends LinearLayout implements View.OnClickListener, ChangImgLoaderInterface{
	private String tag = this.getClass().getName();
	private OnSkyListener osl = null;
	private ImageView ivWhat = null;
	private TextView tvTit = null;
	private Button ivButton = null;
	
	/**
	 * Only its sign is used: above zero means removable mode, and any other value, such as the
	 * default -1 or 0, means link mode.
	 */
	private int ivRes = -1;
	private SkyDataMap data = null;
	
	public BoardOneLink(SkyDataMap data, int res, Context context){
		super(context);
		this.ivRes = res;
		this.data = data;
		init(context);
	}
	
	private void init(Context context){
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root puts the layout's children inside this LinearLayout, so the
		// findViewById calls below must come after it.
		li.inflate(R.layout.w_brd_one_link, this);
		
		ivButton = (Button)this.findViewById(R.id.ivButton);
		tvTit= (TextView)this.findViewById(R.id.tvTit);
		ivWhat = (ImageView)this.findViewById(R.id.ivWhat);
		
		if (ivRes > 0){
			ivButton.setText("삭제");
		}else{
			ivButton.setText("바로가기");
		}
		// Any MOV_KND_CD other than FILE, including a missing one, gets the folder icon.
		if (this.data.isEqual("MOV_KND_CD", "FILE")){
			ivWhat.setImageResource(R.drawable.ico_file);
		}else{
			ivWhat.setImageResource(R.drawable.ico_folder);
		}
		// When the title field fails checkSt, a fixed resource string is shown instead.
		if (this.data.checkSt("MDA_TIT")){
			tvTit.setText(this.data.getAsString("MDA_TIT"));
		}else{
			tvTit.setText(Util.getString(R.string.word_google_drive_file));
		}
		
		ivButton.setOnClickListener(this);
		tvTit.setOnClickListener(this);
	}
	
	public SkyDataMap getData(){ return this.data; }
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivButton) {
			if (this.ivRes > 0){
				// The event carries the button id so the listener can treat it as a delete
				// request; with no listener set, the click does nothing.
				this.dispatchOnSkyListener(new SkyEvent(this, R.id.ivButton, null));
			}else{
				if (this.data.isEqual("MOV_KND_CD", "FOLD")){
					
				}			
				String url = "https://drive.google.com/open?id="+this.data.getAsString("MOV_ID");
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				getContext().startActivity(intent);
			}
		} else if (id == R.id.tvTit) {
			if (this.data.isEqual("MOV_KND_CD", "FOLD")){
				
			}			
			String url = "https://drive.google.com/open?id="+this.data.getAsString("MOV_ID");
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			getContext().startActivity(intent);
		}
	}
	
	public void dispatchOnSkyListener(SkyEvent sv){
		if (this.osl == null) return;
		this.osl.OnSkyEvent(sv);
	}
	public void setOnSkyListener(OnSkyListener listener){this.osl = listener; }

	@Override
	public int changCacheSecond(int i) {
		return getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}
	@Override
	public void changAfterApplyProcess(Bitmap bm, View v, int arg2) {
		this.findViewById(R.id.prsImg).setVisibility(View.GONE);
		if (bm == null || v == null) return;
		ImageView ivImg = (ImageView)v.findViewById(R.id.ivImg);
		ivImg.setImageBitmap(bm);	
	}
	@Override
	public Bitmap changImgGenProcessor(Bitmap arg0, int arg1) {
		return arg0;
	}
}
