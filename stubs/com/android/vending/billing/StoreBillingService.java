package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for the store's side of in-app billing (there is no store here), bound for the app's
 * billing action by the start and the tests. It answers from catalogue.json beside it, and it
 * answers unpaid: a purchase is recorded only by a test's own call to recordPurchase.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
    /** Action of the intent that the buy intent starts; the store's purchase screen. */
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private final Context context;
    private final JSONArray catalogue;
    private final ArrayList<String> purchases = new ArrayList<String>();

    public StoreBillingService(Context context) {
        this.context = context;
        try (InputStream in = StoreBillingService.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("unreadable catalogue", e);
        }
    }

    public synchronized void recordPurchase(String sku) {
        purchases.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject item = findItem(sku);
            if (item != null) {
                details.add(item.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        if (findItem(sku) == null) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else {
            Intent purchase = new Intent(BUY_ACTION).putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(),
                    purchase, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(purchases));
        return result;
    }

    /**
     * The catalogue entry with this product id, or null when the catalogue has none.
     */
    private JSONObject findItem(String sku) {
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.optJSONObject(i);
            if (sku.equals(item.optString("productId"))) {
                return item;
            }
        }
        return null;
    }
}
