/*
 * Shows a month calendar grid of DayCell views and marks the days the server reports as stamped.
 * onCreate builds the views, then takes the current year and month and draws the grid. doResume
 * fetches that month's stamps once, and the prev/next buttons shift curYear/curMonth, redraw and
 * refetch. Replies reach doWebResultCallback, which finds each stamped day's cell through
 * getDayCell and turns its stamp on. curYear and curMonth are shared by the grid, every request
 * and the stale-reply check, so they must change before setCalendar and loadFromServer run.
 */
package com.sky.and.mania.acts.etcs;

import android.os.Bundle;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.schedule.DayCell;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

import java.util.Calendar;

public class DayStamp extends CommonActivity {

	private ImageView hdrMenu 	= null;
	private TextView  hdrTitle	= null;
	
	private View 		butStamp= null;
	private ImageView 	butPrev = null;
	private TextView  	tvMonth = null;
	private ImageView 	butNext = null;
	
	private LinearLayout 	layMain = null;

	
	/**
	 * Month is 1-based here (January is 1); both values are replaced from the device clock in
	 * setUpData, and each MonthDisplayHelper call subtracts 1.
	 */
	private int curYear = 2015;
	private int curMonth = 8;
	
	/**
	 * Makes doResume fetch stamps on the first resume only; later fetches come from the prev/next
	 * buttons.
	 */
	private boolean isLoaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setLayout must run first because setUpData and setCalendar write into the views it looks
		// up.
		setLayout();
		setUpData();
	}
	
	@Override
	public void onBackPressed() {
		if (_left_main_menu != null && _left_main_menu.isMenuShowing()) {
			_left_main_menu.toggle();
		} else {
			this.goToHomeAndMyFinish();
		}
	}

	private void setLayout() {
		setContentView(R.layout.act_daystamp);
		
		hdrMenu  = (ImageView) findViewById(R.id.hdrMenu);
		hdrTitle  = (TextView) findViewById(R.id.hdrTitle);
		
		butStamp = findViewById(R.id.butStamp);
		butPrev = (ImageView) findViewById(R.id.butPrev);
		
		tvMonth = (TextView) findViewById(R.id.tvMonth);
		butNext = (ImageView) findViewById(R.id.butNext);
		
		layMain = (LinearLayout) findViewById(R.id.layMain);
		
		hdrMenu.setOnClickListener(this);
		butStamp.setOnClickListener(this);
		butPrev.setOnClickListener(this);
		butNext.setOnClickListener(this);
		
		makeSlideMenu();	
	}
	
	private void setUpData() {
		if (getIntent().getStringExtra("TITLE") != null) {
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
		}
		
		Calendar cal = Calendar.getInstance();
		curYear  = cal.get(Calendar.YEAR);
		curMonth = cal.get(Calendar.MONTH) + 1;
		
		setCalendar();		
	}
	
	private void setCalendar() {
		SkyDataMap formData = new SkyDataMap("YER", String.valueOf(curYear));
		formData.put("MON", curMonth);
		
		tvMonth.setText(Util.getString(R.string.form_scd_mon, formData));
		
		// Old rows are removed so getDayCell's row and column indexes match the new month only.
		layMain.removeAllViews();
		
		MonthDisplayHelper helper = new MonthDisplayHelper(curYear, (curMonth - 1));
		// Rows needed are the row of the last day plus one; e.g. a 31-day month starting on
		// Saturday puts day 1 at row 0 column 6 and day 31 at row 5, giving 6 rows.
		int cntRow = helper.getRowOf(helper.getNumberOfDaysInMonth()) + 1;
		
		for (int i = 0; i < cntRow; i++) {
			LinearLayout row = new LinearLayout(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
			layMain.addView(row, lp);
			
			for (int k = 0; k < 7; k++) {
				
				SkyDataMap map = new SkyDataMap();
				map.put("YER", curYear);
				map.put("MON", curMonth);
				
				// getDayAt also yields day numbers of the neighbouring months for padding cells,
				// so VAL_YN marks which cells belong to this month; only those get a click
				// listener.
				map.put("DAY", helper.getDayAt(i, k));
				map.put("VAL_YN",  (isValidDay(i, k, helper)) ? "Y" : "N");
				
				if (k == 0) {
					map.put("DAY_KND", "H");
				} else if (k == 6) {
					map.put("DAY_KND", "S");
				} else {
					map.put("HOL_YN",  "B");
				}
				
				if (isToday(map)) {
					map.put("TODAY_YN", "Y");
				} else {
					map.put("TODAY_YN", "N");
				}
				
				DayCell ce = new DayCell(this);
				ce.setData(map);
				
				if (map.isEqual("VAL_YN", "Y")) {
					ce.setOnClickListener(this);
				}
				
				LinearLayout.LayoutParams colp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				row.addView(ce, colp);
			}
		}
	}
	
	private void setScdStamp(SkyDataList stampList) {
		for (int i = 0; i < stampList.size(); i++) {
			int day = stampList.get(i).getAsInt("DAY");
			DayCell cell = getDayCell(day);
			if (cell != null) {
				cell.setStampOn();
			}
		}
	}
	
	/**
	 * Maps a day number to its cell with the same helper layout setCalendar used, so it only fits
	 * while the grid shows curYear/curMonth; returns null for a negative position or a row that
	 * was not built.
	 */
	private DayCell getDayCell(int day) {
		MonthDisplayHelper helper = new MonthDisplayHelper(curYear, (curMonth - 1));
		int row = helper.getRowOf(day);
		int col = helper.getColumnOf(day);
		
		if (row >= 0 && col >= 0) {
			if (layMain.getChildCount() <= row) {
				return null;
			}
			
			return (DayCell) ((LinearLayout) layMain.getChildAt(row)).getChildAt(col);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Row 0 belongs to this month from the first weekday on: with getFirstDayOfMonth 4 (Sunday is
	 * 1), columns 3 to 6 qualify. Rows 1 and 2 are always inside the month. From row 3 on, the
	 * next month's padding days in the drawn rows are below 8, so 8 or more means this month.
	 */
	private boolean isValidDay(int i, int k, MonthDisplayHelper helper) {
		if (i == 0) {
			return ((k + 1) >= helper.getFirstDayOfMonth()) ? true : false;
		} else  {
			if (i <= 2) {
				return true;
			} else {
				return (helper.getDayAt(i, k) >= 8) ? true : false;
			}
		}		
	}
	
	private boolean isToday(SkyDataMap map) {
		Calendar calendar = Calendar.getInstance();
		
		if (calendar.get(Calendar.YEAR) != map.getAsInt("YER")) {
			return false;
		}
		
		if ((calendar.get(Calendar.MONTH) + 1) != map.getAsInt("MON")) {
			return false;
		}
				
		if (calendar.get(Calendar.DAY_OF_MONTH) != map.getAsInt("DAY")) {
			return false;
		}
		Log.d(tag, "TODAY !!!!!!" + map.toString());
		return true;
	}
	
	private int getToday() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	
	public void doResume() {		
		Log.d(tag, "Home resume!!!!!");
		if (isLoaded == false) {
			isLoaded = true;
			loadFromServer();
		}
	}
	
	public void doPause() {     }


	/**
	 * The request map comes back as param in doWebResultCallback, which is how stale replies are
	 * spotted. Without a base parameter map the activity finishes instead.
	 */
	private void loadFromServer() {
		SkyDataMap param = doc.git().getBaseParam();
        if (param == null) { 
			this.finish(); 
			return;
		}
        
        param.put("YER", curYear);
        param.put("MON", curMonth);
        
        SkyWebServiceCaller.webServiceAction(this, "maniam", "getStampOfMonth", param, true);
	}
	
	@Override
	public void OnSkyEvent(SkyEvent event) {
		int svid = event.obj.getId();		
	}	
	
	public void onClick(View v) {
		super.onClick(v);
		
		int id = v.getId();		
	    if (id == R.id.hdrMenu) {
	    
			_left_main_menu.toggle();
			
		} else if (id == R.id.butStamp) {
			SkyDataMap param = doc.git().getBaseParam();
	        if (param == null) { 
				this.finish(); 
				return;
			}
	        param.put("YER", curYear);
	        param.put("MON", curMonth);
	        param.put("DAY", getToday());
	        SkyWebServiceCaller.webServiceAction(this, "maniam", "stampToday", param, true);
	        
		} else if (id == R.id.butPrev) {
			Calendar calendar = Calendar.getInstance();
			// Day is set to 1 first so a date such as the 31st cannot overflow into a later month
			// when the month changes; add then carries the year, e.g. January (curMonth 1) minus
			// one gives December of the year before.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, curYear);
			calendar.set(Calendar.MONTH, (curMonth - 1));
			calendar.add(Calendar.MONTH, -1);
			curYear  = calendar.get(Calendar.YEAR);
			curMonth = calendar.get(Calendar.MONTH) + 1;
			setCalendar();
			loadFromServer();
			
		} else if (id == R.id.butNext) {
			Calendar calendar = Calendar.getInstance();
			// Same day-1 reset as the previous branch; December plus one rolls to January of the
			// next year.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, curYear);
			calendar.set(Calendar.MONTH, (curMonth - 1));
			calendar.add(Calendar.MONTH, 1);
			Log.d(tag, calendar.toString());
			
			curYear  = calendar.get(Calendar.YEAR);
			curMonth = calendar.get(Calendar.MONTH) + 1;
			
			setCalendar();
			loadFromServer();
		}
	    
	    if (v instanceof DayCell) {
	    	DayCell dc = (DayCell) v;
	    	SkyDataMap data = dc.getData();
		}
	    
	}
	
	public boolean aliveOrDie() {
		return true;
	}
	
	public void doWebResultCallback(String cmdString, String methodName, int result, SkyDataMap retMap, SkyDataMap param) {
		if (methodName.equals("getStampOfMonth")) {
			// Drops a reply whose requested month is no longer shown, e.g. after next was pressed
			// before the earlier month's stamps arrived, so its days are not stamped on the wrong
			// grid.
			if (param.getAsInt("YER") != curYear || param.getAsInt("MON") != curMonth) {
				return;
			}
			if (result == 1) {
				SkyDataList scdList = retMap.getAsSkyList("list");
				setScdStamp(scdList);
			} else {
				if (retMap != null && retMap.checkSt("ErrSt")) {
					Util.toastShort(retMap.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else 	if (methodName.equals("stampToday")) {
			if (result == 1) {
				SkyDataList scdList = retMap.getAsSkyList("list");
				setScdStamp(scdList);	
			} else {
				if (retMap != null && retMap.checkSt("ErrSt")) {
					Util.toastShort(retMap.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}		
}
