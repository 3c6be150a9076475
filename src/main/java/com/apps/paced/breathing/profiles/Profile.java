/*
 * Holds one breathing-session profile: current, starting and final durations in milliseconds for
 * the four phases, session timing, and sound, vibration and screen options, carried through
 * Android Parcels. The Parcel constructor reads fields in the exact order writeToParcel writes
 * them, so the two must change together, and it also accepts older parcels that end before the
 * sound mode. Timing methods compare a caller-supplied current time with startTime and
 * phaseStartTime. Inhale and exhale lengths are interpolated between their initial and final
 * values by session progress.
 */
package com.apps.paced.breathing.profiles;

import android.os.Parcel;
import android.os.Parcelable;

import com.apps.paced.breathing.R;

/**
 * Parcelable representation of user profile
 */
public class Profile implements Parcelable {

    /**
     * -1 marks "not started"; the elapsed and completion checks treat any value not above 0 as
     * unset.
     */
    public long startTime = -1;
    public long phaseStartTime = -1;
    public long completionDuration = 0;
    /**
     * Two minutes in milliseconds.
     */
    public long sessionTimeLimit = 2 * 60 * 1000;
    public long initialInhale = 3000;
    public long initialHoldIn = 1000;
    public long initialExhale = 3000;
    public long initialHoldOut = 1000;
    public long inhale = 3000;
    public long holdIn = 1000;
    public long exhale = 3000;
    public long holdOut = 1000;
    public long finalInhale = 6000;
    public long finalHoldIn = 1500;
    public long finalExhale = 6000;
    public long finalHoldOut = 1500;

    public boolean vibrationEnabled = false;
    public boolean keepScreenOn = false;

    /**
     * The string resource id doubles as the sound mode: sound_off, sound_normal or sound_binaural.
     */
    public int soundResId = R.string.sound_normal;

    /**
     * Old versions of the profile only had a boolean for sound. Now there can be more than 2 states. This value is kept for
     * backward compatibility.
     */
    @Deprecated
    public boolean soundOn = true;
    @Deprecated
    public boolean binauralSound = false;

    public Profile() {
        super();
    }

    Profile(Parcel source) {
        super();
        startTime = source.readLong();
        phaseStartTime = source.readLong();
        completionDuration = source.readLong();
        sessionTimeLimit = source.readLong();
        initialInhale = source.readLong();
        initialHoldIn = source.readLong();
        initialExhale = source.readLong();
        initialHoldOut = source.readLong();
        inhale = source.readLong();
        holdIn = source.readLong();
        exhale = source.readLong();
        holdOut = source.readLong();
        finalInhale = source.readLong();
        finalHoldIn = source.readLong();
        finalExhale = source.readLong();
        finalHoldOut = source.readLong();

        // Four flags follow the longs as ints in fixed order: legacy sound, vibration, legacy
        // binaural, screen.
        boolean legacySoundOn = source.readInt() == 1;
        vibrationEnabled = source.readInt() == 1;
        boolean legacyBinauralSound = source.readInt() == 1;
        keepScreenOn = source.readInt() == 1;

        // Older parcels have no sound mode; derive it from the legacy flags
        if (source.dataAvail() > 0) {
            soundResId = source.readInt();
        } else {
            setSoundMode(legacySoundOn, legacyBinauralSound);
        }
    }

    /**
     * Calculate approximate progress through this session assuming completionDuration is not reached. We check the time into
     * next phase which requires phaseStartTime and startTime
     */
    private double getProgress() {
        // Progress is measured at the end of the current cycle: phaseStartTime 70000, startTime
        // 10000 and an 8000 cycle give 68000, which is about 0.57 of a 120000 duration. It is
        // capped at 1; with completionDuration 0 the double division gives Infinity or NaN rather
        // than throwing.
        final long currentTime = phaseStartTime + inhale + holdIn + exhale + holdOut;
        final double sessionDuration = currentTime - startTime;
        return Math.min(1, sessionDuration / (double) completionDuration);
    }

    /**
     * "No sound" takes priority over the binaural flag.
     */
    public final void setSoundMode(boolean hasSound, boolean isBinauralSound) {
        if (!hasSound) {
            soundResId = R.string.sound_off;
        } else if (isBinauralSound) {
            soundResId = R.string.sound_binaural;
        } else {
            soundResId = R.string.sound_normal;
        }
    }

    public final boolean isSoundOn() {
        return soundResId != R.string.sound_off;
    }

    /**
     * Android rebuilds Profiles from parcels through this field, which delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new ProfileCreator();

    public final boolean isComplete(long currentTime) {
        // Both this and isInProgress are false until startTime and completionDuration are
        // positive; once they are, exactly one of the two holds.
        return (currentTime - startTime >= completionDuration) && (completionDuration > 0) && (startTime > 0);
    }

    public final boolean isInProgress(long currentTime) {
        return (currentTime - startTime < completionDuration) && (completionDuration > 0) && (startTime > 0);
    }

    public final long getInhaleDuration(long currentTime) {
        // During the current cycle's inhale the current length is kept; after it, the next length
        // is interpolated, e.g. initial 3000, final 6000 and progress 0.5 give 4500.
        if (getElapsedSincePhase(currentTime) < inhale)
            return inhale;
        else {
            double progress = getProgress();
            return (long) (initialInhale + progress * (finalInhale - initialInhale));
        }
    }

    public final long getExhaleDuration(long currentTime) {
        // Past the end of this cycle's exhale the next exhale is interpolated in the same way as
        // inhale.
        if (getElapsedSincePhase(currentTime) < inhale + holdIn + exhale)
            return exhale;
        else {
            double progress = getProgress();
            return (long) (initialExhale + progress * (finalExhale - initialExhale));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final long getElapsedSinceStart(long currentTime) {
        // Returns 0 rather than a huge difference while the start is unset.
        return (startTime > 0) ? currentTime - startTime : 0;
    }

    public final long getElapsedSincePhase(long currentTime) {
        return (phaseStartTime > 0) ? currentTime - phaseStartTime : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(phaseStartTime);
        dest.writeLong(completionDuration);
        dest.writeLong(sessionTimeLimit);
        dest.writeLong(initialInhale);
        dest.writeLong(initialHoldIn);
        dest.writeLong(initialExhale);
        dest.writeLong(initialHoldOut);
        dest.writeLong(inhale);
        dest.writeLong(holdIn);
        dest.writeLong(exhale);
        dest.writeLong(holdOut);
        dest.writeLong(finalInhale);
        dest.writeLong(finalHoldIn);
        dest.writeLong(finalExhale);
        dest.writeLong(finalHoldOut);
        // The order must match the Parcel constructor. The third int is written as 0, and the
        // sound mode travels in the trailing soundResId, which readers prefer when present.
        dest.writeInt(soundOn ? 1 : 0);
        dest.writeInt(vibrationEnabled ? 1 : 0);
        dest.writeInt(0);
        dest.writeInt(keepScreenOn ? 1 : 0);
        dest.writeInt(soundResId);
    }
}
