/*
 * Sends a new Firebase messaging token to both the local database and the server. onTokenRefresh
 * gets the current token and passes it to sendRegistrationToServer, which FCMService.onNewToken
 * also calls, so both token paths share one routine keyed by mania code and device id.
 */
package com.sky.and.net;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;

public class FCMIDService extends FirebaseInstanceIdService {
	private final static String TAG="FCMIDService";
	
	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		sendRegistrationToServer(this, refreshedToken);
	}
	static void sendRegistrationToServer(Context ctx, String refreshedToken) {
		String devId=doc.git().getDevId();
		SkyDataMap map=new SkyDataMap();
		map.put("MNA_CD", ctx.getResources().getString(R.string.ManiaCode));
		map.put("DEV_ID", devId);
		map.put("PUT_ID", refreshedToken);
		DbHelper.getInstance().excuteSql("updatePutId", map, true);
		
		// A null callback and popup false make this a background call with no wait popup and no
		// result delivered.
		SkyWebServiceCaller.webServiceAction(null, "maniam", "setPutId", map, false);
	}
}
