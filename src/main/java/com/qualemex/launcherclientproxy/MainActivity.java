/*
 * Entry activity that checks the version of the installed launcher package. If the version code is
 * above 52000, it opens that launcher's settings action in a new task, disables this activity and
 * finishes. Otherwise it shows a dialog asking for an update, and any button or dismissal finishes
 * the activity.
 */
package com.qualemex.launcherclientproxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public final class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			PackageInfo novaInfo = getApplicationContext().getPackageManager().getPackageInfo("com.qualemex.launcher", 0);
			if (novaInfo.versionCode > 52000) {
				Intent launchNovaIntent = new Intent("com.qualemex.launcher.ACTION_GOOGLE_NOW_SETTINGS")
						.setPackage("com.qualemex.launcher");
				launchNovaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					startActivity(launchNovaIntent);
					disableLauncherEntry();
					finish();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (PackageManager.NameNotFoundException ignored) {}
		// Reached when the package is missing, its version code is 52000 or less, or starting the
		// settings activity threw.
		new AlertDialog.Builder(this)
				.setTitle("Update Nova Launcher")
				.setMessage("Nova Launcher 5.3-beta1 or higher is required.")
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public final void onDismiss(DialogInterface it) {
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						// OK opens the download page in a viewer app; a start failure is printed
						// and the activity still finishes.
						Intent launchBetaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/beta"))
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(launchBetaIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						finish();
					}
				})
				.show();
	}

	private final void disableLauncherEntry() {
		// DONT_KILL_APP keeps the process running; once disabled, this activity cannot be started
		// again until it is re-enabled.
		ComponentName cn = new ComponentName(this, MainActivity.class);
		getApplicationContext().getPackageManager()
				.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				                            PackageManager.DONT_KILL_APP);
	}
}
