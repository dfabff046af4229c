/*
 * Opens Starter as soon as it is created, then closes itself, so this activity never shows a
 * screen of its own.
 */
package com.sky.and.mania.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

public class Linker extends Activity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Linker", "OnCreate");
		Intent intent = new Intent(this, Starter.class);
		// If a Starter instance already exists, CLEAR_TOP with SINGLE_TOP reuses it and removes
		// activities above it rather than stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Finishing keeps this activity out of the back stack.
		finish();
	}
}
