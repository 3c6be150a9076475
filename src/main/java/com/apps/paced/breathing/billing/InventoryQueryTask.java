/*
 * Refreshes the app's stored list of purchasable items from the billing service, off the main
 * thread. When in-app billing API version 3 is supported, it fetches details for five fixed SKUs
 * and records each one in AppSettings. It then drops one old SKU entry and marks every SKU the
 * user owns as enabled. Nothing is returned to the caller; all results live in AppSettings.
 */
package com.apps.paced.breathing.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.apps.paced.breathing.util.AppSettings;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class InventoryQueryTask extends AsyncTask {
    private PurchaseResultHandler handler;

    InventoryQueryTask(PurchaseResultHandler handler) {
        this.handler = handler;
    }

    private Void queryInventory() {
        try {
            String packageName = handler.activity.getPackageName();
            // A response of 0 means billing is supported; any other code skips the whole refresh
            // and leaves the stored items unchanged.
            if (handler.billingService.isBillingSupported(3, packageName, "inapp") == 0) {

                ArrayList skus = new ArrayList();
                skus.add("sku_ad_free");
                skus.add("sku_forever_pro");
                skus.add("z_donate_1");
                skus.add("z_donate_2");
                skus.add("z_donate_3");

                Bundle queryBundle = new Bundle();
                queryBundle.putStringArrayList("ITEM_ID_LIST", skus);

                Bundle skuDetails = handler.billingService.getSkuDetails(3, packageName, "inapp", queryBundle);
                AppSettings settings = AppSettings.getInstance(handler.activity);
                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                    int numDetails = detailsList.size();
                    for (int detailIndex = 0; detailIndex < numDetails; detailIndex++) {
                        try {
                            JSONObject currentSku = new JSONObject((String) detailsList.get(detailIndex));
                            // Strips the suffix from the store title, so "Ad Free (Paced
                            // Breathing)" is stored as "Ad Free". A malformed entry is logged and
                            // skipped while the remaining entries are still recorded.
                            settings.addPurchaseable(currentSku.getString("productId"), currentSku.getString("title").replace("(Paced Breathing)", "").trim(), currentSku.getString("description"), currentSku.getString("price"));
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This runs whether or not the details query succeeded, so this SKU is removed
                // from the stored list on each supported refresh.
                settings.removePurchaseable("sku_intro_package");

                Bundle purchasedItems = handler.billingService.getPurchases(3, packageName, "inapp", null);
                if (purchasedItems.getInt("RESPONSE_CODE") == 0) {
                    ArrayList purchaseList = purchasedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    int numPurchases = purchaseList.size();
                    for (int purchaseIndex = 0; purchaseIndex < numPurchases; purchaseIndex++) {
                        settings.enablePurchaseable((String) purchaseList.get(purchaseIndex), true);
                    }
                }
            }
        }
        catch (RemoteException e) {
            // A remote failure at any call stops the rest of the refresh, while anything already
            // written to AppSettings stays.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] ignore) { return queryInventory(); }
}
