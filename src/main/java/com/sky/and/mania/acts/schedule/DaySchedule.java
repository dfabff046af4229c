/*
 * Activity that lists one day's schedule entries and lets the user step between days, add, edit or
 * delete entries. The incoming "DATA" extra is parsed into a map whose YER/MON/DAY keys setUpData
 * copies into the current-date fields. Each resume calls the "getScdListOfDay" web service, and
 * doWebResultCallback puts the returned list into the adapter. The previous and next buttons
 * rewrite the date in the map, rerun setUpData and reload. Row buttons arrive through OnSkyEvent:
 * modify opens ScheduleForm, and delete calls "deleteScd", whose success triggers a reload.
 */
package com.sky.and.mania.acts.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class DaySchedule   extends CommonActivity
{

	private ImageView hdrLeft = null ;
	private ImageView butPrev = null ;
	private TextView tvDay = null ;
	private ImageView butNext = null ;
	
	
	private ImageView flbutNew = null ;
	
	private ListView lstMain = null ;
	private DayScheduleAdapter adapter = null ;
	
	/**
	 * Holds the shown date under YER/MON/DAY and any SCD_SEQ from the intent; the day buttons
	 * overwrite the date keys here.
	 */
	private SkyDataMap data = new SkyDataMap() ;
	/**
	 * These defaults are replaced by setUpData from the data map.
	 */
	private int curYear = 2015;
	private int curMonth = 8;
	private int curDay = 18;
	
	private boolean isLoaded = false;
	private boolean  canWrite = true ;
	
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String dataStr =  this.getIntent().getStringExtra("DATA") ;
		if(dataStr != null)
			data.parseFromTransSt(dataStr);
		
		// setLayout must run first because setUpData uses flbutNew, adapter and tvDay.
		setLayout() ;
		setUpData() ;
		
	}


	private void setLayout()
	{
		this.setContentView(R.layout.act_schedule_day);
		
		hdrLeft = (ImageView)findViewById(R.id.hdrLeft) ;
		butPrev = (ImageView)findViewById(R.id.butPrev) ;
		tvDay = (TextView)findViewById(R.id.tvDay) ;
		butNext = (ImageView)findViewById(R.id.butNext) ;
		
		
		flbutNew = (ImageView)findViewById(R.id.flbutNew) ;
		
		lstMain = (ListView)findViewById(R.id.lstMain) ;
		adapter = new DayScheduleAdapter(this);
		adapter.setOnSkyListener(this);
		lstMain.setAdapter(adapter);
		
		flbutNew.setOnClickListener(this);
		hdrLeft.setOnClickListener(this);
		butPrev.setOnClickListener(this);
		butNext.setOnClickListener(this);
		
	}
	
	private void setUpData()
	{
		// Without a WRI_YN extra canWrite stays true; only the exact value "N" turns writing off.
		if(this.getIntent().getStringExtra("WRI_YN") != null)
		{
			canWrite = !this.getIntent().getStringExtra("WRI_YN").equals("N") ;
			
		}
		if(canWrite)
		{
			flbutNew.setVisibility(View.VISIBLE) ;
			adapter.setCanWrite(true);
		}
		else
		{
			flbutNew.setVisibility(View.GONE) ;
			adapter.setCanWrite(false);
			
		}
		
		curYear = data.getAsInt("YER");
		curMonth = data.getAsInt("MON");
		curDay = data.getAsInt("DAY");
		// The date label is built from the data map, not from the int fields.
		tvDay.setText(Util.getString(R.string.form_scd_date , data)) ;
	}

	@Override
	public void doResume() 
	{
		// Reloading on every resume shows changes made in ScheduleForm after returning.
		loadFromServer() ;
	}

	@Override
	public void doPause() 
	{
		
	}
	
	private void loadFromServer()
	{
		SkyDataMap paramMap =  doc.git().getBaseParam() ;
		// With no base parameters the activity closes instead of calling the service.
		if(paramMap  == null)
		{
			finish() ;
			return ;
		}
		
		paramMap.put("YER", curYear);
		paramMap.put("MON", curMonth);
		paramMap.put("DAY", curDay);
		
		// The reply arrives later in doWebResultCallback under the method name "getScdListOfDay".
		SkyWebServiceCaller.webServiceAction(this,"maniam", "getScdListOfDay",paramMap,true) ;
	}
	
	@Override public void OnSkyEvent(SkyEvent event){
		

		// For list events, intValue is the row position and objValue is the clicked view inside
		// that row.
		if(event.obj.getId() == R.id.lstMain)
		{
			
			final  SkyDataMap item = (SkyDataMap) adapter.getItem(event.intValue);
			int id = ((View)event.objValue).getId() ;
			if(id == R.id.butModify )
			{
				Intent intent = new Intent(this,ScheduleForm.class) ;
				intent.putExtra("DATA", item.toTransString()) ;
				// CLEAR_TOP with SINGLE_TOP brings back an existing ScheduleForm above this
				// activity instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent) ;
			}
			else if(id == R.id.butDel )
			{
				SkyDataMap paramMap =  doc.git().getBaseParam() ;
				if(paramMap  == null)
				{
					finish() ;
					return ;
				}
				
				// The entry is deleted by its SCD_SEQ; the list refresh happens in the callback
				// after success.
				paramMap.put("SCD_SEQ", item.getAsString("SCD_SEQ"));
				
				SkyWebServiceCaller.webServiceAction(this,"maniam", "deleteScd",paramMap,true) ;
			}
		}
		
	}
	
	
	
	
	@Override
	public boolean aliveOrDie()
	{
		return true;
		
	}


	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		int id = v.getId() ;
		if(id == R.id.hdrLeft)
		{
			this.finish() ;
		}
		else if(id == R.id.flbutNew)
		{
			Intent intent = new Intent(this,ScheduleForm.class) ;
			SkyDataMap data = new SkyDataMap() ;
			
			// A new entry carries the incoming SCD_SEQ plus the date currently shown.
			data.put("SCD_SEQ",this.data.getAsString("SCD_SEQ")) ;
			data.put("YER",curYear) ;
			data.put("MON",curMonth) ;
			data.put("DAY",curDay) ;
			
			intent.putExtra("DATA", data.toTransString()) ;
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent) ;
		}
		else if(id == R.id.butPrev)
		{
			java.util.Calendar cal = java.util.GregorianCalendar.getInstance();
			// Calendar months are zero-based, hence the -1 here and +1 when reading back; e.g.
			// 2015/3/1 sets (2015, 2, 1), minus a day gives 2015/2/28.
			cal.set(curYear, curMonth-1, curDay);
			cal.add(java.util.GregorianCalendar.DAY_OF_MONTH, -1);
	
			data.put("YER", cal.get(java.util.GregorianCalendar.YEAR));
			data.put("MON", cal.get(java.util.GregorianCalendar.MONTH) + 1);
			data.put("DAY", cal.get(java.util.GregorianCalendar.DAY_OF_MONTH));
			// setUpData copies the new date into curYear/curMonth/curDay and the label before
			// loadFromServer sends them.
			setUpData() ;
			loadFromServer() ;
		}
		else if(id == R.id.butNext) 
		{
			java.util.Calendar cal = java.util.GregorianCalendar.getInstance();
			cal.set(curYear, curMonth-1, curDay);
			// Adding a day rolls over month and year, e.g. 2015/12/31 becomes 2016/1/1.
			cal.add(java.util.GregorianCalendar.DAY_OF_MONTH, 1);
	
			data.put("YER", cal.get(java.util.GregorianCalendar.YEAR));
			data.put("MON", cal.get(java.util.GregorianCalendar.MONTH) + 1);
			data.put("DAY", cal.get(java.util.GregorianCalendar.DAY_OF_MONTH));
			setUpData() ;
			loadFromServer() ;
		}
	}


	@Override 
	public void doWebResultCallback(String serviceID, String methodName, int resultType, SkyDataMap data, SkyDataMap subData)
	{
		if(methodName.equals("getScdListOfDay"))
		{
			// resultType 1 means success; the whole adapter list is replaced with the "list"
			// value.
			if (resultType == 1) 
			{
				SkyDataList data_list = data.getAsSkyList("list");
				adapter.setList(data_list) ;
			}
			else
			{
				// On failure the server's ErrSt text is shown if present, otherwise a generic
				// network error.
				if(data != null && data.checkSt("ErrSt"))
				{
					Util.toastShort(data.getAsString("ErrSt")) ;
				}
				else
				{
					Util.toastShort(R.string.err_inet_com) ;
					
				}
			}
		}
		else if(methodName.equals("deleteScd"))
		{
			if(resultType == 1)
			{
				// After a successful delete the day's list is fetched again so the removed entry
				// disappears.
				loadFromServer() ;
			}
			else
			{
				if(data != null && data.checkSt("ErrSt"))
				{
					Util.toastShort(data.getAsString("ErrSt")) ;
				}
				else
				{
					Util.toastShort(R.string.err_inet_com) ;
					
				}
			}
		}
		
	}
	
	

}
