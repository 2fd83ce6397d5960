/** Stand-in for the TapResearch SDK's TapResearch: the entry point for survey placements. */
package com.tapr.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * This machine has no survey service: a placement request makes no network call and is answered
 * on the main thread with an unavailable placement (code -1).
 */
public class TapResearch {

	private static TapResearch instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String uniqueUserIdentifier;

	private TapResearch() {
	}

	public static synchronized TapResearch getInstance() {
		if (instance == null) {
			instance = new TapResearch();
		}
		return instance;
	}

	public void initPlacement(final String placementId, final PlacementListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPlacementReady(new TRPlacement(placementId, TRPlacement.CODE_UNAVAILABLE));
				}
			}
		});
	}

	/** Kept for the rewards a completed survey would be credited to. */
	public void setUniqueUserIdentifier(String userIdentifier) {
		uniqueUserIdentifier = userIdentifier;
	}
}
