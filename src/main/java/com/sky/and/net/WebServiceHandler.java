/*
 * Passes results that SkyWebServiceCaller's thread posts on to the callback, on this handler's
 * thread. It hides the wait popup when WAIT_YN is "Y", then passes module, id, ResultCode as an
 * int, the whole result map and PARAMETER.
 */
package com.sky.and.net;

import android.os.Handler;
import android.os.Message;

import com.sky.and.data.SkyDataMap;
import com.sky.and.util.Util;

public class WebServiceHandler extends Handler {
	private WebServiceCallback callback=null;
	
	public WebServiceHandler(SkyWebServiceCaller caller, WebServiceCallback cb) {
		callback=cb;
	}
	
	@Override
	public void handleMessage(Message msg) {
		SkyDataMap result=(SkyDataMap)msg.obj;
		String module=result.getAsString("module");
		String id=result.getAsString("id");
		if(result.isEqual("WAIT_YN", "Y")==true) Util.hideWaitPopup();
		
		int code=result.getAsInt("ResultCode");
		SkyDataMap param=(SkyDataMap)result.get("PARAMETER");
		if(callback!=null) callback.webResultCallback(module, id, code, result, param);
	}
}
