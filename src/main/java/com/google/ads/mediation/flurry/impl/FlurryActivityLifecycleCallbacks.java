package com.google.ads.mediation.flurry.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Ends the Flurry session of an Activity when it is destroyed. The manager ignores plain end
 * calls while these callbacks are registered, so this ends sessions through the overriding route.
 */
final class FlurryActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

  /**
   * This is the manager that registered these callbacks. It is told of every destroyed Activity in
   * the application.
   */
  private final FlurrySessionManager manager;

  FlurryActivityLifecycleCallbacks(FlurrySessionManager manager) {
    this.manager = manager;
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Does nothing for an Activity no session was started for.
    FlurrySessionManager.accessEndSession(manager, activity, true);
  }

  /**
   * Only destruction ends a session. The other lifecycle events are ignored.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }
}
