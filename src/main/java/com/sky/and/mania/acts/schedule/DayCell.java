/*
 * Shows one calendar day cell by inflating a layout into itself and holding the day's data map.
 * setData resets the cell to list mode and picks the day-number color and background from the
 * map's flags. setContents stores the item list in that map and hands it to the adapter, which
 * renders it into the inner list layout. setStampOn swaps the list for a stamp view until the next
 * setData.
 */
package com.sky.and.mania.acts.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

public class DayCell  extends LinearLayout
{

	private String tag = "DAYCELL" ;
	
	private TextView tvDay = null ;
	private TextView tvEtc = null ;
	private View vStamp = null ;
	private LinearLayout	lstContent = null ;
	private DayCellContentListAdapter adapter = null ;
	
	/**
	 * The map from the last setData call; setContents writes "CONTS" into it, so setData with a
	 * non-null map must run before setContents.
	 */
	private SkyDataMap data = null ;
	
	public DayCell(Context context) 
	{
		super(context);
		init( context) ;
	}	
	
	public DayCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init( context) ;
	}

	
	public SkyDataMap getData() {
		return data;
	}

	public void setData(SkyDataMap data) 
	{
		
		// Every call returns the cell to list mode, undoing any earlier setStampOn; a null map
		// only does this and leaves the old text and colors.
		vStamp.setVisibility(View.GONE);
		lstContent.setVisibility(View.VISIBLE);
		
		this.data = data ;
		if(data != null)
		{
			tvDay.setText(data.getAsString("DAY")) ;
			
			setBackgroundResource(R.drawable.bkg_day_cell);
			// VAL_YN "N" is tested first, so an invalid day gets the invalid color and background
			// whatever its DAY_KND; otherwise H, then S, then the work-day color.
			if(data.isEqual("VAL_YN", "N")) 
			{
				tvDay.setTextColor(this.getContext().getResources().getColor(R.color.scd_invalid_day)) ;
				setBackgroundResource(R.drawable.bkg_inday_cell);
				setClickable(false);
				
			}
			else if(data.isEqual("DAY_KND", "H")) 
				tvDay.setTextColor(this.getContext().getResources().getColor(R.color.scd_holy_day)) ;
			else if(data.isEqual("DAY_KND", "S")) 
				tvDay.setTextColor(this.getContext().getResources().getColor(R.color.scd_sat_day)) ;
			else
				tvDay.setTextColor(this.getContext().getResources().getColor(R.color.scd_work_day)) ;
			
			// The today background replaces bkg_day_cell only for a valid day, so an invalid
			// "today" keeps bkg_inday_cell.
			if(data.isEqual("TODAY_YN", "Y") && data.isEqual("VAL_YN", "Y")) 
			{
				setBackgroundResource(R.drawable.bkg_today_cell);
				
			}
			setClickable(true);
			setPadding(0, 0, 0,0);
		}
	}
	
	public void setContents(SkyDataList contents)
	{
		data.put("CONTS", contents) ;
		adapter.setList(contents) ;
		
	}
	
	public void  setStampOn()
	{
		lstContent.setVisibility(View.GONE);
		vStamp.setVisibility(View.VISIBLE);
	}
	
	private void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflating with this cell as root adds the layout's views as children, which lets the
		// findViewById calls below find them.
		inflater.inflate( R.layout.w_day_cell , this );
		
		tvDay = (TextView) findViewById(R.id.tvDay) ;
		tvEtc = (TextView) findViewById(R.id.tvEtc) ;
		vStamp =  findViewById(R.id.vStamp) ;
		
		lstContent = (LinearLayout) findViewById(R.id.lstContent) ;
		// The adapter is given lstContent so it can fill that layout directly when setContents
		// passes it a list.
		adapter  = new DayCellContentListAdapter(this.getContext(),lstContent) ;
	}
	
}
