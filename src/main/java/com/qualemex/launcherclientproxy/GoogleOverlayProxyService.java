/*
 * A bound service that, when a client binds, opens its own binding to the overlay service named by
 * buildOverlayIntent. It hands the client a ProxyILauncherOverlay stub that forwards calls over
 * that binding. The stub and the primary ProxyServiceConnection are both created lazily, and
 * building the connection builds the stub first, so both share one stub. A second, plain
 * ServiceBinding binds the same intent with BIND_IMPORTANT, and onUnbind releases both bindings.
 */
package com.qualemex.launcherclientproxy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class GoogleOverlayProxyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// The client may pass an API version; without the extra, the current value (initially 5)
		// is kept.
		api = intent.getIntExtra("googleServiceApiVersion", api);
		bindToGoogle();
		return getBinder();
	}

	public final Intent buildOverlayIntent(Context context, int apiVersion) {
		return new Intent("com.android.launcher3.WINDOW_OVERLAY")
				.setPackage("com.google.android.googlequicksearchbox")
				.setData(Uri.parse("app://" + context.getPackageName() + ':' + android.os.Process.myUid())
						.buildUpon().appendQueryParameter("v", Integer.toString(apiVersion)).build());
	}

	private int api = 5;

	public final boolean bindToGoogle() {
		final Intent startIntent = buildOverlayIntent(this, api);
		// The bound flag comes from bindService's return value and is set before any connection
		// callback arrives.
		getConn().setBound(bindService(startIntent, getConn(), BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY));
		// The secondary bind is tried only after the primary bind succeeds, and its failure is
		// only logged, so the result reflects the primary bind alone.
		if (getConn().isBound()) {
			connection.setBound(bindService(startIntent, connection,
			                                Service.BIND_AUTO_CREATE | Service.BIND_IMPORTANT));
			if (!connection.isBound()) {
				Log.w("GoogleOverlayProxy", "Secondary bind to Google app failed");
			}
			return true;
		}
		Log.w("GoogleOverlayProxy", "Bind to Google app failed");
		return false;
	}

	private final ServiceBinding connection = new ServiceBinding();

	@Override
	public boolean onUnbind(Intent intent) {
		getConn().unbindIfBound(this);
		connection.unbindIfBound(this);
		return super.onUnbind(intent);
	}

	public final boolean isGoogleBound() {
		return getConn().isBound();
	}

	private final Lazy binderLazy = LazyKt.lazy(new BinderInitializer());

	private final class BinderInitializer extends Lambda implements Function0 {
		BinderInitializer() {
			super(0);
		}

		@Override
		public Object invoke() {
			return this.create();
		}

		public final ProxyILauncherOverlay create() {
			return new ProxyILauncherOverlay(GoogleOverlayProxyService.this);
		}
	}

	private final Lazy connLazy = LazyKt.lazy(new ConnInitializer());

	private final class ConnInitializer extends Lambda implements Function0 {
		ConnInitializer() {
			super(0);
		}

		@Override
		public Object invoke() {
			return this.create();
		}

		public final ProxyServiceConnection create() {
			return new ProxyServiceConnection(GoogleOverlayProxyService.this, getBinder());
		}
	}

	public final ProxyILauncherOverlay getBinder() {
		return (ProxyILauncherOverlay)binderLazy.getValue();
	}

	public final ProxyServiceConnection getConn() {
		return (ProxyServiceConnection)connLazy.getValue();
	}
}
