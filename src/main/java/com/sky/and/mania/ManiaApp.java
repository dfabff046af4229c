package com.sky.and.mania;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.sky.and.data.DbHelper;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.widgets.YoutubeInfoLoader;

/**
 * The application: hands itself to doc and SkyWebServiceCaller, and sets up what the screens expect
 * before the first activity (the local database, the push handler on the main thread, the YouTube
 * thumbnail loader's context and Firebase, which a push may need before Starter runs).
 */
public class ManiaApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		doc.setApplication(this);
		SkyWebServiceCaller.setApplication(this);
		DbHelper.getInstance();
		PushProcessor.git();
		YoutubeInfoLoader.setContext(this);
		FirebaseApp.initializeApp(this);
	}
}
