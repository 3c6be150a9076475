/*
 * Robolectric tests that drive MainActivity as a user would, one app feature per test. Each test
 * opens the app through Host.launch, then clicks views, menu items, list items and dialog buttons,
 * and checks the views, toasts, vibrator and sound-pool shadows, and the settings saved through
 * AppSettings. The helpers share the controller and activity fields, and tearDown destroys
 * whichever controller is current after every test. Session time is simulated, not waited for: the
 * profile's start times are moved back and then Host.tick lets the ticker run once.
 */
package com.apps.paced.breathing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.support.v4.view.PagerTabStrip;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.apps.paced.breathing.profiles.Profile;
import com.apps.paced.breathing.profiles.ProfilePagerAdapter;
import com.apps.paced.breathing.util.AppSettings;
import com.apps.paced.breathing.util.KeepAliveService;
import com.apps.paced.breathing.util.PacingUtils;
import com.apps.paced.breathing.util.ProfileBackupAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * One test a job, each through MainActivity as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Tests that relaunch reassign this field and destroy the previous controller themselves
     * first, because tearDown only tears down the one held here.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() {
        controller = Host.launch();
        activity = controller.get();
    }

    /** The view with the id on the shown profile page, or elsewhere on the screen. */
    private View view(int id) {
        // The shown profile page is searched first. Once several profile pages exist,
        // activity.findViewById returns the first match anywhere in the tree, which may belong to
        // another page.
        View found = activity.getCurrentProfileFragment().getView().findViewById(id);
        return found != null ? found : activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // With a condition that is already true, waitFor idles the main looper once for 20 ms and
        // returns, so work posted by the click has run before the caller asserts.
        Host.waitFor(() -> true);
    }

    /** Lets the given time pass in the running session, then runs the next tick. */
    private void elapse(long millis) {
        Profile profile = activity.getCurrentProfile();
        // Moving both the session start and the phase start back by the same amount makes the
        // ticker see that much more elapsed time. About 100 ms of real time from the tick's sleep
        // is added on top.
        profile.startTime -= millis;
        profile.phaseStartTime -= millis;
        Host.tick();
    }

    /** Puts the first cycle of the running session at the given time, then runs the next tick. */
    private void cycleAt(long millis) {
        Profile profile = activity.getCurrentProfile();
        // Setting both starts to the same instant restarts the phase bookkeeping, so the ticker
        // works out the phase from the position in the cycle alone.
        profile.startTime = profile.phaseStartTime = System.currentTimeMillis() - millis;
        Host.tick();
    }

    private void startSession() {
        // The instructor text acts as the start and stop control. The tick that follows lets the
        // first session frame run.
        click(R.id.instructor_text);
        Host.tick();
    }

    /** Taps a cell of the profile table, then the item at the position in the picker. */
    private void pick(int cell, int position) {
        click(cell);
        ListView list = (ListView) activity.findViewById(R.id.duration_list);
        // The item's position is the option index. Timer and ramp positions count 15 s steps, and
        // sound positions follow PacingUtils' sound label order.
        list.performItemClick(null, position, position);
        Host.waitFor(() -> true);
    }

    @After
    public void tearDown() {
        // Runs after every test, including ones that replaced the controller mid-test.
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsSelectedProfile() {
        launch();
        PagerTabStrip strip = (PagerTabStrip) activity.findViewById(R.id.pager_strip);
        boolean titled = false;
        // Every child of the strip is scanned, and those that are not TextViews are skipped, until
        // one reads "Default".
        for (int i = 0; i < strip.getChildCount(); i++) {
            titled |= strip.getChildAt(i) instanceof TextView
                    && "Default".equals(((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertTrue(titled);
        // 7.5 BPM is one breath per 8 s, consistent with 3 s inhale, 1 s hold, 3 s exhale and 1 s
        // hold.
        assertEquals("7.5 BPM", text(R.id.bpm));
        assertEquals("3.0 s", text(R.id.start_inhale));
        assertEquals("1.0 s", text(R.id.start_exhale_hold));
        assertEquals("Start", text(R.id.instructor_text));
    }

    @Test
    public void sessionPacesPhasesUntilTappedAgain() {
        launch();
        // Vibration is switched on before the session so the phase cues reach the vibrator shadow.
        click(R.id.vibrate);
        startSession();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("Inhale", text(R.id.instructor_text));
        assertEquals(75, shadowOf(vibrator).getPattern()[1]);
        assertEquals(1f, view(R.id.start_inhale).getAlpha(), 0);
        // The inactive exhale cell is dimmed while inhale is the active phase.
        assertEquals(0.35f, view(R.id.start_exhale).getAlpha(), 0.001);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()
                .contains(activity.keepAliveConnection));
        // The service is built separately from the bound connection so that its foreground
        // notification text can be read.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class,
                new Intent(activity, KeepAliveService.class)).create().bind().get();
        assertEquals("Breathing session in progress", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));

        // With the default 8 s cycle, 3500 ms falls in the hold after the 3 s inhale, 4500 ms in
        // the exhale that starts at 4 s, and 7500 ms in the final hold.
        cycleAt(3500);
        assertEquals("Hold", text(R.id.instructor_text));
        assertEquals("0:03", text(R.id.clock));
        cycleAt(4500);
        assertEquals("Exhale", text(R.id.instructor_text));
        assertEquals(1f, view(R.id.start_exhale).getAlpha(), 0);
        // The phase-change pattern has four entries here, while the completion cue checked in the
        // timer test has six.
        assertEquals(4, shadowOf(vibrator).getPattern().length);
        cycleAt(7500);
        assertEquals("Hold", text(R.id.instructor_text));
        // The toggle's toast is still the latest, which shows that no phase change raised a toast.
        assertEquals("Vibration on", ShadowToast.getTextOfLatestToast());

        click(R.id.instructor_text);
        assertEquals("Start", text(R.id.instructor_text));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(activity.keepAliveConnection));
    }

    @Test
    public void timerEndsSessionWithDoneCues() {
        launch();
        click(R.id.vibrate);
        // Timer position 1 is one 15 s step.
        pick(R.id.timer, 1);
        assertEquals("0:15", text(R.id.timer));
        startSession();
        // 16 s passes the 15 s timer, so the session ends on this tick and plays the done sound
        // through the most recently made sound pool.
        elapse(16000);
        assertEquals("Session complete.", ShadowToast.getTextOfLatestToast());
        assertEquals("Start", text(R.id.instructor_text));
        assertFalse(activity.ticker.isRunning());
        assertTrue(Host.SoundLoads.latest.wasResourcePlayed(R.raw.done));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(6, shadowOf(vibrator).getPattern().length);
    }

    @Test
    public void rampMovesDurationsToFinishValues() {
        launch();
        // Ramp position 2 is two 15 s steps. A ramp adds a finish row, and the start row is
        // relabelled.
        pick(R.id.ramp, 2);
        assertEquals("0:30", text(R.id.ramp));
        assertEquals("Start", text(R.id.start_label));
        assertEquals(View.VISIBLE, view(R.id.finish_row).getVisibility());
        assertEquals("6.0 s", text(R.id.finish_inhale));
        // Position 0 switches the timer off, so the ramp runs its full 30 s.
        pick(R.id.timer, 0);
        startSession();
        assertEquals("3.0 s", text(R.id.cur_inhale));
        elapse(8000);
        // The values match a straight line from 3.0 s to 6.0 s over 30 s: 3.0 + 3.0 × 8 / 30 =
        // 3.8.
        assertEquals("3.8 s", text(R.id.cur_inhale));
        elapse(10000);
        // After 18 s in total: 3.0 + 3.0 × 18 / 30 = 4.8.
        assertEquals("4.8 s", text(R.id.cur_inhale));
        elapse(13000);
        // At 31 s the ramp is past its end, so inhale holds at the finish value and completion is
        // announced.
        assertEquals("6.0 s", text(R.id.cur_inhale));
        assertEquals("Ramp complete.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // 15 s more passes with no toast, so completion is reported only once.
        elapse(15000);
        assertNull(ShadowToast.getLatestToast());

        click(R.id.instructor_text);
        pick(R.id.timer, 1);
        // A 15 s timer against a 30 s ramp makes the app warn at start.
        startSession();
        assertEquals("The timer ends before the ramp completes.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerEditsDurationAndSavesProfile() {
        launch();
        click(R.id.start_inhale);
        ListView list = (ListView) activity.findViewById(R.id.duration_list);
        assertTrue(activity.isDurationPickerShown());
        // The picker opens with the cell's current value selected.
        assertEquals("3.0 s", list.getAdapter().getItem(list.getSelectedItemPosition()));
        // For breath phases, index 43 gives 0.1 + 43 × 0.1 = 4.4 s. The longer inhale slows the
        // pace to 6.4 BPM.
        list.performItemClick(null, 43, 43);
        assertFalse(activity.isDurationPickerShown());
        assertEquals("4.4 s", text(R.id.start_inhale));
        assertEquals("6.4 BPM", text(R.id.bpm));
        assertEquals(4400, AppSettings.getInstance(activity).loadProfile("Default").initialInhale);

        click(R.id.finish_exhale_hold);
        // A second click on the same cell closes the picker it opened.
        click(R.id.finish_exhale_hold);
        assertFalse(activity.isDurationPickerShown());
        click(R.id.ramp);
        // Back closes an open picker without finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isDurationPickerShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void soundStylePickerPlaysVoiceAndKeepsProSound() {
        launch();
        // Position 3 is the male voice label.
        pick(R.id.sound, 3);
        // Waits until the instructor text reads Start again before the sound icon is checked.
        Host.waitFor(() -> "Start".equals(text(R.id.instructor_text)));
        ImageView sound = (ImageView) view(R.id.sound);
        assertEquals(R.drawable.ic_sound_on_male_light, shadowOf(sound.getDrawable()).getCreatedFromResId());
        startSession();
        assertTrue(Host.SoundLoads.latest.wasResourcePlayed(R.raw.male_in));
        click(R.id.instructor_text);

        // Position 4, the female voice, needs Pro. The app shows a toast and a dialog, and the
        // saved sound stays male.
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
        // The first click turns vibration off. The second tries to turn it on, which the app
        // refuses because the device reports no vibrator.
        click(R.id.vibrate);
        click(R.id.vibrate);
        assertEquals("This device cannot vibrate.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.getInstance(activity).loadProfile("Default").vibrationEnabled);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.waitFor(() -> true);
    }

    /** Creates a profile through the menu and the name dialog. */
    private void createProfile(String name) {
        menu(R.id.menu_action_create_profile);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
    }

    /** Draws frames, as the screen does, until the condition holds. */
    private void drawUntil(BooleanSupplier condition) {
        // A 1×1 bitmap is enough, since drawing is needed only to let draw-driven work, such as
        // the pager's scrolling, advance.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        Host.waitFor(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        });
    }

    /** Draws frames until the pager settles on its current page. */
    private void settle() {
        // The pager has settled once the position the activity has applied equals the pager's
        // current item.
        drawUntil(() -> activity.selectedPosition == activity.profilePager.getCurrentItem());
    }

    private static Intent purchase(String sku) {
        // Result extras in the Play billing format: response code 0 and purchase data naming the
        // product.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
    }

    private String[] pageTitles() {
        ProfilePagerAdapter adapter = activity.profilePager.getProfileAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = adapter.getPageTitle(i).toString();
        }
        return titles;
    }

    @Test
    public void createProfileCopiesShownValuesUpToFreeLimit() {
        launch();
        // Index 39 gives 0.1 + 3.9 = 4.0 s, and the new profile copies this shown value.
        pick(R.id.start_inhale, 39);
        createProfile("Calm");
        settle();
        assertEquals("Calm", AppSettings.getSelectedProfile());
        assertArrayEquals(new String[] {"Default", "Calm"}, pageTitles());
        assertEquals("4.0 s", text(R.id.start_inhale));
        assertEquals(4000, AppSettings.getInstance(activity).loadProfile("Calm").initialInhale);

        // Each invalid name is refused with its own toast: empty, containing a comma, 16
        // characters, or a name already in use. None of them adds a page.
        createProfile("");
        assertEquals("Enter a name.", ShadowToast.getTextOfLatestToast());
        createProfile("a,b");
        assertEquals("A name cannot contain a comma.", ShadowToast.getTextOfLatestToast());
        createProfile("Sixteen letters!");
        assertEquals("A name can have at most 15 characters.", ShadowToast.getTextOfLatestToast());
        createProfile("Calm");
        assertEquals("A profile with that name exists.", ShadowToast.getTextOfLatestToast());

        // With Deep the count reaches three. A fourth create opens a different dialog instead of
        // the name dialog, and the page count stays at three.
        createProfile("Deep");
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        menu(R.id.menu_action_create_profile);
        assertEquals("More profiles come with Pro.", ShadowToast.getTextOfLatestToast());
        assertNotSame(nameDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, pageTitles().length);
    }

    @Test
    public void switchingProfileStopsSessionAndAppliesItsSettings() {
        launch();
        createProfile("Calm");
        settle();
        // Calm gets keep-screen-on and a 5.0 s inhale (index 49) before its session starts.
        click(R.id.screen_awake);
        pick(R.id.start_inhale, 49);
        startSession();
        // Moving to Default's page stops the running session and applies Default's values and
        // window flags.
        activity.profilePager.setCurrentItem(0);
        settle();
        assertFalse(activity.ticker.isRunning());
        assertEquals("Default", AppSettings.getSelectedProfile());
        assertEquals("3.0 s", text(R.id.start_inhale));
        Host.waitFor(() -> "Start".equals(text(R.id.instructor_text)));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void deleteProfileRemovesPageButNotSelected() {
        launch();
        createProfile("Calm");
        createProfile("Deep");
        settle();
        menu(R.id.menu_action_delete_profile);
        // Item 1 is Calm. Deep stays selected after the deletion.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.waitFor(() -> true);
        assertEquals("Profile deleted.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"Default", "Deep"}, pageTitles());
        settle();
        assertEquals("Deep", AppSettings.getSelectedProfile());

        menu(R.id.menu_action_delete_profile);
        // Item 1 is now Deep, the selected profile, so the deletion is refused and both pages
        // remain.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.waitFor(() -> true);
        assertEquals("The selected profile cannot be deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pageTitles().length);
    }

    @Test
    public void volumeDialogSavesVolume() {
        launch();
        menu(R.id.menu_action_volume);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.value);
        // The volume starts at full, 100.
        assertEquals(100, bar.getProgress());
        bar.setProgress(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        assertEquals(40, AppSettings.getInstance(activity).getVolume());
        menu(R.id.menu_action_volume);
        assertEquals(40, ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.value)).getProgress());
    }

    @Test
    public void themeNeedsProThenSwapsAndRestarts() {
        launch();
        menu(R.id.menu_action_theme);
        assertEquals("Themes come with Pro.", ShadowToast.getTextOfLatestToast());
        assertTrue(PacingUtils.isLightTheme(activity));
        // The free-version controller is destroyed before the app is relaunched with a recorded
        // Pro purchase.
        controller.pause().stop().destroy();

        StoreBillingService store = new StoreBillingService(activity);
        store.recordPurchase("sku_forever_pro");
        controller = Host.launch(store);
        activity = controller.get();
        assertTrue(AppSettings.getInstance(activity).isPro());
        menu(R.id.menu_action_theme);
        // With Pro, choosing the theme finishes the activity and starts a restart intent, which is
        // then launched to check the swapped theme.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();
        controller = Host.start(restart);
        activity = controller.get();
        assertFalse(PacingUtils.isLightTheme(activity));
    }

    @Test
    public void helpOpensWebsite() {
        launch();
        menu(R.id.menu_action_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/", intent.getDataString());
    }

    @Test
    public void upgradeListsCatalogueAndBuysSelectedItem() {
        launch();
        // The catalogue has five items. Item 1 is Pro, and tapping it then the positive button
        // starts the purchase flow with request code 743.
        assertEquals(5, AppSettings.getInstance(activity).getPurchaseables().length);
        menu(R.id.menu_action_upgrade);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = (ListView) dialog.findViewById(R.id.purchaseables_list);
        View pro = items.getAdapter().getView(1, null, items);
        assertEquals("Pro", ((TextView) pro.findViewById(R.id.title)).getText().toString());
        assertEquals("$2.99", ((TextView) pro.findViewById(R.id.price)).getText().toString());
        pro.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(743, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // A cancelled result gives a failure toast. Only the successful result with the Pro
        // product turns Pro on, after which the list shows the item as purchased.
        shadowOf(activity).callOnActivityResult(743, Activity.RESULT_CANCELED, null);
        Host.waitFor(() -> true);
        assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).callOnActivityResult(743, Activity.RESULT_OK, purchase("sku_forever_pro"));
        Host.waitFor(() -> true);
        assertEquals("Thank you! The upgrade is active.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.getInstance(activity).isPro());
        menu(R.id.menu_action_upgrade);
        items = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.purchaseables_list);
        View bought = items.getAdapter().getView(1, null, items);
        assertEquals("Purchased", ((TextView) bought.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void adsAfterPromptPeriodShowWhileNoSession() {
        // An install time 15 days ago is past the fourteen days within which
        // PacingUtils.shouldShowPrompt is random, so from here it returns false every time. The
        // time is stored as a string.
        RuntimeEnvironment.getApplication().getSharedPreferences("paced-breathing-prefs", Context.MODE_PRIVATE).edit()
                .putString("install_time", "" + (System.currentTimeMillis() - 15L * 24 * 3600 * 1000)).commit();
        launch();
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        AdListener firstRequest = adView.getAdListener();
        assertNotNull(firstRequest);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.global_message).getVisibility());

        // Reporting a loaded ad shows the container. A running session hides it over the next
        // drawn frames, and stopping makes a fresh ad request with a new listener.
        firstRequest.onAdLoaded();
        View container = activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        startSession();
        drawUntil(() -> container.getVisibility() == View.GONE);
        click(R.id.instructor_text);
        assertNotSame(firstRequest, adView.getAdListener());
    }

    @Test
    public void analyticsTracksSessionUpgradeAndProfiles() {
        launch();
        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(R.xml.global_tracker);
        // Only hits after this count are compared, so hits from launch do not matter.
        int before = tracker.getHits().size();
        startSession();
        click(R.id.instructor_text);
        assertEquals(5, AppSettings.getInstance(activity).getPurchaseables().length);
        menu(R.id.menu_action_upgrade);
        // Buying a donation item is tracked as Upgrade Bought.
        shadowOf(activity).callOnActivityResult(743, Activity.RESULT_OK, purchase("z_donate_1"));
        createProfile("Calm");
        settle();
        menu(R.id.menu_action_delete_profile);
        // Item 0 is Default, which can be deleted because Calm is selected.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.waitFor(() -> true);

        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : tracker.getHits().subList(before, tracker.getHits().size())) {
            events.add(hit.get("&ec") + " " + hit.get("&ea") + " " + hit.get("&el"));
        }
        // The event labels carry the sound label resource id, so the expected text is built from R
        // rather than written out.
        int sound = R.string.sound_normal;
        assertEquals(Arrays.asList("Use Start 0|120|" + sound + "|0", "Use Stop 0|0|120|" + sound + "|0",
                "Upgrade Shown null", "Upgrade Bought 1", "Profile Created Calm", "Profile Deleted Default"), events);
    }

    @Test
    public void settingsSurviveRestartAndComeFromLegacyTable() {
        // The settings are laid out in the older database table with comma-joined keys. On launch,
        // Default's inhale reads as 5.0 s from the 5000 stored there.
        SQLiteDatabase legacy = RuntimeEnvironment.getApplication().openOrCreateDatabase("PACEDBREATHINGSETTINGS", Context.MODE_PRIVATE, null);
        legacy.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY AUTOINCREMENT, key VARCHAR(50), value VARCHAR(50))");
        legacy.execSQL("INSERT INTO settings (key, value) VALUES ('Default,startin', '5000')");
        legacy.close();
        StoreBillingService store = new StoreBillingService(RuntimeEnvironment.getApplication());
        store.recordPurchase("sku_forever_pro");
        controller = Host.launch(store);
        activity = controller.get();
        assertEquals("5.0 s", text(R.id.start_inhale));
        assertTrue(AppSettings.getInstance(activity).isPro());
        menu(R.id.menu_action_theme);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();
        controller = Host.start(restart);
        activity = controller.get();
        createProfile("Calm");
        settle();
        menu(R.id.menu_action_volume);
        AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) volume.findViewById(R.id.value)).setProgress(40);
        volume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Notices are counted from this point, so pausing and stopping the activity must raise
        // exactly one more backup data-changed notice.
        ShadowBackupManager backup = shadowOf(new BackupManager(activity));
        int notices = backup.getDataChangedCount();
        controller.pause().stop();
        assertEquals(notices + 1, backup.getDataChangedCount());
        controller.destroy();

        // After a full relaunch, the dark theme, the Calm page, its selection at position 1 and
        // the volume of 40 all come from saved settings.
        controller = Host.launch(store);
        activity = controller.get();
        settle();
        assertFalse(PacingUtils.isLightTheme(activity));
        assertArrayEquals(new String[] {"Default", "Calm"}, pageTitles());
        assertEquals(1, activity.selectedPosition);
        menu(R.id.menu_action_volume);
        assertEquals(40, ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.value)).getProgress());

        assertEquals(ProfileBackupAgent.class.getName(), activity.getApplicationInfo().backupAgentName);
    }
}
