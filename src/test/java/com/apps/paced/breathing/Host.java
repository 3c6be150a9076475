package com.apps.paced.breathing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.apps.paced.breathing.billing.BillingConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part, as Android and the store app do on a phone: answers the billing bind with
 * the billing stand-in, then launches MainActivity (create, start, resume, visible).
 */
final class Host {
    private Host() {
    }

    static ActivityController<MainActivity> launch() {
        return launch(new StoreBillingService(RuntimeEnvironment.getApplication()));
    }

    static ActivityController<MainActivity> launch(StoreBillingService store) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BillingConnection.BIND_ACTION),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.getString(R.string.start_button).equals(text(activity, R.id.instructor_text)));
        return controller;
    }

    /**
     * Runs the main looper, where the app's background tasks post their results, until the
     * condition holds; fails after ten seconds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
