/*
 * Shows one breathing profile as an editable table of phase durations (start, current and finish
 * rows), with ramp and timer cells and sound, vibrate and screen-awake icons, and lets the hosting
 * MainActivity's duration picker edit it. onViewCreated reads the alpha levels, binds the profile
 * from the arguments and attaches a click listener to each cell. A SegmentClickListener records
 * the tapped cell in selectedView and opens the picker, and storeProfileValue later writes the
 * picked index into the profile field that matches that cell. highlightSegment and the fade
 * methods change cell alpha to show which cells are active or selected. Every method that uses
 * activity or the alpha levels needs onViewCreated to have run first.
 */
package com.apps.paced.breathing.profiles;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.paced.breathing.MainActivity;
import com.apps.paced.breathing.R;
import com.apps.paced.breathing.util.AppSettings;
import com.apps.paced.breathing.util.PacingUtils;

import java.util.ArrayList;
import java.util.List;

public final class ProfileFragment extends Fragment {
  /**
   * Set in onCreateView; getContentView falls back to getView() while this is still null.
   */
  private View contentView;
  /**
   * Both alpha levels come from dimen resources in onViewCreated and stay 0 until then.
   */
  private float iconAlphaOff;
  float iconAlphaOn;
  /**
   * The cell last picked through a SegmentClickListener; storeProfileValue switches on its id, so
   * a cell must be tapped before any value is stored.
   */
  View selectedView;
  /**
   * Assigned in onViewCreated; the listeners call the picker and settings methods through it.
   */
  MainActivity activity;

  private TextView findTextView(int viewId) {
    return (TextView) getContentView().findViewById(viewId);
  }

