/*
 * Shows a list of suggested apps fetched from the "maniam" web service, and on a row tap starts
 * the app or opens its page, then reports what happened. The constructor inflates the layout and
 * registers this page as the adapter's listener, so row taps arrive in OnSkyEvent. Each
 * viewSelected clears stored "APP" alarms and app notifications, and requests getAppList only when
 * isLoaded is false. webResultCallback then filters the returned list and hands it to the adapter.
 * invalidate and invalidateList reset isLoaded so the next selection reloads.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.OnSkyListener;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.PageFragmentInterface;
import com.sky.and.mania.PushProcessor;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class pageSuggestApp extends PageFragmentInterface implements View.OnClickListener
													,OnSkyListener{

	private AppListAdapter adapter = null;
	
	private String tag = "pageSuggestApp";
	
	private View myView = null;
	private ListView lstMain = null;

	/**
	 * Becomes true as soon as the request is sent, not when the reply arrives, so a failed load is
	 * not requested again until invalidate or invalidateList resets it.
	 */
	private boolean isLoaded = false;
	
	public pageSuggestApp(Suggest b) {
		super();
		base = b;
		
		setUpLayout();
	}

	private void setUpLayout(){
		myView = LayoutInflater.from(base).inflate(R.layout.page_suggest_app, null);
		
		lstMain = (ListView)myView.findViewById(R.id.lstMain);
		
		adapter = new AppListAdapter(base);
		lstMain.setAdapter(adapter);
		adapter.setOnSkyListener(this);
		
	}
	
	public void invalidateList(){
		isLoaded = false;
	}
	
	/**
	 * Runs on every selection, even when the list is not reloaded, so opening this page counts as
	 * having seen all app alerts.
	 */
	private void setUpData(){
		
		SkyDataMap map = new SkyDataMap();
	 	map.put("SEP_KEY", "APP");
	 	DbHelper.getInstance().excuteSql("deleteBasAlm_Sepkey", map);
	 	PushProcessor.git().clearAppNoti();
	}
	
	
	@Override
	public void OnSkyEvent(SkyEvent event) {
		if(event.obj.getId() == R.id.lstMain){
			SkyDataMap map = (SkyDataMap)adapter.getItem(event.intValue);
			if(((View)event.objValue).getId() == R.id.layRow){
				// The log parameters are the base parameters plus APP_SEQ, and EXE or GO records
				// whether the installed app was started or a page was opened.
				SkyDataMap bMap = doc.git().getBaseParam();
				bMap.put("APP_SEQ", map.getAsString("APP_SEQ"));
				
				// launch the app if installed, otherwise open its web or market page
				if(map.checkSt("AND_ID")){
					Intent intent = doc.getApplication().getPackageManager()
							        	.getLaunchIntentForPackage(map.getAsString("AND_ID"));
	            	if(intent != null){
	            		getContext().startActivity(intent);
	            		bMap.put("EXE", "Y");
	            	}else{
	            		intent = new Intent(Intent.ACTION_VIEW);
	            		if(map.checkSt("WEB_URL"))
	            			intent.setData(Uri.parse(map.getAsString("WEB_URL")));
	            		else
	            			intent.setData(Uri.parse("market://details?id=" + map.getAsString("AND_ID")));
	            		
	            		getContext().startActivity(intent);
	            		bMap.put("GO", "Y");
	            	}
				}else{
				
					// With neither AND_ID nor WEB_URL nothing is opened, but GO is still set and
					// the log is sent.
					if(map.checkSt("WEB_URL")){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(map.getAsString("WEB_URL")));
						getContext().startActivity(intent);
					}
					bMap.put("GO", "Y");
				}
				
				SkyWebServiceCaller.webServiceAction(this
						,"maniam"
						,"sendAppLog"
						,bMap
						,false);
				return;
			}
		}
	}

	
	@Override
	public void invalidate() {
		isLoaded = false;
	}

	@Override
	public void viewSelected() {
		setUpData();
		// A first selection loads the list; later selections reuse it until an invalidate call
		// clears the flag.
		if(!isLoaded){
			adapter.removeAll();
			loadFromServer();
			isLoaded = true;
		}
	}

	@Override
	public View getFragmentView() {
		return myView;
	}

	@Override
	public void destroyFragmentView() {
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}


	private void loadFromServer(){
		SkyWebServiceCaller.webServiceAction(this
				,"maniam"
				,"getAppList"
				,doc.git().getBaseParam()
				,true);
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
		
	}
	
	
	@Override
	public void webResultCallback(String service, String method, int result, SkyDataMap mapData ,SkyDataMap extraData) {
		
		if(method.equals("getAppList")){
			if(result == 1){
				SkyDataList list = mapData.getAsSkyList("list");
				
				// leave this app itself out of the suggestions
				String pkgName = getContext().getPackageName();
				// Walks backwards so that removing index i does not shift entries that have not
				// been checked yet.
				for(int i = list.size() - 1; i >= 0; i--){
					SkyDataMap map = list.getAsMap(i);
					if(map.isEqual("AND_ID", pkgName))
						list.remove(i);
				}
				
				adapter.setList(list);
				
			}else{
				// Shows the server's ErrSt text when the reply has one, otherwise the generic
				// network error message.
				if(mapData != null && mapData.checkSt("ErrSt"))
					Util.toastShort(mapData.getAsString("ErrSt"));
				else
					Util.toastShort(R.string.err_inet_com);
			}
		}
	}
	
}
