/*
 * Runs for each alarm broadcast, but only when MYINFO holds a user sequence of 1 or more. It calls
 * doPutIdProcess on the calling thread. It then keeps the broadcast open with goAsync while a
 * worker thread asks the server for data since the stored check date, passes returned rooms and
 * messages to PushProcessor, and rebuilds two image caches.
 */
package com.sky.and.mania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.acts.common.BoardImageViewer;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;

/**
 * Starter 가 6시간마다 울리는 알람 (action "com.sky.and.mania.palram."+ManiaCode).
 * 놓친 대화를 서버에서 받아 두고, 푸시 아이디를 다시 확인하고, 오래된 이미지 캐시를 지운다.
 */
public class PingAlramReceiver extends BroadcastReceiver {
	private String tag = "PingAlramReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(tag, "ping alram : " + intent.getAction());

		SkyDataMap myinfo = doc.git().getMyInfo();
		// A MYINFO row without USR_SEQ gives -1 and stops here.
		if (myinfo.getAsInt("USR_SEQ") < 1)
			return;

		doc.git().doPutIdProcess();

		final Context ctx = context.getApplicationContext();
		// goAsync keeps the broadcast pending after onReceive returns. pr.finish() in finally ends
		// it on every path.
		final PendingResult pr = goAsync();
		new Thread() {
			public void run() {
				try {
					SkyDataMap param = doc.git().getBaseParam();
					param.put("CHK_DAT", doc.git().getChkDat());
					SkyDataMap res = SkyWebServiceCaller.callSyncWebService("maniam", "getChkDatas", param);
					// Only ResultCode 1 writes talk data; the caches are still rebuilt otherwise.
					// Any exception skips the remaining steps and is logged.
					if (res.getAsInt("ResultCode") == 1) {
						SkyDataList data_tlklist = res.getAsSkyList("tlklist");
						SkyDataList data_cntlist = res.getAsSkyList("tlkcntlist");
						PushProcessor.git().processTlkDataToDb(res.getAsString("CHK_DAT"), data_tlklist, data_cntlist);
					}

					ChangImgLoader.generateCache(ctx);
					BoardImageViewer.generateCache(ctx);
				} catch (Exception e) {
					Log.d(tag, "ping alram : " + e.getMessage());
				} finally {
					if (pr != null) pr.finish();
				}
			}
		}.start();
	}
}
