/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), part of device services this
 * machine lacks. It is a stand-in: an already finished task, with a result or an exception, that tells
 * listeners of its outcome on the main thread, as a finished Play services task does.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final TResult mResult;
	private final Exception mException;

	/** Made through Tasks. */
	Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	/** Runs the listener on the main thread when the task succeeded, unless the activity is gone. */
	public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
		if (mException == null) {
			post(activity, new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(mResult);
				}
			});
		}
		return this;
	}

	/** Runs the listener on the main thread when the task failed, unless the activity is gone. */
	public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
		if (mException != null) {
			post(activity, new Runnable() {
				@Override
				public void run() {
					listener.onFailure(mException);
				}
			});
		}
		return this;
	}

	/** Activity-scoped listeners are dropped once their activity is destroyed. */
	private void post(final Activity activity, final Runnable callback) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The SDK drops activity-scoped listeners at onStop, but here only a destroyed
				// activity drops them.
				if (!activity.isDestroyed()) {
					callback.run();
				}
			}
		});
	}
}
