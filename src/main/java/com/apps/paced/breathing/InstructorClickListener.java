package com.apps.paced.breathing;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.apps.paced.breathing.profiles.Profile;
import com.apps.paced.breathing.util.KeepAliveService;

import java.util.Date;

/**
 * Starts and stops session depending on state
 */
final class InstructorClickListener implements View.OnClickListener {
	private MainActivity activity;

	/**
	 * @param activity MainActivity
	 */
	InstructorClickListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Stops a running session.  Otherwise, starts session by saving timestamp
	 * in profile, kicking off ticker, and binds {@link KeepAliveService}.
	 * @param view Start button
	 */
	@Override
	public final void onClick(View view) {
		// Taps are ignored while the duration picker is open.
		if (!activity.isDurationPickerShown()) {
			if (!activity.ticker.isRunning()) {
				// This is released in stopSession; both run only on a ticker state change, so they
				// stay paired.
				activity.wakeLock.acquire();
				Profile currentProfile = activity.getCurrentProfile();
				activity.showGlobalMessage();
				activity.hideDurationPicker();
				activity.stopPulseAnimation();
				activity.instructorText.setText(R.string.inhale);
				// The same timestamp anchors the session and the first cycle. A nonzero startTime
				// is what updateSession and queueTracks treat as a started session.
				currentProfile.startTime = currentProfile.phaseStartTime = new Date().getTime();
				// The session always begins from the ramp's initial durations.
				currentProfile.inhale = currentProfile.initialInhale;
				currentProfile.holdIn = currentProfile.initialHoldIn;
				currentProfile.exhale = currentProfile.initialExhale;
				currentProfile.holdOut = currentProfile.initialHoldOut;
				activity.bindService(new Intent(activity, KeepAliveService.class), activity.keepAliveConnection, Context.BIND_AUTO_CREATE);
				activity.analytics.trackUseStart(currentProfile);
				// This warns when the timer ends before the ramp completes, for example a 600000
				// ms limit with a 900000 ms ramp.
				boolean showRampMessage = currentProfile.sessionTimeLimit > 0 && currentProfile.completionDuration > 0 && currentProfile.completionDuration > currentProfile.sessionTimeLimit;
				if (showRampMessage) {
					activity.toaster.showMessage(R.string.ramp_warning);
				}
				// The ticker starts last, after all session state is set.
				activity.ticker.start();
			} else {
				activity.stopSession(false);
			}
		}
	}
}
