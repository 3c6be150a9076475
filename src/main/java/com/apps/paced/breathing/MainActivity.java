package com.apps.paced.breathing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.PagerTabStrip;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apps.paced.breathing.billing.BillingConnection;
import com.apps.paced.breathing.sound.SoundPlayer;
import com.apps.paced.breathing.sound.SoundPlayerListener;
import com.apps.paced.breathing.graph.GraphController;
import com.apps.paced.breathing.profiles.Profile;
import com.apps.paced.breathing.profiles.ProfileFragment;
import com.apps.paced.breathing.profiles.ProfilePager;
import com.apps.paced.breathing.profiles.ProfilePagerAdapter;
import com.apps.paced.breathing.util.AnalyticsTracker;
import com.apps.paced.breathing.util.AppSettings;
import com.apps.paced.breathing.util.EmptyServiceConnection;
import com.apps.paced.breathing.util.PacingUtils;
import com.apps.paced.breathing.util.ProfileCallback;
import com.apps.paced.breathing.util.ToastHelper;
import com.apps.paced.breathing.util.Ticker;
import com.apps.paced.breathing.util.VibrationHelper;
import com.apps.paced.breathing.util.VolumeCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Date;

public class MainActivity extends SherlockFragmentActivity implements SoundPlayerListener, ProfileCallback,
		VolumeCallback {
	private boolean finishing;
	AppSettings preferences;
	private GraphController graph;
	private SoundPlayer soundPlayer;
	private int maxFreeProfiles;
	private ListView durationList;
	private View durationContainer;
	private String[] holdLabels;
	private String[] breathLabels;
	private String[] rampLabels;
	private String[] timerLabels;
	private String[] styleLabels;
	private BillingConnection billingHelper = new BillingConnection(this);
	EmptyServiceConnection keepAliveConnection = new EmptyServiceConnection();
	int currentPhase;
	int selectedPosition = -1;
	private String lastClockText;
	TextView instructorText;
	PowerManager.WakeLock wakeLock;
	ToastHelper toaster;
	ProfilePager profilePager;
	private boolean wasRamping;
	Ticker ticker;
	private VibrationHelper vibrator;
	AnalyticsTracker analytics;

	/**
	 * Updates the BPM readout, graph and profile fragment based on given
	 * {@code profile} object.  Next, tells soundPlayer to queue inhale and
	 * exhale audio as appropriate.
	 * @param profile Contains session target configuration
	 */
	void updateProfileDisplay(Profile profile) {
		TextView bpmReadout = (TextView) findViewById(R.id.bpm);
		// One cycle is the sum of all four segments. For example, 4000 + 0 + 6000 + 0 = 10000 ms
		// gives 60000 / 10000 = 6 breaths per minute. A zero total divides by 0f and yields
		// Infinity rather than an exception.
		long totalCycleTime = profile.inhale + profile.holdIn + profile.exhale + profile.holdOut;
		bpmReadout.setText(PacingUtils.formatBpm(this, 60000f / totalCycleTime));
		graph.updateProfile(profile);
		getCurrentProfileFragment().bindProfile(profile);
		// Both tracks are queued again so their lengths follow the durations just displayed.
		queueTracks(profile, true, true);
	}

	/**
	 * Queues audio tracks via {@link SoundPlayer#queueTrack(int, int, long)} method
	 * for new session based on current moment in time.  If session is currently
	 * in progress, updates audio track duration to account for length-imposed 
	 * ramping.
	 * @param profile Contains current pattern configuration
	 * @param queueInhale Whether or not to queue inhale track
	 * @param queueExhale Whether or not to queue exhale track
	 */
	private void queueTracks(Profile profile, boolean queueInhale, boolean queueExhale) {
		if (profile.isSoundOn()) {
			long markerTime = new Date().getTime();
			int styleLabel = profile.soundResId;
			long length = 0;
			// Ramped lengths are used only for a running session with a ramp time and a start
			// timestamp. Otherwise the profile's current segment values are queued.
			boolean update = ticker.isRunning() && profile.completionDuration > 0 && profile.startTime > 0;

			if (queueInhale) {
				length = update ? profile.getInhaleDuration(markerTime) : profile.inhale;
				// Track 0 is the inhale sound and track 1 the exhale sound; updateSession starts
				// them by the same indices.
				soundPlayer.queueTrack(0, styleLabel, length);
			}
			if (queueExhale) {
				length = update ? profile.getExhaleDuration(markerTime) : profile.exhale;
				soundPlayer.queueTrack(1, styleLabel, length);
			}

			// The start label waits until every track has loaded.
			refreshStartButton();
		} else {
			soundPlayer.stopAll();
			instructorText.setText(R.string.start_button);
		}
	}

	/**
	 * Shuts down current time-elapsed timer and runs logic to reset state of 
	 * metronome.  Unless {@code skipAd} is set, an ad unit is loaded via
	 * {@link #loadAd()} method.
	 * @param skipAd Whether to skip loading an ad
	 */
	void stopSession(boolean skipAd) {
		// Only a running session is torn down. Repeated calls from shutdown, the menu, the pager
		// or the ad listener do nothing, which keeps the unbind and wake lock release paired with
		// the start.
		if (ticker.isRunning()) {
			Profile profile = getCurrentProfile();

			if (!skipAd) {
				loadAd();
			}

			// This is tracked before the timestamps are cleared, while the profile still carries
			// the session state.
			analytics.trackUseStop(profile);

			// Zeroed timestamps make the next updateSession take the phaseStartTime <= 0 path,
			// recompute the durations and skip the timer check.
			profile.startTime = 0;
			profile.phaseStartTime = 0;
			ticker.stop();
			soundPlayer.pauseAll();
			// Phase 0 matches none of 5 to 8, so the first inhale of the next session counts as a
			// phase change and plays its sound and vibration.
			currentPhase = 0;
			unbindService(keepAliveConnection);

			// The ticker is already stopped, so this refreshes only durations, clock and marker,
			// not phase cues.
			updateSession();
			updateProfileDisplay(profile);
			getCurrentProfileFragment().applyDefaultAlpha();
			instructorText.setText(R.string.start_button);
			startPulseAnimation();
			// This pairs with the acquire in InstructorClickListener, and is reached only when a
			// session was running.
			wakeLock.release();
		}
	}

	/**
	 * Trigged by theme change, saves theme choice to preferences (so upon 
	 * recreation the new style is applied immediately) and re-instantiates 
	 * the activity.
	 * @param theme Paced style to apply
	 */
	private void restartActivity(int theme) {
		// The theme is stored before shutdown releases preferences, so the recreated activity
		// reads it in onCreate.
		preferences.setTheme(theme);
		// Shutdown sets the finishing flag, so the onDestroy that follows finish() does no second
		// cleanup.
		shutdown();
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();
		startActivity(intent);
	}

	/**
	 * Applies system-style pulse animation to instructor text (unless on 
	 * Gingerbread and earlier, in which case, does nothing).
	 */
	private void startPulseAnimation() {
		if (PacingUtils.isHoneycombOrLater()) {
			instructorText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));
		}
	}

	/**
	 * Stops previously applied pulse animation (unless on Gingerbread or 
	 * earlier, in which case, does nothing).
	 */
	final void stopPulseAnimation() {
		if (PacingUtils.isHoneycombOrLater()) {
			instructorText.clearAnimation();
			PacingUtils.setViewAlpha(instructorText, 1f);
		}
	}

	/**
	 * Loads ads if appropriate.  Bypasses load if user is ad free.
	 */
	final void loadAd() {
		AdView adView = (AdView) findViewById(R.id.adView);
		// Ads load only on Honeycomb or later, for users who are not ad free, and while no prompt
		// is due.
		if (PacingUtils.isHoneycombOrLater() && !preferences.isAdFree() && !PacingUtils.shouldShowPrompt(preferences.getTimeSinceInstall())) {
			// The global message is hidden so it does not sit over the ad.
			findViewById(R.id.global_message).setVisibility(View.INVISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdStatusListener(this, adView));
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Shows global message overlay, hiding ad view container if visible.
	 */
	final void showGlobalMessage() {
		findViewById(R.id.global_message).setVisibility(View.VISIBLE);
		AppSettings.animateOutAndHide(findViewById(R.id.adView), findViewById(R.id.ad_container));
	}

	/**
	 * Updates session object and current timer-milliseconds label based on 
	 * user-facing profile configuration options.
	 * If session is in progress, three things are accomplished:
	 * <ol>
	 * <li>updates view and replays audio as the user transitions in/out of 
	 * phases</li>
	 * <li>tracks the phase order and session progress for information display
	 * purposes</li>
	 * <li>triggers session-end alerts if appropriate</li>
	 * </ol>
	 * In all cases, the graph {@link GraphController#updateMarker(Profile, long, int)} 
	 * method is called to update the progress circle after all steps.
	 */
	final void updateSession() {
		// One timestamp serves the whole tick, so cycle, ramp, timer and phase checks all agree.
		long markerTime = new Date().getTime();
		Profile profile = getCurrentProfile();
		// This is the length of the cycle that just ran, taken before the durations below are
		// recomputed.
		long totalMillis = profile.inhale + profile.holdIn + profile.exhale + profile.holdOut;

		// A new period starts once a full cycle has elapsed since phaseStartTime.
		boolean isNewPeriod = profile.getElapsedSincePhase(markerTime) >= totalMillis;

		// Durations change only at a cycle boundary or when no cycle is anchored, never in the
		// middle of a cycle.
		if (isNewPeriod || profile.phaseStartTime <= 0) {
			if (profile.isInProgress(markerTime)) {
				// The ramp is interpolated linearly. For example, 60000 ms into a 300000 ms ramp
				// gives progress 0.2, so an inhale ramping from 4000 to 6000 ms becomes 4400 ms.
				double progress = (double) (markerTime - profile.startTime) / profile.completionDuration;
				profile.inhale = (long) (profile.initialInhale + (profile.finalInhale - profile.initialInhale) * progress);
				profile.holdIn = (long) (profile.initialHoldIn + (profile.finalHoldIn - profile.initialHoldIn) * progress);
				profile.exhale = (long) (profile.initialExhale + (profile.finalExhale - profile.initialExhale) * progress);
				profile.holdOut = (long) (profile.initialHoldOut + (profile.finalHoldOut - profile.initialHoldOut) * progress);
			} else if (profile.isComplete(markerTime)) {
				profile.inhale = profile.finalInhale;
				profile.exhale = profile.finalExhale;
				profile.holdIn = profile.finalHoldIn;
				profile.holdOut = profile.finalHoldOut;
			} else {
				profile.inhale = profile.initialInhale;
				profile.exhale = profile.initialExhale;
				profile.holdIn = profile.initialHoldIn;
				profile.holdOut = profile.initialHoldOut;
			}

			if (isNewPeriod) {
				// The next cycle is anchored to the previous one's end, not to markerTime, so tick
				// jitter does not drift the schedule. Only one cycle is advanced per tick.
				profile.phaseStartTime += totalMillis;
			}
		}

		if (isNewPeriod || profile.phaseStartTime <= 0) {
			// The time limit is checked only at cycle boundaries, so a session ends after the
			// cycle in progress completes. The limit must be positive and the session started.
			if (markerTime - profile.startTime >= profile.sessionTimeLimit && profile.sessionTimeLimit > 0 && profile.startTime > 0) {
				toaster.showMessage(R.string.timer_done);
				if (profile.vibrationEnabled) {
					vibrator.playMulti();
				}
				if (profile.isSoundOn()) {
					soundPlayer.playDone();
				}
				// The nested updateSession inside stopSession sees startTime 0, so it cannot reach
				// this branch again.
				stopSession(false);
			} else {
				// wasRamping makes the ramp-done message appear once, on the first boundary after
				// the ramp finishes.
				if (profile.isComplete(markerTime) && wasRamping) {
					toaster.showMessage(R.string.ramp_done);
				}
				wasRamping = profile.isInProgress(markerTime);
				// This also queues the tracks again with the lengths just recomputed.
				updateProfileDisplay(profile);
			}
		}

		long msElapsed = profile.getElapsedSincePhase(markerTime);

		if (ticker.isRunning()) {
			// Phases: 5 inhale, 6 hold after inhale, 7 exhale, 8 hold after exhale
			int position = msElapsed > profile.inhale + profile.holdIn + profile.exhale ? 8 : msElapsed > profile.inhale + profile.holdIn ? 7 : msElapsed > profile.inhale ? 6 : 5;

			switch (position) {
			case 5:
				// Sound, vibration and highlight fire only on entering a phase; the label is set
				// on every tick.
				if (currentPhase != 5) {
					if (!isDurationPickerShown()) {
						// Highlighting is skipped while the picker covers the profile view.
						getCurrentProfileFragment().highlightSegment(5, profile.completionDuration > 0);
					}
					if (profile.isSoundOn() && !soundPlayer.startTrack(0)) {
						toaster.showMessage(R.string.sound_error_message);
					}
					if (profile.vibrationEnabled) {
						vibrator.playShort();
					}
				}
				currentPhase = 5;
				instructorText.setText(R.string.inhale);
				break;
			case 7:
				if (currentPhase != 7) {
					if (!isDurationPickerShown()) {
						getCurrentProfileFragment().highlightSegment(7, profile.completionDuration > 0);
					}
					if (profile.isSoundOn() && !soundPlayer.startTrack(1)) {
						toaster.showMessage(R.string.sound_error_message);
					}
					if (profile.vibrationEnabled) {
						vibrator.playDouble();
					}
				}
				currentPhase = 7;
				instructorText.setText(R.string.exhale);
				break;
			case 6:
				if (currentPhase != 6) {
					if (!isDurationPickerShown()) {
						getCurrentProfileFragment().highlightSegment(6, profile.completionDuration > 0);
					}
					if (profile.vibrationEnabled) {
						vibrator.playLong();
					}
					if (profile.isSoundOn()) {
						// The inhale track that just ended is queued again with current lengths;
						// the exhale track stays queued.
						soundPlayer.pauseAll();
						queueTracks(profile, true, false);
					}
				}
				currentPhase = 6;
				instructorText.setText(R.string.hold);
				break;
			case 8:
				if (currentPhase != 8) {
					if (!isDurationPickerShown()) {
						getCurrentProfileFragment().highlightSegment(8, profile.completionDuration > 0);
					}
					if (profile.vibrationEnabled && ticker.isRunning()) {
						vibrator.playLongBuzz();
					}
					if (profile.isSoundOn()) {
						// This mirrors phase 6: only the exhale track is queued again.
						soundPlayer.pauseAll();
						queueTracks(profile, false, true);
					}
				}
				currentPhase = 8;
				if (ticker.isRunning()) {
					instructorText.setText(R.string.hold);
				}
				break;
			}
		}
		String clockText = PacingUtils.formatDuration(profile.getElapsedSinceStart(markerTime));

		// The clock view is written only when the formatted text changes, not on every tick.
		if (!clockText.equals(lastClockText)) {
			((TextView) findViewById(R.id.clock)).setText(getString(R.string.clock, clockText));
			lastClockText = clockText;
		}

		// The marker is updated on every call, even when no session runs.
		graph.updateMarker(profile, msElapsed, currentPhase);
	}

	/**
	 * Shows the start button label, or a wait label while tracks are still
	 * loading.  If session is in progress, nothing happens.
	 */
	private void refreshStartButton() {
		if (!ticker.isRunning()) {
			instructorText.setText(soundPlayer.allLoaded() ? R.string.start_button : R.string.wait);
		}
	}

	/**
	 * Provided to allow caller access to ProfilePager's
	 * getProfileAdapter().getProfile() method, primarily for convenience.
	 * @return Current {@link com.apps.paced.breathing.profiles.Profile} in view
	 */
	final Profile getCurrentProfile() {
		// selectedPosition stays -1 until PageChangeListener stores a settled page.
		return profilePager.getProfileAdapter().getProfile(selectedPosition);
	}

	/**
	 * Provided to allow caller access to 
	 * ProfilePager.getProfileAdapter().createFragment() method, primarily for 
	 * convenience.
	 * @return Profile fragment object associated with the currently selected 
	 * index.
	 */
	final ProfileFragment getCurrentProfileFragment() {
		return profilePager.getProfileAdapter().createFragment(selectedPosition);
	}

	/**
	 * Primarily for synchronization purposes, this pseudo onDestroy() serves 
	 * as the lowest denomenator cleanup method.
	 * Unbinds the billing service if it is connected.
	 */
	private synchronized void shutdown() {
		// The flag, under the method's lock, lets the cleanup run once, whether reached from
		// restartActivity or onDestroy.
		if (!finishing) {
			finishing = true;
			// The billing service is unbound only if its connection delivered a service.
			if (billingHelper.getService() != null) {
				unbindService(billingHelper);
			}
			// The session stops before the sound player and preferences are released, since
			// stopping uses both. skipAd avoids loading an ad during teardown.
			stopSession(true);
			soundPlayer.release();
			preferences.release();
			toaster.release();
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public final int addProfile(String name) {
		int returnCode = preferences.createOrSelectProfile(name);
		// A return code of 0 means the profile was created. Any other code is passed back with no
		// UI change.
		if (returnCode == 0) {
			toaster.showMessage(R.string.profile_created);
			// The new profile is saved with the values of the profile currently shown.
			preferences.saveProfile(name, getCurrentProfile());
			// The adapter is refreshed before selecting, so the new name is already a page.
			profilePager.getProfileAdapter().notifyDataSetChanged();
			profilePager.selectProfile(name);
			analytics.trackProfileCreated(name);
		}
		return returnCode;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public final void onTrackNotReady() {
		toaster.showMessage(R.string.sound_creation_error_message);
		instructorText.setText(R.string.sound_error_instruction);
	}

	/**
	 * Displays message in Toast object with processing provided by {@link 
	 * ToastHelper#showMessage(int)} method, then opens the upgrade dialog.
	 * @param resString Description of feature(s) available to user
	 */
	public final void showUpgradeDialog(int resString) {
		toaster.showMessage(resString);
		AppSettings.showUpgradeDialog(analytics, this, preferences.getPurchaseables(), billingHelper.getHelper());
	}

	/**
	 * Opens list view for selection of a duration or sound style value for
	 * the given section and segment of the current profile.
	 * @param section Indicates source array instance
	 * @param segment Indicates target profile property
	 */
	public final void showDurationPicker(int section, int segment) {
		Profile currentProfile = getCurrentProfile();
		int listItemIndex = 0;
		String[] dataSource = null;
		// Sections: 1 initial, 2 final, 3 ramp time, 4 timer, 5 sound style
		switch (section) {
		case 1:
			switch (segment) {
			case 5:
				dataSource = breathLabels;
				// The (int) casts assume durations below Integer.MAX_VALUE ms, about 24.8 days.
				listItemIndex = PacingUtils.millisToBpmIndex((int) currentProfile.initialInhale, false);
				break;
			case 7:
				dataSource = breathLabels;
				listItemIndex = PacingUtils.millisToBpmIndex((int) currentProfile.initialExhale, false);
				break;
			case 6:
				// Hold segments use holdLabels; inhale and exhale use breathLabels.
				dataSource = holdLabels;
				listItemIndex = PacingUtils.millisToBpmIndex((int) currentProfile.initialHoldIn, true);
				break;
			case 8:
				dataSource = holdLabels;
				listItemIndex = PacingUtils.millisToBpmIndex((int) currentProfile.initialHoldOut, true);
				break;
			}
			break;
		case 2:
			switch (segment) {
			case 5:
				dataSource = breathLabels;
				listItemIndex = PacingUtils.millisToBpmIndex((int) currentProfile.finalInhale, false);
				break;
			case 7:
				dataSource = breathLabels;
				listItemIndex = PacingUtils.millisToBpmIndex((int) currentProfile.finalExhale, false);
				break;
			case 6:
				dataSource = holdLabels;
				listItemIndex = PacingUtils.millisToBpmIndex((int) currentProfile.finalHoldIn, true);
				break;
			case 8:
				dataSource = holdLabels;
				listItemIndex = PacingUtils.millisToBpmIndex((int) currentProfile.finalHoldOut, true);
				break;
			}
			break;
		case 3:
			dataSource = rampLabels;
			listItemIndex = PacingUtils.millisToTimerIndex((int) currentProfile.completionDuration);
			break;
		case 5:
			dataSource = styleLabels;
			listItemIndex = PacingUtils.indexOfSoundLabel(currentProfile.soundResId);
			break;
		case 4:
			dataSource = timerLabels;
			listItemIndex = PacingUtils.millisToTimerIndex((int) currentProfile.sessionTimeLimit);
			break;
		}

		stopPulseAnimation();
		// The instructor text stays hidden while the picker is open; hideDurationPicker restores
		// it.
		instructorText.setVisibility(View.GONE);
		durationList.setAdapter(new ArrayAdapter<String>(this, R.layout.row, dataSource));
		durationList.setSelection(listItemIndex);
		// This visibility is the state isDurationPickerShown reports.
		durationContainer.setVisibility(View.VISIBLE);

		toaster.showMessage(R.string.duration_pick);
	}

	/**
	 * Enables vibration for the current profile if the device supports it,
	 * saves the profile and shows the outcome.
	 * @param useVibration Whether vibration is requested
	 */
	public final void setVibrate(boolean useVibration) {
		boolean foundSupport = vibrator.hasVibrator();
		Profile profile = getCurrentProfile();
		// Vibration is stored as on only if it was requested and the device has a vibrator.
		profile.vibrationEnabled = useVibration && foundSupport;
		getCurrentProfileFragment().bindProfile(profile);
		preferences.saveProfile(profile);
		// Without a vibrator the error message appears even when turning vibration off.
		toaster.showMessage(foundSupport ? useVibration ? R.string.vibrate_on : R.string.vibrate_off : R.string.vibrate_error);
	}

	/**
	 * Saves the keep-screen-on choice in the current profile and applies it
	 * to the window.
	 * @param keepAwake Whether the screen should stay on
	 * @param showMessage Whether to show a confirmation message
	 */
	public final void setKeepScreenAwake(boolean keepAwake, boolean showMessage) {
		Profile profile = getCurrentProfile();
		profile.keepScreenOn = keepAwake;
		getCurrentProfileFragment().bindProfile(profile);
		preferences.saveProfile(profile);
		if (keepAwake) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (showMessage) {
			toaster.showMessage(keepAwake ? R.string.screen_awake_on : R.string.screen_awake_off);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public final int deleteProfile(String name) {
		int returnCode = preferences.deleteProfile(name);
		if (returnCode == 0) {
			toaster.showMessage(R.string.profile_deleted);
			// The index is read before notifyDataSetChanged, while the adapter still lists the
			// deleted name.
			int deleteIndex = profilePager.getProfileAdapter().indexOfName(name);

			// Only a deletion before the selected page passes selectedPosition - 1 on.
			if (selectedPosition > deleteIndex) {
				profilePager.setCurrentItem(selectedPosition - 1);
			}

			profilePager.getProfileAdapter().notifyDataSetChanged();
			analytics.trackProfileDeleted(name);
		}

		return returnCode;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public final void onAllTracksReady() {
		refreshStartButton();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public final void setVolume(int level) {
		preferences.setVolume(level);
		soundPlayer.setVolume(level);
	}

	/**
	 * Return whether duration picker is currently visible.
	 * @return Yes if list container visibility set to {@code View#VISIBLE}
	 */
	public final boolean isDurationPickerShown() {
		return durationContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * If duration picker is visible, hides it by setting visibility to {@code 
	 * View#GONE}.  Afterwards resets the alpha of the current profile
	 * fragment.
	 */
	public final void hideDurationPicker() {
		if (isDurationPickerShown()) {
			durationContainer.setVisibility(View.GONE);
			instructorText.setVisibility(View.VISIBLE);
			ToastHelper.cancelToast();

			// The pulse resumes only when no session is running.
			if (!ticker.isRunning()) {
				startPulseAnimation();
			}
		}

		// The default alpha is applied even when the picker was already hidden.
		ProfileFragment profileFragment = getCurrentProfileFragment();
		if (profileFragment != null) {
			profileFragment.applyDefaultAlpha();
		}
	}

	/**
	 * Handles the result of the purchase flow.
	 * @param requestCode Integer code associated with purchase verification 
	 * callback.
	 * @param resultCode Status integer describing purchase status, for 
	 * example, {@link android.app.Activity#RESULT_OK}.
	 * @param data Payload and data sent by purchase interface
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int toastLabel = R.string.upgrade_fail;
		// Only request code 743 is handled; other results show nothing.
		if (requestCode == 743) {
			if (resultCode == Activity.RESULT_OK) {
				boolean success = billingHelper.getHelper().handlePurchaseResult(data);
				if (success) {
					toastLabel = R.string.upgrade_success;
				}
				// Analytics records only results that came back RESULT_OK.
				analytics.trackUpgradeBought(success);
			}
			toaster.showMessage(toastLabel);
		}
	}

	/**
	 * When duration picker is visible, hides it instead of exiting activity.
	 */
	@Override
	public void onBackPressed() {
		if (isDurationPickerShown()) {
			hideDurationPicker();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Initializes references to helper modules, and fetches persisted user
	 * selections for profile newly-created as well as
	 * {@link com.apps.paced.breathing.profiles.Profile} configurations.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PBWakeLock");
		preferences = AppSettings.getInstance(this);
		// The theme must be set before setContentView, so the layout and the attributes resolved
		// below use it.
		setTheme(preferences.getTheme());
		setContentView(R.layout.activity_main);

		// Keep-screen-on starts cleared; each profile sets it on page selection.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PacingUtils.enableLinkMovement(findViewById(R.id.global_message));

		maxFreeProfiles = getResources().getInteger(R.integer.max_num_profiles_for_nonpro);

		soundPlayer = SoundPlayer.getInstance(this, this);
		soundPlayer.setVolume(preferences.getVolume());

		vibrator = new VibrationHelper(this);
		toaster = ToastHelper.getInstance(this);
		graph = new GraphController(this);
		ticker = new Ticker(new TickRunnable(this));
		profilePager = (ProfilePager)findViewById(R.id.pager);
		profilePager.setAdapter(new ProfilePagerAdapter(getSupportFragmentManager(), preferences));
		profilePager.setOnPageChangeListener(new PageChangeListener(this));
		profilePager.selectProfile(AppSettings.getSelectedProfile());

		holdLabels = PacingUtils.getBpmOptions(this, true);
		breathLabels = PacingUtils.getBpmOptions(this, false);
		rampLabels = PacingUtils.getRampOptions(this);
		timerLabels = PacingUtils.getTimerOptions(this);
		styleLabels = PacingUtils.getSoundLabels(this);

		durationList = (ListView)findViewById(R.id.duration_list);
		durationContainer = findViewById(R.id.list_container);
		// This adapter is replaced each time the picker opens.
		durationList.setAdapter(new ArrayAdapter<String>(this, R.layout.row, breathLabels));
		durationList.setOnItemClickListener(new DurationItemClickListener(this));

		instructorText = (TextView)findViewById(R.id.instructor_text);
		instructorText.setOnClickListener(new InstructorClickListener(this));
		startPulseAnimation();
		loadAd();

		// Billing is bound here and unbound in shutdown only if its service connected.
		bindService(new Intent(BillingConnection.BIND_ACTION), billingHelper, Context.BIND_AUTO_CREATE);
		analytics = new AnalyticsTracker(this, GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker));

		Resources.Theme activeTheme = getTheme();
		TypedValue value = new TypedValue();

		// The one TypedValue is reused, and each resolveAttribute overwrites it before its data is
		// read.
		activeTheme.resolveAttribute(R.attr.graph_line_color, value, true);
		graph.setLineColor(value.data);

		activeTheme.resolveAttribute(R.attr.rect_color, value, true);
		graph.setRectColor(value.data);

		activeTheme.resolveAttribute(R.attr.rect_line_color, value, true);
		graph.setTargetLineColor(value.data);

		activeTheme.resolveAttribute(R.attr.point_color, value, true);
		graph.setCircleColor(value.data);

		activeTheme.resolveAttribute(R.attr.instruction_font_color, value, true);
		instructorText.setTextColor(value.data);

		activeTheme.resolveAttribute(R.attr.list_bg_color, value, true);
		durationContainer.setBackgroundColor(value.data);

		activeTheme.resolveAttribute(R.attr.pager_indicator_color, value, true);
		PagerTabStrip tabStrip = (PagerTabStrip) profilePager.findViewById(R.id.pager_strip);
		// The tab strip is styled only if the pager contains one.
		if (tabStrip != null) {
			tabStrip.setTabIndicatorColor(value.data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);
		boolean isLightTheme = PacingUtils.isLightTheme(this);

		for (int i = 0, size = menu.size(); i < size; i++) {
			MenuItem currentItem = menu.getItem(i);
			switch (currentItem.getItemId()) {
			case R.id.menu_action_upgrade:
				// Light themes get the _light icon variants.
				currentItem.setIcon(isLightTheme ? R.drawable.ic_menu_upgrade_light : R.drawable.ic_menu_upgrade);
				break;
			case R.id.menu_action_theme:
				currentItem.setIcon(isLightTheme ? R.drawable.ic_menu_theme_light : R.drawable.ic_menu_theme);
				break;
			case R.id.menu_action_create_profile:
				currentItem.setIcon(isLightTheme ? R.drawable.ic_menu_create_light : R.drawable.ic_menu_create);
				break;
			case R.id.menu_action_delete_profile:
				currentItem.setIcon(isLightTheme ? R.drawable.ic_menu_delete_light : R.drawable.ic_menu_delete);
				break;
			case R.id.menu_action_help:
				currentItem.setIcon(isLightTheme ? R.drawable.ic_menu_help_light : R.drawable.ic_menu_help);
				break;
			}
		}

		return true;
	}

	@Override
	public void onDestroy() {
		// Shutdown runs before super.onDestroy, while the views and services are still in place.
		shutdown();
		super.onDestroy();
	}

	/**
	 * Handles user-triggered menu events.  Any running session is stopped
	 * first.
	 * @param item Represents user-selected menu item
	 * @return False for theme selection, otherwise true for handled items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;

		// Every menu action, including unhandled ones, first stops a running session and may load
		// an ad.
		stopSession(false);

		switch (item.getItemId()) {
		case R.id.menu_action_upgrade:
			showUpgradeDialog(0);
			break;
		case R.id.menu_action_volume:
			AppSettings.showVolumeDialog(this, this, preferences.getVolume());
			break;
		case R.id.menu_action_theme:
			if (!preferences.isPro()) {
				showUpgradeDialog(R.string.upgrade_themes);
				returnVal = false;
			} else if (PacingUtils.isLightTheme(this)) {
				restartActivity(R.style.Theme_Paced_Dark);
				returnVal = false;
			} else {
				restartActivity(R.style.Theme_Paced_Light);
				returnVal = false;
			}
			break;
		case R.id.menu_action_help:
			Intent launchIntent = new Intent(Intent.ACTION_VIEW);
			launchIntent.setData(Uri.parse(getString(R.string.website)));
			startActivity(launchIntent);
			break;
		case R.id.menu_action_create_profile:
			// Without pro, creation is blocked once the page count reaches the free limit.
			if (profilePager.getProfileAdapter().getCount() >= maxFreeProfiles && !preferences.isPro()) {
				showUpgradeDialog(R.string.upgrade_profiles);
			} else {
				AppSettings.showNewProfileDialog(this, this);
			}
			break;
		case R.id.menu_action_delete_profile:
			AppSettings.showDeleteProfileDialog(this, this, preferences.getProfileNames());
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}

		return returnVal;
	}

	/**
	 * Cancels any visible toast.
	 */
	@Override
	public void onPause() {
		ToastHelper.cancelToast();
		super.onPause();
	}

	/**
	 * Saves profile changes to preferences storage.
	 */
	@Override
	public void onStop() {
		// Changes are saved on every stop, not only when the activity is destroyed.
		preferences.saveIfChanged();
		super.onStop();
	}
}
