/*
 * Shows one user thumbnail with an optional action button, built from a single SkyDataMap row. The
 * constructor stores the row, inflates the layout into this view, shows the button only when X_YN
 * is "Y", and queues the thumbnail with the shared ChangImgLoader under the row's FIL_SEQ. Taps on
 * the image or the button go out as SkyEvents carrying the row to the listener set through
 * setOnSkyListener. The loader later calls back through the ChangImgLoaderInterface methods, and
 * the fetched bitmap lands in ivImg.
 */
package com.sky.and.mania.acts.talk;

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
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ChangImgLoaderInterface;

public class UserOneImg extends LinearLayout implements View.OnClickListener , ChangImgLoaderInterface{
	private String tag = getClass().getName();
	
	private OnSkyListener osl = null;
	
	private ImageView ivImg = null;
	private ImageView ivButton = null;
	
	private SkyDataMap data = null;

	public UserOneImg(SkyDataMap data, Context context){
		super(context);
		// The row must be stored before init runs, because init reads X_YN and FIL_SEQ from it.
		this.data = data;
		init(context);
	}
	
	
	private void init(Context context){
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// Inflating with this as the root makes the layout's views children of this view, so the
		// findViewById calls below can find them.
		li.inflate(R.layout.w_usr_one_img , this);
		
		ivImg = (ImageView)findViewById(R.id.ivImg);
		ivButton = (ImageView)findViewById(R.id.ivButton);
		
		
		if(data != null && data.isEqual("X_YN", "Y")){
			ivButton.setVisibility(View.VISIBLE);
		} else {
			ivButton.setVisibility(View.GONE);
		}
		
		
		
		// This view is passed as the item to fill, so changAfterApplyProcess receives it back as
		// layItem and looks up ivImg inside it.
		ChangImgLoader.getInstance().addToList(data.getAsString("FIL_SEQ"), this, R.string.UsrThumbImgUrl, this, 300);
		ivImg.setOnClickListener(this);
		ivButton.setOnClickListener(this);
	}

	
	public SkyDataMap getData(){
		return data;
	}
	  
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.ivImg){
			// The event id tells the listener which of the two views was tapped; both events carry
			// the same row.
			SkyEvent event = new SkyEvent(this, null, R.id.ivImg, data);
			dispatchOnSkyListener(event);
		} else if(id == R.id.ivButton){
			SkyEvent event = new SkyEvent(this, null, R.id.ivButton, data);
			dispatchOnSkyListener(event);
		}
	}
	

	public void dispatchOnSkyListener(SkyEvent so){
		// With no listener set, taps are dropped without any effect.
		if(osl == null) return;
		osl.OnSkyEvent(so);
	}
	
	public void setOnSkyListener(OnSkyListener os1){
		osl = os1;
	}
	

	@Override
	public int changCacheSecond(int resId) {
		return getResources().getInteger(R.integer.defaultImgAliveSeconds);
	}
	@Override
	public void changAfterApplyProcess(Bitmap bitmap, View layItem, int resId) {
		// If no bitmap arrives, ivImg keeps whatever image it already showed.
		if(bitmap == null || layItem == null) return;

		ImageView iv = (ImageView)layItem.findViewById(R.id.ivImg);
		iv.setImageBitmap(bitmap);
	}
	@Override
	public Bitmap changImgGenProcessor(Bitmap bitmap, int resId) {
		return bitmap;
	}
}
