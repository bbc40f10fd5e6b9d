/*
 * Starts Crashlytics crash reporting through Fabric when the application process is created.
 */
package com.qualemex.launcherclientproxy;

import android.app.Application;

public final class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
	}
}
