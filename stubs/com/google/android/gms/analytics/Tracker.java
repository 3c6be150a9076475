package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics library's tracker (no analytics service here): each hit is logged
 * with android.util.Log and kept, tagged with the app version, so that a run can read it.
 */
public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String appVersion;

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&av", appVersion);
        Log.i("Analytics", hit.toString());
        hits.add(hit);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
