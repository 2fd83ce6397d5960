package com.gardetra.android.utils;

import android.animation.Animator;

/**
 * Animator listener with empty callbacks, so a caller overrides only the ones it needs (the fades
 * in GardetraUtils override onAnimationEnd alone).
 */
public abstract class LTAnimatorListener implements Animator.AnimatorListener {

	/**
	 * Each callback is empty, so a subclass's override need not call super and skipping one loses
	 * nothing.
	 */
	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
