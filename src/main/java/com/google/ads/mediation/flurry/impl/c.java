package com.google.ads.mediation.flurry.impl;

import android.text.TextUtils;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.google.ads.AdRequest;
import com.google.ads.mediation.flurry.FlurryAdapter;

/**
 * Receives Flurry ad events and forwards to the adapter only those whose space matches the
 * adapter's current space, so events for other ad spaces sharing the listener are ignored.
 */
public class c implements FlurryAdListener {

  final FlurryAdapter a;

  private c(FlurryAdapter adapter) {
    this.a = adapter;
  }

  /**
   * The extra argument is never read; it only selects this public constructor.
   */
  public c(FlurryAdapter adapter, b accessMarker) {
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
    // The session end is requested on every close, before the space check, so even a close for
    // another space reaches the manager.
    e.a().a(FlurryAdapter.a(a));
    // An empty or null current space never matches, so no callback is forwarded before a space is
    // set.
    if (!TextUtils.isEmpty(FlurryAdapter.b(a)) && FlurryAdapter.b(a).equals(space)) {
      FlurryAdapter.c(a);
    }
  }

  @Override
  public void onApplicationExit(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.b(a)) && FlurryAdapter.b(a).equals(space)) {
      FlurryAdapter.d(a);
    }
  }

  @Override
  public void onRenderFailed(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.b(a)) && FlurryAdapter.b(a).equals(space)) {
      FlurryAdapter.a(a, AdRequest.ErrorCode.INTERNAL_ERROR);
    }
  }

  @Override
  public void spaceDidReceiveAd(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.b(a)) && FlurryAdapter.b(a).equals(space)) {
      FlurryAdapter.a(a, space);
    }
  }

  @Override
  public void spaceDidFailToReceiveAd(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.b(a)) && FlurryAdapter.b(a).equals(space)) {
      FlurryAdapter.a(a, AdRequest.ErrorCode.NO_FILL);
    }
  }

  @Override
  public void onAdClicked(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.b(a)) && FlurryAdapter.b(a).equals(space)) {
      FlurryAdapter.e(a);
    }
  }

  @Override
  public void onAdOpened(String space) {
    if (!TextUtils.isEmpty(FlurryAdapter.b(a)) && FlurryAdapter.b(a).equals(space)) {
      FlurryAdapter.f(a);
    }
  }
}
