/*
 * Forwards Flurry ad events to a FlurryAdapter. Each event is passed on only when its space name
 * equals the adapter's non-empty ad space, so events for other spaces are ignored. Render failures
 * become INTERNAL_ERROR and receive failures become NO_FILL. Closing any ad also asks
 * FlurrySessionManager to end the session for the adapter's context.
 */
package com.google.ads.mediation.flurry.impl;

import android.text.TextUtils;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.google.ads.AdRequest;
import com.google.ads.mediation.flurry.FlurryAdapter;

public class FlurryAdapterListener implements FlurryAdListener {

  final FlurryAdapter adapter;

  private FlurryAdapterListener(FlurryAdapter adapter) {
    this.adapter = adapter;
  }

  /**
   * Only callers able to supply an AccessMarker can build a listener; the marker itself is not
   * kept.
   */
  public FlurryAdapterListener(FlurryAdapter adapter, AccessMarker accessMarker) {
    this(adapter);
  }

  @Override
  public void onRendered(String space) {
  }

  @Override
  public boolean shouldDisplayAd(String space, FlurryAdType type) {
    // Every ad is allowed to display, whatever its space or type.
    return true;
  }

  @Override
  public void onVideoCompleted(String space) {
  }

  @Override
  public void onAdClosed(String space) {
    // This runs before the space check, so a close in any space ends the session.
    // FlurrySessionManager ignores the request once lifecycle callbacks are registered.
    FlurrySessionManager.getInstance().endSession(FlurryAdapter.getContext(adapter));
    if (!TextUtils.isEmpty(FlurryAdapter.getAdSpace(adapter)) && FlurryAdapter.getAdSpace(adapter).equals(space)) {
      FlurryAdapter.notifyDismissScreen(adapter);
    }
  }

  @Override
  public void onApplicationExit(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.getAdSpace(adapter)) && FlurryAdapter.getAdSpace(adapter).equals(space)) {
      FlurryAdapter.notifyLeaveApplication(adapter);
    }
  }

  @Override
  public void onRenderFailed(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.getAdSpace(adapter)) && FlurryAdapter.getAdSpace(adapter).equals(space)) {
      FlurryAdapter.notifyFailure(adapter, AdRequest.ErrorCode.INTERNAL_ERROR);
    }
  }

  @Override
  public void spaceDidReceiveAd(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.getAdSpace(adapter)) && FlurryAdapter.getAdSpace(adapter).equals(space)) {
      FlurryAdapter.notifyReceived(adapter, space);
    }
  }

  @Override
  public void spaceDidFailToReceiveAd(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.getAdSpace(adapter)) && FlurryAdapter.getAdSpace(adapter).equals(space)) {
      FlurryAdapter.notifyFailure(adapter, AdRequest.ErrorCode.NO_FILL);
    }
  }

  @Override
  public void onAdClicked(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.getAdSpace(adapter)) && FlurryAdapter.getAdSpace(adapter).equals(space)) {
      FlurryAdapter.notifyClick(adapter);
    }
  }

  @Override
  public void onAdOpened(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.getAdSpace(adapter)) && FlurryAdapter.getAdSpace(adapter).equals(space)) {
      FlurryAdapter.notifyPresentScreen(adapter);
    }
  }
}
