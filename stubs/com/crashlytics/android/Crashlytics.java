// Stand-in for the Crashlytics kit (crash-reporting service that no registry here serves), written for this app.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting kit handed to Fabric.with.
 */
public class Crashlytics extends Kit {
}
