package com.google.ads.mediation.flurry;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAds;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.ads.mediation.MediationServerParameters;
import com.google.ads.mediation.NetworkExtras;
import com.google.ads.mediation.flurry.impl.FlurryAdapterListener;
import com.google.ads.mediation.flurry.impl.FlurrySessionManager;

import java.util.Map;

/**
 * Serves Flurry ads through AdMob mediation, as a banner or as an interstitial. One instance
 * serves one request, since the listener and ad space are overwritten on each request.
 * <p>
 * Flurry reports the events of every ad space to a single listener,
 * {@link FlurryAdapterListener}, which passes on only the events for this adapter's space through
 * the static accessors below.
 */
public final class FlurryAdapter implements
    MediationBannerAdapter<NetworkExtras, FlurryAdapter.ServerParameters>,
    MediationInterstitialAdapter<NetworkExtras, FlurryAdapter.ServerParameters> {

  /** The Context the Flurry session was started for; it is ended for the same one. */
  private Context context;
  /** The Flurry ad space of the current request; null before a request. */
  private String adSpace;
  /** Flurry places a fetched banner in here; this is the view the host shows. */
  private FrameLayout bannerContainer;
  /**
   * At most one of these two is set. Each request clears the other, so events go only to the
   * listener of the latest request.
   */
  private MediationBannerListener bannerListener;
  private MediationInterstitialListener interstitialListener;

  /**
   * The settings configured for Flurry on the mediation server: the app's Flurry API key and the
   * ad space to fill.
   */
  public static final class ServerParameters extends MediationServerParameters {

    /**
     * These are keys of the server parameter map. A missing key leaves its field null, and
     * startSession treats that as an invalid request.
     */
    public static final String API_KEY = "apiKey";
    public static final String AD_SPACE = "adSpace";

    private String apiKey;
    private String adSpace;

    @Override
    public void load(Map<String, String> parameters) throws MappingException {
      super.load(parameters);
      apiKey = parameters.get(API_KEY);
      adSpace = parameters.get(AD_SPACE);
    }
  }

  /** The Context of the current request's Flurry session. */
  public static Context getContext(FlurryAdapter adapter) {
    // FlurryAdapterListener is in another package, so it reads this adapter's private state
    // through these static accessors.
    return adapter.context;
  }

  /** The ad space of the current request. */
  public static String getAdSpace(FlurryAdapter adapter) {
    return adapter.adSpace;
  }

  /** The ad was closed. */
  public static void notifyDismissScreen(FlurryAdapter adapter) {
    adapter.reportDismissScreen();
  }

  /** A click on the ad left the application. */
  public static void notifyLeaveApplication(FlurryAdapter adapter) {
    adapter.reportLeaveApplication();
  }

  /** The ad was clicked. */
  public static void notifyClick(FlurryAdapter adapter) {
    adapter.reportClick();
  }

  /** The ad opened a screen over the app. */
  public static void notifyPresentScreen(FlurryAdapter adapter) {
    adapter.reportPresentScreen();
  }

  /** The ad could not be fetched or rendered. */
  public static void notifyFailure(FlurryAdapter adapter, AdRequest.ErrorCode error) {
    adapter.reportFailure(error);
  }

  /** An ad for {@code space} was fetched. */
  public static void notifyReceived(FlurryAdapter adapter, String space) {
    adapter.reportReceived(space);
  }

  @Override
  public Class<NetworkExtras> getAdditionalParametersType() {
    return NetworkExtras.class;
  }

  @Override
  public Class<ServerParameters> getServerParametersType() {
    return ServerParameters.class;
  }

  @Override
  public View getBannerView() {
    return bannerContainer;
  }

  @Override
  public void requestBannerAd(MediationBannerListener listener, Activity activity,
      ServerParameters serverParameters, AdSize adSize, MediationAdRequest request,
      NetworkExtras extras) {
    // The other listener is cleared first, so a reused instance reports only to this request's
    // listener.
    bannerListener = listener;
    interstitialListener = null;
    // When the start fails, INVALID_REQUEST is reported at once and nothing is fetched.
    if (!startSession(activity, serverParameters)) {
      listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.INVALID_REQUEST);
      return;
    }
    // The size of a Flurry banner is set per ad space on Flurry's side, so adSize is not passed on.
    bannerContainer = new FrameLayout(activity);
    // Flurry holds a single listener, so this replaces any listener set by an earlier request.
    FlurryAds.setAdListener(new FlurryAdapterListener(this, null));
    // Flurry fills bannerContainer with the fetched ad, and reportReceived then displays the ad
    // into it.
    FlurryAds.fetchAd(activity, adSpace, bannerContainer);
  }

  @Override
  public void requestInterstitialAd(MediationInterstitialListener listener, Activity activity,
      ServerParameters serverParameters, MediationAdRequest request, NetworkExtras extras) {
    interstitialListener = listener;
    bannerListener = null;
    if (!startSession(activity, serverParameters)) {
      listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.INVALID_REQUEST);
      return;
    }
    FlurryAds.setAdListener(new FlurryAdapterListener(this, null));
    // No container is given, so the ad is only fetched here. It is displayed later, by
    // showInterstitial.
    FlurryAds.fetchAd(activity, adSpace, null);
  }

  @Override
  public void showInterstitial() {
    // Nothing to show before a request has set the space.
    if (context != null && !TextUtils.isEmpty(adSpace)) {
      FlurryAds.displayAd(context, adSpace, null);
    }
  }

  @Override
  public void destroy() {
    // Late Flurry events for this space then reach no mediation listener.
    bannerListener = null;
    interstitialListener = null;
  }

  /**
   * Keeps the request's space and starts the Flurry session for {@code activity}.
   *
   * @return false if the API key or space is missing, or the key differs from the one the app's
   *         Flurry session was first started with
   */
  private boolean startSession(Activity activity, ServerParameters serverParameters) {
    // context and adSpace are set before the checks, so a rejected request still replaces the
    // values of the previous one.
    context = activity;
    adSpace = serverParameters.adSpace;
    if (TextUtils.isEmpty(serverParameters.apiKey) || TextUtils.isEmpty(adSpace)) {
      return false;
    }
    try {
      // This throws when the key differs from the app's first key. The throw is turned into false,
      // so the host gets a failed request instead of an exception.
      FlurrySessionManager.getInstance().startSession(activity, serverParameters.apiKey);
    } catch (IllegalStateException ex) {
      return false;
    }
    return true;
  }

  private void reportReceived(String space) {
    // The listener filters by space, so space here always equals adSpace.
    if (bannerListener != null) {
      // A fetched banner is shown in its container at once; an interstitial waits for
      // showInterstitial.
      FlurryAds.displayAd(context, space, bannerContainer);
      bannerListener.onReceivedAd(this);
    } else if (interstitialListener != null) {
      interstitialListener.onReceivedAd(this);
    }
  }

  private void reportFailure(AdRequest.ErrorCode error) {
    // The banner listener is checked first, but after a request only one of the two is non-null.
    if (bannerListener != null) {
      bannerListener.onFailedToReceiveAd(this, error);
    } else if (interstitialListener != null) {
      interstitialListener.onFailedToReceiveAd(this, error);
    }
  }

  private void reportPresentScreen() {
    if (bannerListener != null) {
      bannerListener.onPresentScreen(this);
    } else if (interstitialListener != null) {
      interstitialListener.onPresentScreen(this);
    }
  }

  private void reportDismissScreen() {
    if (bannerListener != null) {
      bannerListener.onDismissScreen(this);
    } else if (interstitialListener != null) {
      interstitialListener.onDismissScreen(this);
    }
  }

  private void reportLeaveApplication() {
    if (bannerListener != null) {
      bannerListener.onLeaveApplication(this);
    } else if (interstitialListener != null) {
      interstitialListener.onLeaveApplication(this);
    }
  }

  /** Only banners report clicks; the interstitial listener has no click callback. */
  private void reportClick() {
    if (bannerListener != null) {
      bannerListener.onClick(this);
    }
  }
}
