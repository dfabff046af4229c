/*
 * Turns incoming Firebase data messages into a SkyDataMap and hands it to PushProcessor; a
 * notification body is only logged. The optional "skydata" field is URL-decoded and parsed as a
 * trans string, then the message's "what" and "badge" fields are added under SEP_WHAT and badge.
 * Token changes are forwarded to FCMIDService.
 */
package com.sky.and.net;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.PushProcessor;
import com.sky.and.util.Util;

import java.net.URLDecoder;
import java.util.Map;

public class FCMService extends FirebaseMessagingService {
	private final static String TAG="MyFirebaseMsgService";
	
	@Override
    public void onMessageReceived(RemoteMessage message) {
        //Displaying data in log
        if (message.getData().size() > 0) {
            Util.log(TAG, "Message data payload: " + message.getData());
            Map data=message.getData();
            SkyDataMap map=new SkyDataMap();
            
            // A message without skydata still reaches handleNow, holding only SEP_WHAT and badge.
            String skydata=(String)data.get("skydata");
            if(skydata!=null) {
            	// If decoding throws, the raw string is parsed as it is.
            	try { skydata=URLDecoder.decode(skydata, "UTF-8"); } catch(Exception e) {}
            	map.parseFromTransSt(skydata);
            }
            
            map.put("SEP_WHAT", data.get("what"));
            map.put("badge", data.get("badge"));
            handleNow(map);
        }
        //Getting the body
        if (message.getNotification() != null) {
            Util.log(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

	@Override
	public void onNewToken(String token) {
		FCMIDService.sendRegistrationToServer(this, token);
	}

	private void handleNow(SkyDataMap map) {
		PushProcessor.git().doProcessForGcm(map);
    }
}
