// A stand-in for the IronSource mediation SDK (an ad service; the SDK is not served by any reachable repository): the calls do nothing and no offer is shown.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
	public static void init(Activity activity, String appKey) {}
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
	public static boolean isOfferwallAvailable() { return false; }
	public static void showOfferwall() {}
}
