/*
 * Shows a dimmed, translucent dialog for choosing male or female and keeps the choice in a
 * SkyDataMap. The constructor shows it at once, which runs onCreate. onCreate starts the response
 * as WHAT set to the caller's tag with RESULT "CANCEL". A button tap sets RESULT "OK" and SEX "M"
 * or "F", then dismisses, and callers read the map from getResponse.
 */
package com.sky.and.mania.acts.talk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

public class SexSelectDialog extends Dialog implements View.OnClickListener{
	private SkyDataMap res = new SkyDataMap();
	/**
	 * A caller-given tag, returned as WHAT so the caller can tell which request the answer belongs
	 * to.
	 */
	private int cwhat = 0;
	public SexSelectDialog(Context context, int what){
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		cwhat = what;
		this.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res.put("WHAT", cwhat);
		// Closing without a button tap leaves RESULT as "CANCEL" and no SEX key.
		res.put("RESULT", "CANCEL");

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setLayout();
	}

	private void setLayout(){
		setContentView(R.layout.dialg_sex_select);
		findViewById(R.id.butMale).setOnClickListener(this);
		findViewById(R.id.butFemale).setOnClickListener(this);
	}
	public SkyDataMap getResponse(){
		return res;
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.butMale){
			res.put("WHAT", cwhat);
			res.put("RESULT", "OK");
			res.put("SEX", "M");
		}else if (v.getId() == R.id.butFemale){
			res.put("WHAT", cwhat);
			res.put("RESULT", "OK");
			res.put("SEX", "F");
		}
		// Any click handled here closes the dialog, even from a view other than the two buttons.
		this.dismiss();
	}
}
