/*
 * Lets the user pick up to 10 members to invite into the chat identified by CHT_SEQ and returns
 * them to the caller. The "DATA" extra must carry CHT_SEQ, or the screen closes at once with
 * RESULT_CANCELED. doResume clears the adapter and requests getChtInviteList once per intent, and
 * the reply fills the MemberSelectAdapter. Row taps arrive in OnSkyEvent and toggle each row's
 * SEL_YN. The right header button gathers the selected rows and returns them as "RESULT" with
 * RESULT_OK.
 */
package com.sky.and.mania.acts.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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

public class ChatInvite extends CommonActivity {
	
	private View   hdrLeft = null;
	private View   hdrRight = null;
	private ListView lstMain = null;
	private MemberSelectAdapter adapter;
	
	/**
	 * Makes doResume request the list only once; onNewIntent clears it so a new intent reloads.
	 */
	private boolean isLoaded = false;
	private SkyDataMap chat = new SkyDataMap();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		String chatSt = getIntent().getStringExtra("DATA");
		if(chatSt != null){
			chat.parseFromTransSt(chatSt);
		}
		
		setResult(Activity.RESULT_CANCELED);
		// Without a CHT_SEQ there is no chat to invite into, so the screen ends before any layout
		// is built.
		if(!chat.checkSt("CHT_SEQ")){
			finish();
			return;
		}
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		String chatSt = getIntent().getStringExtra("DATA");
		if(chatSt != null){
			chat.parseFromTransSt(chatSt);
		}
		
		setResult(Activity.RESULT_CANCELED);
		if(!chat.checkSt("CHT_SEQ")){
			finish();
			return;
		}
		
		isLoaded = false;
		setUpData();
	}

	@Override
	public void doPause() {
	}

	@Override
	public void doResume() {
		if(!isLoaded){
			// Old rows are removed before the request so that members from an earlier load do not
			// show while waiting.
			adapter.removeAll();
			loadFromServer();
			isLoaded = true;
		}
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	} 
	private void setUpLayout(){
		setContentView(R.layout.act_cht_invite);
		hdrLeft = findViewById(R.id.hdrLeft);
		hdrRight = findViewById(R.id.hdrRight);
		
		lstMain = (ListView)findViewById(R.id.lstMain);
		adapter = new MemberSelectAdapter(this);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
		hdrLeft.setOnClickListener(this);
		hdrRight.setOnClickListener(this);
	}

	private void setUpData(){
	}
	
	@Override
	public void OnSkyEvent(SkyEvent evt) {
		int id = evt.obj.getId();
		if(id == R.id.lstMain){
			// This local `chat` is the tapped member row, not the field. evt.intValue is its
			// position and objValue is the view that was tapped.
			SkyDataMap chat = (SkyDataMap)adapter.getItem(evt.intValue);
			int layid = ((View)evt.objValue).getId();
			if(layid == R.id.layRow){
				if(chat.isEqual("SEL_YN", "Y")){
					chat.put("SEL_YN", "N");
				}else{
					// at most 10 members can be selected
					if(10 <= getSelectedCount()){
						Util.toastShort(R.string.senten_cann_over10);
						return;
					}
					
					chat.put("SEL_YN", "Y");
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private int getSelectedCount(){
		// Walks the adapter's whole source on each call and counts the rows whose SEL_YN is "Y".
		SkyDataList list = adapter.getSource();
		int cnt = 0;
		for(int i = 0 ; i < list.size(); i++){
			SkyDataMap user = list.get(i);
			if(user.isEqual("SEL_YN", "Y")){
				cnt++;
			}
		}
		return cnt;
	}
	
	private void loadFromServer(){
		SkyDataMap wparam = doc.git().getBaseParam();
		if(wparam == null){
			finish();
			return;
		}
		wparam.put("CHT_SEQ", chat.getAsString("CHT_SEQ"));
		SkyWebServiceCaller.webServiceAction(this, "maniam", "getChtInviteList", wparam,true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.hdrLeft){
			finish();
		}else if(id == R.id.hdrRight){
			// Selected rows are copied in list order and sent back as one transport string under
			// "RESULT".
			SkyDataList list = new SkyDataList();
			SkyDataList tmp = adapter.getSource();
			
			for(int i = 0 ; i < tmp.size(); i++){
				SkyDataMap chat = tmp.get(i);
				if(chat.isEqual("SEL_YN", "Y")){
					list.add(tmp.get(i));
				}
			}
			
			Intent intent = new Intent();
			intent.putExtra("RESULT", list.toTransString());
			setResult(Activity.RESULT_OK,intent);
			finish();
		}
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void doWebResultCallback(String namespace,
			String resultOperation, int callbackKey, SkyDataMap res,
			SkyDataMap addinfo) {
		if(resultOperation.equals("getChtInviteList")){
			if(callbackKey == 1){
				// On success the reply's "list" replaces the adapter content. On failure the user
				// sees the server's ErrSt, or a generic network error.
				SkyDataList list = res.getAsSkyList("list");
				adapter.setList(list);
			}else{
				if(res != null && res.checkSt("ErrSt")){
					Util.toastShort(res.getAsString("ErrSt"));
				}else{
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	
}
