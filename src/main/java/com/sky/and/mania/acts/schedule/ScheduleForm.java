/*
 * Shows a form for creating or editing one schedule entry and sends it to the server. The record
 * arrives as a serialized string in the intent's DATA extra and is kept in the data map; setUpData
 * fills missing fields with defaults and copies them into the views. The buttons move the day,
 * open a time picker whose result onTimeSet writes back, or open a kind picker whose result
 * onDismiss applies. saveAction checks the inputs, builds the request from the base parameters,
 * the date in data and the view text, and doWebResultCallback closes the form when the
 * saveSchedule call succeeds.
 */
package com.sky.and.mania.acts.schedule;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.CodeData;
import com.sky.and.util.ComboSelectDialog;
import com.sky.and.util.Util;

import java.util.Calendar;

public class ScheduleForm extends CommonActivity implements DialogInterface.OnDismissListener, TimePickerDialog.OnTimeSetListener {
	
	/**
	 * Makes doResume call loadFromServer only on the first resume of this activity instance.
	 */
	private boolean isLoaded = false;
	
	private View hdrLeft = null;
	private View hdrRight = null;
	
	private TextView tvDay = null;
	private EditText etTit = null;
	private EditText etCnt = null;
	private TextView tvStr = null;
	private TextView tvEnd = null;
	private TextView tvKnd = null;
	/**
	 * Schedule kind codes; the first entry is marked selected in onCreate, and saveAction sends
	 * the CD of whichever entry CodeData.getSelected returns.
	 */
	private SkyDataList dsknd = null;
	
	/**
	 * Holds the record being edited, including YER, MON and DAY, which the day buttons change and
	 * saveAction sends.
	 */
	private SkyDataMap data = new SkyDataMap();
	
	/**
	 * Tells the shared onTimeSet callback which field the open picker is for: STR for the start
	 * time, END for the end time.
	 */
	private String TimeWhat = null; 
	
	@Override public boolean aliveOrDie() { 
		return true; 
	}
	protected boolean isCanBeforeLogin() { return true; }
	@Override public void doPause() { }
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dsknd = CodeData.getScheduleKnd();
		// Gives the kind list a selected entry before the form is shown; an empty list is left as
		// it is.
		if(dsknd.size() > 0) dsknd.get(0).put("SELECT_YN", "Y");
		
		String idt = this.getIntent().getStringExtra("DATA");
		// Without the extra, the map stays empty and every field gets a default in setUpData.
		if(idt != null) data.parseFromTransSt(idt);
		
