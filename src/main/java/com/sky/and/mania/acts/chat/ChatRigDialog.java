/*
 * Shows a modal dialog for editing one chat user's rights: boss status, write permission and a
 * board access level among NO, RO, RS and RW. The constructor puts the given entries into the
 * dialog's own map and calls show, which runs onCreate, then setLayout, then setData. Each option
 * click writes the new value into that map and calls setData again, so the check icons and visible
 * sections are redrawn from the map. Ok or Cancel stores RESULT and dismisses, and the caller then
 * reads the map through getResponse.
 */
package com.sky.and.mania.acts.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

public class ChatRigDialog extends Dialog implements  View.OnClickListener {

	/**
	 * Working state of the dialog: holds BOS_YN, WRI_RIG_YN, BRD_RIG_FLG, BRD_YN and RESULT, and
	 * is the map getResponse hands back.
	 */
	private SkyDataMap res=new SkyDataMap();
	/**
	 * When false the boss section stays hidden, so boss status cannot be changed from this dialog.
	 */
	private boolean canBoss=false;
	
	private TextView tvNick=null;
	private View layBos=null;
	private View layElse=null;
	private View butBosN=null;
	private ImageView ivBosN=null;
	private View butBosY=null;
	private ImageView ivBosY=null;
	private View butWriRigY=null;
	private ImageView ivWriRigY=null;
	private View butWriRigN=null;
	private ImageView ivWriRigN=null;
	private View butBrdRigNO=null;
	private ImageView ivBrdRigNO=null;
	private View butBrdRigRO=null;
	private ImageView ivBrdRigRO=null;
	private View butBrdRigRS=null;
	private ImageView ivBrdRigRS=null;
	private View butBrdRigRW=null;
	private ImageView ivBrdRigRW=null;
	private View butOk=null;
	private View butCancel=null;
	
	
	public ChatRigDialog(Context context, SkyDataMap res,boolean canBoss) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.res.putAll(res);
		this.canBoss=canBoss;
		// show triggers onCreate, so the dialog appears as soon as it is constructed; res and
		// canBoss must be filled before this call because setData reads them there.
		show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// 디폴트 RESULT는 CANCEL 로...
		res.put("RESULT", "CANCEL");
		
		// A fresh LayoutParams replaces the window attributes, dimming the screen behind the
		// dialog to half strength.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

		layoutParams.flags=android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;		
		layoutParams.dimAmount=0.5f;	
		
