/*
 * Decides whether the current binder caller belongs to the launcher package by checking every
 * package that shares the calling UID.
 */
package com.qualemex.launcherclientproxy;

import android.content.Context;
import android.os.Binder;

import kotlin.collections.ArraysKt;

public final class CallerChecker {
	// True when the calling UID owns the launcher package.
	private static final boolean hasLauncherPackage(Context context) {
		int caller = Binder.getCallingUid();
		String[] callerPackages = context.getApplicationContext().getPackageManager().getPackagesForUid(caller);
		// A UID with no packages yields null; the empty array makes the lookup below return false.
		if (callerPackages == null) {
			callerPackages = new String[0];
		}

		return ArraysKt.indexOf(callerPackages, "com.qualemex.launcher") != -1;
	}

	public static final boolean isLauncherCaller(Context context) {
		return hasLauncherPackage(context);
	}
}
