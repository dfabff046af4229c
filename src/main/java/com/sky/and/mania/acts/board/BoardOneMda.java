/*
 * Shows one board media tile, an image or a video, in a square-ratio view and passes clicks on the
 * tile or its optional corner button to a registered OnSkyListener. Both constructors store the
 * res, the width and height ratio and the byimg flag before init runs, because init needs them to
 * size the view, set up the button and start the right loader. Server images go through
 * ChangImgLoader, which calls back into the three interface methods here. Local gallery files and
 * videos are handed with the image view straight to GalleryImageLoader and YoutubeInfoLoader.
 */
package com.sky.and.mania.acts.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.acts.util.GalleryImageLoader;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;
import com.sky.and.widgets.ImageViewSquare;
import com.sky.and.widgets.YoutubeInfoLoader;

import java.io.File;

public class BoardOneMda extends LinearLayout implements View.OnClickListener, ChangImgLoaderInterface{
	private String tag = this.getClass().getName();
	private OnSkyListener osl = null;
	private ImageViewSquare ivImg = null;
	private ImageView ivButton = null;
	private ImageView ivWhat = null;
	
	/**
	 * Serves as both the visibility switch and the drawable shown on the button, so the button
	 * appears only for positive resource ids.
	 */
	private int ivRes = -1;
	private int rwidth = 1;
	private int rheight = 1;
	private boolean byimg = false;
	private SkyDataMap data = null;
	
	public BoardOneMda(SkyDataMap data,int res, int rwidth, int rheight,Context context){
		super(context);
		this.rwidth = rwidth;
		this.rheight = rheight;
		this.ivRes = res;
		this.data = data;
		// The shorter constructor always uses ratio sizing.
		this.byimg = false;
		init(context);
	}
	
	public BoardOneMda(SkyDataMap data,int res, int rwidth, int rheight,boolean byimg, Context context){
		super(context);
		this.rwidth = rwidth;
		this.rheight = rheight;
		this.ivRes = res;
		this.data = data;
		this.byimg = byimg;
		init(context);
	}
	private void init(Context context){
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.w_brd_one_img, this);
		
		ivImg = (ImageViewSquare)this.findViewById(R.id.ivImg);
		ivButton = (ImageView)this.findViewById(R.id.ivButton);
		ivWhat = (ImageView)this.findViewById(R.id.ivWhat);
		
		if (ivRes > 0){ 
			ivButton.setVisibility(View.VISIBLE);
			ivButton.setImageResource(ivRes);
		}else{
			ivButton.setVisibility(View.GONE);
		}
		
		// With byimg the size comes from setByImg with the extra arguments 0.0f and true;
		// otherwise setRatio gets the width and height, for example 16 and 9.
		if (byimg){
			ivImg.setByImg(rwidth, rheight, 0.0f, true);
		}else{
			ivImg.setRatio(rwidth, rheight);
		}
		// Kinds other than IMG and MOV match neither branch, so the tile keeps the layout's
		// default images and no loader is started.
		if (this.data.isEqual("MDA_KND_CD", "IMG")){ 
			ivWhat.setImageDrawable(null); 
			// Placeholder shown until a loader replaces it.
			ivImg.setImageResource(R.drawable.img_null_169img);
			// An MDA_SEQ value marks an uploaded image, fetched by that sequence through the
			// thumbnail URL resource. Without it, the entry is loaded as a local file from PATH
			// and keyed by ID.
			if (this.data.checkSt("MDA_SEQ")){
				ChangImgLoader chl = ChangImgLoader.getInstance();
				// The progress view stays visible until changAfterApplyProcess hides it.
				findViewById(R.id.prsImg).setVisibility(View.VISIBLE);
				chl.addToList(this.data.getAsString("MDA_SEQ"), this, R.string.BrdThumbImgUrl, this, 0);	
			}else{
				GalleryImageLoader.getInstance().addToList(this.data.getAsString("ID"), new File(data.getAsString("PATH")),this.ivImg,0);
			}		
		}else if (this.data.isEqual("MDA_KND_CD", "MOV")){
			ivWhat.setImageResource(R.drawable.ico_mov_play);
			ivImg.setImageResource(R.drawable.img_null_mov);
			YoutubeInfoLoader.getInstance().addToList(this.data.getAsString("MOV_ID"), ivImg);
		}
		
		ivImg.setOnClickListener(this);
		ivButton.setOnClickListener(this);
	}
	
	public SkyDataMap getData(){ return this.data; }
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivImg) {
			// Each click target raises its own view id, so the listener can tell a tile tap from a
			// button tap.
			this.dispatchOnSkyListener(new SkyEvent(this, R.id.ivImg, null));
		} else if (id == R.id.ivButton) {
			this.dispatchOnSkyListener(new SkyEvent(this, R.id.ivButton, null));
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
		// The progress view is hidden first, so it disappears even when loading returned no bitmap
		// or view.
		this.findViewById(R.id.prsImg).setVisibility(View.GONE);
		if (bm == null || v == null) return;
		ImageViewSquare ivImg = (ImageViewSquare)v.findViewById(R.id.ivImg);
		ivImg.setImageBitmap(bm);	
		// Asks for a new measure pass after the bitmap changes, so the square view is laid out for
		// the new image.
		ivImg.requestLayout();
	}
	@Override
	public Bitmap changImgGenProcessor(Bitmap arg0, int arg1) {
		return arg0;
	}
}
