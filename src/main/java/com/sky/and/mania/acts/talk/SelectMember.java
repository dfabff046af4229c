/*
 * Lets the user pick members to invite into the talk given by the TLK_SEQ extra. On the first
 * doResume it asks the server for "getInviteList", and the callback stores the current member
 * count and fills a MemberSelectAdapter. Tapping a row toggles its SEL_YN flag, with a cap on the
 * total. hdrRight returns all flagged rows serialized, and hdrLeft closes with RESULT_CANCELED.
 */
package com.sky.and.mania.acts.talk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.MemberSelectAdapter;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class SelectMember extends CommonActivity {

	private MemberSelectAdapter adapter;
	private View hdrLeft = null;
	private View hdrRight = null;
	private ListView lstMain = null;
	//////////////////////////////
	///////// for activity////////
	private boolean isLoaded = false;
	private int tlk_seq = 0;
	/**
	 * Holds the current member count; 2 is used until getInviteList reports JON_NUM.
	 */
	private int cur_jon_num = 2;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0 when the extra is missing, and doResume treats 0 as having no talk.
		tlk_seq = getIntent().getIntExtra("TLK_SEQ", 0);
		setResult(Activity.RESULT_CANCELED);
		setUpLayout();
		setUpData();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed so that the following getIntent call reads the new intent rather
		// than the one that first started the activity.
		setIntent(intent);
		tlk_seq = getIntent().getIntExtra("TLK_SEQ", 0);
		setResult(Activity.RESULT_CANCELED);
		setUpData();
	}
	private void setUpData(){
		
	}
	@Override
	public void doResume(){
		if (tlk_seq == 0){
			Util.toastShort(R.string.senten_cannot_done);
			finish();
		}
		if (!isLoaded){
			// Clears any old rows before the server reply calls setList.
			adapter.removeAll();
			loadFromServer();
			isLoaded= true;
		}
	}
	@Override
	public void doPause(){
		
	}
	private void setUpLayout(){
		setContentView(R.layout.act_select_member);

		hdrLeft = findViewById(R.id.hdrLeft);
		hdrRight = findViewById(R.id.hdrRight);
		lstMain = (ListView)findViewById(R.id.lstMain);
		adapter = new MemberSelectAdapter(this);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);

		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
	}
	@Override
	public void OnSkyEvent(SkyEvent e){
		if (e.obj.getId() == R.id.lstMain){
			SkyDataMap mem = (SkyDataMap)adapter.getItem(e.intValue);
			int id = ((View)e.objValue).getId();
			if (id == R.id.layRow){
				if (mem.isEqual("SEL_YN", "Y"))
					mem.put("SEL_YN", "N");
				else{
					// The tap is refused when joined members plus selected rows already reach the
					// limit. For example, with a limit of 10 and 2 joined, the 8th selection
					// passes, since 10 <= 9 is false, but the 9th is blocked, since 10 <= 10.
					if (getResources().getInteger(R.integer.MAX_TALK_JOIN_NUM) <= cur_jon_num + getSelectedCount()){
						Util.toastShort(R.string.senten_cann_invite_member_more);
						return;
					}
					mem.put("SEL_YN", "Y");
				}
				// The row map was changed in place, so the adapter must be told to redraw.
				adapter.notifyDataSetChanged();
			}
		}
	}
	/*
	 * 서버 부르기 Start
	 */
	private void loadFromServer(){
		SkyDataMap param = doc.git().getBaseParam();
		if (param == null) {
			finish();
			return;
		}
		param.put("TLK_SEQ", tlk_seq);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getInviteList", param, true);
	}
	@Override
	public void onClick(View v){
		int id = v.getId();
		if (id == R.id.hdrLeft){
			finish();
		}else if (id == R.id.hdrRight){
			// Only rows with SEL_YN "Y" are copied. An empty selection still returns RESULT_OK
			// with an empty list.
			SkyDataList list = new SkyDataList();
			SkyDataList src = adapter.getSource();
			for (int i = 0; i<src.size(); i++){
				if (src.get(i).isEqual("SEL_YN", "Y"))
					list.add(src.get(i));
			}
			Intent intent = new Intent();
			intent.putExtra("RESULT", list.toTransString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	/**
	 * Counts the flagged rows again on every call, so it always matches the adapter's current
	 * source.
	 */
	private int getSelectedCount(){
		SkyDataList src = adapter.getSource();
		int ret = 0;
		for (int i = 0; i<src.size(); i++){
			if (src.get(i).isEqual("SEL_YN", "Y"))
				ret++;
		}
		return ret;
	}
	@Override
	public void doWebResultCallback(String serviceId, String action, int result, SkyDataMap param, SkyDataMap extra) {
		if (action.equals("getInviteList")){
			if (result == 1){
				// The server's JON_NUM replaces the default of 2 that the limit check uses.
				cur_jon_num = param.getAsInt("JON_NUM");
				Log.d(tag, "cur_jon_num:" + cur_jon_num);
				SkyDataList list = param.getAsSkyList("list");
				adapter.setList(list);
			}else{
				if (param == null || !param.checkSt("ErrSt"))
					Util.toastShort(R.string.err_inet_com);
				else
					Util.toastShort(param.getAsString("ErrSt"));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		
	}
	@Override
	public boolean aliveOrDie(){
		return true;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

}
