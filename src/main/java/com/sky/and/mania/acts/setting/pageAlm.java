/*
 * Builds and drives an alarm-settings page: sound and vibration toggles, a volume slider,
 * sharing-level toggles and a second "nmc" settings block. It works with two state maps. setinfo
 * starts as a copy of doc's my-info and later takes server results. nmcinfo holds only what the
 * "nmc" service returns. Some toggles are kept on the device: they flip a key, write it through
 * DbHelper and reload my-info at once. The others send a request through SkyWebServiceCaller and
 * change the screen only when webResultCallback merges the server's reply and calls
 * setUpServerData.
 */
package com.sky.and.mania.acts.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.CodeData;
import com.sky.and.util.ComboSelectDialog;
import com.sky.and.util.Util;

public class pageAlm extends PageFragmentInterface implements View.OnClickListener, OnSkyListener , 
													 SeekBar.OnSeekBarChangeListener , DialogInterface.OnDismissListener{
	private String tag = "pageAlm";
	/**
	 * Makes viewSelected fetch from the server only once; invalidate clears it so the next
	 * selection fetches again.
	 */
	private boolean isLoaded = false;									
	private View myView = null;
	private SeekBar sbSndVol=null;
	private View butBaseSound=null;
	private ImageView ivBaseSound=null;
	private View butBaseVibe=null;
	private ImageView ivBaseVibe=null;
	private View butFrdBrd =null;
	private ImageView ivFrdBrd =null;
	private View butSat =null;
	private ImageView ivSat =null;
	private View butNotice =null;
	private ImageView ivNotice =null;
	private View butNewApp =null;
	private ImageView ivApp =null;
	
	private View butTlkFrdMine=null;
	private ImageView ivTlkFrdMine=null;
	private View butTlkFrdYou=null;
	private ImageView ivTlkFrdYou=null;
	private View butTlkAll=null;
	private ImageView ivTlkAll=null;
	
	private View butTlkOneVSound=null;
	private ImageView ivTlkOneVSound=null;
	private View butTlkOneVVibe=null;
	private ImageView ivTlkOneVVibe=null;

	private View butTlkOneNSound=null;
	private ImageView ivTlkOneNSound=null;
	private View butTlkOneNVibe=null;
	private ImageView ivTlkOneNVibe=null;

	private View butTlkMulVSound=null;
	private ImageView ivTlkMulVSound=null;
	private View butTlkMulVVibe=null;
	private ImageView ivTlkMulVVibe=null;

	private View butTlkMulNSound=null;
	private ImageView ivTlkMulNSound=null;
	private View butTlkMulNVibe=null;
	private ImageView ivTlkMulNVibe=null;

	private View butChtVSound=null;
	private ImageView ivChtVSound=null;
	private View butChtVVibe=null;
	private ImageView ivChtVVibe=null;
	
	private View butChtNSound=null;
	private ImageView ivChtNSound=null;
	private View butChtNVibe=null;
	private ImageView ivChtNVibe=null;
	
	private View butEtcSound=null;
	private ImageView ivEtcSound=null;
	private View butEtcVibe=null;
	private ImageView ivEtcVibe=null;
	
	private View butOnOff=null;
	private ImageView ivOnoff=null;
	private View butSelOnMin=null;
	private TextView tvSelOnMin=null;
	private View butMmcVSound=null;
	private ImageView ivMmcVSound=null;
	private View butMmcVVibe=null;
	private ImageView ivMmcVVibe=null;
	private View butMmcNSound=null;
	private ImageView ivMmcNSound=null;
	private View butMmcNVibe=null;
	private ImageView ivMmcNVibe =null;
	
	/**
	 * Code list of choices for the "nmc" on-minutes picker. setUpServerData marks the current
	 * choice in it, and the ComboSelectDialog opened from butSelOnMin shows it.
	 */
	private SkyDataList onminds = null;
	
	/**
	 * Working copy of all alarm settings. Device-side toggles edit it in place. Server-side
	 * toggles send a copy of it and wait for the reply's "almset" map to be merged back.
	 */
	private SkyDataMap setinfo = new SkyDataMap();
	/**
	 * Holds the "nmc" values ON_YN and ON_MIN. It is filled from the reply's "nmcset" map or from
	 * outLoad after setNmcMyAlmSet, and setUpServerData reads it.
	 */
	private SkyDataMap nmcinfo = new SkyDataMap();

	/**
	 * Order matters here: setinfo and onminds must be filled before setUpLayout and setUpData.
	 * setUpData reads setinfo to draw the check icons and the slider position.
	 */
	public pageAlm(Setting p)
	{
		this.base = p;
		
		SkyDataMap mi = doc.git().getMyInfo();
		setinfo.putAll(mi);
		onminds = CodeData.getMmcOnMin();
		setUpLayout();
		setUpData();
	}

	private void setUpLayout() {
		// The layout is inflated with no parent; getFragmentView hands this root to the host.
		myView = LayoutInflater.from(base).inflate(R.layout.page_setting_alm, null);
		sbSndVol= (SeekBar)myView.findViewById(R.id.sbSndVol);
		butBaseSound=myView.findViewById(R.id.butBaseSound);
		ivBaseSound=(ImageView)myView.findViewById(R.id.ivBaseSound);
		butBaseVibe=myView.findViewById(R.id.butBaseVibe);
		ivBaseVibe=(ImageView)myView.findViewById(R.id.ivBaseVibe);
		butFrdBrd=myView.findViewById(R.id.butFrdBrd);
		ivFrdBrd=(ImageView)myView.findViewById(R.id.ivFrdBrd);
		butSat=myView.findViewById(R.id.butSat);
		ivSat=(ImageView)myView.findViewById(R.id.ivSat);
		butNotice=myView.findViewById(R.id.butNotice);
		ivNotice=(ImageView)myView.findViewById(R.id.ivNotice);
		butNewApp=myView.findViewById(R.id.butNewApp);
		ivApp=(ImageView)myView.findViewById(R.id.ivApp);
		
		butTlkFrdMine=myView.findViewById(R.id.butTlkFrdMine);
		ivTlkFrdMine=(ImageView)myView.findViewById(R.id.ivTlkFrdMine);
		butTlkFrdYou=myView.findViewById(R.id.butTlkFrdYou);
		ivTlkFrdYou=(ImageView)myView.findViewById(R.id.ivTlkFrdYou);
		butTlkAll=myView.findViewById(R.id.butTlkAll);
		ivTlkAll=(ImageView)myView.findViewById(R.id.ivTlkAll);
		

		butTlkOneVSound=myView.findViewById(R.id.butTlkOneVSound);
		ivTlkOneVSound=(ImageView)myView.findViewById(R.id.ivTlkOneVSound);
		butTlkOneVVibe=myView.findViewById(R.id.butTlkOneVVibe);
		ivTlkOneVVibe=(ImageView)myView.findViewById(R.id.ivTlkOneVVibe);


		butTlkOneNSound=myView.findViewById(R.id.butTlkOneNSound);
		ivTlkOneNSound=(ImageView)myView.findViewById(R.id.ivTlkOneNSound);
		butTlkOneNVibe=myView.findViewById(R.id.butTlkOneNVibe);
		ivTlkOneNVibe=(ImageView)myView.findViewById(R.id.ivTlkOneNVibe);

		butTlkMulVSound=myView.findViewById(R.id.butTlkMulVSound);
		ivTlkMulVSound=(ImageView)myView.findViewById(R.id.ivTlkMulVSound);
		butTlkMulVVibe=myView.findViewById(R.id.butTlkMulVVibe);
		ivTlkMulVVibe=(ImageView)myView.findViewById(R.id.ivTlkMulVVibe);


		butTlkMulNSound=myView.findViewById(R.id.butTlkMulNSound);
		ivTlkMulNSound=(ImageView)myView.findViewById(R.id.ivTlkMulNSound);
		butTlkMulNVibe=myView.findViewById(R.id.butTlkMulNVibe);
		ivTlkMulNVibe=(ImageView)myView.findViewById(R.id.ivTlkMulNVibe);

		butChtVSound=myView.findViewById(R.id.butChtVSound);
		ivChtVSound=(ImageView)myView.findViewById(R.id.ivChtVSound);
		butChtVVibe=myView.findViewById(R.id.butChtVVibe);
		ivChtVVibe=(ImageView)myView.findViewById(R.id.ivChtVVibe);
		
		butChtNSound=myView.findViewById(R.id.butChtNSound);
		ivChtNSound=(ImageView)myView.findViewById(R.id.ivChtNSound);
		butChtNVibe=myView.findViewById(R.id.butChtNVibe);
		ivChtNVibe=(ImageView)myView.findViewById(R.id.ivChtNVibe);


		butEtcSound=myView.findViewById(R.id.butEtcSound);
		ivEtcSound=(ImageView)myView.findViewById(R.id.ivEtcSound);
		butEtcVibe=myView.findViewById(R.id.butEtcVibe);
		ivEtcVibe=(ImageView)myView.findViewById(R.id.ivEtcVibe);
		
		
		// Every toggle row routes to the single onClick below, which tells them apart by view id.
		// The volume slider is not wired here but at the end of setUpData.
		butBaseSound.setOnClickListener(this);
		butBaseVibe.setOnClickListener(this);
		butFrdBrd.setOnClickListener(this);
		butSat.setOnClickListener(this);
		butNotice.setOnClickListener(this);
		butNewApp.setOnClickListener(this);
		
		butTlkFrdMine.setOnClickListener(this);
		butTlkFrdYou.setOnClickListener(this);
		butTlkAll.setOnClickListener(this);
		
		butTlkOneVSound.setOnClickListener(this);
		butTlkOneVVibe.setOnClickListener(this);

		butTlkOneNSound.setOnClickListener(this);
		butTlkOneNVibe.setOnClickListener(this);

		butTlkMulVSound.setOnClickListener(this);
		butTlkMulVVibe.setOnClickListener(this);

		butTlkMulNSound.setOnClickListener(this);
		butTlkMulNVibe.setOnClickListener(this);

		butChtVSound.setOnClickListener(this);
		butChtVVibe.setOnClickListener(this);

		butChtNSound.setOnClickListener(this);
		butChtNVibe.setOnClickListener(this);
		butEtcSound.setOnClickListener(this);
		butEtcVibe.setOnClickListener(this);

		butOnOff=myView.findViewById(R.id.butOnOff);
		ivOnoff=(ImageView)myView.findViewById(R.id.ivOnoff);
		butSelOnMin=myView.findViewById(R.id.butSelOnMin);
		tvSelOnMin=(TextView)myView.findViewById(R.id.tvSelOnMin);
		butMmcVSound=myView.findViewById(R.id.butMmcVSound);
		ivMmcVSound=(ImageView)myView.findViewById(R.id.ivMmcVSound);
		butMmcVVibe=myView.findViewById(R.id.butMmcVVibe);
		ivMmcVVibe=(ImageView)myView.findViewById(R.id.ivMmcVVibe);
		butMmcNSound=myView.findViewById(R.id.butMmcNSound);
		ivMmcNSound=(ImageView)myView.findViewById(R.id.ivMmcNSound);
		butMmcNVibe=myView.findViewById(R.id.butMmcNVibe);
		ivMmcNVibe=(ImageView)myView.findViewById(R.id.ivMmcNVibe);

		butOnOff.setOnClickListener(this);
		butSelOnMin.setOnClickListener(this);
		butMmcVSound.setOnClickListener(this);
		butMmcVVibe.setOnClickListener(this);
		butMmcNSound.setOnClickListener(this);
		butMmcNVibe.setOnClickListener(this);
	}
	
	/**
	 * Draws a check box as a single icon swap; each toggle redraws itself through this after its
	 * state changes.
	 */
	private void checkSet(boolean set,ImageView iv)
	{
		if(set)
		{
			iv.setImageResource(R.drawable.check_on);
		}else
		{
			iv.setImageResource(R.drawable.check_off);
		}
	}
	
	/**
	 * Fills the screen from device-side state only; values that need the server are drawn later by
	 * setUpServerData. The talk and "nmc" sections are shown only if some main menu's MNU_CLS
	 * contains "Talk" or "Nmc". For example, menus "MainTalk" and "Home" show the talk block and
	 * hide the "nmc" block.
	 */
	private void setUpData() {
		
		boolean hasTalkMenu = false;
		boolean hasNmcMenu = false;
		for(SkyDataMap m : doc.git().getMainMenus())
		{
			if(m.getAsString("MNU_CLS").contains("Talk"))
			{
				hasTalkMenu=true;
			}
			if(m.getAsString("MNU_CLS").contains("Nmc"))
			{
				hasNmcMenu=true;
			}
		}
		
		if(!hasTalkMenu)
		{
			myView.findViewById(R.id.layTalkSetting).setVisibility(View.GONE);
		}else
		{
			myView.findViewById(R.id.layTalkSetting).setVisibility(View.VISIBLE);
		}
		
		if(!hasNmcMenu)
		{
			myView.findViewById(R.id.layNmcSetting).setVisibility(View.GONE);
		}else
		{
			myView.findViewById(R.id.layNmcSetting).setVisibility(View.VISIBLE);
		}

		// Defaults apply only when checkSt is false for a key: CHT_V_SND starts off, and the other
		// three CHT keys start on. Existing values are never overwritten.
		if(!setinfo.checkSt("CHT_V_SND")) setinfo.put("CHT_V_SND", "N");
		if(!setinfo.checkSt("CHT_V_VIB")) setinfo.put("CHT_V_VIB", "Y");
		if(!setinfo.checkSt("CHT_N_SND")) setinfo.put("CHT_N_SND", "Y");
		if(!setinfo.checkSt("CHT_N_VIB")) setinfo.put("CHT_N_VIB", "Y");
		
		// A key counts as checked only when it equals "Y"; a missing key or any other value draws
		// as unchecked.
		checkSet(setinfo.isEqual("ALM_BAS_SND","Y"),ivBaseSound);
		checkSet(setinfo.isEqual("ALM_BAS_VIB","Y"),ivBaseVibe);
		
		checkSet(setinfo.isEqual("TLK_ONE_V_SND","Y"),ivTlkOneVSound);
		checkSet(setinfo.isEqual("TLK_ONE_V_VIB","Y"),ivTlkOneVVibe);
		checkSet(setinfo.isEqual("TLK_ONE_N_SND","Y"),ivTlkOneNSound);
		checkSet(setinfo.isEqual("TLK_ONE_N_VIB","Y"),ivTlkOneNVibe);
		checkSet(setinfo.isEqual("TLK_MUL_V_SND","Y"),ivTlkMulVSound);
		checkSet(setinfo.isEqual("TLK_MUL_V_VIB","Y"),ivTlkMulVVibe);
		checkSet(setinfo.isEqual("TLK_MUL_N_SND","Y"),ivTlkMulNSound);
		checkSet(setinfo.isEqual("TLK_MUL_N_VIB","Y"),ivTlkMulNVibe);
		
		checkSet(setinfo.isEqual("CHT_V_SND","Y"),ivChtVSound);
		checkSet(setinfo.isEqual("CHT_V_VIB","Y"),ivChtVVibe);
		checkSet(setinfo.isEqual("CHT_N_SND","Y"),ivChtNSound);
		checkSet(setinfo.isEqual("CHT_N_VIB","Y"),ivChtNVibe);
		
		checkSet(setinfo.isEqual("ETC_SND","Y"),ivEtcSound);
		checkSet(setinfo.isEqual("ETC_VIB","Y"),ivEtcVibe);
		
		checkSet(setinfo.isEqual("MMC_V_SND","Y"),ivMmcVSound);
		checkSet(setinfo.isEqual("MMC_V_VIB","Y"),ivMmcVVibe);
		checkSet(setinfo.isEqual("MMC_N_SND","Y"),ivMmcNSound);
		checkSet(setinfo.isEqual("MMC_N_VIB","Y"),ivMmcNVibe);
		

		
		Util.log("setinfo : "+setinfo);
		Util.log("CHT_N_VIB : "+setinfo.getAsString("CHT_N_VIB"));
		Util.log("CHT_N_SND : "+setinfo.getAsString("CHT_N_SND"));
		Util.log("CHT_N_VIB is: "+setinfo.isEqual("CHT_N_VIB", "Y"));
		Util.log("CHT_N_SND is: "+setinfo.isEqual("CHT_N_SND", "Y"));
		
		// Volume is stored as 0..100. SeekBar clamps setProgress to this range, so a stored 150
		// shows as 100.
		sbSndVol.setMax(100);

		int p = setinfo.getAsInt("SND_VOL");
		sbSndVol.setProgress(p);
		// The listener is attached only after the first setProgress, so drawing the saved volume
		// does not run onProgressChanged. That call would write to the database and trigger
		// Util.vibeRing.
		sbSndVol.setOnSeekBarChangeListener(this);
	}
	
	/**
	 * Redraws the controls whose values come from the server, reading setinfo and nmcinfo. It is
	 * called after every successful reply, so it must stay safe to repeat.
	 */
	private void setUpServerData()
	{
		Util.log("setinfo : "+setinfo);
		Util.log("CHT_N_VIB : "+setinfo.getAsString("CHT_N_VIB"));
		Util.log("CHT_N_SND : "+setinfo.getAsString("CHT_N_SND"));
		
		// 계정전체 프라이버시 설정 처리
		if(setinfo.isEqual("TLK_REV", "ALL"))
		{
			//체크상태 : 나전달,너전달,계정전체전달
			checkSet(true,ivTlkFrdMine);
			checkSet(true,ivTlkFrdYou);
			checkSet(true,ivTlkAll);
		}else
		if(setinfo.isEqual("TLK_REV", "FRD"))
		{
			//체크상태 : 나전달,너전달 
			checkSet(true,ivTlkFrdMine);
			checkSet(true,ivTlkFrdYou);
			checkSet(false,ivTlkAll);
		}else
		if(setinfo.isEqual("TLK_REV", "MINE"))
		{
			//체크상태 : 나전달 
			checkSet(true,ivTlkFrdMine);
			checkSet(false,ivTlkFrdYou);
			checkSet(false,ivTlkAll);
		}
		
		checkSet(setinfo.isEqual("ALM_FRD_BRD","Y"),ivFrdBrd);
		checkSet(setinfo.isEqual("ALM_SAT","Y"),ivSat);
		checkSet(setinfo.isEqual("ALM_NOT","Y"),ivNotice);
		checkSet(setinfo.isEqual("ALM_APP","Y"),ivApp);
		
		checkSet(nmcinfo.isEqual("ON_YN","Y"),ivOnoff);
		// The label shows the text of the code matching ON_MIN, and that entry is also marked
		// selected in onminds for the next time the picker opens.
		tvSelOnMin.setText(CodeData.getCdSt(onminds, nmcinfo.getAsString("ON_MIN")));
		CodeData.setSelected(onminds, nmcinfo.getAsString("ON_MIN"));
	}
	
	@Override
	public void OnSkyEvent(SkyEvent event) {
		event.obj.getId();
	}

	@Override
	public void invalidate() {
		// Only clears the flag; new data is fetched the next time viewSelected runs.
		isLoaded = false;
	}

	@Override
	public void viewSelected() {
		if(!isLoaded)
		{
			// The flag is set right after the request is sent, not when the reply arrives, so a
			// failed fetch is not retried until invalidate is called.
			loadFromServer();
			isLoaded=true;
		}
	}
	
	
	private void loadFromServer() {
		
		SkyDataMap p = doc.git().getBaseParam();
		
		// Without base parameters, no request can be made, so the host activity is closed instead.
		if(p==null){base.finish();return;}
		p.put("DEV_ID", doc.git().getDevId());
    	// The reply comes back in webResultCallback as action "getMyAlmSet".
    	SkyWebServiceCaller.webServiceAction(this, "maniam","getMyAlmSet", p, true);
		
	}

	@Override
	public void onClick(View v) {
		int v_id = v.getId();
		
		// Base, chat, etc and talk sound/vibe rows are toggled on the device through setLocalAlm.
		// The broadcast, sat, notice, app and TLK_REV rows go to the server, and their icons
		// change only when the reply comes back.
		if(v_id==R.id.butBaseSound)
		{
			setLocalAlm("ALM_BAS_SND",ivBaseSound);
		}else
		if(v_id==R.id.butBaseVibe)
		{
			setLocalAlm("ALM_BAS_VIB",ivBaseVibe);
			
		}else
		if(v_id==R.id.butFrdBrd)
		{
			SkyDataMap p = doc.git().getBaseParam();

			if(p==null){base.finish();return;}
			p.put("DEV_ID", doc.git().getDevId());
			// Each server toggle sends the whole setinfo on top of the base parameters, then
			// overrides the one key being flipped. setinfo itself keeps the old value until
			// webResultCallback merges "almset".
			p.putAllExceptMe(setinfo);
	    	
			if(setinfo.isEqual("ALM_FRD_BRD", "Y"))
			{
				p.put("ALM_FRD_BRD", "N");
			}else
			{
				p.put("ALM_FRD_BRD", "Y");
			}
			
	    	SkyWebServiceCaller.webServiceAction(this, "maniam","setMyAlmSet", p, true);
		}else
		if(v_id==R.id.butSat)
		{
			SkyDataMap p = doc.git().getBaseParam();

			if(p==null){base.finish();return;}
			p.put("DEV_ID", doc.git().getDevId());
			p.putAllExceptMe(setinfo);

			if(setinfo.isEqual("ALM_SAT", "Y"))
			{
				p.put("ALM_SAT", "N");
			}else
			{
				p.put("ALM_SAT", "Y");
			}
			
	    	SkyWebServiceCaller.webServiceAction(this, "maniam","setMyAlmSet", p, true);

		}else
		if(v_id==R.id.butNotice)
		{
			SkyDataMap p = doc.git().getBaseParam();

			if(p==null){base.finish();return;}
			p.put("DEV_ID", doc.git().getDevId());
			p.putAllExceptMe(setinfo);

			if(setinfo.isEqual("ALM_NOT", "Y"))
			{
				p.put("ALM_NOT", "N");
			}else
			{
				p.put("ALM_NOT", "Y");
			}
			
	    	SkyWebServiceCaller.webServiceAction(this, "maniam","setMyAlmSet", p, true);

		}else
		if(v_id==R.id.butNewApp)
		{
			SkyDataMap p = doc.git().getBaseParam();

			if(p==null){base.finish();return;}
			p.put("DEV_ID", doc.git().getDevId());
			p.putAllExceptMe(setinfo);

			if(setinfo.isEqual("ALM_APP", "Y"))
			{
				p.put("ALM_APP", "N");
			}else
			{
				p.put("ALM_APP", "Y");
			}
			
	    	SkyWebServiceCaller.webServiceAction(this, "maniam","setMyAlmSet", p, true);

		}else
		if(v_id==R.id.butTlkFrdMine)
		{
			// MINE is the lowest level, so its box cannot be cleared; the user gets a toast and no
			// request is sent.
			if(setinfo.isEqual("TLK_REV", "MINE"))
			{
				Util.toastShort(R.string.senten_set_cann_off);
				return;
			}
				
			SkyDataMap p = doc.git().getBaseParam();


			if(p==null){base.finish();return;}
			p.put("DEV_ID", doc.git().getDevId());
			p.putAllExceptMe(setinfo);
			p.put("TLK_REV", "MINE");
			
	    	SkyWebServiceCaller.webServiceAction(this, "maniam","setMyAlmSet", p, true);

		}else
		if(v_id==R.id.butTlkFrdYou)
		{
			SkyDataMap p = doc.git().getBaseParam();

			if(p==null){base.finish();return;}
			p.put("DEV_ID", doc.git().getDevId());
			p.putAllExceptMe(setinfo);
			// Clearing this box steps the level down to MINE. Checking it, from MINE or from ALL,
			// sets FRD. For example, from ALL it sends FRD, which leaves the first two boxes
			// checked and the third unchecked.
			if(setinfo.isEqual("TLK_REV", "FRD"))
			{
				p.put("TLK_REV","MINE");
			}else
			{
				p.put("TLK_REV", "FRD");
			}	
	    	SkyWebServiceCaller.webServiceAction(this, "maniam","setMyAlmSet", p, true);

		}else
		if(v_id==R.id.butTlkAll)
		{
			SkyDataMap p = doc.git().getBaseParam();

			if(p==null){base.finish();return;}
			p.put("DEV_ID", doc.git().getDevId());
			p.putAllExceptMe(setinfo);
			
			// Clearing the top box steps down to FRD rather than MINE; checking it from any other
			// level jumps straight to ALL.
			if(setinfo.isEqual("TLK_REV", "ALL"))
			{
				p.put("TLK_REV", "FRD");
			}else
			{
				p.put("TLK_REV", "ALL");
			}
	    	SkyWebServiceCaller.webServiceAction(this, "maniam","setMyAlmSet", p, true);

		}else
		if(v_id==R.id.butTlkOneVSound)
		{
			setLocalAlm("TLK_ONE_V_SND",ivTlkOneVSound);
			// The toggle is applied first, and then the pair is checked. When both sound and
			// vibration for this case end up "N", a warning toast is shown, but the change still
			// stands.
			if(setinfo.isEqual("TLK_ONE_V_SND","N") && setinfo.isEqual("TLK_ONE_V_VIB","N"))
			{
				Util.toastShort(R.string.senten_set_off_whensee);
			}
		}else
		if(v_id==R.id.butTlkOneVVibe)
		{
			setLocalAlm("TLK_ONE_V_VIB",ivTlkOneVVibe);
			if(setinfo.isEqual("TLK_ONE_V_SND","N") && setinfo.isEqual("TLK_ONE_V_VIB","N"))
			{
				Util.toastShort(R.string.senten_set_off_whensee);
			}
		}else
		if(v_id==R.id.butTlkOneNSound)
		{
			setLocalAlm("TLK_ONE_N_SND",ivTlkOneNSound);
			if(setinfo.isEqual("TLK_ONE_N_SND","N") && setinfo.isEqual("TLK_ONE_N_VIB","N"))
			{
				Util.toastShort(R.string.senten_set_off_whennosee);
			}
		}else
		if(v_id==R.id.butTlkOneNVibe)
		{
			setLocalAlm("TLK_ONE_N_VIB",ivTlkOneNVibe);
			if(setinfo.isEqual("TLK_ONE_N_SND","N") && setinfo.isEqual("TLK_ONE_N_VIB","N"))
			{
				Util.toastShort(R.string.senten_set_off_whennosee);
			}
		}else
		if(v_id==R.id.butTlkMulVSound)
		{
			setLocalAlm("TLK_MUL_V_SND",ivTlkMulVSound);
			if(setinfo.isEqual("TLK_MUL_V_SND","N") && setinfo.isEqual("TLK_MUL_V_VIB","N"))
			{
				Util.toastShort(R.string.senten_set_off_whensee);
			}
		}else
		if(v_id==R.id.butTlkMulVVibe)
		{
			setLocalAlm("TLK_MUL_V_VIB",ivTlkMulVVibe);
			if(setinfo.isEqual("TLK_MUL_V_SND","N") && setinfo.isEqual("TLK_MUL_V_VIB","N"))
			{
				Util.toastShort(R.string.senten_set_off_whensee);
			}
		}else
		if(v_id==R.id.butTlkMulNSound)
		{
			setLocalAlm("TLK_MUL_N_SND",ivTlkMulNSound);
			if(setinfo.isEqual("TLK_MUL_N_SND","N") && setinfo.isEqual("TLK_MUL_N_VIB","N"))
			{
				Util.toastShort(R.string.senten_set_off_whennosee);
			}
		}else
		if(v_id==R.id.butTlkMulNVibe)
		{
			setLocalAlm("TLK_MUL_N_VIB",ivTlkMulNVibe);
			if(setinfo.isEqual("TLK_MUL_N_SND","N") && setinfo.isEqual("TLK_MUL_N_VIB","N"))
			{
				Util.toastShort(R.string.senten_set_off_whennosee);
			}
		}else
		if(v_id==R.id.butChtVSound)
		{
			setLocalAlm("CHT_V_SND",ivChtVSound);
		}else
		if(v_id==R.id.butChtVVibe)
		{
			setLocalAlm("CHT_V_VIB",ivChtVVibe);
		}else
		if(v_id==R.id.butChtNSound)
		{
			setLocalAlm("CHT_N_SND",ivChtNSound);
		}else
		if(v_id==R.id.butChtNVibe)
		{
			setLocalAlm("CHT_N_VIB",ivChtNVibe);
		}else
		if(v_id==R.id.butEtcVibe)
		{
			setLocalAlm("ETC_VIB",ivEtcVibe);
		}else
		if(v_id==R.id.butEtcSound)
		{
			setLocalAlm("ETC_SND",ivEtcSound);
		}else
		if(v_id==R.id.butOnOff)
		{
			SkyDataMap p = doc.git().getBaseParam();

			// Unlike the other server actions, only the flipped ON_YN goes on top of the base
			// parameters, and there is no null check here. The result is handled in the
			// setNmcMyAlmSet branch of webResultCallback.
			if(nmcinfo.isEqual("ON_YN", "Y"))
			{
				p.put("ON_YN", "N");
			}else
			{
				p.put("ON_YN", "Y");
			}
			
			SkyWebServiceCaller.webServiceAction(
					this, "nmc", "setNmcMyAlmSet", p, true);
		}else
		if(v_id==R.id.butMmcVSound)
		{
			// MMC keys go through setLocalNmcAlm, which flips them in my-info rather than in
			// setinfo.
			setLocalNmcAlm("MMC_V_SND",ivMmcVSound);
		}else
		if(v_id==R.id.butMmcVVibe)
		{
			setLocalNmcAlm("MMC_V_VIB",ivMmcVVibe);
		}else
		if(v_id==R.id.butMmcNSound)
		{
			setLocalNmcAlm("MMC_N_SND",ivMmcNSound);
		}else
		if(v_id==R.id.butMmcNVibe)
		{
			setLocalNmcAlm("MMC_N_VIB",ivMmcNVibe);
		}else
		if(v_id==R.id.butSelOnMin)
		{
			// The "onmin" tag comes back in the dialog's response under WHAT. onDismiss uses it to
			// know which picker closed, since this page is the dismiss listener.
			new ComboSelectDialog(base, 
					Util.getString(R.string.phase_nmc_end_rev),
					onminds,"CNT","onmin")
			.setOnDismissListener(this);
		}
		
	}
	
	/**
	 * Flips one key in setinfo; anything other than "Y", including a missing key, becomes "Y". For
	 * example, ETC_SND "N" becomes "Y" and null becomes "Y". The whole setinfo map is then written
	 * through two statements, "updateAlmSet" and "updateMmcAlmSet", and my-info is reloaded so
	 * other screens see the change.
	 */
	private void setLocalAlm(String str , ImageView iv)
	{
		if(setinfo.isEqual(str, "Y"))
		{
			setinfo.put(str, "N");
		}else
		{
			setinfo.put(str, "Y");
		}
		
		DbHelper.getInstance().excuteSql("updateAlmSet",setinfo);
		DbHelper.getInstance().excuteSql("updateMmcAlmSet",setinfo);
		doc.git().reloadMyInfo();

		Util.log(str +" : "+ setinfo.getAsString(str));
		Util.log("myinfo key : "+ doc.git().getMyInfo().getAsString(str));
		
		// The icon is redrawn from the map after writing, so it shows the new value.
		checkSet(setinfo.isEqual(str, "Y"), iv);
	}
	
	
	/**
	 * The toggle reads and changes the my-info map itself, not setinfo, and writes only
	 * "updateMmcAlmSet".
	 */
	private void setLocalNmcAlm(String str , ImageView iv)
	{
		SkyDataMap mi = doc.git().getMyInfo();
		
		if(mi.isEqual(str, "Y"))
		{
			mi.put(str, "N");
		}else
		{
			mi.put(str, "Y");
		}
		
		// The new value is copied into setinfo too. Otherwise the next server toggle, which sends
		// setinfo, would carry the old MMC value.
		setinfo.put(str, mi.getAsString(str));

		DbHelper.getInstance().excuteSql("updateMmcAlmSet",mi);
		doc.git().reloadMyInfo();
		
		checkSet(mi.isEqual(str, "Y"), iv);
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
		
	}

	@Override
	public void webResultCallback(String service, String action, int res,
			SkyDataMap result, SkyDataMap outLoad) {
		
		// Both the fetch and every server toggle return the full settings, so both are handled the
		// same way: merge and redraw. res 1 means success. A failure shows the server's ErrSt text
		// if there is one, or else a generic network error.
		if(action.equals("getMyAlmSet")||action.equals("setMyAlmSet"))
		{
			if(res==1)
			{
				SkyDataMap alm = result.getAsSkyMap("almset");
				setinfo.putAll(alm);
				
				SkyDataMap nmc = result.getAsSkyMap("nmcset");
				
				// "nmcset" may be missing from a reply; nmcinfo then keeps its previous values,
				// while setUpServerData still redraws from it.
				if(nmc!=null)nmcinfo.putAll(nmc);
				setUpServerData();
			}else
			if(result!=null&&result.checkSt("ErrSt"))
			{
				Util.toastShort(result.getAsString("ErrSt"));
			}else
			{
				Util.toastShort(R.string.err_inet_com);
			}
		}else
		if(action.equals("setNmcMyAlmSet"))
		{
			if(res==1)
			{
				// The new values come from outLoad, not from result. Only keys set there are
				// copied, so an ON_YN change leaves ON_MIN alone and the other way around.
				SkyDataMap data = outLoad;
				if(data.checkSt("ON_YN"))nmcinfo.put("ON_YN", data.getAsString("ON_YN"));
				if(data.checkSt("ON_MIN")){
					// "N" is the marker onDismiss sends when the picked code has no CD. It is
					// stored as an empty ON_MIN, which setUpServerData looks up in onminds like
					// any other code.
					if(data.isEqual("ON_MIN", "N"))
					{
						nmcinfo.put("ON_MIN","");
					}else
					{
						nmcinfo.put("ON_MIN",data.getAsString("ON_MIN"));
					}
				}
				
				setUpServerData();
			}else
			if(result!=null&&result.checkSt("ErrSt"))
			{
				Util.toastShort(result.getAsString("ErrSt"));
			}else
			{
				Util.toastShort(R.string.err_inet_com);
			}
		}
		
	}


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * Runs on every step of the slider, so dragging from 10 to 60 writes "setSndVolume" and
	 * reloads my-info once per step. The value is read back from the SeekBar rather than from
	 * progress, and Util.vibeRing(false, true) is then called each time.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
			
		int value = seekBar.getProgress();
		setinfo.put("SND_VOL",value);
		DbHelper.getInstance().excuteSql("setSndVolume", setinfo);
		doc.git().reloadMyInfo();
		
		Util.vibeRing(false, true);
			
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// do nothing
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// do nothing
		
	}

	/**
	 * Closing the on-minutes picker sends the choice to the "nmc" service. A cancelled dialog
	 * sends nothing.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		if(dialog instanceof ComboSelectDialog)
		{
			SkyDataMap result = ((ComboSelectDialog) dialog).getResponse();
			if(result.isEqual("RESULT", "CANCEL")) return;
			
			SkyDataMap selobj = result.getAsSkyMap("DATA");
			Log.d(tag, "selobj : "+ selobj);
			
			if(result.isEqual("WHAT","onmin"))
			{
				SkyDataMap p = doc.git().getBaseParam();

				// A selected row without a CD is sent as ON_MIN "N", which webResultCallback turns
				// back into an empty ON_MIN.
				if(!selobj.checkSt("CD"))
				{
					p.put("ON_MIN", "N");
				}else
				{
					p.put("ON_MIN", selobj.getAsString("CD"));
				}
				
				SkyWebServiceCaller.webServiceAction(
						this, "nmc", "setNmcMyAlmSet", p, true);

			}
			
		}
		
	}

}
