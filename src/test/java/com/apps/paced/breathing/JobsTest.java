package com.apps.paced.breathing;

import static com.apps.paced.breathing.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.view.PagerTabStrip;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.paced.breathing.profiles.Profile;
import com.apps.paced.breathing.util.AppSettings;
import com.apps.paced.breathing.util.KeepAliveService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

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

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.waitFor(() -> true);
    }

    /** Lets the given time pass in the running session, then runs the next tick. */
    private void elapse(long millis) {
        Profile profile = activity.getCurrentProfile();
        profile.startTime -= millis;
        profile.phaseStartTime -= millis;
        Host.tick();
    }

    /** Puts the first cycle of the running session at the given time, then runs the next tick. */
    private void cycleAt(long millis) {
        Profile profile = activity.getCurrentProfile();
        profile.startTime = profile.phaseStartTime = System.currentTimeMillis() - millis;
        Host.tick();
    }

    private void startSession() {
        click(R.id.instructor_text);
        Host.tick();
    }

    /** Taps a cell of the profile table, then the item at the position in the picker. */
    private void pick(int cell, int position) {
        click(cell);
        ListView list = (ListView) activity.findViewById(R.id.duration_list);
        list.performItemClick(null, position, position);
        Host.waitFor(() -> true);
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

    @Test
    public void sessionPacesPhasesUntilTappedAgain() {
        launch();
        click(R.id.vibrate);
        startSession();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("Inhale", text(activity, R.id.instructor_text));
        assertEquals(75, shadowOf(vibrator).getPattern()[1]);
        assertEquals(1f, activity.findViewById(R.id.start_inhale).getAlpha(), 0);
        assertEquals(0.35f, activity.findViewById(R.id.start_exhale).getAlpha(), 0.001);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .contains(activity.keepAliveConnection));
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class,
                new Intent(activity, KeepAliveService.class)).create().bind().get();
        assertEquals("Breathing session in progress", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));

        cycleAt(3500);
        assertEquals("Hold", text(activity, R.id.instructor_text));
        assertEquals("0:03", text(activity, R.id.clock));
        cycleAt(4500);
        assertEquals("Exhale", text(activity, R.id.instructor_text));
        assertEquals(1f, activity.findViewById(R.id.start_exhale).getAlpha(), 0);
        assertEquals(4, shadowOf(vibrator).getPattern().length);
        cycleAt(7500);
        assertEquals("Hold", text(activity, R.id.instructor_text));
        assertEquals("Vibration on", ShadowToast.getTextOfLatestToast());

        click(R.id.instructor_text);
        assertEquals("Start", text(activity, R.id.instructor_text));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(activity.keepAliveConnection));
    }

    @Test
    public void timerEndsSessionWithDoneCues() {
        launch();
        click(R.id.vibrate);
        pick(R.id.timer, 1);
        assertEquals("0:15", text(activity, R.id.timer));
        startSession();
        elapse(16000);
        assertEquals("Session complete.", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", text(activity, R.id.instructor_text));
        assertFalse(activity.ticker.isRunning());
        assertTrue(Host.SoundLoads.latest.wasResourcePlayed(R.raw.done));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(6, shadowOf(vibrator).getPattern().length);
    }

    @Test
    public void rampMovesDurationsToFinishValues() {
        launch();
        pick(R.id.ramp, 1);
        assertEquals("0:15", text(activity, R.id.ramp));
        assertEquals("Start", text(activity, R.id.start_label));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish_row).getVisibility());
        assertEquals("6.0 s", text(activity, R.id.finish_inhale));
        pick(R.id.timer, 0);
        startSession();
        assertEquals("3.0 s", text(activity, R.id.cur_inhale));
        elapse(8000);
        assertEquals("4.6 s", text(activity, R.id.cur_inhale));
        elapse(12000);
        assertEquals("6.0 s", text(activity, R.id.cur_inhale));
        assertEquals("Ramp complete.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        elapse(15000);
        assertNull(ShadowToast.getLatestToast());

        click(R.id.instructor_text);
        pick(R.id.timer, 1);
        pick(R.id.ramp, 2);
        startSession();
        assertEquals("The timer ends before the ramp completes.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerEditsDurationAndSavesProfile() {
        launch();
        click(R.id.start_inhale);
        ListView list = (ListView) activity.findViewById(R.id.duration_list);
        assertTrue(activity.isDurationPickerShown());
        assertEquals("3.0 s", list.getAdapter().getItem(list.getSelectedItemPosition()));
        list.performItemClick(null, 39, 39);
        assertFalse(activity.isDurationPickerShown());
        assertEquals("4.0 s", text(activity, R.id.start_inhale));
        assertEquals("6.7 BPM", text(activity, R.id.bpm));
        assertEquals(4000, AppSettings.getInstance(activity).loadProfile("Default").initialInhale);

        click(R.id.finish_exhale_hold);
        click(R.id.finish_exhale_hold);
        assertFalse(activity.isDurationPickerShown());
        click(R.id.ramp);
        activity.onBackPressed();
        assertFalse(activity.isDurationPickerShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void soundStylePickerPlaysVoiceAndKeepsProSound() {
        launch();
        pick(R.id.sound, 3);
        Host.waitFor(() -> "Start".equals(text(activity, R.id.instructor_text)));
        ImageView sound = (ImageView) activity.findViewById(R.id.sound);
        assertEquals(R.drawable.ic_sound_on_male_light, shadowOf(sound.getDrawable()).getCreatedFromResId());
        startSession();
        assertTrue(Host.SoundLoads.latest.wasResourcePlayed(R.raw.male_in));
        click(R.id.instructor_text);

        pick(R.id.sound, 4);
        assertEquals("The female voice comes with Pro.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(R.string.sound_male, AppSettings.getInstance(activity).loadProfile("Default").soundResId);
    }

    @Test
    public void togglesSaveVibrationAndScreenAwake() {
        launch();
        click(R.id.vibrate);
        assertEquals("Vibration on", ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.getInstance(activity).loadProfile("Default").vibrationEnabled);
        click(R.id.screen_awake);
        assertEquals("The screen stays awake.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.getInstance(activity).loadProfile("Default").keepScreenOn);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(false);
        click(R.id.vibrate);
        click(R.id.vibrate);
        assertEquals("This device cannot vibrate.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.getInstance(activity).loadProfile("Default").vibrationEnabled);
    }
}
