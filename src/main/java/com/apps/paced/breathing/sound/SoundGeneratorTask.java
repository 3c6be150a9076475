/*
 * Synthesises a breathing-cue tone in the background and returns it as a ready-to-play static
 * AudioTrack. The first SoundDescription gives the duration and the tone frequencies for the left
 * channel and, when present, the right channel. Each channel's tones are summed, normalised and
 * faded, then packed as 16-bit PCM. When memory runs out the track is null, and TrackLoadTask then
 * treats the slot as not ready.
 */
package com.apps.paced.breathing.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import com.apps.paced.breathing.util.PacingUtils;

public class SoundGeneratorTask extends AsyncTask {
    private static double[] renderTones(double[] freqs, int numSamples, int sampleRate) {
        double[] sample = new double[numSamples];
        // Fade-in covers 45% of the sound but at most half a second. At 22050 Hz with 88200
        // samples that is min(39690, 11025) = 11025 samples. Fade-out always covers the last 45%,
        // here 39690 samples.
        int rampUp = (int) Math.min(numSamples * 0.45d, (int)(sampleRate * 0.50));
        int rampDown = (int) (numSamples * 0.45d);
        int numFreqs = freqs.length;
        for (int freqIndex = 0; freqIndex < numFreqs; freqIndex++) {
            double currentFreq = freqs[freqIndex];
            // Samples per sine period, e.g. 22050 / 261.63 ≈ 84.3 for the high tone.
            double samplesPerCycle = sampleRate / currentFreq;
            for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {
                sample[sampleIndex] = sample[sampleIndex] + Math.sin(sampleIndex * (2 * Math.PI) / samplesPerCycle);
            }
        }
        double maxVal = 0.0;
        for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {
            if (Math.abs(sample[sampleIndex]) > maxVal) maxVal = Math.abs(sample[sampleIndex]);
        }

        // normalize, then fade in quadratically and fade out linearly
        if (maxVal != 0.0) {
            for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {
                double trackVolume = 0.7d;
                // Dividing by the peak scales the loudest point to 0.7, which leaves headroom
                // below full scale.
                sample[sampleIndex] = trackVolume * (sample[sampleIndex] / maxVal);
                if (sampleIndex < rampUp) {
                    sample[sampleIndex] = sample[sampleIndex] * Math.pow((double) sampleIndex / rampUp, 2.0d);
                }
                else if (numSamples - sampleIndex <= rampDown) {
                    // The linear factor falls from (rampDown-1)/rampDown to 0 at the last sample,
                    // so the track ends in silence.
                    sample[sampleIndex] = sample[sampleIndex] * (double) ((float) (numSamples - sampleIndex - 1) / rampDown);
                }
            }
        }
        return sample;
    }

    private AudioTrack generateTrack(SoundDescription... params) {
        double duration = params[0].getDuration() / 1000.0d;
        // Older platforms get half the sample rate, which halves the buffer size.
        int sampleRate = PacingUtils.isHoneycombOrLater() ? 22050 : 11025;
        // A duration of 4000 ms at 22050 Hz gives 88200 samples.
        int numSamples = (int) (duration * sampleRate);
        boolean stereo = params[0].getRightTones() != null;
        AudioTrack track = null;
        try {
            double[] left = renderTones(params[0].getLeftTones(), numSamples, sampleRate);
            double[] right = null;
            if (stereo) {
                right = renderTones(params[0].getRightTones(), numSamples, sampleRate);
            }

            // 16-bit little-endian PCM, interleaved when stereo
            byte[] buffer = new byte[numSamples * (right != null ? 4 : 2)];
            for (int sample = 0; sample < numSamples; sample++) {
                // Scaling by Short.MAX_VALUE maps the range -0.7..0.7 to about ±22936.
                short sampleLeft = (short) (left[sample] * Short.MAX_VALUE);
                buffer[sample * (right != null ? 4 : 2)] = (byte) sampleLeft;
                buffer[sample * (right != null ? 4 : 2) + 1] = (byte) (sampleLeft >>> 8 & 255);
                if (right != null) {
                    short sampleRight = (short) (right[sample] * Short.MAX_VALUE);
                    buffer[sample * (right != null ? 4 : 2) + 2] = (byte) sampleRight;
                    buffer[sample * (right != null ? 4 : 2) + 3] = (byte) (sampleRight >>> 8 & 255);
                }
            }

            int trackChannelConfig = stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            // The buffer size equals the data length, and MODE_STATIC means the whole sound is
            // written once here and replayed from memory.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, trackChannelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, buffer.length, AudioTrack.MODE_STATIC);
            track.write(buffer, 0, buffer.length);
        }
        catch (OutOfMemoryError error) {
            Log.v("SoundGeneratorTask", "Not enough memory to create sound: " + numSamples + " samples, stereo? " + stereo);
        }
        return track;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return generateTrack((SoundDescription[]) params);
    }
}
