/*
 * Animation listener that, when the animation ends, disables the target view and sets the parent
 * to GONE so it leaves the layout. Start and repeat events are ignored, and both views must not be
 * null.
 */
package com.apps.paced.breathing.util;

import android.view.View;
import android.view.animation.Animation;

final class HideOnAnimationEndListener implements Animation.AnimationListener {
	private View parent;
	private View target;
	
	public HideOnAnimationEndListener(View target, View parent) {
		this.target = target;
		this.parent = parent;
	}
	
	@Override
	public final void onAnimationEnd(Animation animation) {
		target.setEnabled(false);
		parent.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
		// doing nothing here
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		// doing nothing here
	}
}