		getWindow().setAttributes(layoutParams);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setLayout();
		setData();
	
	}
	
	private void setLayout(){
		
		setContentView(R.layout.dialg_chat_user_rig);
		
		tvNick=(TextView)findViewById(R.id.tvNick);
		layBos=findViewById(R.id.layBos);
		layElse=findViewById(R.id.layElse);
		
		butBosN=findViewById(R.id.butBosN);	
		
		ivBosN=(ImageView)findViewById(R.id.ivBosN);
		butBosY=findViewById(R.id.butBosY);		
		ivBosY=(ImageView)findViewById(R.id.ivBosY);

		butWriRigY=findViewById(R.id.butWriRigY);			
		ivWriRigY=(ImageView)findViewById(R.id.ivWriRigY);	
		butWriRigN=findViewById(R.id.butWriRigN);		
		ivWriRigN=(ImageView)findViewById(R.id.ivWriRigN);	
		
		
		butBrdRigNO=findViewById(R.id.butBrdRigNO);		
		ivBrdRigNO=(ImageView)findViewById(R.id.ivBrdRigNO);	
		butBrdRigRO=findViewById(R.id.butBrdRigRO);		
		ivBrdRigRO=(ImageView)findViewById(R.id.ivBrdRigRO);	
		butBrdRigRS=findViewById(R.id.butBrdRigRS);		
		ivBrdRigRS=(ImageView)findViewById(R.id.ivBrdRigRS);	
		butBrdRigRW=findViewById(R.id.butBrdRigRW);		
		ivBrdRigRW=(ImageView)findViewById(R.id.ivBrdRigRW);   
		
		butOk=findViewById(R.id.butOk);
		butCancel=findViewById(R.id.butCancel);
		
		butBosN.setOnClickListener(this);
		butBosY.setOnClickListener(this);
		butWriRigY.setOnClickListener(this);
		butWriRigN.setOnClickListener(this);
		butBrdRigNO.setOnClickListener(this);
		butBrdRigRO.setOnClickListener(this);
		butBrdRigRS.setOnClickListener(this);
		butBrdRigRW.setOnClickListener(this);
		butCancel.setOnClickListener(this);
		butOk.setOnClickListener(this);
	}
	
	private void setData(){
		
		// The nickname line is the form_right_of string filled in from the values in res.
		tvNick.setText(Util.getString(R.string.form_right_of, res));
			
		if(canBoss){
			layBos.setVisibility(View.VISIBLE);
		}else{
			layBos.setVisibility(View.GONE);;
		}
		// While BOS_YN is Y the write and board options are hidden, since choosing boss already
		// sets them to full rights.
		if(res.isEqual("BOS_YN", "Y")){
			layElse.setVisibility(View.GONE); 
		}else{
			layElse.setVisibility(View.VISIBLE);
		}	
		checkSet(res.isEqual("BOS_YN", "Y"),ivBosY,ivBosN);
		checkSet(res.isEqual("WRI_RIG_YN", "Y"),ivWriRigY,ivWriRigN);		
		checkBrd(res.getAsString("BRD_RIG_FLG"));
		
		
		// 게시판 권한 영역은 BRD_YN 이 N 일 때만 숨김
		if(!res.isEqual("BRD_YN", "N")){
			findViewById(R.id.layBrd).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.layBrd).setVisibility(View.GONE);
		}
		
		
	}
	
	/**
	 * Checks exactly one icon of a Y/N pair: i_on when chk is true, otherwise i_off.
	 */
	private void checkSet(boolean chk,ImageView i_on,ImageView i_off){
		if(chk){
			i_on.setImageResource(R.drawable.check_on);
			i_off.setImageResource(R.drawable.check_off);
		}else{
			i_on.setImageResource(R.drawable.check_off);
			i_off.setImageResource(R.drawable.check_on);
		}
	}
	
	private void checkBrd(String flg){
		// A flag that Util.checkSt rejects is shown as RW; a value other than the four codes
		// matches no branch and leaves the icons as they were.
		if(!Util.checkSt(flg))flg="RW";
		
		if(flg.equals("NO")){
			ivBrdRigNO.setImageResource(R.drawable.check_on);
			ivBrdRigRO.setImageResource(R.drawable.check_off);
			ivBrdRigRS.setImageResource(R.drawable.check_off);
			ivBrdRigRW.setImageResource(R.drawable.check_off);
		}else if(flg.equals("RO")){
			ivBrdRigNO.setImageResource(R.drawable.check_off);
			ivBrdRigRO.setImageResource(R.drawable.check_on);
			ivBrdRigRS.setImageResource(R.drawable.check_off);
			ivBrdRigRW.setImageResource(R.drawable.check_off);
		}else if(flg.equals("RS")){
			ivBrdRigNO.setImageResource(R.drawable.check_off);
			ivBrdRigRO.setImageResource(R.drawable.check_off);
			ivBrdRigRS.setImageResource(R.drawable.check_on);
			ivBrdRigRW.setImageResource(R.drawable.check_off);
		}else if(flg.equals("RW")){
			ivBrdRigNO.setImageResource(R.drawable.check_off);
			ivBrdRigRO.setImageResource(R.drawable.check_off);
			ivBrdRigRS.setImageResource(R.drawable.check_off);
			ivBrdRigRW.setImageResource(R.drawable.check_on);
		}
	}
	

	/**
	 * Returns the dialog's own map rather than a new one; after dismissal RESULT is OK or CANCEL,
	 * and the rights keys hold the last choices even when cancelled.
	 */
	public SkyDataMap getResponse(){
		return res;
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		// Both closing buttons set only RESULT; the option values already written to res stay as
		// they are.
		if(id==R.id.butOk){			
			res.put("RESULT", "OK");
			dismiss();
		}else if(id==R.id.butCancel){			
			res.put("RESULT", "CANCEL");
			dismiss();		
		}else if(id==R.id.butBosN){
			res.put("BOS_YN", "N");
			setData();
		}else if(id==R.id.butBosY){
			res.put("BOS_YN", "Y");
			res.put("WRI_RIG_YN", "Y");
			res.put("BRD_RIG_FLG", "RW");
			setData();
		}else if(id==R.id.butWriRigY){
			res.put("WRI_RIG_YN", "Y");
			setData();
		}else if(id==R.id.butWriRigN){
			res.put("WRI_RIG_YN", "N");
			setData();
		}else if(id==R.id.butBrdRigNO){
			res.put("BRD_RIG_FLG", "NO");
			setData();
		}else if(id==R.id.butBrdRigRO){
			res.put("BRD_RIG_FLG", "RO");
			setData();
		}else if(id==R.id.butBrdRigRS){
			res.put("BRD_RIG_FLG", "RS");
			setData();
		}else if(id==R.id.butBrdRigRW){
			res.put("BRD_RIG_FLG", "RW");
			setData();
		}		
	}
}
