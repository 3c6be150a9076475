/*
 * Receives the volume picked in the volume dialog, taken from the seek bar's progress.
 */
package com.apps.paced.breathing.util;

public interface VolumeCallback {
	public void setVolume(int volume);
}
