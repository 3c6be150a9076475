package com.apps.paced.breathing;

import com.apps.paced.breathing.util.PacingUtils;

/**
 * Runnable necessary to update breathing session time display.
 */
final class TickRunnable implements Runnable {
	private MainActivity activity;

	/**
	 * @param activity MainActivity
	 */
	TickRunnable(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Updates the session on each tick.
	 */
	@Override
	public final void run() {
		PacingUtils.shouldShowPrompt(activity.preferences.getTimeSinceInstall());
		// Phase, ramp and timer come from elapsed wall-clock time, so uneven tick spacing does not
		// shift the schedule.
		activity.updateSession();
	}
}
