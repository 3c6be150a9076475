package com.apps.paced.breathing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.apps.paced.breathing.billing.BillingConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part, as Android and the store app do on a phone: answers the billing bind with
 * the billing stand-in, then launches MainActivity (create, start, resume, visible).
 */
public final class Host {
    private static final AtomicInteger running = new AtomicInteger();

    private Host() {
    }

    static ActivityController<MainActivity> launch() {
        return launch(new StoreBillingService(RuntimeEnvironment.getApplication()));
    }

    static ActivityController<MainActivity> launch(StoreBillingService store) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BillingConnection.BIND_ACTION),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return start(null);
    }

    /**
     * Launches MainActivity with the intent (null for the launcher's), and waits until its first
     * screen is shown and the background tasks it started, such as the store query, have ended,
     * so none of them writes into the settings of a test that comes after.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Host::runCounted);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.getString(R.string.start_button).equals(text(activity, R.id.instructor_text))
                && running.get() == 0);
        return controller;
    }

    /** Runs an AsyncTask of the app on AsyncTask's own pool, counting it while it runs. */
    private static void runCounted(Runnable task) {
        running.incrementAndGet();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
    }

    /**
     * Runs the main looper, where the app's background tasks post their results and the views
     * animate, until the condition holds; fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    /** Lets the session ticker, which posts every 16 ms, post to the main looper, and runs it. */
    static void tick() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The host's rule for service intents as Android applies it: an intent that names neither a
     * component nor a package is refused only for apps that target Lollipop or later. Robolectric
     * refuses it for every app.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ServiceIntents extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent intent) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(intent);
            }
        }
    }

    /**
     * Sound loading as Android does it: each sound loaded from a resource reports its load on the
     * main thread. The pool made last is kept, so that a test can ask what it played.
     */
    @Implements(SoundPool.class)
    public static class SoundLoads extends ShadowSoundPool {
        static SoundLoads latest;

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            latest = this;
            int id = super.load(context, resId, priority);
            new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
            return id;
        }
    }
}
