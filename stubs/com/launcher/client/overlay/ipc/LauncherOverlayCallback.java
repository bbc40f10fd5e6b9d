// Stand-in for the launcher client's overlay callback interface (outside code that no registry here
// serves), written for this app.
package com.launcher.client.overlay.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The launcher's callback handed on with attachOverlay and openOverlay. This app calls none of its
 * methods, so it only has to cross the binder.
 */
public interface LauncherOverlayCallback extends IInterface {
	abstract class LauncherOverlayCallbackStub extends Binder implements LauncherOverlayCallback {
		static final String DESCRIPTOR = "com.launcher.client.overlay.ipc.LauncherOverlayCallback";

		public LauncherOverlayCallbackStub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * The local callback where the binder holds one, else a callback that stands for the remote binder.
		 */
		public static LauncherOverlayCallback asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof LauncherOverlayCallback) {
				return (LauncherOverlayCallback) local;
			}
			return () -> binder;
		}
	}
}
