package com.apps.paced.breathing.sound;

import java.util.Arrays;

/**
 * Describes one sound that SoundPlayer holds: either a sound loaded from a resource, or tones of a
 * given duration generated for the left channel and, in stereo, the right. SoundPlayer keeps the
 * loaded track when the sound queued next matches this one.
 */
final class SoundDescription {
    private final int sound;
    private final long duration;
    private final double[] left;
    private final double[] right;

    /**
     * @param sound Sound label resource id of a sound loaded from a resource
     */
    SoundDescription(int sound) {
        this.sound = sound;
        duration = 0;
        left = null;
        right = null;
    }

    /**
     * @param duration Length of the tones in milliseconds
     * @param left Tone frequencies of the left channel
     * @param right Tone frequencies of the right channel, or null for mono
     */
    SoundDescription(long duration, double[] left, double[] right) {
        sound = 0;
        this.duration = duration;
        this.left = left;
        this.right = right;
    }

    long getDuration() {
        return duration;
    }

    double[] getLeftTones() {
        return left;
    }

    double[] getRightTones() {
        return right;
    }

    /**
     * Whether this describes the resource sound with the given label.
     */
    boolean describes(int sound) {
        return left == null && this.sound == sound;
    }

    /**
     * Whether this describes tones of the same duration and frequencies.
     */
    boolean describes(long duration, double[] left, double[] right) {
        return this.duration == duration && Arrays.equals(this.left, left) && Arrays.equals(this.right, right);
    }
}
