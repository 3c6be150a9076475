/*
 * Flips its own copy of a vibrate or screen-awake flag on each click, closes the duration picker
 * and passes the new state to the activity; views with any other id only flip the flag and close
 * the picker.
 */
package com.apps.paced.breathing.profiles;

import android.view.View;

import com.apps.paced.breathing.R;

final class ToggleClickListener implements View.OnClickListener {
  private ProfileFragment fragment;
  private boolean enabled;

  public ToggleClickListener(ProfileFragment fragment, boolean enabled) {
    this.fragment = fragment;
    this.enabled = enabled;
  }

  @Override
  public final void onClick(View view) {
    enabled = !enabled;
    fragment.activity.hideDurationPicker();
    if (view.getId() == R.id.vibrate) {
      fragment.activity.setVibrate(enabled);
    } else if (view.getId() == R.id.screen_awake) {
      fragment.activity.setKeepScreenAwake(enabled, true);
    }
  }
}
