/*
 * Plays fixed vibration patterns through the system Vibrator service. Each play method cancels the
 * current vibration first and then plays its pattern once, because repeat index -1 means no
 * repeat. hasVibrator reports true on versions before Honeycomb, where Vibrator.hasVibrator is not
 * available.
 */
package com.apps.paced.breathing.util;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

/**
 * Wraps Android's Vibrator API and plays a few fixed vibration patterns.
 */
public final class VibrationHelper {
	/**
	 * Patterns alternate off and on durations in milliseconds, starting with the delay; here there
	 * is no delay, then a 75 ms buzz.
	 */
	private static final long[] shortPattern = {0, 75};
	private static final long[] longPattern = {0, 150};
	/**
	 * Buzzes for 75 ms, pauses for 150 ms, then buzzes for 75 ms.
	 */
	private static final long[] doublePattern = {0, 75, 150, 75};
	private static final long[] longBuzzPattern = {0, 150};
	/**
	 * Three 150 ms buzzes separated by 150 ms pauses.
	 */
	private static final long[] multiPattern = {0, 150, 150, 150, 150, 150};
	private Vibrator vibrator;
	
	public VibrationHelper(Context context) {
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** Vibrates the device */
	public final void playShort() {
		vibrator.cancel();
		vibrator.vibrate(shortPattern, -1);
	}
	
	/** Vibrates the device */
	public final void playLong() {
		vibrator.cancel();
		vibrator.vibrate(longPattern, -1);
	}
	
	/** Vibrates the device */
	public final void playDouble() {
		vibrator.cancel();
		vibrator.vibrate(doublePattern, -1);
	}
	
	/** Vibrates the device */
	public final void playLongBuzz() {
		vibrator.cancel();
		vibrator.vibrate(longBuzzPattern, -1);
	}
	
	/** Vibrates the device */
	public final void playMulti() {
		vibrator.cancel();
		vibrator.vibrate(multiPattern, -1);
	}
	
	public final boolean hasVibrator() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || vibrator.hasVibrator();
	}
}
