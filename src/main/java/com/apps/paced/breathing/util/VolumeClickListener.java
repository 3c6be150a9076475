/*
 * On the OK button, passes the seek bar's progress to the callback and dismisses the dialog. If
 * the layout had no seek bar, neither happens.
 */
package com.apps.paced.breathing.util;

import android.content.DialogInterface;
import android.widget.SeekBar;

final class VolumeClickListener implements DialogInterface.OnClickListener {
	private SeekBar seekBar;
	private VolumeCallback volumeCallback;
	
	VolumeClickListener(SeekBar volumeBar, VolumeCallback callback) {
		seekBar = volumeBar;
		volumeCallback = callback;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (seekBar != null) {
			volumeCallback.setVolume(seekBar.getProgress());
			dialog.dismiss();
		}
	}
}
