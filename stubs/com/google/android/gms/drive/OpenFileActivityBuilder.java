/*
 * Stand-in for the Google Drive file picker (the Drive Android API was shut down; see Drive). The IntentSender it
 * builds opens no picker: it sends a broadcast of the app to itself that nothing receives, so no file is ever
 * picked and no result comes back.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
	public static final String EXTRA_RESPONSE_DRIVE_ID="response_drive_id";

	OpenFileActivityBuilder() {}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) { return this; }

	public IntentSender build(GoogleApiClient client) {
		Context context=client.getContext();
		Intent intent=new Intent("com.google.android.gms.drive.action.PICK_FILE").setPackage(context.getPackageName());
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
	}
}
