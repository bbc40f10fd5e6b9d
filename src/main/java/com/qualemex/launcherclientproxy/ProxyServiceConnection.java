/*
 * Primary connection to the overlay service: it sets the stub's delegate on connect and clears it
 * on disconnect. On connect it replays the recorded openOverlay, then setDuration, then
 * attachOverlay, and calls close after the attach when flag bit value 2 is set.
 */
package com.qualemex.launcherclientproxy;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.WindowManager;

import com.launcher.client.overlay.ipc.LauncherOverlay;
import com.launcher.client.overlay.ipc.LauncherOverlayCallback;
import kotlin.Pair;
import kotlin.Triple;

public final class ProxyServiceConnection extends ServiceBinding {
	private final GoogleOverlayProxyService service;
	private final ProxyILauncherOverlay overlayStub;

	public ProxyServiceConnection(GoogleOverlayProxyService service, ProxyILauncherOverlay stub) {
		this.service = service;
		this.overlayStub = stub;
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		super.onServiceDisconnected(componentName);
		// Clearing the delegate makes the stub's calls no-ops until the next connect.
		overlayStub.setDelegate(null);
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		super.onServiceConnected(componentName, iBinder);
		LauncherOverlay other = LauncherOverlay.LauncherOverlayStub.asInterface(iBinder);
		// A RemoteException ends the replay early and is ignored, while the delegate stays set.
		try {
			overlayStub.setDelegate(other);
			Pair<Bundle, LauncherOverlayCallback> openOverlayArgs = overlayStub.getPendingBundle();
			if (openOverlayArgs != null) {
				other.openOverlay(openOverlayArgs.getFirst(), openOverlayArgs.getSecond());
				// setDuration is replayed only together with a pending openOverlay.
				other.setDuration(overlayStub.getFlags());
			}

			Triple<WindowManager.LayoutParams, LauncherOverlayCallback, Integer> attachLayoutArgs = overlayStub.getPendingLayout();
			if (attachLayoutArgs != null) {
				other.attachOverlay(attachLayoutArgs.getFirst(), attachLayoutArgs.getSecond(), attachLayoutArgs.getThird());
				if ((overlayStub.getFlags() & 2) != 0) {
					other.close();
				}
			}
		} catch (RemoteException ignored) {
		}
	}
}
