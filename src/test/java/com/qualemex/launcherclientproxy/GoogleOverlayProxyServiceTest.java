/*
 * Checks GoogleOverlayProxyService, which stands between the launcher and the Google app's overlay
 * service. In setup the shadow application answers a bind to the Google overlay component with a
 * binder over GoogleOverlay, a recorder of the calls that arrive, and the calling uid is set to
 * one that belongs to the launcher package. Tests reach the service as the launcher does, through
 * a LauncherOverlay proxy that marshals every call into Parcels, and they idle the main looper to
 * deliver the Google connection. The recorded calls are then compared with the expected ones,
 * covering forwarding, default answers while unconnected, caller checks and replay after a
 * connect.
 */
package com.qualemex.launcherclientproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.view.WindowManager;

import com.launcher.client.overlay.ipc.LauncherOverlay;
import com.launcher.client.overlay.ipc.LauncherOverlayCallback;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GoogleOverlayProxyServiceTest {
	/**
	 * The calling uid that setup maps to the launcher package; the tests expect other uids to be
	 * refused.
	 */
	private static final int LAUNCHER_UID = 10042;
	private static final ComponentName GOOGLE = new ComponentName("com.google.android.googlequicksearchbox", "Overlay");

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final GoogleOverlay google = new GoogleOverlay();
	private final LauncherOverlayCallback callback = new LauncherOverlayCallback.LauncherOverlayCallbackStub() {};
	private final ServiceController<GoogleOverlayProxyService> controller =
			Robolectric.buildService(GoogleOverlayProxyService.class).create();
	private final GoogleOverlayProxyService service = controller.get();

	/** The Google app's overlay service: records each call it gets. */
	private static final class GoogleOverlay extends LauncherOverlay.LauncherOverlayStub {
		/**
		 * Each entry is Arrays.toString of the method name and its arguments, the same form that
		 * call() builds, so whole lists compare as strings.
		 */
		final List<String> calls = new ArrayList<>();

		private void record(Object... call) {
			calls.add(Arrays.toString(call));
		}

		@Override public void show() { record("show"); }
		@Override public void setProgress(float progress) { record("setProgress", progress); }
		@Override public void hide() { record("hide"); }
		@Override public void attachOverlay(WindowManager.LayoutParams params, LauncherOverlayCallback callback, int options) {
			// params.x and the callback's binder stand for the arguments, so the test can see
			// which values crossed the binders.
			record("attachOverlay", params.x, callback.asBinder(), options);
		}
		@Override public void setActive(boolean active) { record("setActive", active); }
		@Override public void setMode(int mode) { record("setMode", mode); }
		@Override public void reset() { record("reset"); }
		@Override public void close() { record("close"); }
		@Override public void setOffset(int offset) { record("setOffset", offset); }
		@Override public void setInteractive(boolean interactive) { record("setInteractive", interactive); }
		/**
		 * Fixed answers let a test tell a forwarded query apart from the proxy's own default.
		 */
		@Override public String getOverlayId() { record("getOverlayId"); return "google-overlay"; }
		@Override public boolean isShowing() { record("isShowing"); return true; }
		@Override public boolean isReady() { record("isReady"); return true; }
		@Override public void openOverlay(Bundle bundle, LauncherOverlayCallback callback) {
			record("openOverlay", bundle.getString("page"), callback.asBinder());
		}
		@Override public void resume() { record("resume"); }
		@Override public void setDuration(int flags) { record("setDuration", flags); }
	}

	/** A binder of another process: no local interface, each call's Parcels handed on to the target. */
	private static IBinder remote(IBinder target) {
		// This Binder has no attached interface, so asInterface falls back to the Proxy, and every
		// call is written to Parcels and then read back by target's onTransact.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return target.transact(code, data, reply, flags);
			}
		};
	}

	private static String call(Object... call) {
		return Arrays.toString(call);
	}

	private static WindowManager.LayoutParams params(int x) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.x = x;
		return params;
	}

	private static Bundle page(String page) {
		Bundle bundle = new Bundle();
		bundle.putString("page", page);
		return bundle;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void launcherCallsAndGoogleAppAnswers() {
		// Makes the launcher's uid the caller, so the service's caller check passes unless a test
		// changes it.
		shadowOf(app.getPackageManager()).setPackagesForUid(LAUNCHER_UID, "com.qualemex.launcher");
		ShadowBinder.setCallingUid(LAUNCHER_UID);
		// Every bind to GOOGLE now gets the recorder behind a remote binder, and the connection is
		// delivered only when the main looper idles.
		shadowApp.setComponentNameAndServiceForBindService(GOOGLE, remote(google));
	}

	/** Binds as the launcher does; the Google app connects only when the main looper runs. */
	private LauncherOverlay bindAsLauncher() {
		// Wrapping the service binder in remote sends each launcher call through the service
		// side's onTransact.
		return LauncherOverlay.LauncherOverlayStub.asInterface(remote(service.onBind(new Intent())));
	}

	@Test
	public void bindReachesGoogleOverlayTwiceAndUnbindDropsBoth() {
		// The extra's value of 7 is expected to appear as v=7 in the data URI of the bind intent.
		IBinder binder = service.onBind(new Intent().putExtra("googleServiceApiVersion", 7));
		assertSame(service.getBinder(), binder);
		Intent bind = shadowApp.getNextStartedService();
		assertEquals("com.android.launcher3.WINDOW_OVERLAY", bind.getAction());
		assertEquals("com.google.android.googlequicksearchbox", bind.getPackage());
		assertEquals("app://com.qualemex.launcherclientproxy:" + Process.myUid() + "?v=7", bind.getDataString());
		// The same intent is bound a second time, which is why two connections are recorded and
		// both are unbound.
		assertEquals(bind, shadowApp.getNextStartedService());
		assertEquals(2, shadowApp.getBoundServiceConnections().size());

		controller.unbind();
		assertEquals(2, shadowApp.getUnboundServiceConnections().size());

		// The test expects the data URI from the first bind, v=7 included, even though this bind
		// lacks the extra.
		service.onBind(new Intent());
		assertEquals(bind.getData(), shadowApp.getNextStartedService().getData());
	}

	@Test
	public void launcherCallsReachGoogleAppAcrossTheBinder() throws RemoteException {
		LauncherOverlay launcher = bindAsLauncher();
		// Delivering the connection before any call means every call below must be forwarded.
		idle();
		launcher.show();
		launcher.setProgress(0.5f);
		launcher.hide();
		launcher.attachOverlay(params(3), callback, 1);
		launcher.setActive(true);
		launcher.setMode(4);
		launcher.reset();
		launcher.close();
		launcher.setOffset(6);
		launcher.setInteractive(false);
		assertEquals("google-overlay", launcher.getOverlayId());
		assertTrue(launcher.isShowing());
		assertTrue(launcher.isReady());
		launcher.openOverlay(page("feed"), callback);
		launcher.resume();
		launcher.setDuration(1);

		assertEquals(Arrays.asList(call("show"), call("setProgress", 0.5f), call("hide"),
				call("attachOverlay", 3, callback.asBinder(), 1), call("setActive", true), call("setMode", 4),
				call("reset"), call("close"), call("setOffset", 6), call("setInteractive", false),
				call("getOverlayId"), call("isShowing"), call("isReady"),
				call("openOverlay", "feed", callback.asBinder()), call("resume"), call("setDuration", 1)),
				google.calls);
	}

	@Test
	public void withNothingConnectedCallsAreDroppedWithDefaultAnswers() throws RemoteException {
		LauncherOverlay launcher = bindAsLauncher();
		launcher.show();
		// With no idle yet, nothing is connected: show is dropped, and the overlay id falls back
		// to the default locale's display name.
		assertEquals(Locale.getDefault().getDisplayName(), launcher.getOverlayId());
		assertFalse(launcher.isShowing());
		assertFalse(launcher.isReady());
		idle();
		// Idling afterwards connects Google, yet the dropped show is never replayed.
		assertEquals(Arrays.asList(), google.calls);
	}

	@Test
	public void callersThatAreNotTheLauncherAreRejected() throws RemoteException {
		// Calling the service's binder directly lets the caller check's exception reach the test
		// without a binder in between.
		ProxyILauncherOverlay proxy = (ProxyILauncherOverlay) service.onBind(new Intent());
		idle();
		shadowOf(app.getPackageManager()).setPackagesForUid(10077, "com.example.other");
		// Uid 10077 belongs to another package and 10099 to none; both must be refused.
		for (int uid : new int[] {10077, 10099}) {
			ShadowBinder.setCallingUid(uid);
			try {
				proxy.setDuration(2);
				fail();
			} catch (Exception e) {
				assertTrue(e instanceof IllegalAccessException);
			}
		}
		// The refused setDuration(2) must leave the flags at 0 and reach no overlay.
		assertEquals(0, proxy.getFlags());
		assertEquals(Arrays.asList(), google.calls);
	}

	@Test
	public void attachAndOpenMadeBeforeConnectAreReplayed() throws RemoteException {
		LauncherOverlay launcher = bindAsLauncher();
		launcher.openOverlay(page("feed"), callback);
		launcher.attachOverlay(params(3), callback, 1);
		launcher.setDuration(2);
		idle();
		// The expected replay after the connect is openOverlay, then setDuration with the stored
		// flags of 2, then attachOverlay, then close.
		assertEquals(Arrays.asList(call("openOverlay", "feed", callback.asBinder()), call("setDuration", 2),
				call("attachOverlay", 3, callback.asBinder(), 1), call("close")), google.calls);
	}

	@Test
	public void replayRules() throws RemoteException {
		LauncherOverlay launcher = bindAsLauncher();
		ProxyServiceConnection conn = service.getConn();
		launcher.attachOverlay(params(3), callback, 1);
		launcher.setActive(true);
		idle();
		// An attach followed by setActive leaves nothing to replay when the connection arrives.
		assertEquals(Arrays.asList(), google.calls);

		conn.onServiceDisconnected(GOOGLE);
		launcher.attachOverlay(params(3), callback, 1);
		launcher.openOverlay(page("feed"), callback);
		launcher.show();
		// Connecting by hand, with no looper between, replays only the open and then setDuration
		// with the flags still at 0; the attach and the show made while disconnected are not
		// forwarded.
		conn.onServiceConnected(GOOGLE, remote(google));
		assertEquals(Arrays.asList(call("openOverlay", "feed", callback.asBinder()), call("setDuration", 0)),
				google.calls);
	}

	@Test
	public void withBit2SetACallWhileUnboundBindsGoogleAgain() throws RemoteException {
		LauncherOverlay launcher = bindAsLauncher();
		idle();
		service.getConn().onServiceDisconnected(GOOGLE);
		launcher.show();
		// While disconnected, with the flags still 0, a call does not bind Google again.
		assertFalse(service.isGoogleBound());

		launcher.setDuration(2);
		assertTrue(service.isGoogleBound());
		// Flags of 2 make a call made while unbound bind Google again, which adds two more
		// connections, four in all.
		assertEquals(4, shadowApp.getBoundServiceConnections().size());
		idle();
		launcher.show();
		// Only the show made after the reconnect arrives, not the dropped one.
		assertEquals(Arrays.asList(call("show")), google.calls);
	}
}
