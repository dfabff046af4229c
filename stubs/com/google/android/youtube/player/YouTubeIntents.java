/*
 * A small working replacement of YouTubeIntents of the YouTube Android Player API (a jar that no Maven repository
 * serves): the upload intent is the YouTube app's upload action for the video, and canResolveUploadIntent says
 * whether an installed YouTube app takes it.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class YouTubeIntents {
	private static final String YOUTUBE_PACKAGE="com.google.android.youtube";
	private static final String ACTION_UPLOAD="com.google.android.youtube.intent.action.UPLOAD";

	public static boolean canResolveUploadIntent(Context context) {
		Intent intent=new Intent(ACTION_UPLOAD).setType("video/*").setPackage(YOUTUBE_PACKAGE);
		return context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()==false;
	}

	public static Intent createUploadIntent(Context context, Uri videoUri) {
		return new Intent(ACTION_UPLOAD).setDataAndType(videoUri, "video/*").setPackage(YOUTUBE_PACKAGE);
	}
}
