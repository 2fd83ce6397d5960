/*
 * Each override wraps one base call and catches only NullPointerException, so other exceptions
 * still propagate. When a NullPointerException is caught, the call returns to its caller as if it
 * had finished.
 */
package com.gardetra.android.fix;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Catches NullPointerExceptions thrown by SwipeRefreshLayout in setEnabled and
 * onDetachedFromWindow and reports them to Crashlytics instead of crashing.
 */
public class GardetraSwipeRefreshLayout extends SwipeRefreshLayout {
    public GardetraSwipeRefreshLayout(Context context) {
        super(context);
    }

    public GardetraSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        try {
            super.setEnabled(enabled);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
