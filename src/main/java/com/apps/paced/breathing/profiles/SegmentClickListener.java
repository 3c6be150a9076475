/*
 * Handles a tap on a table cell or the sound icon: dims everything, then closes the picker when
 * the same cell is tapped again while it is showing. Otherwise it selects and brightens the tapped
 * view and opens the picker with this listener's section and segment.
 */
package com.apps.paced.breathing.profiles;

import android.view.View;

import com.apps.paced.breathing.util.PacingUtils;

final class SegmentClickListener implements View.OnClickListener {
  private ProfileFragment fragment;
  private final int section;
  private final int segment;

  public SegmentClickListener(ProfileFragment fragment, int section, int segment) {
    this.fragment = fragment;
    this.section = section;
    this.segment = segment;
  }

  @Override
  public final void onClick(View view) {
    fragment.fadeTable(true);
    // Compares by reference with the view stored on the previous tap.
    if (fragment.selectedView == view && fragment.activity.isDurationPickerShown()) {
      fragment.activity.hideDurationPicker();
    } else {
      fragment.selectedView = view;
      PacingUtils.setViewAlpha(view, fragment.iconAlphaOn);
      fragment.activity.showDurationPicker(section, segment);
    }
  }
}
