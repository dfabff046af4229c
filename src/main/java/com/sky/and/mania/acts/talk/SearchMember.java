/*
 * Lets the user search members by a typed token and act on each result: the "searchMember" request
 * fills a MemberSearchAdapter, and the row buttons send friend, unfriend, block or unblock
 * requests. Every request goes through SkyWebServiceCaller, and its reply comes back through
 * doWebResultCallback, keyed by the same action name. On a successful relation change, the
 * returned "tar" map updates its matching row. When started with HAS_RES_YN set to "Y", the screen
 * also works as a picker and hands the chosen member back to its caller.
 */
package com.sky.and.mania.acts.talk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.common.OneMemberView;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class SearchMember extends CommonActivity {

	private ImageView hdrLeft = null;
	private TextView hdrTitle = null;
	private EditText etToken = null;
	private Button butSearch = null;
	private ListView lstMain = null;
	private MemberSearchAdapter adapter = null;
	private View layExp = null;
	/**
	 * True only when the HAS_RES_YN extra is exactly "Y". A missing extra leaves it false, because
	 * "Y".equals(null) is false. It is given to the adapter and also gates the butSelect handling
	 * in OnSkyEvent.
	 */
	private boolean isresult = false;
	private String title = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result starts as cancelled, so leaving through hdrLeft or back gives the caller
		// RESULT_CANCELED; only butSelect replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		if ("Y".equals(getIntent().getStringExtra("HAS_RES_YN")))
			isresult = true;
		title = getIntent().getStringExtra("TITLE");
		// setLayout must run before setData, because setData writes into hdrTitle, which setLayout
		// looks up.
		setLayout();
		setData();
	}
	private void setLayout(){
		setContentView(R.layout.act_member_search);

		hdrLeft = (ImageView)findViewById(R.id.hdrLeft);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		lstMain = (ListView)findViewById(R.id.lstMain);
		layExp = findViewById(R.id.layExp);
		etToken = (EditText)findViewById(R.id.etToken);
		butSearch = (Button)findViewById(R.id.butSearch);

		lstMain = (ListView)findViewById(R.id.lstMain);
		adapter = new MemberSearchAdapter(this, isresult);
		lstMain.setAdapter(adapter);
		// Clicks inside list rows reach OnSkyEvent through this listener; the header and search
		// button go to onClick instead.
		adapter.setOnSkyListener(this);

		hdrLeft.setOnClickListener(this);
		butSearch.setOnClickListener(this);
	}
	private void setData(){
		if (title != null) hdrTitle.setText(title);
	}
	@Override
	public void onClick(View v){
		int id = v.getId();
		if (id == R.id.hdrLeft){
			finish();
		}else if(id == R.id.butSearch){
			searchAct();
		}
	}
	/**
	 * Reads the token from etToken and sends it as TOKEN. When Util.checkSt rejects the text, a
	 * hint toast is shown and no request is sent.
	 */
	private void searchAct(){
		String token = etToken.getText().toString();
		if (!Util.checkSt(token)){
			Util.toastLong(R.string.inputhint_search);
			return;
		}
		SkyDataMap param = doc.git().getBaseParam();
		// Without a base parameter map no request can be built, so the screen closes.
		if (param == null) { finish(); return; }
		param.put("TOKEN", token);
		SkyWebServiceCaller.webServiceAction(this, "maniam", "searchMember", param, true);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void doPause(){
		
	}
	@Override
	public void doResume(){
		// Repeats the last search whenever doResume runs with text still in the field, so that row
		// states changed elsewhere are fetched again.
		if (Util.checkSt(etToken.getText().toString())){
			searchAct();
		}
	}
	@Override
	public void doWebResultCallback(String serviceId, String action, int result, SkyDataMap param, SkyDataMap extra) {
		// Each branch matches an action string passed to webServiceAction in this class. A result
		// of 1 means success, and other values fall into the error handling.
		if (action.equals("searchMember")){
			if (result == 1){
				SkyDataList list = param.getAsSkyList("members");
				adapter.setList(list);
				// layExp is hidden when rows exist and shown alongside a "no data" toast when the
				// list is empty.
				if (adapter.getCount() > 0){
					layExp.setVisibility(View.GONE);
				}else{
					Util.toastLong(R.string.senten_nodata);
					layExp.setVisibility(View.VISIBLE);
				}
			}else{
				// Shows the server's ErrSt text when present; otherwise, including when param is
				// null, shows a generic communication error.
				if (param == null || !param.checkSt("ErrSt"))
					Util.toastShort(R.string.err_inet_com);
				else
					Util.toastShort(param.getAsString("ErrSt"));
			}
		}else if (action.equals("doFriend")){
			if (result == 1){
				// replace
				SkyDataMap tar = param.getAsSkyMap("tar");
				// The returned tar map carries the new relation in MY_FRD_CD. It is copied into
				// FRD_CD, the key the button logic reads, and replaceInfo then updates the row.
				tar.put("FRD_CD", tar.getAsString("MY_FRD_CD"));
				Util.toastLong(R.string.senten_proccess_done);
				adapter.replaceInfo(tar);
			}else if (result == -1){
				SkyDataMap tar = param.getAsSkyMap("tar");
				Util.toastLong(R.string.senten_cannot_done);
			}else{
				if (param == null || !param.checkSt("ErrSt"))
					Util.toastShort(R.string.err_inet_com);
				else
					Util.toastShort(param.getAsString("ErrSt"));
			}
		}else if (action.equals("unFriend")){
			if (result == 1){
				// replace
				SkyDataMap tar = param.getAsSkyMap("tar");
				tar.put("FRD_CD", tar.getAsString("MY_FRD_CD"));
				Util.toastLong(R.string.senten_proccess_done);
				adapter.replaceInfo(tar);
			}else{
				if (param == null || !param.checkSt("ErrSt"))
					Util.toastShort(R.string.err_inet_com);
				else
					Util.toastShort(param.getAsString("ErrSt"));
			}
		}else if (action.equals("unBlock")){
			if (result == 1){
				// replace
				SkyDataMap tar = param.getAsSkyMap("tar");
				tar.put("FRD_CD", tar.getAsString("MY_FRD_CD"));
				Util.toastLong(R.string.senten_proccess_done);
				adapter.replaceInfo(tar);
			}else{
				if (param == null || !param.checkSt("ErrSt"))
					Util.toastShort(R.string.err_inet_com);
				else
					Util.toastShort(param.getAsString("ErrSt"));
			}
		}else if (action.equals("doBlock")){
			if (result == 1){
				// replace
				SkyDataMap tar = param.getAsSkyMap("tar");
				tar.put("FRD_CD", tar.getAsString("MY_FRD_CD"));
				Util.toastLong(R.string.senten_proccess_done);
				adapter.replaceInfo(tar);
			}else{
				if (param == null || !param.checkSt("ErrSt"))
					Util.toastShort(R.string.err_inet_com);
				else
					Util.toastShort(param.getAsString("ErrSt"));
			}
		}
	}
	@Override
	public void OnSkyEvent(SkyEvent se){
		// Only events from lstMain are handled. intValue is the row position and objValue is the
		// child view that was clicked.
		if (se.obj.getId() == R.id.lstMain){
			SkyDataMap mem = (SkyDataMap)adapter.getItem(se.intValue);
			int id = ((View)se.objValue).getId();
			// The avatar opens MyInfo for the user's own entry and OneMemberView, given USR_SEQ as
			// TAR_SEQ, for anyone else; nothing opens when isByPass is true.
			if (id == R.id.ivUsrImg && !doc.git().isByPass()){
				if (doc.git().isMe(mem)){
					Intent intent = new Intent(this, MyInfo.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}else{
					Intent intent = new Intent(this, OneMemberView.class);
					intent.putExtra("TAR_SEQ", mem.getAsString("USR_SEQ"));
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}else if (id == R.id.butFrd){
				// FRD_CD "O" or "T" sends unFriend, and any other value, including none, sends
				// doFriend. For example, a row with "B" gets doFriend.
				if (mem.isEqual("FRD_CD", "O") || mem.isEqual("FRD_CD", "T")){
					SkyDataMap param = doc.git().getBaseParam();
					if (param == null) { finish(); return; }
					param.put("TAR_SEQ", mem.getAsString("USR_SEQ"));
					SkyWebServiceCaller.webServiceAction(this, "maniam", "unFriend", param, true);
				}else{
					SkyDataMap param = doc.git().getBaseParam();
					if (param == null) { finish(); return; }
					param.put("TAR_SEQ", mem.getAsString("USR_SEQ"));
					SkyWebServiceCaller.webServiceAction(this, "maniam", "doFriend", param, true);
				}
			}else if (id == R.id.butBlock){
				// Only FRD_CD "B" sends unBlock; every other value sends doBlock.
				if (mem.isEqual("FRD_CD", "B")){
					SkyDataMap param = doc.git().getBaseParam();
					if (param == null) { finish(); return; }
					param.put("TAR_SEQ", mem.getAsString("USR_SEQ"));
					SkyWebServiceCaller.webServiceAction(this, "maniam", "unBlock", param, true);
				}else{
					SkyDataMap param = doc.git().getBaseParam();
					if (param == null) { finish(); return; }
					param.put("TAR_SEQ", mem.getAsString("USR_SEQ"));
					SkyWebServiceCaller.webServiceAction(this, "maniam", "doBlock", param, true);
				}
				
			}else if (id == R.id.butSelect){
				// Outside picker mode, the select button does nothing.
				if (!isresult) return;
				Intent intent = new Intent();
				// The member's row map is handed back serialized by toTransString under RESULT.
				intent.putExtra("RESULT", mem.toTransString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}
	@Override
	public boolean aliveOrDie(){
		return true;
	}
}
