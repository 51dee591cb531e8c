/*
 * Keeps the application context in a static field when the app process starts, so code without its
 * own Context can reach it through getAppContext. Also builds a store page string from the package
 * name. Before onCreate runs, getAppContext returns null.
 */
package com.norranex.audio.mp3.cutter.util;

import android.app.Application;
import android.content.Context;

public class AppApplication extends Application {
	private static Context appContext;
	private static String playStoreUrl;

	@Override
	public void onCreate() {
		super.onCreate();
		AppApplication.setAppContext(getApplicationContext());
		playStoreUrl = "http://play.google.com/store/apps/details?id="
				+ appContext.getPackageName();

	}
	private void release() { }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		release();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		release();
	}
	private static void setAppContext(Context appContext) {
		AppApplication.appContext = appContext;
	}
	
	public static Context getAppContext() {
		return appContext;
	}

}
