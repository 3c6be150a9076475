package com.apps.paced.breathing.util;

import android.content.Context;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.apps.paced.breathing.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Contains useful functionality that is generally used to update UI elements.
 *
 */
public final class PacingUtils {

    /**
     * Calculates which "step" in a BPM options list corresponds to the provided rate in millis.
     */
    public static int millisToBpmIndex(final long millis, boolean isHold) {
        // Hold steps start at 0.0 s and inhale or exhale steps at 0.1 s, in 0.1 s steps below 10 s
        // and whole seconds from 10 s up. For example, 12500 ms gives 102 (hold) or 101 (breath).
        // This must stay the inverse of bpmIndexToMillis.
        final int index;
        double seconds = (double)millis / 1000.0;
        if (seconds < 10.0) {
            index = (int) Math.round((seconds - (isHold ? 0.0 : 0.1)) / 0.1);
        } else {
            index = (isHold ? 100 : 99) + (int)(seconds - 10.0);
        }
        return index;
    }

    /**
     * Calculates which "step" in the timer or ramp options list corresponds to the provided
     * duration.
     */
    public static int millisToTimerIndex(final long millis) {
        // Steps are 15 s, so 45000 ms gives 3. The cast applies to millis before the division.
        return (int) millis / 15000;
    }

    /**
     * Calculates the interval in millis associated with the provided "step" index in the BPM
     * options list.
     */
    public static long bpmIndexToMillis(final int index, boolean isHold) {
        final long millis;
        double seconds = (isHold ? 0.0 : 0.1) + (index * 0.1);
        if (seconds < 10.0) {
            millis = Math.round(seconds * 1000.0);
        } else {
            // From 10 s up, each index adds one whole second. Index 102 (hold) or 101 (breath)
            // gives 12000 ms.
            millis = (long)(((index - (isHold ? 100.0 : 99.0)) * 1.0 + 10.0) * 1000.0);
        }
        return millis;
    }

    /**
     * Calculates the duration associated with the provided "step" index in the timer or ramp
     * options list.
     */
    public static long timerIndexToMillis(final int index) {
        // 15 s per step in int arithmetic. The largest timer index, 299, gives 4,485,000 ms, well
        // inside int range.
        return index * 15000;
    }

