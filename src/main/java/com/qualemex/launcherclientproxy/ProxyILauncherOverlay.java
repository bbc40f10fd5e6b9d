/*
 * Binder stub handed to the launcher that forwards each LauncherOverlay call to a delegate overlay
 * obtained from the real service. Every call first checks that the caller's UID owns the launcher
 * package. Next, if bit value 2 of the stored flags is set and the primary binding is down, it
 * asks the service to bind again. Finally it forwards the call when a delegate is connected. The
 * last openOverlay, attachOverlay and setDuration arguments are kept so ProxyServiceConnection can
 * replay them on connect. The service is held through a weak reference, so once it is collected
 * the caller check fails and rebinding is skipped.
 */
package com.qualemex.launcherclientproxy;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.WindowManager;

import com.launcher.client.overlay.ipc.LauncherOverlay;
import com.launcher.client.overlay.ipc.LauncherOverlayCallback;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class ProxyILauncherOverlay extends LauncherOverlay.LauncherOverlayStub {
	private final WeakReference<GoogleOverlayProxyService> serviceRef;
	private LauncherOverlay delegate;
	/**
	 * Arguments of the last attachOverlay, cleared by openOverlay and setActive.
	 */
	private Triple<WindowManager.LayoutParams, LauncherOverlayCallback, Integer> pendingLayout;
	/**
	 * Arguments of the last openOverlay, cleared only by setActive.
	 */
	private Pair<Bundle, LauncherOverlayCallback> pendingBundle;
	/**
	 * Value from the last setDuration; bit value 2 turns on rebinding and a close after replay.
	 */
	private int flags;

	public ProxyILauncherOverlay(GoogleOverlayProxyService proxyService) {
		super();
		this.serviceRef = new WeakReference<>(proxyService);
		this.allowedLazy = LazyKt.lazy(new AllowedCheck());
	}

	private final class AllowedCheck extends Lambda implements Function0 {
		AllowedCheck() {
			super(0);
		}

		@Override
		public Object invoke() {
			return this.check();
		}

		public final boolean check() {
			GoogleOverlayProxyService service = serviceRef.get();
			// A collected service counts as unauthorized.
			return service != null && CallerChecker.isLauncherCaller(service);
		}
	}

	public final WeakReference<GoogleOverlayProxyService> getServiceRef() {
		return serviceRef;
	}

	public final void setDelegate(LauncherOverlay overlay) {
		delegate = overlay;
	}

	public final Triple<WindowManager.LayoutParams, LauncherOverlayCallback, Integer> getPendingLayout() {
		return pendingLayout;
	}

	public final Pair<Bundle, LauncherOverlayCallback> getPendingBundle() {
		return pendingBundle;
	}

	public final int getFlags() {
		return flags;
	}

	public final void checkAuthorized() {
		if (!getAllowed()) {
			// The checked IllegalAccessException goes through sneakyThrow because the interface
			// methods declare only RemoteException.
			throw sneakyThrow(new IllegalAccessException("Rejecting LauncherClient commands from unauthorized UID"));
		}
	}

	public final void rebindIfNeeded() {
		// Example: flags 3 gives 3 & 2 = 2, so the binding is checked; flags 1 gives 0, and
		// nothing happens.
		if ((flags & 2) != 0) {
			GoogleOverlayProxyService service = serviceRef.get();
			if (service != null && !service.isGoogleBound()) {
				service.bindToGoogle();
			}
		}
	}

	@Override
	public void show() throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		// Read into a local once, so the null check and the call see the same delegate; with none,
		// the call is dropped.
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.show();
		}
	}

	@Override
	public void setProgress(float progress) throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.setProgress(progress);
		}
	}

	@Override
	public void hide() throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.hide();
		}
	}

	@Override
	public void attachOverlay(WindowManager.LayoutParams params, LauncherOverlayCallback callback, int options) throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		// Recorded even without a delegate, so the attach can be replayed on connect.
		pendingLayout = new Triple<>(params, callback, options);
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.attachOverlay(params, callback, options);
		}
	}

	@Override
	public void setActive(boolean active) throws RemoteException {
		checkAuthorized();
		// setActive drops both recorded calls, so a later connection neither reopens nor
		// reattaches.
		pendingLayout = null;
		pendingBundle = null;
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.setActive(active);
		}
	}

	@Override
	public void setMode(int mode) throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.setMode(mode);
		}
	}

	@Override
	public void reset() throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.reset();
		}
	}

	@Override
	public void close() throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.close();
		}
	}

	@Override
	public void setOffset(int offset) throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.setOffset(offset);
		}
	}

	@Override
	public void setInteractive(boolean interactive) throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.setInteractive(interactive);
		}
	}

	@Override
	public String getOverlayId() throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			String overlayId = overlay.getOverlayId();
			if (overlayId != null) {
				return overlayId;
			}
		}

		// Fallback when there is no delegate or its id is null: the default locale's display name,
		// such as English (United States).
		return Locale.getDefault().getDisplayName();
	}

	@Override
	public boolean isShowing() throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		// Without a delegate this reports false.
		return overlay != null && overlay.isShowing();
	}

	@Override
	public boolean isReady() throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		return overlay != null && overlay.isReady();
	}

	@Override
	public void openOverlay(Bundle bundle, LauncherOverlayCallback callback) throws RemoteException {
		checkAuthorized();
		// Opening replaces any recorded attach, so only the bundle is replayed on connect.
		pendingLayout = null;
		pendingBundle = new Pair<>(bundle, callback);
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.openOverlay(bundle, callback);
		}

	}

	@Override
	public void resume() throws RemoteException {
		checkAuthorized();
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.resume();
		}
	}

	@Override
	public void setDuration(int flags) throws RemoteException {
		checkAuthorized();
		// Stored before rebinding, so this call's flags already decide whether to rebind.
		this.flags = flags;
		rebindIfNeeded();
		LauncherOverlay overlay = delegate;
		if (overlay != null) {
			overlay.setDuration(flags);
		}
	}

	private final Lazy allowedLazy;

	public final boolean getAllowed() {
		// A fresh check on each call reads the UID of the transaction being served now rather than
		// a cached result.
		return new AllowedCheck().check();
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception is rethrown unchanged; the return
		// type only lets callers write throw.
		throw (T) thrown;
	}
}
