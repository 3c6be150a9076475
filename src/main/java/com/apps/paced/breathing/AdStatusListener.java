package com.apps.paced.breathing;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Manages container visibility and storage for reference to ad view object.
 */
final class AdStatusListener extends AdListener {
	private MainActivity activity;
	private AdView adView;

	/**
	 * @param activity MainActivity
	 * @param adView AdView
	 */
	AdStatusListener(MainActivity activity, AdView adView) {
		super();
		this.activity = activity;
		this.adView = adView;
	}

	/**
	 * Calls {@link MainActivity#loadAd()} method.
	 */
	@Override
	public final void onAdClosed() {
		// Closing an ad loads another one.
		activity.loadAd();
	}

	/**
	 * Show global message
	 * @param code Unused
	 */
	@Override
	public final void onAdFailedToLoad(int code) {
		// A failed load shows the global message in place of the ad.
		activity.showGlobalMessage();
	}

	/**
	 * Calls {@link MainActivity#stopSession(boolean)} method.
	 */
	@Override
	public final void onAdLeftApplication() {
		// skipAd is true, so leaving the app through the ad does not load another ad.
		activity.stopSession(true);
	}

	/**
	 * Makes ad appear by performing required steps.
	 */
	@Override
	public final void onAdLoaded() {
		View adContainer = activity.findViewById(R.id.ad_container);
		// The ad appears only when no session runs and the container is not already visible, so it
		// never animates in mid-session or twice.
		if (!activity.ticker.isRunning() && adContainer.getVisibility() != View.VISIBLE) {
			if (adView != null) {
				Animation animation = AnimationUtils.loadAnimation(adView.getContext(), R.anim.ad_in);
				adContainer.setVisibility(View.VISIBLE);
				adView.setEnabled(true);
				adView.startAnimation(animation);
			}
		}
	}

	/**
	 * Calls {@link MainActivity#stopSession(boolean)} method when 
	 * user taps banner.
	 */
	@Override
	public final void onAdOpened() {
		// Opening the ad stops the session without loading a new ad.
		activity.stopSession(true);
	}
}
