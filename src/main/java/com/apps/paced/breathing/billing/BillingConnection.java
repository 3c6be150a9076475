/*
 * Receives the in-app billing service binding. Once connected, it wraps the binder as the billing
 * interface, builds a purchase result handler around it and the activity, and starts a background
 * inventory query. getHelper and getService stay null until that connection arrives, and the
 * service is cleared again on disconnect.
 */
package com.apps.paced.breathing.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public final class BillingConnection implements ServiceConnection {
    public static String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private PurchaseResultHandler helper;
    private Activity activity;
    private IInAppBillingService service;

    public BillingConnection(Activity activity) {
        this.activity = activity;
    }

    public final PurchaseResultHandler getHelper() {
        return helper;
    }

    public final IInAppBillingService getService() {
        return service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder bind) {
        service = IInAppBillingService.Stub.asInterface(bind);
        helper = new PurchaseResultHandler(activity, service);
        new InventoryQueryTask(helper).execute(new Void[0]);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
