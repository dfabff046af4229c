/*
 * Shows a month calendar grid and fills its day cells with schedules fetched from the server.
 * setCalendar rebuilds layMain as rows of seven DayCell views for curYear and curMonth.
 * loadFromServer then requests getScdListOfMonth for the same month, and doWebResultCallback
 * passes the list to setScdDatas, which groups it by day and gives each group to the cell found by
 * getDayCell. The grid has to be built for the same month before results arrive, because
 * getDayCell finds cells by row and column inside layMain. The previous and next buttons shift the
 * month, redraw and reload, and tapping a valid day opens DaySchedule.
 */
package com.sky.and.mania.acts.schedule;

import android.content.Intent;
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
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

import java.util.Calendar;

public class Schedule extends CommonActivity {
	private ImageView hdrMenu = null;
	private TextView hdrTitle = null;
	private ImageView butPrev = null;
	private TextView tvMonth = null;
	private ImageView butNext = null;
	private LinearLayout layMain = null;
	/**
	 * Both fields are overwritten from the current date in setUpData. curMonth is 1-based (1 to
	 * 12) and is reduced by one wherever Calendar or MonthDisplayHelper needs it.
	 */
	private int curYear = 2015;
	private int curMonth = 8;
	
	/**
	 * onCreate has already drawn the grid, so the first resume only loads. Later resumes redraw
	 * first, which clears cells filled by the earlier load before new data is applied.
	 */
	private boolean isLoaded = false;
	private boolean canWrite = true;
	@Override
	public void OnSkyEvent(SkyEvent e) {
		e.obj.getId();
	}

	@Override
	public void doPause() {
		
	}

	@Override
	public void doResume() {
		Log.d(tag, "Home resume!!!!!");
		if(isLoaded == false){
			isLoaded = true;
			loadFromServer();
		}else{
			setCalendar();
			loadFromServer();
		}
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
		setUpData();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the slide menu if it is open; otherwise it goes home.
		if(_left_main_menu != null && _left_main_menu.isMenuShowing()){
			_left_main_menu.toggle();
		} else {
			goToHomeAndMyFinish();
		}
	}
	
	private void setLayout(){
		setContentView(R.layout.act_schedule);
		
		hdrMenu = (ImageView)findViewById(R.id.hdrMenu);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		butPrev = (ImageView)findViewById(R.id.butPrev);
		tvMonth = (TextView)findViewById(R.id.tvMonth);
		butNext = (ImageView)findViewById(R.id.butNext);
		layMain = (LinearLayout)findViewById(R.id.layMain);
		
		hdrMenu.setOnClickListener(this);
		butPrev.setOnClickListener(this);
		butNext.setOnClickListener(this);
		makeSlideMenu();
	}
	
	private void setUpData() {
		if(getIntent().getStringExtra("TITLE") != null){
			hdrTitle.setText(getIntent().getStringExtra("TITLE"));
		}
		if(getIntent().getStringExtra("WRI_YN") != null){
			// Writing is disabled only when WRI_YN is exactly "N"; any other value, or no extra,
			// keeps it enabled.
			canWrite = (getIntent().getStringExtra("WRI_YN").equals("N") == false);
		}
		Calendar c = Calendar.getInstance();
		curYear = c.get(Calendar.YEAR);
		curMonth = c.get(Calendar.MONTH) + 1;
		setCalendar();
	}

