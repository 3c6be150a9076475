/*
 * Plays the two breathing cues, slot 0 and slot 1, plus a fixed done sound, through one shared
 * instance. queueTrack chooses for each slot either a recorded clip loaded into a SoundPool or
 * tones synthesised into an AudioTrack by TrackLoadTask. The listener gets onAllTracksReady once
 * both slots are loaded, or onTrackNotReady when one fails. startTrack plays one slot after
 * pausing everything, while stopTrack and release free the resources. The loaded, tracks and
 * streamIds arrays are indexed by slot and shared with TrackLoadTask and the load callback.
 */
package com.apps.paced.breathing.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;

import com.apps.paced.breathing.R;

public final class SoundPlayer implements SoundPool.OnLoadCompleteListener {
    private static final double[] tonesHigh = { 261.63d, 523.25d };
    private static final double[] tonesLow = { 196.0d, 392.0d };
    private static final double[] binauralLow = tonesLow;
    /**
     * Right-ear tones sit 4.5 Hz above the left ones, e.g. 261.63 and 266.13 Hz, which produces
     * the binaural offset.
     */
    private static final double[] binauralLowOffset = { binauralLow[0] + 4.5d, binauralLow[1] + 4.5d };
    private static final double[] binauralHigh = tonesHigh;
    private static final double[] binauralHighOffset = { binauralHigh[0] + 4.5d, binauralHigh[1] + 4.5d };
    private SoundDescription[] queuedSounds;
    private int[] streamIds;
    private Context context;
    private int doneStreamId;
    boolean[] loaded;
    private SoundPool pool;
    private static SoundPlayer instance;
    SoundPlayerListener listener;
    private float volume;
    AudioTrack[] tracks;

    private SoundPlayer(Context context, SoundPlayerListener listener) {
        volume = 100.0f;
        streamIds = new int[] { 0, 0 };
        queuedSounds = new SoundDescription[] { null, null };
        tracks = new AudioTrack[] { null, null };
        loaded = new boolean[] { false, false };
        this.context = context;
        this.listener = listener;
        pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // The done sound keeps its own id, separate from the slot arrays, so stopTrack never
        // unloads it.
        doneStreamId = pool.load(context, R.raw.done, 1);
        pool.setOnLoadCompleteListener(this);
    }

    /**
     * Context and listener are used only on first creation; later calls return the existing
     * instance unchanged until release clears it.
     */
    public static synchronized SoundPlayer getInstance(Context context, SoundPlayerListener listener) {
        if (instance == null) {
            instance = new SoundPlayer(context, listener);
        }
        return instance;
    }

    private void loadResource(int index, int sound, int resId) {
        // Reloads only when the slot is empty, its clip isn't loaded, or it holds a different
        // sound, so queueing the same choice twice costs nothing.
        if (isValidIndex(index) &&
                (queuedSounds[index] == null || !isStreamReady(index) || !queuedSounds[index].describes(sound))) {
            stopTrack(index);
            queuedSounds[index] = new SoundDescription(sound);
            streamIds[index] = pool.load(context, resId, 1);
        }
    }

    private void loadTones(int index, long duration, double[] left) {
        loadTones(index, duration, left, null);
    }

