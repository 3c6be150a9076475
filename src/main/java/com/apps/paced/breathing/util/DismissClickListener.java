/*
 * Button handler that only dismisses its dialog; AppSettings uses it for the upgrade dialog's
 * cancel button.
 */
package com.apps.paced.breathing.util;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
