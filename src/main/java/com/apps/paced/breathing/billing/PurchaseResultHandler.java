/*
 * Turns the result intent of a finished purchase into stored state: a success response marks the
 * bought SKU as enabled in AppSettings. It also carries the activity and the billing service,
 * which the billing tasks in this package read directly.
 */
package com.apps.paced.breathing.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.apps.paced.breathing.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseResultHandler {
    Activity activity;
    IInAppBillingService billingService;

    public PurchaseResultHandler(Activity activity, IInAppBillingService service) {
        this.activity = activity;
        billingService = service;
    }

    public final boolean handlePurchaseResult(Intent data) {
        // A missing response code defaults to 1, so it counts as a failure.
        boolean status = data.getIntExtra("RESPONSE_CODE", 1) == 0;
        if (status) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try { AppSettings.getInstance(activity).enablePurchaseable(new JSONObject(purchaseData).getString("productId"), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }
}
