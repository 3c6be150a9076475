/*
 * Checks AppSettings, the app's persistent store. It covers profile names with their add, select
 * and delete result codes, and saving and loading every Profile field. It also covers the
 * conversion of older per-profile sound flags, values taken from the older PACEDBREATHINGSETTINGS
 * database, and the purchaseable list. Every test takes the instance from getInstance and releases
 * it afterwards.
 */
package com.apps.paced.breathing.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.apps.paced.breathing.R;
import com.apps.paced.breathing.profiles.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private AppSettings settings;

    @Before
    public void setUp() {
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        settings.release();
    }

    @Test
    public void addProfileChecksEmptyCommaLengthDuplicateInOrder() {
        // The codes give the order of checks. An empty name gets 4. A comma gets 1, ahead of the
        // length check, since that 17-character name is also too long. Over 15 characters gets 2,
        // success 0, and a duplicate 3.
        assertEquals(4, settings.addProfile(""));
        assertEquals(1, settings.addProfile("a,bcdefghijklmnop"));
        assertEquals(2, settings.addProfile("abcdefghijklmnop"));
        // Fifteen characters is the longest name accepted.
        assertEquals(0, settings.addProfile("abcdefghijklmno"));
        assertEquals(3, settings.addProfile("abcdefghijklmno"));
        // Only the accepted name is added, after the built-in Default.
        assertArrayEquals(new String[] {"Default", "abcdefghijklmno"}, settings.getProfileNames());
    }

    @Test
    public void selectAndDeleteRefuseWithTheirCodes() {
        settings.addProfile("A");
        settings.addProfile("B");
        // Selecting answers 4 for an empty name and 5 for an unknown one.
        assertEquals(4, settings.selectProfile(""));
        assertEquals(5, settings.selectProfile("C"));
        // Deleting Default is refused with 7 while it is selected; once B is selected the same
        // call returns 0.
        assertEquals(7, settings.deleteProfile("Default"));
        assertEquals(5, settings.deleteProfile("C"));
        assertEquals(0, settings.deleteProfile("A"));
        assertArrayEquals(new String[] {"Default", "B"}, settings.getProfileNames());
        assertEquals(0, settings.selectProfile("B"));
        assertEquals("B", AppSettings.getSelectedProfile());
        assertEquals(0, settings.deleteProfile("Default"));
        // With only B left, deleting answers 6 even for the unknown name C that earlier gave 5, so
        // the single-profile check comes first.
        assertEquals(6, settings.deleteProfile("C"));
        assertArrayEquals(new String[] {"B"}, settings.getProfileNames());
    }

    @Test
    public void savedProfileLoadsWithEveryField() {
        Profile saved = new Profile();
        saved.initialInhale = 4100;
        saved.initialHoldIn = 200;
        saved.initialExhale = 5300;
        saved.initialHoldOut = 400;
        saved.finalInhale = 7500;
        saved.finalHoldIn = 600;
        saved.finalExhale = 8700;
        saved.finalHoldOut = 800;
        saved.keepScreenOn = true;
        saved.vibrationEnabled = true;
        saved.soundResId = R.string.sound_male;
        saved.sessionTimeLimit = 45000;
        saved.completionDuration = 90000;
        settings.saveProfile("A", saved);
        Profile loaded = settings.loadProfile("A");
        // Loading sets the current inhale, hold, exhale and hold durations to the initial values,
        // which is why those appear twice in the expected array.
        assertArrayEquals(new long[] {4100, 200, 5300, 400, 4100, 200, 5300, 400, 7500, 600, 8700, 800, 45000, 90000},
                new long[] {loaded.initialInhale, loaded.initialHoldIn, loaded.initialExhale, loaded.initialHoldOut,
                        loaded.inhale, loaded.holdIn, loaded.exhale, loaded.holdOut, loaded.finalInhale,
                        loaded.finalHoldIn, loaded.finalExhale, loaded.finalHoldOut, loaded.sessionTimeLimit,
                        loaded.completionDuration});
        assertTrue(loaded.keepScreenOn && loaded.vibrationEnabled);
        assertEquals(R.string.sound_male, loaded.soundResId);
    }

    @Test
    public void legacySoundFlagsConvertOnceToSoundMode() {
        // Only the older binauralEnabled flag is stored for Old. Loading turns it into the sound
        // mode and writes it back under "sound", which getLong then reads.
        settings.setBoolean("Old", "binauralEnabled", true);
        assertEquals(R.string.sound_binaural, settings.loadProfile("Old").soundResId);
        assertEquals(R.string.sound_binaural, settings.getLong("Old", "sound", -1));
        // A false soundEnabled flag converts to sound off.
        settings.setBoolean("Mute", "soundEnabled", false);
        assertEquals(R.string.sound_off, settings.loadProfile("Mute").soundResId);
    }

    @Test
    public void missingValueIsReadFromLegacyTableAndKept() {
        // Puts volume 25 only in the older database, since the current store has no volume yet.
        SQLiteDatabase legacy = RuntimeEnvironment.getApplication().openOrCreateDatabase("PACEDBREATHINGSETTINGS",
                Context.MODE_PRIVATE, null);
        legacy.execSQL("INSERT INTO settings (key, value) VALUES (?, ?)", new Object[] {"volume", "25"});
        legacy.close();
        assertEquals(25, settings.getVolume());
        // After the older database is deleted the volume still reads 25, so the first read copied
        // the value into the current store.
        RuntimeEnvironment.getApplication().deleteDatabase("PACEDBREATHINGSETTINGS");
        assertEquals(25, settings.getVolume());
    }

    @Test
    public void purchaseableIsListedOnceAndReadBack() {
        settings.addPurchaseable("sku_a", "A", "First", "$1");
        settings.addPurchaseable("sku_b", "B", "Second", "$2");
        // Adding sku_a again updates its price to $3 but does not list it twice; the list keeps
        // the order of first adding.
        settings.addPurchaseable("sku_a", "A", "First", "$3");
        assertArrayEquals(new String[] {"sku_a", "sku_b"}, settings.getPurchaseableIds());
        assertEquals("$3", settings.getPurchaseablePrice("sku_a"));
        assertEquals("sku_b", settings.getPurchaseables()[1].getSku());
        assertFalse(settings.getPurchaseables()[1].isPurchased());
        // sku_intro_package was never added as a purchaseable, yet enabling it makes isPro true.
        settings.enablePurchaseable("sku_intro_package", true);
        assertTrue(settings.isPro());
    }
}
