package com.apps.paced.breathing.util;

import android.widget.Toast;

/**
 * Posted by ToastHelper: cancels any toast still showing, then creates and shows a long toast from
 * ToastHelper's static context and message. The new toast is kept in the static field so the next
 * run can cancel it.
 */
final class ToastRunnable implements Runnable {
	ToastRunnable(ToastHelper service) {
		// Nothing to do here
	}

	@Override
	public final void run() {
		try {
			if (ToastHelper.toast != null) {
				ToastHelper.toast.cancel();
			}
			ToastHelper.toast = Toast.makeText(ToastHelper.context,
					ToastHelper.message, Toast.LENGTH_LONG);
			ToastHelper.toast.show();
		} catch (Exception e) {
			// Nothing to see here!
		}
	}
}
