/*
 * ServiceConnection whose connect and disconnect callbacks do nothing, for binds that need no
 * reaction to either event.
 */
package com.apps.paced.breathing.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class EmptyServiceConnection implements ServiceConnection {
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// Do nothing
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Do nothing
	}
}
