package com.sky.and.net;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.doc;

public class FCMIDService extends FirebaseInstanceIdService {
	private final static String TAG="FCMIDService";
	
	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		sendRegistrationToServer(refreshedToken);
	}
	private void sendRegistrationToServer(String refreshedToken) {
		String devId=doc.git().getDevId();
		SkyDataMap map=new SkyDataMap();
		map.put("MNA_CD", getResources().getString(R.string.ManiaCode));
		map.put("DEV_ID", devId);
		map.put("PUT_ID", refreshedToken);
		
		SkyWebServiceCaller.webServiceAction(null, "maniam", "setPutId", map, false);
	}
}
