/*
 * Lets the user pick several device images and returns them to the caller. On first resume it
 * queries MediaStore for all external images, newest first, and hands them to a select-mode
 * MultiImgListAdatper. List taps toggle each item's SEL_YN and ORD fields, capped by the MAX_SEL
 * extra, while the message text shows the count. Done returns the selected list serialized under
 * the RESULT extra.
 */
package com.sky.and.mania.acts.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.util.Util;

public class MultiGallery extends CommonActivity implements AbsListView.OnScrollListener
{
	private MultiImgListAdatper adapter;
	private boolean isLoaded = false;
	private ImageView hdrLeft = null;
	private View hdrRight = null;
	private View butDone = null;
	private TextView tvMessage = null;
	private ListView lstMain = null;
	/**
	 * Upper limit on selections, taken from the MAX_SEL extra; 0 or less means no limit is
	 * enforced.
	 */
	private int max_sel = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		max_sel = getIntent().getIntExtra("MAX_SEL", 0);
	
		// Set first so that leaving through hdrLeft or back reports cancellation; only the done
		// path replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		setLayout();
		setData();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		setDirection();
	}
	
	private void setLayout()
	{
		this.setContentView(R.layout.act_multi_gallery);
		
		hdrLeft = (ImageView) findViewById(R.id.hdrLeft);
		hdrRight = findViewById(R.id.hdrRight);
		lstMain = (ListView) findViewById(R.id.lstMain);
		butDone = findViewById(R.id.butDone);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		
		adapter = new MultiImgListAdatper(this,MultiImgListAdatper.BUT_MODE_SELECT);
		lstMain.setAdapter(adapter);
		lstMain.setOnScrollListener(this);
		adapter.setOnSkyListener(this);
		
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
		butDone.setOnClickListener(this);
	}
	
	private void setDirection()
	{
		// Passes the current orientation to the adapter and redraws; this runs on the first resume
		// and on each configuration change.
		adapter.setDirection(getResources().getConfiguration().orientation);
		adapter.notifyDataSetChanged();
	}

	private void setData()
	{
		setMessage();
	}
	
	private void setMessage()
	{
		int num = adapter.getSelected().size();
		// With a limit, the text shows selected out of maximum, for example NUM 2 and MAX_NUM 5;
		// otherwise it shows only the selected count.
		if(max_sel>0)
		{
			SkyDataMap map = new SkyDataMap("NUM",num);
			map.put("MAX_NUM",max_sel);
			tvMessage.setText(Util.getString(R.string.form_pic_num_of_num,map));
		}
		else
		{
			CharSequence cs = Util.getString(R.string.form_pic_num,new SkyDataMap("NUM",num));
			tvMessage.setText(cs);
		}
	}
	
	private SkyDataList findThumbList()
	{
		SkyDataList result = new SkyDataList();
		
        String[] projection = {      
    		Media._ID,      
    		Media.TITLE,      
    		Media.DATA      
    		};
        
        // Sorting by datetaken DESC puts the newest photos at the top of the list.
        Cursor thumbCursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, null, null, "datetaken DESC");      
        
        
        // A null or empty cursor yields an empty list; each row becomes a map with string ID, TIT
        // and PATH values.
        if(thumbCursor!=null && thumbCursor.getCount()>0)
        {
        	int idCol = thumbCursor.getColumnIndex(Media._ID);
        	int titleCol = thumbCursor.getColumnIndex(Media.TITLE);
        	int pathCol = thumbCursor.getColumnIndex(Media.DATA);
        	
	        while (thumbCursor.moveToNext()) 
	        {
	        	SkyDataMap thumb = new SkyDataMap();
	        	thumb.put("ID",thumbCursor.getString(idCol));
	        	thumb.put("TIT",thumbCursor.getString(titleCol));
	        	thumb.put("PATH",thumbCursor.getString(pathCol));
	        	result.add(thumb);
	        }
        }
        if(thumbCursor!=null)
        {
        	thumbCursor.close();
        }
        return result;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(view.getId() == R.id.lstMain)
		{
			if(view.isShown())
			{
				switch(scrollState)
				{
				case SCROLL_STATE_IDLE:
					
					int firstpos = view.getFirstVisiblePosition();
					int lalstpos = view.getLastVisiblePosition();
					
					break;
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
	}

	@Override
	public void OnSkyEvent(SkyEvent event) 
	{
		if(event.obj.getId() == R.id.lstMain)
		{
			SkyDataMap image = (SkyDataMap) adapter.getItemWithRp(event.intValue);
			Log.d(tag,image.toString());
			
			// Deselecting sets SEL_YN to N, drops ORD, refreshes the item's controls, then calls
			// genOrd over the list after the removal.
			if(image.isEqual("SEL_YN", "Y"))
			{
				image.put("SEL_YN","N");
				image.remove("ORD");
				adapter.setControl(image, lstMain);
				adapter.genOrd(lstMain);
			}
			else
			{
				if(max_sel>0)
				{
					// At the limit the tap only shows a toast; with max_sel 3 and three already
					// selected, a fourth item stays unselected.
					if(adapter.getSelected().size()>=max_sel)
					{
						Util.toastShort(R.string.senten_too_manyselected);
						return;
					}
				}
				// genOrd runs before SEL_YN is set to Y, so the value it returns is computed
				// without this item counted as selected.
				image.put("ORD",adapter.genOrd(lstMain));
				image.put("SEL_YN","Y");
				adapter.setControl(image, lstMain);
			}
			setMessage();
		}
	}
	
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if(id == R.id.hdrLeft)
		{
			finish();
		}
		else if(id==R.id.hdrRight || id == R.id.butDone)
		{
			// The controls are disabled while the result is built; finish() does not return early,
			// so they are re-enabled right after.
			hdrLeft.setEnabled(false);
			hdrRight.setEnabled(false);
			butDone.setEnabled(false);
			
			SkyDataList result = adapter.getSelected();
			Intent intent = new Intent();
			intent.putExtra("RESULT",result.toTransString());
			setResult(RESULT_OK,intent);
			finish();

			hdrLeft.setEnabled(true);
			hdrRight.setEnabled(true);
			butDone.setEnabled(true);
		}
	}

	@Override
	public void doWebResultCallback(String func, String postFix, int nResultCode,SkyDataMap params,SkyDataMap response) 
	{
	}

	@Override
	public void doResume() 
	{
		// isLoaded makes the MediaStore query run only on the first resume, so later resumes do
		// not query or replace the adapter's list again.
		if(isLoaded==false)
		{
			setDirection();
			SkyDataList thumbList = findThumbList();
			Log.d(tag,thumbList.toString());
			Log.d(tag,"갯수 : " + thumbList.size());
			adapter.setList(thumbList);
			isLoaded = true;
		}
	}

	@Override
	public void doPause() 
	{		
	}

	@Override
	public boolean aliveOrDie() 
	{
		return true;
	}
}
