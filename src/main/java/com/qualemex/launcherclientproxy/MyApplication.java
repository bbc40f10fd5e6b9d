package com.qualemex.launcherclientproxy;

import android.app.Application;

import io.fabric.sdk.android.Kit;

public final class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Crash reporting starts here, before any component of the process runs.
		io.fabric.sdk.android.Fabric.with(this, (Kit)(new com.crashlytics.android.Crashlytics()));
	}
}
