package com.apps.paced.breathing;

import android.view.View;
import android.widget.AdapterView;

import com.apps.paced.breathing.profiles.Profile;

/**
 * Stores selected list item in fragment mutable and profile objects.
 */
final class DurationItemClickListener implements AdapterView.OnItemClickListener {
	private MainActivity activity;

	/**
	 * @param activity MainActivity
	 */
	DurationItemClickListener(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Hides duration picker, then saves editor value to current profile and 
	 * updates display immediately.
	 * @param view Selected view item
	 * @param position List position of selected item
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The picker is hidden first, restoring the instructor text and the default alpha.
		activity.hideDurationPicker();
		Profile currentProfile = activity.getCurrentProfile();
		activity.getCurrentProfileFragment().storeProfileValue(position, currentProfile);
		activity.updateProfileDisplay(currentProfile);
		// The profile is saved under the name of the page that is selected.
		activity.preferences.saveProfile(activity.profilePager.getProfileAdapter().getProfileName(activity.selectedPosition), currentProfile);
		// While running, the current phase highlight is applied again after the display refresh.
		if (activity.ticker.isRunning()) {
			activity.getCurrentProfileFragment().highlightSegment(activity.currentPhase, currentProfile.completionDuration > 0);
		}
	}
}
