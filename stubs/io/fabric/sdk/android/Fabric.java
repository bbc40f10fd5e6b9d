// Stand-in for Fabric's entry point (crash-reporting SDK that no registry here serves), written for this app.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the given kits once per process. The stand-in reports nothing anywhere; it keeps the
 * started kits so that getKit can tell which ones run.
 */
public final class Fabric {
	private static Fabric singleton;
	private final Kit[] kits;

	private Fabric(Kit[] kits) {
		this.kits = kits;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric(kits.clone());
		}
		return singleton;
	}

	public static synchronized <T extends Kit> T getKit(Class<T> type) {
		// Before with has been called this stub gives null, whereas Fabric's own getKit throws an
		// IllegalStateException.
		if (singleton != null) {
			for (Kit kit : singleton.kits) {
				if (type.isInstance(kit)) {
					return type.cast(kit);
				}
			}
		}
		return null;
	}
}
