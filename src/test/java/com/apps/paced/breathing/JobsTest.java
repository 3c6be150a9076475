package com.apps.paced.breathing;

import static com.apps.paced.breathing.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerTabStrip;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * One test a job, each through MainActivity as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() {
        controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsSelectedProfile() {
        launch();
        PagerTabStrip strip = (PagerTabStrip) activity.findViewById(R.id.pager_strip);
        boolean titled = false;
        for (int i = 0; i < strip.getChildCount(); i++) {
            titled |= strip.getChildAt(i) instanceof TextView
                    && "Default".equals(((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertTrue(titled);
        assertEquals("7.5 BPM", text(activity, R.id.bpm));
        assertEquals("3.0 s", text(activity, R.id.start_inhale));
        assertEquals("1.0 s", text(activity, R.id.start_exhale_hold));
        assertEquals("Start", text(activity, R.id.instructor_text));
    }
}