    private void loadTones(int index, long duration, double[] left, double[] right) {
        // Uses the same reuse rule as loadResource, but a description also has to match on
        // duration and both tone sets, so a new breathing length regenerates the tone.
        if (isValidIndex(index) &&
                (queuedSounds[index] == null || !isTrackReady(index) || !queuedSounds[index].describes(duration, left, right))) {
            stopTrack(index);
            queuedSounds[index] = new SoundDescription(duration, left, right);
            SoundGeneratorTask task = new TrackLoadTask(this, index);
            // From Honeycomb on, execute runs tasks one at a time, so the thread pool lets both
            // slots render in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SoundDescription[] { queuedSounds[index] });
            } else {
                task.execute(new SoundDescription[] { queuedSounds[index] });
            }
        }
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.length && index < queuedSounds.length;
    }

    final boolean isTrackReady(int index) {
        return isValidIndex(index) && tracks[index] != null && tracks[index].getState() != AudioTrack.STATE_UNINITIALIZED;
    }

    private boolean isStreamReady(int index) {
        return isValidIndex(index) && streamIds[index] > 0;
    }

    public final void playDone() {
        pool.play(doneStreamId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    public final void setVolume(int vol) {
        // Maps a 0–100 setting to the 0.0–1.0 gain used by both players, e.g. 50 becomes 0.5; the
        // new gain applies from the next startTrack.
        volume = vol / 100.0f;
    }

    public final void queueTrack(int index, int sound, long duration) {
        switch (sound) {
            // Slot 0 gets the higher pitch and slot 1 the lower; an index other than 0 or 1 loads
            // nothing.
            case R.string.sound_binaural:
                if (index == 0) {
                    loadTones(index, duration, binauralHigh, binauralHighOffset);
                }
                else if (index == 1) {
                    loadTones(index, duration, binauralLow, binauralLowOffset);
                }
                break;
            case R.string.sound_male:
                if (index == 0) {
                    loadResource(index, sound, R.raw.male_in);
                }
                else if (index == 1) {
                    loadResource(index, sound, R.raw.male_out);
                }
                break;
            case R.string.sound_female:
                if (index == 0) {
                    loadResource(index, sound, R.raw.female_in);
                }
                else if (index == 1) {
                    loadResource(index, sound, R.raw.female_out);
                }
                break;
            default:
                if (index == 0) {
                    loadTones(index, duration, tonesHigh);
                }
                else if (index == 1) {
                    loadTones(index, duration, tonesLow);
                }
                break;
        }
    }

    public final void pauseAll() {
        for (int index = 0; index < tracks.length; index++) {
            if (isTrackReady(index)) {
                tracks[index].pause();
            }
        }
        pool.autoPause();
    }

    public final boolean startTrack(int index) {
        // Pausing everything first means at most one cue sounds at a time.
        pauseAll();
        boolean started = true;
        if (isTrackReady(index) && loaded[index]) {
            // Rewinds the static buffer so that each start plays the tone from its beginning.
            tracks[index].reloadStaticData();
            tracks[index].setLoopPoints(0, 0, 1);
            tracks[index].setStereoVolume(volume, volume);
            tracks[index].play();
        }
        else if (!isStreamReady(index) || !loaded[index]) {
            // Neither a loaded track nor a loaded clip is available, so the caller learns that
            // nothing was played.
            started = false;
        }
        else {
            int stream = pool.play(streamIds[index], 1.0f, 1.0f, 0, 0, 1.0f);
            pool.setVolume(stream, volume, volume);
        }
        return started;
    }

    public final void stopAll() {
        for (int index = 0; index < tracks.length; index++) {
            stopTrack(index);
        }
    }

    public final void stopTrack(int index) {
        // The index must be 0 or 1, since this array is read before any bounds check. Clearing
        // loaded first makes the slot count as not ready at once.
        loaded[index] = false;
        if (isTrackReady(index)) {
            tracks[index].stop();
            tracks[index].release();
            tracks[index] = null;
        }
        if (isStreamReady(index)) {
            pool.unload(streamIds[index]);
            streamIds[index] = 0;
        }
    }

    public final void release() {
        stopAll();
        pool.release();
        // Clearing the singleton lets the next getInstance build a fresh player with a new pool.
        instance = null;
    }

    public final boolean allLoaded() {
        boolean status = true;
        // Stops at the first slot that isn't loaded.
        for (int index = 0; index < loaded.length && status; index++) {
            status &= loaded[index];
        }
        return status;
    }

    @Override
    public final void onLoadComplete(SoundPool unused, int id, int status) {
        for (int index = 0; index < streamIds.length; index++) {
            // Matches the finished sample to its slot; the done sound's id matches none, so its
            // completion is ignored.
            if (id == streamIds[index]) {
                // A status of 0 means the sample loaded.
                loaded[index] = status == 0;
                if (!loaded[index]) {
                    listener.onTrackNotReady();
                }
                else if (allLoaded()) {
                    listener.onAllTracksReady();
                }
                break;
            }
        }
    }
}
