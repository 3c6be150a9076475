/*
 * Handles a tap in the delete-profile dialog: the tapped index picks a name from the array shown
 * as items, and the callback deletes that profile. Result 0 closes the dialog, and any other code
 * shows its error toast instead.
 */
package com.apps.paced.breathing.util;

import android.app.Activity;
import android.content.DialogInterface;

final class DeleteProfileClickListener implements DialogInterface.OnClickListener {
	private Activity activity;
	private ProfileCallback profileCallback;
	private String[] profileNames;
	
	DeleteProfileClickListener(ProfileCallback callback,
			String[] names, Activity context) {
		profileCallback = callback;
		profileNames = names;
		activity = context;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int result = profileCallback.deleteProfile(profileNames[which]);
		
		if (result == 0) {
			dialog.dismiss();
		} else {
			AppSettings.showErrorMessage(activity, result);
		}
	}
}
