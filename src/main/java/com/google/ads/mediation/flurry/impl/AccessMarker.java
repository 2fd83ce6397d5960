package com.google.ads.mediation.flurry.impl;

/**
 * Marker type of the unread second argument of the public {@link FlurryAdapterListener}
 * constructor; it is never instantiated, so callers pass {@code null}.
 */
public final class AccessMarker {

  /**
   * The constructor is private, so no instance can exist and callers can only pass null.
   */
  private AccessMarker() {
  }
}
