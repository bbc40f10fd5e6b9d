/*
 * Closes itself as soon as it is created, without ever setting any content.
 */
package com.qualemex.launcherclientproxy;

import android.app.Activity;
import android.os.Bundle;

public final class BlankActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
