// A stand-in for the IronSource integration check (an ad service, not served): does nothing.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;

public class IntegrationHelper {
	/**
	 * Empty here; IronSource's own version logs an integration check.
	 */
	public static void validateIntegration(Activity activity) {}
}
