/*
 * Checks PacingUtils' conversions: index to milliseconds and back for the breath, hold and timer
 * pickers, duration formatting, and the option label lists built from those indexes.
 */
package com.apps.paced.breathing.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.apps.paced.breathing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PacingUtilsTest {
    @Test
    public void indexConversionsAreInverses() {
        // Each index must come back unchanged from a round trip through milliseconds; the hold and
        // breath scales, 135 entries each, are checked separately.
        for (int index = 0; index < 135; index++) {
            assertEquals(index, PacingUtils.millisToBpmIndex(PacingUtils.bpmIndexToMillis(index, true), true));
            assertEquals(index, PacingUtils.millisToBpmIndex(PacingUtils.bpmIndexToMillis(index, false), false));
        }
        for (int index = 0; index < 300; index++) {
            assertEquals(index, PacingUtils.millisToTimerIndex(PacingUtils.timerIndexToMillis(index)));
        }
    }

    @Test
    public void formatDurationShowsHoursOnlyWhenPresent() {
        // Seconds are truncated, so 999 ms shows 0:00. 3725000 ms is 1 h 2 min 5 s, the only case
        // with an hours field.
        assertEquals("0:00", PacingUtils.formatDuration(999));
        assertEquals("1:05", PacingUtils.formatDuration(65000));
        assertEquals("1:02:05", PacingUtils.formatDuration(3725000));
    }

    @Test
    public void optionListsHaveTheirLengthsAndEnds() {
        Context context = RuntimeEnvironment.getApplication();
        String[] holds = PacingUtils.getBpmOptions(context, true);
        String[] breaths = PacingUtils.getBpmOptions(context, false);
        assertEquals(135, holds.length);
        // Holds start at 0.0 s and breaths at 0.1 s; both have 135 entries, ending at 44.0 s and
        // 45.0 s.
        assertEquals("0.0 s|44.0 s|0.1 s|45.0 s", holds[0] + "|" + holds[134] + "|" + breaths[0] + "|" + breaths[134]);
        String[] ramps = PacingUtils.getRampOptions(context);
        String[] timers = PacingUtils.getTimerOptions(context);
        assertEquals(300, ramps.length);
        // Index 0 is the "none" label, and steps are 15 s: timers[1] is 0:15, and ramp index 299
        // is 299 × 15 = 4485 s, shown as 1:14:45.
        assertEquals("No ramp|No timer|0:15|1:14:45", ramps[0] + "|" + timers[0] + "|" + timers[1] + "|" + ramps[299]);
        assertEquals(5, PacingUtils.getSoundLabels(context).length);
        assertEquals(R.string.sound_female, PacingUtils.getSoundLabelRes(PacingUtils.indexOfSoundLabel(R.string.sound_female)));
        // A resource that is not a sound label gives 5, one past the last of the five labels.
        assertEquals(5, PacingUtils.indexOfSoundLabel(R.string.app_name));
    }
}
