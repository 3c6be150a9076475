package com.google.android.gms.analytics;

import android.content.Context;
import android.util.SparseArray;

/**
 * Stand-in for the analytics library's entry point (no analytics service here): one tracker per
 * configuration resource, kept so that a run can read the hits it was sent.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final SparseArray<Tracker> trackers = new SparseArray<Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = trackers.get(configResId);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(configResId, tracker);
        }
        return tracker;
    }
}
