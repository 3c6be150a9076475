/*
 * Runnable that asks the InputMethodManager to show the soft keyboard for the given input with
 * SHOW_IMPLICIT. AppSettings posts it to the input so that it runs after the new-profile dialog is
 * shown.
 */
package com.apps.paced.breathing.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ShowKeyboardRunnable implements Runnable {
	private Activity activity;
	private EditText input;

	ShowKeyboardRunnable(Activity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public final void run() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}
}
