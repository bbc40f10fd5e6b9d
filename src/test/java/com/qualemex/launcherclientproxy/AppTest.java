/*
 * Checks with Robolectric how the proxy app starts: the manifest's application class registering
 * crash reporting, and what MainActivity does for each state of the launcher package. At launcher
 * version 52001 the activity is expected to start the launcher's Google Now settings in a new
 * task, disable its own component and finish with no dialog. With no launcher, with version 52000,
 * or when nothing resolves the settings action, it shows an update dialog, and a button or a
 * dismissal finishes it. The helpers install the launcher before the activity starts and drive the
 * newest dialog.
 */
package com.qualemex.launcherclientproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Must run before startMainActivity so that the package is present in the shadow package
	 * manager while the activity is created.
	 */
	private void installLauncher(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.qualemex.launcher";
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private MainActivity startMainActivity() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Clicks a button of the most recent AlertDialog. It then idles the main looper, because the
	 * dialog delivers the click through a posted message, and the listener's work, such as
	 * finishing, must run before the caller asserts.
	 */
	private AlertDialog clickInUpdateDialog(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void appStartsCrashReportingFromManifest() {
		// Robolectric creates the application class that the manifest names, so this checks both
		// that the manifest names MyApplication and that its startup registered a Crashlytics kit
		// with Fabric.
		assertTrue(app instanceof MyApplication);
		assertNotNull(Fabric.getKit(Crashlytics.class));
	}

	@Test
	public void recentLauncherOpensItsGoogleNowSettingsAndHidesEntry() {
		// 52001 is the version at which the tests expect forwarding, while 52000 gets the update
		// dialog.
		installLauncher(52001);
		MainActivity activity = startMainActivity();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.qualemex.launcher.ACTION_GOOGLE_NOW_SETTINGS", started.getAction());
		assertEquals("com.qualemex.launcher", started.getPackage());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
		assertTrue(activity.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void missingLauncherAsksForUpdateAndOkOpensDownload() {
		MainActivity activity = startMainActivity();
		// With no launcher installed, OK must open the download page in a new task and finish the
		// activity.
		clickInUpdateDialog(AlertDialog.BUTTON_POSITIVE);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://downloads.example/beta", started.getDataString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherAtVersion52000OrWithoutSettingsAsksForUpdate() {
		installLauncher(52000);
		MainActivity old = startMainActivity();
		// The negative button must start nothing and still finish the activity.
		clickInUpdateDialog(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(old).getNextStartedActivity());
		assertTrue(old.isFinishing());

		// With checkActivities(true) the shadow refuses to start an intent that no installed
		// activity resolves, so the settings action fails even at 52001 and the dialog is expected
		// again.
		installLauncher(52001);
		shadowOf(app).checkActivities(true);
		MainActivity noSettings = startMainActivity();
		// A dismissal, with no button pressed, must also finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(noSettings.isFinishing());
		// Forwarding failed here, so the activity's own component must stay enabled.
		assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MainActivity.class)));
	}

	@Test
	public void blankActivityFinishesAtOnce() {
		assertTrue(Robolectric.buildActivity(BlankActivity.class).setup().get().isFinishing());
	}
}
