/*
 * Callbacks SoundPlayer uses to report whether both cue slots are ready to play.
 */
package com.apps.paced.breathing.sound;

public interface SoundPlayerListener {
    void onAllTracksReady();
    void onTrackNotReady();
}
