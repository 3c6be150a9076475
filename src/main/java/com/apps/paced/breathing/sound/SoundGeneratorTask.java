package com.apps.paced.breathing.sound;

import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import com.apps.paced.breathing.util.PacingUtils;

public class SoundGeneratorTask extends AsyncTask {
    private static double[] renderTones(double[] freqs, int numSamples, int sampleRate) {
        double[] sample = new double[numSamples];
        int rampUp = (int) Math.min(numSamples * 0.45d, (int)(sampleRate * 0.50));
        int rampDown = (int) (numSamples * 0.45d);
        int numFreqs = freqs.length;
        for (int freqIndex = 0; freqIndex < numFreqs; freqIndex++) {
            double currentFreq = freqs[freqIndex];
            double frequency = sampleRate / currentFreq;
            for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {
                sample[sampleIndex] = sample[sampleIndex] + Math.sin(sampleIndex * 6.283185307179586d / frequency);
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
                sample[sampleIndex] = trackVolume * (sample[sampleIndex] / maxVal);
                if (sampleIndex < rampUp) {
                    sample[sampleIndex] = sample[sampleIndex] * Math.pow((double) sampleIndex / rampUp, 2.0d);
                }
                else if (numSamples - sampleIndex <= rampDown) {
                    sample[sampleIndex] = sample[sampleIndex] * (double) ((float) (numSamples - sampleIndex - 1) / rampDown);
                }
            }
        }
        return sample;
    }

    private AudioTrack generateTrack(android.support.v4.b.a... params) {
        double duration = params[0].a() / 1000.0d;
        int sampleRate = PacingUtils.isHoneycombOrLater() ? 22050 : 11025;
        int numSamples = (int) (duration * sampleRate);
        boolean stereo = params[0].c() != null;
        AudioTrack track = null;
        try {
            double[] left = renderTones(params[0].b(), numSamples, sampleRate);
            double[] right = null;
            if (stereo) {
                right = renderTones(params[0].c(), numSamples, sampleRate);
            }

            // 16-bit little-endian PCM, interleaved when stereo
            byte[] buffer = new byte[numSamples * (right != null ? 4 : 2)];
            for (int sample = 0; sample < numSamples; sample++) {
                short sample_left = (short) (left[sample] * 32767);
                buffer[sample * (right != null ? 4 : 2)] = (byte) sample_left;
                buffer[sample * (right != null ? 4 : 2) + 1] = (byte) (sample_left >>> 8 & 255);
                if (right != null) {
                    short sample_right = (short) (right[sample] * 32767);
                    buffer[sample * (right != null ? 4 : 2) + 2] = (byte) sample_right;
                    buffer[sample * (right != null ? 4 : 2) + 3] = (byte) (sample_right >>> 8 & 255);
                }
            }

            int trackChannelConfig = stereo ? 12 : 4;
            track = new AudioTrack(3, sampleRate, trackChannelConfig, 2, buffer.length, 0);
            track.write(buffer, 0, buffer.length);
        }
        catch (OutOfMemoryError error) {
            Log.v("SoundGeneratorTask", "Not enough memory to create sound: " + numSamples + " samples, stereo? " + stereo);
        }
        return track;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return generateTrack((android.support.v4.b.a[]) params);
    }
}
