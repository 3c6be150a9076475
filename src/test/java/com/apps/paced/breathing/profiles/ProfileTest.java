/*
 * Unit checks on Profile alone. They cover how ramped inhale and exhale durations move from
 * initial to final values over completionDuration, and where the ramp counts as in progress or
 * complete. They also cover the Parcel round trip, including parcels in an older layout that lack
 * the sound field.
 */
package com.apps.paced.breathing.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.apps.paced.breathing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void rampDurationsHoldWithinPhaseThenFollowProgress() {
        Profile profile = new Profile();
        profile.completionDuration = 120000;
        profile.startTime = 10000;
        profile.phaseStartTime = 50000;
        // The inhale phase starts at 50000 and lasts 3000 ms, so up to 52999 the duration fixed at
        // phase start holds. From 53000 it follows the ramp's progress.
        assertEquals(3000, profile.getInhaleDuration(52999));
        assertEquals(4200, profile.getInhaleDuration(53000));
        // Exhale begins after the 3000 ms inhale and 1000 ms hold, at 54000, and runs 3000 ms, so
        // its duration only changes from 57000.
        assertEquals(3000, profile.getExhaleDuration(56999));
        assertEquals(4200, profile.getExhaleDuration(57000));
        profile.completionDuration = 20000;
        // Elapsed time is 53000 − 10000 = 43000 ms, which exceeds the 20000 ms ramp, so the inhale
        // is at its end value.
        assertEquals(6000, profile.getInhaleDuration(53000));
    }

    @Test
    public void completeAndInProgressMeetAtTheEndOfTheRamp() {
        Profile profile = new Profile();
        profile.startTime = 1000;
        profile.completionDuration = 5000;
        // The ramp ends at startTime plus completionDuration, which is 6000: in progress up to
        // 5999, complete from 6000, and never both at once.
        assertTrue(profile.isInProgress(5999) && !profile.isComplete(5999));
        assertTrue(profile.isComplete(6000) && !profile.isInProgress(6000));
        // A zero ramp and an unset start time of -1 each leave the profile neither complete nor in
        // progress.
        profile.completionDuration = 0;
        assertFalse(profile.isComplete(6000) || profile.isInProgress(1000));
        profile.completionDuration = 5000;
        profile.startTime = -1;
        assertFalse(profile.isComplete(6000) || profile.isInProgress(1000));
    }

    @Test
    public void parcelKeepsFieldsAndDerivesSoundOfOldParcels() {
        Profile profile = new Profile();
        profile.finalExhale = 7700;
        profile.keepScreenOn = true;
        profile.soundResId = R.string.sound_male;
        Parcel parcel = Parcel.obtain();
        profile.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Profile copy = (Profile) Profile.CREATOR.createFromParcel(parcel);
        assertEquals(7700, copy.finalExhale);
        assertTrue(copy.keepScreenOn && !copy.vibrationEnabled);
        assertEquals(R.string.sound_male, copy.soundResId);

        // The older layout is sixteen longs and then four int flags, with no sound field. Reading
        // it must still yield a sound, here binaural from flags 1, 0, 1, 0.
        Parcel old = Parcel.obtain();
        for (int i = 0; i < 16; i++) {
            old.writeLong(1000);
        }
        for (int flag : new int[] {1, 0, 1, 0}) {
            old.writeInt(flag);
        }
        old.setDataPosition(0);
        assertEquals(R.string.sound_binaural, ((Profile) Profile.CREATOR.createFromParcel(old)).soundResId);
    }
}
