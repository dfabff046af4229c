/*
 * A settings page that lists the users you have blocked and lets you unblock them. The constructor
 * inflates the layout and attaches a BlockMemAdapter whose row events come back to this page. The
 * list is fetched the first time viewSelected runs after construction or after invalidate.
 * webResultCallback then fills the adapter and the count label. Tapping a row sends an unBlock
 * request for that user, and a successful unBlock loads the list again. Any failure shows the
 * server's ErrSt text if present, otherwise a generic network error toast.
 */
package com.sky.and.mania.acts.talk;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageBlock extends PageFragmentInterface implements View.OnClickListener , OnSkyListener{
	private String tag = "pageBlock";
	private final static int ACT_BRD_VIEW = 100023;
	
	private View myView = null;
	/* 
	 * 레이아웃 참조 변수들
	 * */
	private TextView tvBlock = null;
	private ListView lstMain = null;
	private BlockMemAdapter adapter = null;
	
	public pageBlock(CommonActivity base){
		this.base = base;
		setUpLayout();
	}
	
	private void setUpLayout(){
		myView = LayoutInflater.from(base).inflate(R.layout.page_setting_block, null);
		
		tvBlock = (TextView)myView.findViewById(R.id.tvBlock);
		lstMain = (ListView)myView.findViewById(R.id.lstMain);

		adapter = new BlockMemAdapter(base);
		lstMain.setAdapter(adapter);
		// Registering the page as the adapter's listener routes row taps into OnSkyEvent.
		adapter.setOnSkyListener(this);
	}
	
	private void setUpData(){
		
	}
	
	/**
	 * Guards viewSelected so the list is fetched only once per invalidate.
	 */
	private boolean isLoaded = false;
	@Override
	public void invalidate() {
		isLoaded = false;
	}
	
	@Override
	public void viewSelected() {
		if(!isLoaded){
			loadFromServer();
			isLoaded = true;
		}
	}

	private void loadFromServer(){
		// Old rows are cleared before the request, so a reload does not show stale entries while
		// it waits for the reply.
		adapter.removeAll();
		
		SkyDataMap param = doc.git().getBaseParam();
		if(param == null) base.finish();
		// The reply comes back later in webResultCallback with method "getMyBlockList".
		SkyWebServiceCaller.webServiceAction(this, "maniam","getMyBlockList", param, true);
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.layNoti){
			
		}
	}

	@Override
	public void OnSkyEvent(SkyEvent event) {
		if(event.obj.getId() == R.id.lstMain){
			// event.intValue is the tapped row's position. A tap anywhere in the row sends
			// unBlock, whichever child view was touched.
			SkyDataMap item = (SkyDataMap)adapter.getItem(event.intValue);

			//서버로부터 정보 요청
			SkyDataMap param = doc.git().getBaseParam();
			if(param == null){
				base.finish();
				return;
			}
			// The server gets the row's USR_SEQ as TAR_SEQ, and the nickname goes along with it.
			param.put("TAR_SEQ", item.getAsString("USR_SEQ"));
			param.put("NICK", item.getAsString("NICK"));
			SkyWebServiceCaller.webServiceAction(this, "maniam","unBlock", param, true);
			
			int clickedId = ((View)event.objValue).getId();
			if(clickedId == R.id.butAct){
				
			} else if(clickedId == R.id.layUsr){
				
			}
		}
		
	}
	
	@Override
	public View getFragmentView(){ 
		return myView; 
	}

	@Override
	public void webResultCallback(String webService, String method, int result, SkyDataMap data, SkyDataMap param) {
		if(method.equals("getMyBlockList")){
			if(result == 1){
				SkyDataList list = data.getAsSkyList("list");
				
				adapter.setList(list);
				// The count is the size of the returned list. For example, 3 rows fill NUM with 3
				// in form_block_num.
				tvBlock.setText(Util.getString(R.string.form_block_num, new SkyDataMap("NUM", Integer.valueOf(list.size()))));
			} else {
				if(data != null && data.checkSt("ErrSt")){
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		} else if(method.equals("unBlock")){
			if(result == 1){
				// Reloading after a successful unblock removes that user from the list and updates
				// the count.
				loadFromServer();
				Util.toastLong(R.string.senten_proccess_done);
			} else {
				if(data != null && data.checkSt("ErrSt")){
					Util.toastShort(data.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
		}  
	}
	


	@Override
	public void destroyFragmentView() {
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	}

}
