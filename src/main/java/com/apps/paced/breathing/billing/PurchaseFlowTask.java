/*
 * Starts the store purchase flow for each SKU in a list, one after another, from a background
 * task, then passes the dialog and the task's result to AppSettings. Each buy intent is started
 * with the activity as the result receiver, so completion arrives in that activity's result
 * callback.
 */
package com.apps.paced.breathing.billing;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.apps.paced.breathing.R;
import com.apps.paced.breathing.util.AppSettings;
import com.apps.paced.breathing.util.ToastHelper;

import java.util.ArrayList;

public final class PurchaseFlowTask extends AsyncTask {
    private PurchaseResultHandler handler;
    private DialogInterface dialog;
    private ArrayList skus = new ArrayList();

    public PurchaseFlowTask(PurchaseResultHandler handler, DialogInterface dialog, ArrayList skus) {
        this.handler = handler;
        this.dialog = dialog;
        this.skus = skus;
    }

    private Integer purchaseAll() {
        int numSkus = skus.size();
        for (int index = 0; index < numSkus; index++) {
            String skuId = (String) skus.get(index);

            // Progress toasts appear only when more than one SKU is being bought; the message gets
            // index + 1 and the total, so the second of three SKUs passes 2 and 3.
            if (skus.size() > 1) {
                ToastHelper.getInstance(handler.activity).showMessage(handler.activity.getString(R.string.upgrade_message, index + 1, numSkus));
            }

            try {
                // the sku doubles as developer payload
                Bundle buyIntentBundle = handler.billingService.getBuyIntent(3, handler.activity.getPackageName(), skuId, "inapp", skuId);
                PendingIntent purchaseIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                // The pending intent is used only when the response code is 0; otherwise this SKU
                // is skipped without notice.
                if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                    // 743 is the request code that the activity's result handling must match to
                    // recognise this purchase.
                    handler.activity.startIntentSenderForResult(purchaseIntent.getIntentSender(), 743, new Intent(), 0, 0, 0);
                }
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
            catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        // Every path returns 0, so onPostExecute always passes 0 on.
        return 0;
    }

    @Override
    protected final Object doInBackground(Object[] ignore) { return purchaseAll(); }

    @Override
    protected final void onPostExecute(Object obj) {
        Integer nothing = (Integer) obj;
        AppSettings.dismissAndShowError(handler.activity, dialog, nothing);
    }
}