    /**
     * Formats a BPM value.
     */
    public static String formatBpm(Context context, double breathsPerMinute) {
        // Uses the default locale, so the separator may be a comma. A value of 60 shows as "60.0".
        // DecimalFormat drops integer digits beyond three rather than widening.
        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        if (formatter instanceof DecimalFormat) {
            ((DecimalFormat) formatter).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) formatter).setMaximumFractionDigits(1);
            ((DecimalFormat) formatter).setMinimumFractionDigits(1);
            ((DecimalFormat) formatter).setMaximumIntegerDigits(3);
            ((DecimalFormat) formatter).setMinimumIntegerDigits(1);
        }

        return context.getString(R.string.bpm, formatter.format(breathsPerMinute));
    }

    /**
     * Formats a duration (of time measured in seconds).
     */
    public static String formatSeconds(Context context, long millis) {
        // Two integer digits cover the longest BPM option, 45 s. 12000 ms shows as "12.0".
        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        if (formatter instanceof DecimalFormat) {
            ((DecimalFormat) formatter).setDecimalSeparatorAlwaysShown(true);
            ((DecimalFormat) formatter).setMaximumFractionDigits(1);
            ((DecimalFormat) formatter).setMinimumFractionDigits(1);
            ((DecimalFormat) formatter).setMaximumIntegerDigits(2);
            ((DecimalFormat) formatter).setMinimumIntegerDigits(1);
        }

        return context.getString(R.string.second ,formatter.format((double) millis / 1000.0));
    }

    /**
     * Enables a URL hyperlink functionality for the provided view.
     */
    public static void enableLinkMovement(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Workaround for setting view alpha for pre-Honeycomb devices.
     */
    public static void setViewAlpha(View v, float targetAlpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setAlpha(targetAlpha);
        } else {
            // Before API 11 there is no View.setAlpha. A zero-length animation held by fillAfter
            // keeps the alpha instead, and it replaces any animation already running on the view.
            final AlphaAnimation transition = new AlphaAnimation(targetAlpha, targetAlpha);
            transition.setDuration(0);
            transition.setFillAfter(true);
            v.startAnimation(transition);
        }
    }

    /**
     * Returns whether the Android device is running API 11 or later.
     */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Gets the list of string options to present to the user to select from for the ramp down
     * option.
     */
    public static String[] getRampOptions(Context context) {
        String[] options = buildTimerLabels();
        // buildTimerLabels returns a new array, so replacing the 0 ms entry does not touch the
        // timer labels.
        options[0] = context.getString(R.string.ramp_off);
        return options;
    }

    /**
     * Gets the list of string options to present to the user to select from for the pacing
     * frequency option.
     */
    public static String[] getBpmOptions(Context context, boolean isHold) {
        // Index 134 is the last entry: 44 s for holds and 45 s for inhale and exhale.
        String[] options = new String[135];
        for (int index = 0; index < 135; index++) {
            long millis = bpmIndexToMillis(index, isHold);
            options[index] = formatSeconds(context, millis);
        }
        return options;
    }

    // Sound label IDs in the order they are offered to the user.
    private static int[] mSoundLabelIds = {
        R.string.sound_off,
        R.string.sound_normal,
        R.string.sound_binaural,
        R.string.sound_male,
        R.string.sound_female
    };

    /**
     * Gets the list of string options to present to the user to select from for the sound
     * selection option.
     */
    public static String[] getSoundLabels(Context context) {
        String[] options = new String[mSoundLabelIds.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = context.getString(mSoundLabelIds[i]);
        }

        return options;
    }

    /**
     * Gets the sound label resource ID at the provided position in the list of sound options.
     */
    public static int getSoundLabelRes(int index) {
        // Throws if given the not-found result of indexOfSoundLabel, which is the array length.
        return mSoundLabelIds[index];
    }

    /**
     * Gets the index corresponding to the position in the list of sound options that the provided
     * sound resource ID is located. Returns the length of the list if not found.
     */
    public static int indexOfSoundLabel(int soundLabelResId) {
        int i = 0;
        for (; i < mSoundLabelIds.length; ++i) {
            if (soundLabelResId == mSoundLabelIds[i]) {
                break;
            }
        }

        return i;
    }

    /**
     * Gets the list of string options to present to the user to select from for the timer
     * option.
     */
    public static String[] getTimerOptions(Context context) {
        String[] options = buildTimerLabels();
        options[0] = context.getString(R.string.timer_off);
        return options;
    }

    /**
     * Computes an array of timer options labels for each increment to the timer.
     */
    private static String[] buildTimerLabels() {
        // 300 steps of 15 s, up to 1:14:45.
        String[] timerLabels = new String[300];
        for (int i = 0; i < timerLabels.length; ++i) {
            timerLabels[i] = formatDuration(timerIndexToMillis(i));
        }

        return timerLabels;
    }

    /**
     * Converts from a time duration (measured in millseconds) to a string HH:MM:SS or MM:SS
     * (depending on whether HH is applicable).
     */
    public static String formatDuration(long millis) {
        String formatted = "";
        // Sub-second remainders are dropped. 3,725,000 ms gives "1:02:05" and 65,000 ms gives
        // "1:05". Minutes are padded only when hours are shown.
        int hours = (int)(millis / (60 * 60 * 1000));
        int remainder = (int)(millis % (60 * 60 * 1000));
        int minutes = remainder / (60 * 1000);
        remainder %= (60 * 1000);
        int seconds = remainder / 1000;

        if (hours > 0) {
            formatted += hours + ":";
            if (minutes < 10) {
                formatted += "0";
            }
        }

        formatted += minutes + ":";
        if (seconds < 10) {
            formatted += "0";
        }

        formatted += seconds;
        return formatted;
    }

    /**
     * Returns true for durations under one day. Between one and fourteen days the probability of
     * returning true falls linearly from 1 to 0, and beyond fourteen days false is returned.
     */
    public static boolean shouldShowPrompt(long timeSinceInstall) {
        // MILLIS_IN_DAY is long, so 13 and 14 times it cannot overflow.
        final long MILLIS_IN_DAY = 1000 * 3600 * 24;
        boolean show = true;

        if (timeSinceInstall >= MILLIS_IN_DAY) {
            if (timeSinceInstall > 14 * MILLIS_IN_DAY) {
                show = false;
            } else {
                double r = new Random().nextDouble();
                // At exactly one day the ratio is 0, so the method returns true. At fourteen days
                // it is 1, so it returns false. At 7.5 days it returns false about half the time.
                if (r < (timeSinceInstall - MILLIS_IN_DAY) / (double)(13 * MILLIS_IN_DAY)) {
                    show = false;
                }
            }
        }
        return show;
    }

    /**
     * Returns true if the light theme is selected, or false if the dark theme is selected.
     */
    public static boolean isLightTheme(Context context) {
        TypedValue themeId = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.theme_type, themeId, true);
        // If the attribute is missing or not a string, themeId.string is null and the dark theme
        // is reported.
        return context.getString(R.string.light_theme).equals(themeId.string);
    }
}
