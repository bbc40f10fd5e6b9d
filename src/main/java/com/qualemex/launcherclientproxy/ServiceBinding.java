/*
 * ServiceConnection that tracks a bound flag: callers set it from bindService's result, and a
 * disconnect clears it.
 */
package com.qualemex.launcherclientproxy;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceBinding implements ServiceConnection {
	/**
	 * Does nothing here; subclasses override it.
	 */
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
	}

	public final void unbindIfBound(Service service) {
		if (bound) {
			// Unbind errors are printed and swallowed, and the bound flag is left as it was.
			try {
				service.unbindService(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public final boolean isBound() {
		return bound;
	}

	public final void setBound(boolean bound) {
		this.bound = bound;
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		bound = false;
	}

	private boolean bound;
}