	private void setCalendar() {
		SkyDataMap skyMap = new SkyDataMap("YER", (String.valueOf(curYear)));
		skyMap.put("MON", (curMonth));
		tvMonth.setText(Util.getString(R.string.form_scd_mon, skyMap));

		layMain.removeAllViews();

		// MonthDisplayHelper takes a 0-based month, e.g. curMonth 8 is passed as 7.
		MonthDisplayHelper helper = new MonthDisplayHelper(curYear, curMonth - 1);
		int maxDay = helper.getNumberOfDaysInMonth();

		// Row count is the row holding the last day plus one, e.g. a last day in row 4 gives 5
		// rows, so no row consists entirely of next-month days.
		int row = helper.getRowOf(maxDay) + 1;
		for (int i = 0; i < row; i++) {
			LinearLayout lay = new LinearLayout(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f);
			layMain.addView(lay, lp);

			for (int j = 0; j < 7; j++) {
				SkyDataMap d = new SkyDataMap();
				d.put("YER", curYear);
				d.put("MON", curMonth);
				// For leading and trailing cells getDayAt returns day numbers of the neighbouring
				// months, so VAL_YN is what marks a cell as belonging to this month.
				d.put("DAY", helper.getDayAt(i, j));
				d.put("VAL_YN", isValidDay(i, j, helper)? "Y" : "N");
				
				if (j == 0) {
					d.put("DAY_KND", "H");
				} else if (j == 6) {
					d.put("DAY_KND", "S");
				} else {
					d.put("HOL_YN", "B");
				}

				if (isToday(d)) {
					d.put("TODAY_YN", "Y");
				} else {
					d.put("TODAY_YN", "N");
				}
				
				DayCell v = new DayCell(this);
				v.setData(d);
				
				if (d.isEqual("VAL_YN", "Y")) {
					// Only cells of this month get a click listener, so days of adjacent months
					// cannot open DaySchedule.
					v.setOnClickListener(this);
				}
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f);
				lay.addView(v, llp);
			}
		}
	}

	/**
	 * Row 0 is valid from the column whose weekday matches getFirstDayOfMonth, e.g. a month
	 * starting on weekday 4 has columns 3 to 6 valid. Rows 1 and 2 always hold this month's days.
	 * In later rows, trailing next-month days are at most 7, while this month's days there are at
	 * least 8; e.g. day 22 is valid and day 3 is not.
	 */
	private boolean isValidDay(int i, int j, MonthDisplayHelper helper) {
		if (i == 0) {
			return (j + 1) >= helper.getFirstDayOfMonth();
		} else if (2 >= i) {
			return true;
		} else {
			return (helper.getDayAt(i, j) >= 8);
		}

	}

	private boolean isToday(SkyDataMap d) {
		Calendar c = Calendar.getInstance();

		// The stored MON is 1-based, so the Calendar month is shifted by one before comparing.
		if (c.get(Calendar.YEAR) == d.getAsInt("YER") && (c.get(Calendar.MONTH) + 1) == d.getAsInt("MON")) {
			if (c.get(Calendar.DAY_OF_MONTH) == d.getAsInt("DAY")) {
				Log.d(tag, "TODAY !!!!!!" + d.toString());
				return true;
			}
		}
		return false;
	}

	private void loadFromServer() {
		// Without base parameters no request can be built, so the activity closes.
		SkyDataMap d = doc.git().getBaseParam();
		if (d == null) {
			finish();
			return;
		}

		d.put("YER", curYear);
		d.put("MON", curMonth);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getScdListOfMonth", d, true);
	}

	
	/**
	 * Groups consecutive entries, starting a new group whenever DAY differs from the previous
	 * entry. Input days 3, 3, 5 therefore give two groups, and an unsorted list would split one
	 * day into separate setContents calls.
	 */
	private void setScdDatas(SkyDataList paramList){
		SkyDataList dataList = new SkyDataList();
		// Group the schedules by day
		SkyDataMap dataMap = null;
		for(int i = 0; i < paramList.size(); i++){
			if(dataMap == null || dataMap.isEqual("DAY", paramList.get(i).getAsString("DAY")) == false){
				dataMap = new SkyDataMap();
				dataMap.put("CONTS", new SkyDataList());
				dataMap.put("DAY", paramList.get(i).getAsInt("DAY"));
				dataList.add(dataMap);
			}
			dataMap.getAsSkyList("CONTS").add(paramList.get(i));
		}
		
		Log.d(tag, "" + dataList);
		
		for(int i = 0; i < dataList.size(); i++){
			DayCell cell = getDayCell(dataList.get(i).getAsInt("DAY"));
			cell.setContents(dataList.get(i).getAsSkyList("CONTS"));
		}
	}
	
	/**
	 * Uses the same MonthDisplayHelper layout as setCalendar, so the row and column match the
	 * drawn grid. Returns null for a day outside the month or a row that has not been built.
	 */
	private DayCell getDayCell(int day){
		MonthDisplayHelper helper = new MonthDisplayHelper(curYear, curMonth - 1);
		int row = helper.getRowOf(day);
		int col = helper.getColumnOf(day);
		if(row < 0 || col < 0) return null;
		if(layMain.getChildCount() <= row) return null;
		LinearLayout line = (LinearLayout)layMain.getChildAt(row);
		
		return (DayCell)line.getChildAt(col);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.hdrMenu) {
			_left_main_menu.toggle();
		} else if (id == R.id.butPrev) {
			// The day is set to 1 before the year and month change, so a lenient rollover cannot
			// skip a month. For example, on the 31st, setting April would otherwise land on May 1.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.YEAR, curYear);
			c.set(Calendar.MONTH, curMonth - 1);
			
			c.add(Calendar.MONTH, -1);
			
			curYear = c.get(Calendar.YEAR);
			curMonth = c.get(Calendar.MONTH) + 1;
			setCalendar();
			loadFromServer();
		} else if (id == R.id.butNext) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.YEAR, curYear);
			c.set(Calendar.MONTH, curMonth - 1);
			
			c.add(Calendar.MONTH, 1);
			Log.d(tag, c.toString());
			
			curYear = c.get(Calendar.YEAR);
			curMonth = c.get(Calendar.MONTH) + 1;
			setCalendar();
			loadFromServer();
		}
		
		// Only day cells of this month reach here, since only they have this listener. CLEAR_TOP
		// with SINGLE_TOP reuses a DaySchedule instance already at the top of the stack.
		if(v instanceof DayCell){
			SkyDataMap d = ((DayCell)v).getData();
			Intent it = new Intent(this, DaySchedule.class);
			it.putExtra("DATA", d.toTransString());
			it.putExtra("WRI_YN", canWrite? "Y" : "N");
			
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(it);
		}
	}

	@Override
	public void doWebResultCallback(String service, String action, int resultCode,
			SkyDataMap resultData, SkyDataMap statusData) {
		// Result code 1 means success; otherwise the server's ErrSt text is shown if present, or
		// else a generic network error.
		if(action.equals("getScdListOfMonth")){
			if(resultCode == 1){
				setScdDatas(resultData.getAsSkyList("list"));
			} else if(resultData != null && resultData.checkSt("ErrSt")){
				Util.toastShort(resultData.getAsString("ErrSt"));
			} else {
				Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
