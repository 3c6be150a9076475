/*
 * Exercises SoundPlayer's track slots. queueTrack prepares a sound for a slot, the listener's
 * onAllTracksReady reports are counted, and startTrack plays a slot once it is ready. The tests
 * check when a queued sound reuses the slot's existing track and when the sound is prepared again.
 */
package com.apps.paced.breathing.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import com.apps.paced.breathing.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    /**
     * Number of onAllTracksReady reports so far; awaitReady waits on it.
     */
    private int ready;
    private SoundPlayer player;

    @Before
    public void setUp() {
        player = SoundPlayer.getInstance(RuntimeEnvironment.getApplication(), new SoundPlayerListener() {
            @Override
            public void onAllTracksReady() {
                ready++;
            }

            @Override
            public void onTrackNotReady() {
            }
        });
    }

    @After
    public void tearDown() {
        player.release();
    }

    /** Runs the main looper until the number of ready reports reaches the count. */
    private void awaitReady(int count) throws InterruptedException {
        // Idles the main looper in 10 ms steps and also sleeps, so both looper tasks and real time
        // move on, and gives up after 10 s. The exact-count assertion also fails if an extra
        // report arrived.
        long end = System.currentTimeMillis() + 10000;
        while (ready < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertEquals(count, ready);
    }

    @Test
    public void matchingToneIsReusedAndOtherToneMadeAgain() throws InterruptedException {
        player.queueTrack(0, R.string.sound_normal, 3000);
        player.queueTrack(1, R.string.sound_normal, 3000);
        // Queuing both slots before waiting gives a single ready report for the pair.
        awaitReady(1);
        AudioTrack inhale = player.tracks[0];
        // The same tone with the same duration keeps the same AudioTrack object, so the slot can
        // start at once without another report.
        player.queueTrack(0, R.string.sound_normal, 3000);
        assertSame(inhale, player.tracks[0]);
        assertTrue(player.startTrack(0));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, inhale.getPlayState());

        // A 4000 ms tone differs from the 3000 ms one, so a new track is made and a second report
        // is awaited.
        player.queueTrack(0, R.string.sound_normal, 4000);
        awaitReady(2);
        assertNotSame(inhale, player.tracks[0]);
    }

    @Test
    public void matchingVoiceIsNotLoadedAgain() throws InterruptedException {
        player.queueTrack(0, R.string.sound_male, 0);
        player.queueTrack(1, R.string.sound_male, 0);
        awaitReady(1);
        // For a voice the duration does not matter: queuing male again with 5000 ms leaves
        // everything loaded.
        player.queueTrack(0, R.string.sound_male, 5000);
        assertTrue(player.allLoaded());
        // Switching to another voice leaves the slot unloaded, and startTrack refuses to play it.
        player.queueTrack(0, R.string.sound_female, 0);
        assertTrue(!player.allLoaded() && !player.startTrack(0));
    }
}
