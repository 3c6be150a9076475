/*
 * Installs a freshly synthesised tone into its SoundPlayer slot on the main thread, first freeing
 * whatever the slot held. It then reports through the listener whether that slot, or every slot,
 * is ready.
 */
package com.apps.paced.breathing.sound;

import android.media.AudioTrack;

final class TrackLoadTask extends SoundGeneratorTask {
    private SoundPlayer player;
    private int index;

    TrackLoadTask(SoundPlayer player, int index) {
        this.player = player;
        this.index = index;
    }

    @Override
    protected final void onPostExecute(Object track) {
        player.stopTrack(index);
        player.tracks[index] = (AudioTrack) track;
        player.loaded[index] = player.isTrackReady(index);
        if (!player.loaded[index]) {
            player.listener.onTrackNotReady();
        }
        else if (player.allLoaded()) {
            player.listener.onAllTracksReady();
        }
    }
}
