package com.elrerex.camilacabellosongs;

import android.app.Application;

/**
 * The app's start: hands the application's context to ConnectionUtils.
 */
public class SongsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ConnectionUtils.setContext(this);
	}
}
