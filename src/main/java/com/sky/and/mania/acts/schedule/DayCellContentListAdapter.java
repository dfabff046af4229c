/*
 * Shows the schedule entries of one day cell, each row with a kind label and icon taken from
 * SCD_KND_CD. When built with a LinearLayout parent, the adapter inflates every row itself and
 * adds it to that layout; otherwise it only notifies its observers. Kind labels come from a code
 * list loaded once into a static field that all instances share.
 */
package com.sky.and.mania.acts.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.util.CodeData;

public class DayCellContentListAdapter extends BaseAdapter
{

	public String tag = this.getClass().getName() ;
	
	private Context base ;
	
	private LinearLayout parent  = null ;
	
	private SkyDataList source = new SkyDataList();
	/**
	 * Static cache filled on first use by getKndString and shared by every instance.
	 */
	private static SkyDataList scheduleKindList;
	

	public DayCellContentListAdapter(Context base , LinearLayout parent)
	{
		this.base = base;
		if(parent != null)
			this.parent = parent  ;
	}
	

	@Override
	public int getCount() 
	{
		return (source == null ? 0 : source.size());
	}
	
	private String getKndString(String value)
	{
		if (scheduleKindList == null) 
			scheduleKindList = CodeData.getScheduleKnd();
		
		return  CodeData.getCdSt(scheduleKindList,value);
	}
	
	/**
	 * Clears then appends, so the parent layout or observers are rebuilt once for the new list.
	 */
	public void setList(SkyDataList list)
	{
		source.clear() ;
		addAll(list) ;
		
	}
	
	public void removeAll()
	{
		source.clear() ;
		rebuildView() ;
		
		
	}
	
	public void addAll(SkyDataList list)
	{
		source.addAll(list) ;
		rebuildView() ;
		
	}
	
	// without a parent layout behave as a normal adapter, otherwise fill the parent directly
	private void rebuildView()
	{
		if(parent == null)
			this.notifyDataSetChanged() ;
		else
		{
			parent.removeAllViews() ;
			// An empty list leaves the parent with no children.
			if(this.getCount() == 0)
				return ;
			// Each row is built with a null convertView, so it is inflated fresh; the earlier
			// removeAllViews keeps repeated rebuilds from stacking duplicate rows.
			for(int i = 0 ; i < this.getCount() ; i++)
			{
				View v = this.getView(i, null, parent) ;
				
				
				parent.addView(v) ;
			}
		}
	}

	@Override
	public Object getItem(int position) 
	{
		return  source.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The item id is the entry's SCD_SEQ rather than its position.
		return (source == null || source.size()  == 0 ?0: source.get(position).getAsInt("SCD_SEQ"));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		 View rowView = convertView ;
 
			 // A recycled view is reused only if it contains ivUsrImg; otherwise
			 // row_day_cell_content is inflated.
			 if (rowView == null || rowView.findViewById(R.id.ivUsrImg) == null) 
			 {
				 LayoutInflater inflater = (LayoutInflater)base.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 rowView = inflater.inflate(R.layout.row_day_cell_content, null);
			 }
			 
			final SkyDataMap item = (SkyDataMap) getItem(position);
			
			ImageView ivKnd = (ImageView)rowView.findViewById(R.id.ivKnd) ;
			TextView tvKnd = (TextView)rowView.findViewById(R.id.tvKnd) ;
			
			tvKnd.setText(getKndString(item.getAsString("SCD_KND_CD"))) ;
			ivKnd.setImageResource(CodeData.getScdIconResource(item.getAsString("SCD_KND_CD")));
			
			
			 
			return rowView;
	    }
	}
