/*
 * Shows toasts from any thread through one shared instance. showMessage stores the text in a
 * static field and posts a ToastRunnable to a Handler created along with the first instance. The
 * runnable then reads the static context, message and toast.
 */
package com.apps.paced.breathing.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * A toast helper class.
 */
public final class ToastHelper {
	private static Handler handler;
	private static ToastHelper instance;
	/**
	 * Read only when the runnable runs, so two calls made before it runs both show the later text.
	 */
	public static String message;
	public static Context context;
	static Toast toast;
	
	private ToastHelper(Context c) {
		ToastHelper.context = c;
		handler = new Handler();
	}

	public static synchronized ToastHelper getInstance(Context c) {
		if (instance == null) {
			instance = new ToastHelper(c);
		}
		return instance;
	}
	
	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
	
	public final void showMessage(int resId) {
		// Ids of zero or less are ignored.
		if (resId > 0) {
			showMessage(context.getString(resId));
		}
	}
	
	public final void showMessage(String text) {
		if (!TextUtils.isEmpty(text)) {
			message = text;
			
			try {
				handler.post(new ToastRunnable(this));
			} catch (Exception e) {
				// Nothing to see here!
			}
		}
	}
	
	public final void release() {
		cancelToast();
		instance = null;
	}
}
