/*
 * Checks the app's billing code against StoreBillingService, a store running in the same process.
 * PurchaseResultHandler must turn a purchase result into a stored entitlement. BillingConnection
 * must fill the AppSettings catalogue and purchase flags once the store is connected. Both tests
 * share one AppSettings instance, taken from a plain Robolectric activity and released afterwards.
 */
package com.apps.paced.breathing.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;
import com.apps.paced.breathing.Host;
import com.apps.paced.breathing.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Activity activity;
    private AppSettings settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        settings = AppSettings.getInstance(activity);
    }

    @After
    public void tearDown() {
        settings.release();
    }

    @Test
    public void purchaseResultEnablesItemOnlyWhenGood() {
        PurchaseResultHandler handler = new PurchaseResultHandler(activity, new StoreBillingService(activity));
        // Response code 1 is refused: handlePurchaseResult returns false and ad-free stays off,
        // even though the purchase data names sku_ad_free.
        assertFalse(handler.handlePurchaseResult(new Intent().putExtra("RESPONSE_CODE", 1)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sku_ad_free\"}")));
        assertFalse(settings.isAdFree());
        // Only response code 0 enables the item named in INAPP_PURCHASE_DATA.
        assertTrue(handler.handlePurchaseResult(new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sku_ad_free\"}")));
        assertTrue(settings.isAdFree());
    }

    @Test
    public void connectedStoreFillsCatalogueAndPurchases() {
        // sku_intro_package is absent from the expected id list below, so connecting replaces the
        // stored catalogue rather than adding to it.
        settings.addPurchaseable("sku_intro_package", "Intro", "Old", "$1");
        StoreBillingService store = new StoreBillingService(activity);
        // A purchase recorded before connecting is reported by getPurchases, so the connection
        // should mark z_donate_2 enabled.
        store.recordPurchase("z_donate_2");
        BillingConnection connection = new BillingConnection(activity);
        // Calling onServiceConnected directly hands the connection the store without binding a
        // service.
        connection.onServiceConnected(new ComponentName("com.android.vending", "Billing"), store);
        // The test waits until the purchase flag is set before reading the catalogue.
        Host.waitFor(() -> settings.isPurchaseableEnabled("z_donate_2"));
        assertArrayEquals(new String[] {"sku_ad_free", "sku_forever_pro", "z_donate_1", "z_donate_2", "z_donate_3"},
                settings.getPurchaseableIds());
        assertEquals("Ad Free", settings.getPurchaseableTitle("sku_ad_free"));
        assertEquals("$2.99", settings.getPurchaseablePrice("sku_forever_pro"));
        assertTrue(settings.isPurchaseableEnabled("z_donate_2"));
        // A donation purchase unlocks neither pro nor ad-free.
        assertFalse(settings.isPro() || settings.isAdFree());
    }
}
