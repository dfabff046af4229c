/*
 * Modal dialog that shows another user's profile summary from the given map and collects an ask
 * text. The constructor copies the map and calls show(), which runs onCreate to set up the window
 * and bind and fill the views. Clicks write RESULT, and ASK_ST on OK, into that same map, which
 * getResponse returns after dismissal.
 */
package com.sky.and.mania.acts.nmc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.CodeData;
import com.sky.and.util.DefaultChangImgHandler;
import com.sky.and.util.Util;

import java.util.ArrayList;

public class NmcAskDlg extends Dialog implements View.OnClickListener {
	
	/**
	 * Holds the caller's fields plus the RESULT and ASK_ST entries this dialog writes; getResponse
	 * returns this map itself.
	 */
	private SkyDataMap res = new SkyDataMap(); 
	
	//레이아웃
	private ImageView ivUsrImg = null;
	private TextView tvTlkNm = null;
	private TextView tvPurSt = null;
	private TextView tvEtc = null;
	private EditText etAskSt = null;
	private View butOk = null;
	private View butCancel = null;
	
	public NmcAskDlg(Context context, SkyDataMap data) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		res.putAll(data);
		// Showing from the constructor runs onCreate at once, so constructing the dialog is enough
		// to display it.
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults to CANCEL so a dismissal that bypasses onClick, such as the back key, still
		// reads as a cancel.
		res.put("RESULT", "CANCEL");
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = 2;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		// Resizes the window when the keyboard opens so the ask input stays visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setLayout();
		setData();
	}
	private void setLayout(){
		setContentView(R.layout.dlg_mmc_chatask);
		ivUsrImg = (ImageView) findViewById(R.id.ivUsrImg);
		tvTlkNm = (TextView) findViewById(R.id.tvTlkNm);
		tvPurSt = (TextView) findViewById(R.id.tvPurSt);
		tvEtc = (TextView) findViewById(R.id.tvEtc);
		etAskSt = (EditText) findViewById(R.id.etAskSt);
		findViewById(R.id.butX).setOnClickListener(this);
		butOk = findViewById(R.id.butOk);
		butCancel = findViewById(R.id.butCancel);
		butCancel.setOnClickListener(this);
		butOk.setOnClickListener(this);
		
		//한글설정
		ArrayList<View> list = Util.findViewWithTagRecursively((ViewGroup) findViewById(android.R.id.content),"textdate");
		// Views tagged textdate hold a string key as their text; each is replaced with the text
		// Util.getString returns for it.
		for(int i = 0 ; i < list.size() ; i ++) {
			String key = ((TextView) list.get(i)).getText().toString();
			((TextView) list.get(i)).setText(Util.getString(key));
		}
	}
	private void setData(){
		tvTlkNm.setText( res.getAsString("TLK_NM") );
		etAskSt.setText( res.getAsString("ASK_TMP_ST") );

		String loc_yn = getContext().getResources().getString(R.string.nmc_loc_yn);

		// When nmc_loc_yn is N only the age is shown, e.g. (25); otherwise the location name is
		// appended, e.g. (25/<location>).
		if("N".equals(loc_yn)){
			tvEtc.setText("("+res.getAsString("AGE")+")");
		} else{
			tvEtc.setText("("+res.getAsString("AGE")+"/"+CodeData.getCdSt( CodeData.getLoc() , res.getAsString("LOC_CD") )+")");
		}
		tvPurSt.setText( CodeData.getCdSt( CodeData.getNmcPur() , res.getAsString("PUR_CD") ) );
		ChangImgLoader.getInstance().addToList( res.getAsString("USR_SEQ") , ivUsrImg , R.string.prfThumbImgUrl , DefaultChangImgHandler.getInstance() , 150);
	}

	public SkyDataMap getResponse(){
		return res;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.butOk) {
			String str = etAskSt.getText().toString();
			res.put("ASK_ST", str);
			// An ask text failing checkSt keeps the dialog open with a hint toast, and RESULT
			// stays CANCEL.
			if(res.checkSt("ASK_ST")==false){
				Util.toastShort(R.string.inputhint_nmc_askst);
				return;
			}
			res.put("RESULT", "OK");
			dismiss();
		} else if (id == R.id.butCancel || id == R.id.butX) {
			res.put("RESULT", "CANCEL");
			dismiss();
		}
	}
}