		setUpLayout();
		setUpData();
	}
	
	private void setUpLayout() {
		this.setContentView(R.layout.act_schedule_form);
		
		this.hdrLeft = this.findViewById(R.id.hdrLeft);
		this.hdrRight = this.findViewById(R.id.hdrRight);
		
		this.tvDay = (TextView) this.findViewById(R.id.tvDay);
		this.etTit = (EditText) this.findViewById(R.id.etTit);
		this.etCnt = (EditText) this.findViewById(R.id.etCnt);
		this.tvKnd = (TextView) this.findViewById(R.id.tvKnd);
		this.tvStr = (TextView) this.findViewById(R.id.tvStr);
		this.tvEnd = (TextView) this.findViewById(R.id.tvEnd);
		
		this.hdrLeft.setOnClickListener(this);
		this.hdrRight.setOnClickListener(this);
		
		this.findViewById(R.id.butKnd).setOnClickListener(this);
		this.findViewById(R.id.butStr).setOnClickListener(this);
		this.findViewById(R.id.butEnd).setOnClickListener(this);
		this.findViewById(R.id.butPrev).setOnClickListener(this);
		this.findViewById(R.id.butNext).setOnClickListener(this);
	}
	private void setUpData() {
		// Defaults apply only when the key is missing or empty, so values passed in are kept.
		if(!data.checkSt("SCD_KND_CD")) data.put("SCD_KND_CD", "TV");
		if(!data.checkSt("STR_DTM_ST")) data.put("STR_DTM_ST", "13:00");
		if(!data.checkSt("END_DTM_ST")) data.put("END_DTM_ST", "15:00");
		
		this.etTit.setText(data.getAsString("TIT"));
		this.etCnt.setText(data.getAsString("CNT"));
		this.tvStr.setText(data.getAsString("STR_DTM_ST"));
		this.tvEnd.setText(data.getAsString("END_DTM_ST"));
		CodeData.setLabel(this.tvKnd, this.dsknd, data.getAsString("SCD_KND_CD"));
		
		setDaySt();
	}
	
	/**
	 * Builds the date label from the form_scd_date resource and the data map, so it is called
	 * again after each day change.
	 */
	private void setDaySt() {
		this.tvDay.setText(Util.getString(R.string.form_scd_date, data));
	}
	
	@Override public void doResume() {
		if(this.isLoaded == false) { 
			this.loadFromServer(); 
			this.isLoaded = true;
		}
	}
	
	@Override public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.hdrLeft) { this.finish(); }
		else if(id == R.id.hdrRight) { this.saveAction(); }
		
		else if(id == R.id.butKnd) {
			new ComboSelectDialog(this, Util.getString(R.string.phase_scd_knd), dsknd, "CNT", "knd")
					.setOnDismissListener(this);
		}
		else if(id == R.id.butStr) {
			String stt = this.tvStr.getText().toString();
			if(!Util.checkSt("strst")) stt = "13:00";
			// These defaults remain if the split or parse throws; for the text "9" the hour
			// becomes 9, reading part [1] throws, and the minute stays 0.
			int h = 13; int mm = 0;
			try {
				String ts = stt.split(":")[0];
				int ti = Integer.parseInt(ts);
				h = ti;
				
				ts = stt.split(":")[1];
				ti = Integer.parseInt(ts);
				mm = ti;
			}
			catch(Exception e) {}
			
			TimeWhat = "STR";
			// The last argument true opens the picker in 24-hour mode, matching the HH:mm text it
			// reads and writes.
			new TimePickerDialog(this, this, h, mm, true).show();
		}
		else if(id == R.id.butEnd) {
			String stt = this.tvEnd.getText().toString();
			if(!Util.checkSt("endst")) stt = "15:00";
			int h = 15; int mm = 0;
			try {
				String ts = stt.split(":")[0];
				int ti = Integer.parseInt(ts);
				h = ti;
				
				ts = stt.split(":")[1];
				ti = Integer.parseInt(ts);
				mm = ti;
			}
			catch(Exception e) {}
			
			TimeWhat = "END";
			new TimePickerDialog(this, this, h, mm, true).show();
		}
		else if(id == R.id.butPrev) {
			Calendar cal = Calendar.getInstance();
			// MON is 1-based and Calendar months are 0-based, hence the minus one here and the
			// plus one when storing back.
			cal.set(Calendar.DAY_OF_MONTH, data.getAsInt("DAY"));
			cal.set(Calendar.YEAR, data.getAsInt("YER"));
			cal.set(Calendar.MONTH, data.getAsInt("MON") - 1);
			// Calendar.add carries across month and year ends, so day 1 of month 3 steps back to
			// the last day of month 2.
			cal.add(Calendar.DATE, -1);
			
			data.put("YER", cal.get(Calendar.YEAR));
			data.put("MON", cal.get(Calendar.MONTH) + 1);
			data.put("DAY", cal.get(Calendar.DATE));
			setDaySt();
		}
		else if(id == R.id.butNext) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH, data.getAsInt("DAY"));
			cal.set(Calendar.YEAR, data.getAsInt("YER"));
			cal.set(Calendar.MONTH, data.getAsInt("MON") - 1);
			cal.add(Calendar.DATE, +1);
			
			data.put("YER", cal.get(Calendar.YEAR));
			data.put("MON", cal.get(Calendar.MONTH) + 1);
			data.put("DAY", cal.get(Calendar.DATE));
			setDaySt();
		}
	}
	
	@Override public void onTimeSet(TimePicker view, int hourOfDay, int min) {
		// Hour and minute each go through Util.makeTwoDigit and are joined with a colon; only the
		// view text changes, and saveAction reads it from there.
		if(TimeWhat.equals("STR")) this.tvStr.setText(Util.makeTwoDigit(""+hourOfDay) + ":" + Util.makeTwoDigit(""+min));
		else if(TimeWhat.equals("END")) this.tvEnd.setText(Util.makeTwoDigit(""+hourOfDay) + ":" + Util.makeTwoDigit(""+min));
	}
	
	//액션 수행 
	private void saveAction() {
		String tit = this.etTit.getText().toString();
		// Title and content are checked in that order; the first empty one shows its hint and
		// stops the save.
		if(!Util.checkSt(tit)) { Util.toastShort(R.string.inputhint_scd_title); return; }
		String cnt = this.etCnt.getText().toString();
		if(!Util.checkSt(cnt)) { Util.toastShort(R.string.inputhint_scd_cont); return; }
		
		SkyDataMap ptai = doc.git().getBaseParam();
		// With no base parameters the form closes without sending anything.
		if(ptai == null) { finish(); return; }
		
		ptai.put("SCD_SEQ", data.getAsString("SCD_SEQ"));
		ptai.put("YER", data.getAsString("YER"));
		ptai.put("MON", data.getAsString("MON"));
		ptai.put("DAY", data.getAsString("DAY"));
		ptai.put("SCD_KND_CD", CodeData.getSelected(this.dsknd).getAsString("CD"));
		ptai.put("TIT", tit);
		ptai.put("CNT", cnt);
		
		String stt = this.tvStr.getText().toString();
		// Start and end are both sent as YER.MON.DAY followed by the picked time, so both fall on
		// the day shown.
		ptai.put("STR_DTM_ST", data.getAsString("YER") + "." + Util.makeTwoDigit(data.getAsString("MON")) 
				+ "." + Util.makeTwoDigit(data.getAsString("DAY")) + " " + stt);
		
		String edt = this.tvEnd.getText().toString();
		ptai.put("END_DTM_ST", data.getAsString("YER") + "." + Util.makeTwoDigit(data.getAsString("MON")) 
				+ "." + Util.makeTwoDigit(data.getAsString("DAY")) + " " + edt);
		
		SkyWebServiceCaller.webServiceAction(this, "maniam", "saveSchedule", ptai, true);
	}
	
	@Override public void OnSkyEvent(SkyEvent ev) {
		ev.obj.getId();
	}
	
	@Override public void doWebResultCallback(String prcd, String clsnm, int resultcode, SkyDataMap ordi, SkyDataMap ptad) {
		// Results from other calls are ignored; a result code of 1 closes the form, and any other
		// code shows the server's ErrSt text, or a generic network message if there is none.
		if(!clsnm.equals("saveSchedule")) return;
		
		if(resultcode == 1) {
			this.finish();
		} else {
			if(ordi != null && ordi.checkSt("ErrSt")) Util.toastShort(ordi.getAsString("ErrSt"));
			else Util.toastShort(R.string.err_inet_com);
		}
	}
	
	@Override public void onDismiss(DialogInterface dialog) {
		if(dialog instanceof ComboSelectDialog) {
			SkyDataMap d = ((ComboSelectDialog)dialog).getResponse();
			// A cancelled dialog changes nothing; the WHAT value knd matches the tag given when
			// the dialog is opened.
			if(d.isEqual("RESULT", "CANCEL")) return;
			SkyDataMap sel = d.getAsSkyMap("DATA");
			
			if(d.isEqual("WHAT", "knd")) {
				CodeData.setLabel(this.tvKnd, this.dsknd, sel.getAsString("CD"));
			}
		}
	}
	
//======펑션 모음==================================================================
	private void loadFromServer() {
		
	}

}
