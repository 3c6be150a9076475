/*
 * Drives MainActivity under Robolectric to pin down session rules: which instruction shows at
 * points in the breathing cycle, how the next cycle is anchored, when the session time limit ends
 * a session, and the toast shown when the upgrade menu finds no billing service. The session tests
 * call startSession first. It launches the activity, starts a session by clicking the instruction
 * text and keeps the current profile. Every test sets controller, so tearDown can always shut the
 * activity down.
 */
package com.apps.paced.breathing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.apps.paced.breathing.billing.BillingConnection;
import com.apps.paced.breathing.profiles.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules that the session, ads and upgrade jobs rest on, through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Profile profile;

    private void startSession() {
        controller = Host.launch();
        activity = controller.get();
        activity.instructorText.performClick();
        profile = activity.getCurrentProfile();
    }

    /** Runs one session update with the cycle at the given time, and returns the instruction. */
    private String cycleAt(long millis) {
        // Backdating phaseStartTime puts the cycle millis into its current phase at once, with no
        // real waiting.
        profile.phaseStartTime = System.currentTimeMillis() - millis;
        activity.updateSession();
        return ((TextView) activity.findViewById(R.id.instructor_text)).getText().toString();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void phaseChangesAfterEachSegmentEnds() {
        startSession();
        // The expected instructions imply a default cycle of 3000 ms inhale, 1000 ms hold, 3000 ms
        // exhale and then a hold from 7000 ms. Each pair of checks sits 100 ms either side of one
        // of these boundaries.
        assertEquals("Inhale", cycleAt(2900));
        assertEquals("Hold", cycleAt(3100));
        assertEquals("Hold", cycleAt(3900));
        assertEquals("Exhale", cycleAt(4100));
        assertEquals("Exhale", cycleAt(6900));
        assertEquals("Hold", cycleAt(7100));
    }

    @Test
    public void nextCycleIsAnchoredToPreviousEnd() {
        startSession();
        // 8500 ms back is past the 8000 ms cycle, so the update starts a new cycle. The new start
        // must be the old start plus 8000, not the current time, so the 500 ms overrun carries
        // into the next cycle.
        long anchor = System.currentTimeMillis() - 8500;
        profile.phaseStartTime = anchor;
        activity.updateSession();
        assertEquals(anchor + 8000, profile.phaseStartTime);
    }

    @Test
    public void timerIsCheckedOnlyAtCycleBoundary() {
        startSession();
        profile.sessionTimeLimit = 10000;
        // With a 10000 ms limit and a start 11000 ms ago, the session is already over time.
        profile.startTime = System.currentTimeMillis() - 11000;
        // At 3000 ms into the cycle the ticker must still run, because the time limit is only
        // acted on once the cycle ends.
        cycleAt(3000);
        assertTrue(activity.ticker.isRunning());
        // 8100 ms passes the 8000 ms cycle end, so this update checks the limit and stops the
        // ticker.
        cycleAt(8100);
        assertFalse(activity.ticker.isRunning());
        Host.waitFor(() -> true);
        assertEquals("Session complete.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeWithoutStoreShowsNoItemsError() {
        // Robolectric's declareActionUnbindable makes binding to the billing action fail, so the
        // activity has no store to ask for upgrades.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BillingConnection.BIND_ACTION);
        controller = Host.start(null);
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_action_upgrade);
        Host.waitFor(() -> true);
        assertEquals("No upgrades are available yet.", ShadowToast.getTextOfLatestToast());
    }
}
