package com.sky.and.mania.acts.talk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.util.CodeData;

/**
 * Shows a dimmed, translucent dialog listing ages and records the user's choice in a result map
 * for the caller. The constructor stores the request values and then calls show(), which leads to
 * onCreate, so both fields are assigned before the layout uses them. The result starts as RESULT
 * "CANCEL" with the caller's WHAT code. Tapping a row marks it selected in the adapter, stores
 * RESULT "OK" and AGE, and dismisses the dialog, after which the caller reads getResponse().
 */
public class AgeSelectDialog extends Dialog implements OnSkyListener{
	private SkyDataMap res 			= new SkyDataMap();
	
	private ListView lstMain		= null;
	private int cwhat 				= 0;
	private int oldage 				= 0;
	
	private AgeSelectAdapter adapter = null;

	public AgeSelectDialog(Context context, int cwhat, int oldage) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.cwhat = cwhat;
		this.oldage = oldage;
		this.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res.put("WHAT", this.cwhat);
		res.put("RESULT", "CANCEL");
        
        //-- 백그라운드 다이밍
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp); 
        
        setLayout();
	}
	
	private void setLayout(){
		setContentView(R.layout.dialg_age_select);
		
		
        //-- 컨트럴 초기화
        lstMain = (ListView) findViewById(R.id.lstMain);
       
         
        SkyDataList list = CodeData.getAge("");
        // Drops the first entry that CodeData.getAge("") returns, so it never appears as a choice.
        list.remove(0);
        
        if(this.oldage == 0){
			// With no previous age (0), 20 is preselected.
			this.oldage = 20; 
		}
        
        int selindex = CodeData.setSelected(list, String.valueOf(this.oldage));
		
		adapter = new AgeSelectAdapter(getContext());
		lstMain.setAdapter(adapter);
		adapter.setList(list);
		adapter.setOnSkyListener(this);
		// Scrolls so that the selected row appears two rows below the top. For example, selindex 5
		// gives setSelection(3). An index of 2 or less leaves the list at the top.
		if(selindex - 2 > 0)
			lstMain.setSelection(selindex-2);
	}
	
	public SkyDataMap getResponse(){
		return this.res;
	}

	@Override
	public void OnSkyEvent(SkyEvent e) {
		
		if(e.obj.getId() == R.id.lstMain){
			SkyDataMap map = (SkyDataMap) adapter.getItem(e.intValue);
			View view = (View) e.objValue;
			// Every clicked view takes the default branch, so any tap on a row commits that row.
			switch(view.getId()){
				default :
					CodeData.setSelected(adapter.getSource(), map.getAsString("CD"));
					res.put("WHAT", this.cwhat);
					res.put("RESULT", "OK");
					
					// Reads the age back from the row that setSelected just flagged, so AGE equals
					// that row's CD, or -1 if no row matched.
					int age =  adapter.getSelectedAge();
					res.put("AGE", age);
					this.dismiss();
				break;
			}
		}
	}
}
