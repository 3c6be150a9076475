/*
 * Sends events to a Google Analytics Tracker in three categories, Upgrade, Use and Profile. The
 * constructor configures the tracker once with automatic activity tracking, advertising id
 * collection, exception reporting and the app's version name. Use events label the profile
 * settings through describeProfile, and the Stop event puts the elapsed value divided by 1000 in
 * front of that label.
 */
package com.apps.paced.breathing.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.apps.paced.breathing.profiles.Profile;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends analytics events to Google Analytics.
 */
public final class AnalyticsTracker {
	private final Tracker tracker;
	
	public AnalyticsTracker(Activity activity, Tracker t) {
		tracker = t;
		tracker.enableAutoActivityTracking(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableExceptionReporting(true);
		
		// The version comes from the PackageInfo of the activity's own package. If the lookup
		// throws NameNotFoundException, the stack trace is printed and the tracker is used with no
		// version set by this code.
		try {
			tracker.setAppVersion(activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void sendEvent(String category, String action, String label) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).build());
	}
	
	/**
	 * Label is "ramp|limit|sound|vibrate" with durations divided by 1000, truncating. For example,
	 * completion 90500, limit 600000 and vibration on give "90|600|" plus the sound label's
	 * resource id, looked up by its index in the sound options, and "|1".
	 */
	private static String describeProfile(Profile profile) {
		return (profile.completionDuration / 1000) + "|" + (profile.sessionTimeLimit / 1000) +
				"|" + PacingUtils.getSoundLabelRes(PacingUtils.indexOfSoundLabel(profile.soundResId)) + "|" +
				(profile.vibrationEnabled ? "1" : "0");
	}
	
	public final void trackUpgradeShown() {
		sendEvent("Upgrade", "Shown", null);
	}
	
	public final void trackUpgradeBought(boolean purchaseSuccessful) {
		// The label is "1" for a successful purchase and "0" otherwise.
		sendEvent("Upgrade", "Bought", purchaseSuccessful ? "1" : "0");
	}
	
	public final void trackUseStart(Profile profile) {
		sendEvent("Use", "Start", describeProfile(profile));
	}
	
	public final void trackUseStop(Profile profile) {
		// For example, getElapsedSinceStart returning 125400 gives the label "125|" followed by
		// the describeProfile label.
		sendEvent("Use", "Stop", (profile.getElapsedSinceStart(System.currentTimeMillis()) / 1000) +
				"|" + describeProfile(profile));
	}
	
	public final void trackProfileCreated(String profileName) {
		sendEvent("Profile", "Created", profileName);
	}
	
	public final void trackProfileDeleted(String profileName) {
		sendEvent("Profile", "Deleted", profileName);
	}
}
