/*
 * Handles the new-profile dialog's button: the text in the name field goes to the callback's
 * addProfile. Result 0 closes the dialog, and any other code shows its error toast. With a null
 * field, the click does nothing.
 */
package com.apps.paced.breathing.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

final class NewProfileClickListener implements DialogInterface.OnClickListener {
	private Activity activity;
	private EditText nameInput;
	private ProfileCallback profileCallback;
	
	NewProfileClickListener(EditText input, ProfileCallback callback,
			Activity context) {
		nameInput = input;
		profileCallback = callback;
		activity = context;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (nameInput != null) {
			int result = profileCallback.addProfile(nameInput.getText().toString());
			
			if (result == 0) {
				dialog.dismiss();
			} else {
				AppSettings.showErrorMessage(activity, result);
			}
		}
	}
}
