package com.apps.paced.breathing;

import android.support.v4.view.ViewPager;

/**
 * Updates view to show values pertaining to active profile, as well as 
 * filling in proper defaults.
 */
final class PageChangeListener implements ViewPager.OnPageChangeListener {
	private MainActivity activity;

	/**
	 * @param activity MainActivity
	 */
	PageChangeListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageSelected(int position) {
	}

	/**
	 * @param state Pager state
	 */
	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	/**
	 * Stops current session if appropriate, and loads and initiates the new
	 * profile configuration when the pager settles on another position.
	 * @param position Pager position
	 * @param offset Scroll offset
	 * @param offsetPixels Scroll offset in pixels
	 */
	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
		// The listener acts only when scrolling has settled, offset 0, on a different page. The
		// session is stopped before selectedPosition changes, so it ends on the old profile.
		if (offset == 0 && position != activity.selectedPosition) {
			activity.stopSession(false);
			activity.hideDurationPicker();
			activity.selectedPosition = position;
			int changeDone = activity.preferences.selectProfile(activity.profilePager.getProfileAdapter().getProfileName(activity.selectedPosition));
			// The window flag and the display update only when selectProfile returns 0.
			if (changeDone == 0) {
				activity.setKeepScreenAwake(activity.getCurrentProfile().keepScreenOn, false);
				activity.updateSession();
			}
		}
	}
}