  /**
   * Walks the table breadth-first, expanding each ViewGroup and collecting only TextViews, then
   * gives them all the same alpha. Non-text leaves are skipped, so the image toggles are reached
   * only through includeToggles.
   */
  private void setTableAlpha(float alpha, boolean includeToggles) {
    // Returns early when the fragment is detached, logging a stack trace instead of touching
    // views.
    if (!isAdded()) {
      Log.v("PacedBreathing", "Detatched during table color reset!");
      Thread.dumpStack();
      return;
    }

    List<View> views = new ArrayList<>();
    List<TextView> textViews = new ArrayList<>();
    views.add(getContentView().findViewById(R.id.table));
    while (!views.isEmpty()) {
      // Removing from the front makes this a queue; the order does not change the result, because
      // every collected view gets the same alpha.
      View view = views.remove(0);
      if (view instanceof TextView) {
        textViews.add((TextView) view);
        continue;
      }
      if (view instanceof ViewGroup) {
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
          views.add(viewGroup.getChildAt(i));
        }
      }
    }
    for (TextView textView : textViews) {
      PacingUtils.setViewAlpha(textView, alpha);
    }
    // The three toggles are ImageViews, which the TextView walk above never collects.
    if (includeToggles) {
      PacingUtils.setViewAlpha(getContentView().findViewById(R.id.sound), alpha);
      PacingUtils.setViewAlpha(getContentView().findViewById(R.id.vibrate), alpha);
      PacingUtils.setViewAlpha(getContentView().findViewById(R.id.screen_awake), alpha);
    }
  }

  private View getContentView() {
    return contentView == null ? getView() : contentView;
  }

  private void setRampRowVisible(boolean visible) {
    if (!isAdded()) {
      Log.v("PacedBreathing", "Detached during ramp row visibility change!");
      Thread.dumpStack();
      return;
    }

    // INVISIBLE keeps the rows' layout space, so the table does not change height when ramping is
    // switched on or off.
    int visibility = visible ? View.VISIBLE : View.INVISIBLE;
    getContentView().findViewById(R.id.cur_row).setVisibility(visibility);
    getContentView().findViewById(R.id.finish_row).setVisibility(visibility);
  }

  /**
   * Brightens the whole table and the toggles, undoing fadeTable and any highlight.
   */
  public final void applyDefaultAlpha() {
    setTableAlpha(iconAlphaOn, true);
  }

  /**
   * All three conversions are computed from the same picker index, and only the one that fits the
   * selected cell is stored. bpmIndexToMillis is called with false for breath phases and true for
   * holds. Start cells also overwrite the current value, so the cur row shows the new start;
   * finish cells set only the final value. Any selected id not listed here, such as vibrate,
   * leaves the profile unchanged.
   */
  public final void storeProfileValue(int index, Profile profile) {
    long breathMillis = PacingUtils.bpmIndexToMillis(index, false);
    long holdMillis = PacingUtils.bpmIndexToMillis(index, true);
    long timerMillis = PacingUtils.timerIndexToMillis(index);
    switch (selectedView.getId()) {
      case R.id.ramp:
        profile.completionDuration = timerMillis;
        break;
      case R.id.timer:
        profile.sessionTimeLimit = timerMillis;
        break;
      case R.id.start_inhale:
        profile.initialInhale = breathMillis;
        profile.inhale = breathMillis;
        break;
      case R.id.start_inhale_hold:
        profile.initialHoldIn = holdMillis;
        profile.holdIn = holdMillis;
        break;
      case R.id.start_exhale:
        profile.initialExhale = breathMillis;
        profile.exhale = breathMillis;
        break;
      case R.id.start_exhale_hold:
        profile.initialHoldOut = holdMillis;
        profile.holdOut = holdMillis;
        break;
      case R.id.finish_inhale:
        profile.finalInhale = breathMillis;
        break;
      case R.id.finish_inhale_hold:
        profile.finalHoldIn = holdMillis;
        break;
      case R.id.finish_exhale:
        profile.finalExhale = breathMillis;
        break;
      case R.id.finish_exhale_hold:
        profile.finalHoldOut = holdMillis;
        break;
      case R.id.sound:
        int soundResId = PacingUtils.getSoundLabelRes(index);
        // The female sound needs the pro setting; without it the upgrade dialog opens and the
        // profile keeps its old sound.
        if (soundResId == R.string.sound_female && !AppSettings.getInstance(activity).isPro()) {
          activity.showUpgradeDialog(R.string.upgrade_sounds);
        } else {
          profile.soundResId = soundResId;
        }
        break;
    }
  }

  /**
   * Segments 5 to 8 are the phase values given to the cell listeners. When ramping is true, the
   * start cell is dimmed and the current cell brightened; when false, the reverse. Any other
   * segment leaves the whole table dimmed.
   */
  public final void highlightSegment(int segment, boolean ramping) {
    if (!isAdded()) {
      Log.v("PacedBreathing", "Detached during segment highlight!");
      Thread.dumpStack();
      return;
    }

    // With ramping false the start cell gets iconAlphaOn and the current cell iconAlphaOff;
    // ramping true swaps the two.
    float startAlpha = iconAlphaOn, currentAlpha = iconAlphaOff;
    if (ramping) {
      currentAlpha = iconAlphaOn;
      startAlpha = iconAlphaOff;
    }
    // Dims every table cell first (toggles untouched), so only the two cells of the chosen segment
    // can end up bright. Example: segment 6 with ramping true leaves start_inhale_hold at
    // iconAlphaOff and sets cur_inhale_hold to iconAlphaOn.
    fadeTable(false);
    // 5..8: inhale, inhale hold, exhale, exhale hold
    if (segment == 5) {
      PacingUtils.setViewAlpha(findTextView(R.id.start_inhale), startAlpha);
      PacingUtils.setViewAlpha(findTextView(R.id.cur_inhale), currentAlpha);
    } else if (segment == 6) {
      PacingUtils.setViewAlpha(findTextView(R.id.start_inhale_hold), startAlpha);
      PacingUtils.setViewAlpha(findTextView(R.id.cur_inhale_hold), currentAlpha);
    } else if (segment == 7) {
      PacingUtils.setViewAlpha(findTextView(R.id.start_exhale), startAlpha);
      PacingUtils.setViewAlpha(findTextView(R.id.cur_exhale), currentAlpha);
    } else if (segment == 8) {
      PacingUtils.setViewAlpha(findTextView(R.id.start_exhale_hold), startAlpha);
      PacingUtils.setViewAlpha(findTextView(R.id.cur_exhale_hold), currentAlpha);
    }
  }

  /**
   * Writes the profile's initial, current and final phase values into the start, cur and finish
   * rows as seconds, then sets the ramp, timer and icon states.
   */
  public final void bindProfile(Profile profile) {
    if (!isAdded()) {
      Log.v("PacedBreathing", "Detached during table update!");
      Thread.dumpStack();
      return;
    }

    findTextView(R.id.start_inhale).setText(PacingUtils.formatSeconds(activity, profile.initialInhale));
    findTextView(R.id.start_inhale_hold).setText(PacingUtils.formatSeconds(activity, profile.initialHoldIn));
    findTextView(R.id.start_exhale).setText(PacingUtils.formatSeconds(activity, profile.initialExhale));
    findTextView(R.id.start_exhale_hold).setText(PacingUtils.formatSeconds(activity, profile.initialHoldOut));
    findTextView(R.id.cur_inhale).setText(PacingUtils.formatSeconds(activity, profile.inhale));
    findTextView(R.id.cur_inhale_hold).setText(PacingUtils.formatSeconds(activity, profile.holdIn));
    findTextView(R.id.cur_exhale).setText(PacingUtils.formatSeconds(activity, profile.exhale));
    findTextView(R.id.cur_exhale_hold).setText(PacingUtils.formatSeconds(activity, profile.holdOut));
    findTextView(R.id.finish_inhale).setText(PacingUtils.formatSeconds(activity, profile.finalInhale));
    findTextView(R.id.finish_inhale_hold).setText(PacingUtils.formatSeconds(activity, profile.finalHoldIn));
    findTextView(R.id.finish_exhale).setText(PacingUtils.formatSeconds(activity, profile.finalExhale));
    findTextView(R.id.finish_exhale_hold).setText(PacingUtils.formatSeconds(activity, profile.finalHoldOut));
    // A completionDuration of 0 means no ramp: the ramp cell shows its off text, the first row is
    // relabelled and the cur and finish rows are hidden.
    if (profile.completionDuration == 0L) {
      findTextView(R.id.ramp).setText(getString(R.string.ramp_off));
      findTextView(R.id.start_label).setText(getString(R.string.times));
      setRampRowVisible(false);
    } else {
      findTextView(R.id.ramp).setText(PacingUtils.formatDuration(profile.completionDuration));
      findTextView(R.id.start_label).setText(getString(R.string.start));
      setRampRowVisible(true);
    }
    // A sessionTimeLimit of 0 shows the timer as off instead of a duration.
    if (profile.sessionTimeLimit == 0L) {
      findTextView(R.id.timer).setText(getString(R.string.timer_off));
    } else {
      findTextView(R.id.timer).setText(PacingUtils.formatDuration(profile.sessionTimeLimit));
    }

    // Each icon has a light-theme drawable variant, chosen by this flag.
    final boolean lightTheme = PacingUtils.isLightTheme(activity);

    ImageView soundIcon = (ImageView) getContentView().findViewById(R.id.sound);
    // soundResId holds a string resource id; any value not listed falls to the generic sound-on
    // icon.
    switch (profile.soundResId) {
      case R.string.sound_female:
        soundIcon.setImageResource(lightTheme ? R.drawable.ic_sound_on_female_light : R.drawable.ic_sound_on_female);
        break;
      case R.string.sound_male:
        soundIcon.setImageResource(lightTheme ? R.drawable.ic_sound_on_male_light : R.drawable.ic_sound_on_male);
        break;
      case R.string.sound_binaural:
        soundIcon.setImageResource(lightTheme ? R.drawable.ic_sound_on_binaural_light : R.drawable.ic_sound_on_binaural);
        break;
      case R.string.sound_off:
        soundIcon.setImageResource(lightTheme ? R.drawable.ic_sound_off_light : R.drawable.ic_sound_off);
        break;
      default:
        soundIcon.setImageResource(lightTheme ? R.drawable.ic_sound_on_light : R.drawable.ic_sound_on);
        break;
    }

    ((ImageView) getContentView().findViewById(R.id.vibrate))
        .setImageResource(profile.vibrationEnabled ?
            (lightTheme ? R.drawable.ic_vibrate_on_light : R.drawable.ic_vibrate_on) :
            (lightTheme ? R.drawable.ic_vibrate_off_light : R.drawable.ic_vibrate_off));
    ((ImageView) getContentView().findViewById(R.id.screen_awake))
        .setImageResource(profile.keepScreenOn ?
            (lightTheme ? R.drawable.ic_screen_awake_on_light : R.drawable.ic_screen_awake_on) :
            (lightTheme ? R.drawable.ic_screen_awake_off_light : R.drawable.ic_screen_awake_off));
  }

  /**
   * Dims the table cells, and the three toggles as well when includeToggles is true.
   */
  public final void fadeTable(boolean includeToggles) {
    setTableAlpha(iconAlphaOff, includeToggles);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    contentView = inflater.inflate(R.layout.profile, container, false);
    return contentView;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstance) {
    super.onViewCreated(view, savedInstance);
    // The cast throws ClassCastException unless the host activity is a MainActivity.
    activity = (MainActivity) getActivity();
    TypedValue typedValue = new TypedValue();
    // Passing true resolves resource references; the same TypedValue is reused for both float
    // reads.
    getResources().getValue(R.dimen.icon_alpha_on, typedValue, true);
    iconAlphaOn = typedValue.getFloat();
    getResources().getValue(R.dimen.icon_alpha_off, typedValue, true);
    iconAlphaOff = typedValue.getFloat();
    // The profile is expected under the "profile" argument key and is bound before any listener is
    // attached.
    Profile profile = getArguments().getParcelable("profile");
    bindProfile(profile);
    // The second number is the section passed to the picker, and the third is the segment, the
    // phase used by highlightSegment. The sound view passes -1.
    findTextView(R.id.timer).setOnClickListener(new SegmentClickListener(this, 4, 0));
    findTextView(R.id.ramp).setOnClickListener(new SegmentClickListener(this, 3, 0));
    findTextView(R.id.start_inhale).setOnClickListener(new SegmentClickListener(this, 1, 5));
    findTextView(R.id.start_inhale_hold).setOnClickListener(new SegmentClickListener(this, 1, 6));
    findTextView(R.id.start_exhale).setOnClickListener(new SegmentClickListener(this, 1, 7));
    findTextView(R.id.start_exhale_hold).setOnClickListener(new SegmentClickListener(this, 1, 8));
    findTextView(R.id.finish_inhale).setOnClickListener(new SegmentClickListener(this, 2, 5));
    findTextView(R.id.finish_inhale_hold).setOnClickListener(new SegmentClickListener(this, 2, 6));
    findTextView(R.id.finish_exhale).setOnClickListener(new SegmentClickListener(this, 2, 7));
    findTextView(R.id.finish_exhale_hold).setOnClickListener(new SegmentClickListener(this, 2, 8));
    getContentView().findViewById(R.id.sound).setOnClickListener(new SegmentClickListener(this, 5, -1));
    // Each toggle listener starts from the profile's current flag and then keeps its own copy,
    // flipping it on every click.
    getContentView().findViewById(R.id.vibrate).setOnClickListener(new ToggleClickListener(this, profile.vibrationEnabled));
    getContentView().findViewById(R.id.screen_awake).setOnClickListener(new ToggleClickListener(this, profile.keepScreenOn));
  }
}
