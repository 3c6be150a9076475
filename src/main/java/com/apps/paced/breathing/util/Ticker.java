package com.apps.paced.breathing.util;

import android.os.Handler;

import java.util.Timer;

/**
 * Periodically posts the specified Runnable to a Handler when started
 * and stops when stop() is called. To resume the Ticker
 * after it has been stopped, use start().
 */
public final class Ticker {
	Handler handler;
	Runnable callback;
	private Timer timer;

	public Ticker(Runnable r) {
		handler = new Handler();
		callback = r;
	}

	/**
	 * Any running timer is cancelled first, so only one timer posts ticks. A cancelled Timer
	 * cannot be rescheduled, so a new one is created.
	 */
	public final void start() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		
		// Update every 16ms on newer devices and every 80ms on older ones
		timer.schedule(new TickerTask(this), 0, PacingUtils.isHoneycombOrLater() ? 16 : 80);
	}

	/**
	 * Does nothing when already stopped.
	 */
	public final void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public final boolean isRunning() {
		return timer != null;
	}
}
