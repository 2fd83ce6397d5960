package com.google.ads.mediation.flurry.impl;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.WeakHashMap;

/**
 * A singleton to start and end FlurryAgent sessions for each {@link
 * android.content.Context} which the {@link FlurryAgent} reports on.
 */
public final class FlurrySessionManager {

  /** Singleton instance. */
  private static FlurrySessionManager instance;
  /** The Flurry API key for the whole application. */
  String apiKey;
  /**
   * Weak keys let a Context that is no longer referenced drop out without an explicit end call;
   * the value only marks that a session was started.
   */
  private final WeakHashMap<Context, Boolean> startedContexts = new WeakHashMap<Context, Boolean>();
  /**
   * Set to {@code true} after a successful {@link #registerLifecycleCallbacks(Context)}.
   */
  private boolean lifecycleCallbacksRegistered;

  /**
   * Package-level route to the private overriding end call, so code outside this class can end a
   * session even while lifecycle callbacks are registered.
   */
  static void accessEndSession(FlurrySessionManager manager, Context context, boolean overriding) {
    // With overriding true, the session ends even while lifecycle callbacks are registered.
    manager.endSession(context, overriding);
  }

  public static synchronized FlurrySessionManager getInstance() {
    // The instance is created lazily under the class lock. Its constructor adds the origin to
    // FlurryAgent, so that happens once per process.
    if (null == instance) {
      instance = new FlurrySessionManager();
    }
    return instance;
  }

  /**
   * Construct the manager, and add this library's origin information.
   */
  private FlurrySessionManager() {
    // Add the origin information for reporting.
    FlurryAgent.addOrigin("Flurry_DFP_Android", "4.0.0.r1");
  }

  /**
   * Start a new {@link FlurryAgent} session if necessary.
   * <p>
   * Nothing happens if {@code context} is {@code null}, {@code apiKey} is empty, or a session has
   * already been started for the same {@code context}.
   * 
   * @param context the {@link Context} for which to start Flurry session
   * @param apiKey the app's Flurry API key.
   */
  public synchronized void startSession(Context context, String apiKey) {
    // A null context or an empty key neither starts a session nor attempts registration.
    if (null == context || null == apiKey || 0 == apiKey.length()) {
      return;
    }

    // Registration is tried once it succeeds; after a failure, for example below API 14, it is
    // retried on each later start.
    if (!lifecycleCallbacksRegistered) {
      lifecycleCallbacksRegistered = registerLifecycleCallbacks(context);
    }

    // A second start for the same Context does nothing, so starts and ends pair one to one per
    // Context.
    if (startedContexts.get(context) != null) {
      return;
    }
    // The Context is recorded before the key check, so a mismatched key throws yet still leaves
    // the Context marked as started without a Flurry session.
    startedContexts.put(context, true);

    // The first non-empty key wins; any later different key throws instead of starting a session.
    if (null != this.apiKey && this.apiKey.length() > 0) {
      // Only one Flurry API key is allowed for the whole application.
      if (!this.apiKey.equals(apiKey)) {
        throw new IllegalStateException("Only one API key per application is supported");
      }
    } else {
      this.apiKey = apiKey;
    }

    // By this point the key equals this.apiKey, either because it matched or because it was just
    // stored.
    FlurryAgent.onStartSession(context, apiKey);
  }

  /**
   * End the {@link FlurryAgent} session for the given {@link android.content.Context}.
   * <p>
   * Nothing happens if {@code context} is {@code null}, if lifecycle callbacks are registered,
   * or if no session was started for {@code context}.
   * 
   * @param context the {@link android.content.Context} to end Flurry session for
   */
  public synchronized void endSession(Context context) {
    endSession(context, false);
  }

  /**
   * End the {@link FlurryAgent} session for the given {@code context} if necessary.
   * <p>
   * When {@code overriding} is {@code true}, the session is ended even if lifecycle callbacks
   * are registered.
   * 
   * @param context the {@link android.content.Context} to end Flurry session for
   * @param overriding whether to ignore registered lifecycle callbacks
   */
  private synchronized void endSession(Context context, boolean overriding) {
    if (null == context) {
      return;
    }

    // While lifecycle callbacks are registered, plain end calls are ignored and only overriding
    // calls end sessions.
    if (lifecycleCallbacksRegistered && !overriding) {
      return;
    }

    // Ending a Context that was never started, or was already ended, does nothing.
    if (null == startedContexts.get(context)) {
      return;
    }
    // The entry is removed before the agent call, so a repeated end for the same Context reaches
    // FlurryAgent only once.
    startedContexts.remove(context);

    FlurryAgent.onEndSession(context);
  }

  /**
   * Register activity lifecycle callbacks on the application of {@code context}.
   * Requires API level 14 or higher.
   * 
   * @param context an instance of {@link Context}; new lifecycle callbacks
   *        will be registered for the application associated with it.
   * @return {@code true} if registration succeeds; {@code false} otherwise
   */
  private synchronized boolean registerLifecycleCallbacks(Context context) {
    // Activity lifecycle callbacks need API 14. Below that level, sessions end only through plain
    // end calls.
    if (Build.VERSION.SDK_INT < 14) {
      return false;
    }
    if (null == context) {
      return false;
    }
    // The cast assumes the application context is an Application; otherwise a ClassCastException
    // is thrown.
    Application application = (Application) context.getApplicationContext();
    if (null == application) {
      return false;
    }
    // This happens once per manager. From then on, plain endSession calls are ignored and sessions
    // end when their Activity is destroyed.
    application.registerActivityLifecycleCallbacks(new FlurryActivityLifecycleCallbacks(this));
    return true;
  }
}
