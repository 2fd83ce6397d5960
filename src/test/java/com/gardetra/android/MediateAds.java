package com.gardetra.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;

import com.elmelia.mediation.adapter.ElmeliaNetworkExtras;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationAdapter;
import com.google.ads.mediation.MediationBannerAdapter;
import com.google.ads.mediation.MediationBannerListener;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.ads.mediation.MediationServerParameters;
import com.google.ads.mediation.NetworkExtras;

/**
 * The ad mediation example (README): the ads SDK's part for the app's mediation adapters, which the
 * SDK loads by class name from the ad server's mediation settings and no screen of the app names.
 * Each adapter is created by name, given its server parameters and extras, asked for a banner and
 * for an interstitial (a fresh adapter each, as one serves one request), and what it reports
 * through its listener is printed. With the ad SDK stand-ins no ad fills. Not a test: surefire
 * runs it only when named (-Dtest=MediateAds).
 */
public class MediateAds extends GardetraTestCase {

	/**
	 * These class names are resolved only when create runs, so a renamed adapter class fails then
	 * and not at compile time.
	 */
	private static final String ELMELIA = "com.elmelia.mediation.adapter.ElmeliaMediationAdapter";
	private static final String FLURRY = "com.google.ads.mediation.flurry.FlurryAdapter";

	/** What the adapters reported, in order. */
	private final List<String> answers = new ArrayList<String>();

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume, so adapters get it as a
		// shown screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The publisher's targeting, as the host passes it to every adapter.
		MediationAdRequest request = new MediationAdRequest(null, AdRequest.Gender.FEMALE, Set.of("auction"), null);
		ElmeliaNetworkExtras extras = new ElmeliaNetworkExtras().addExtra("extra_maerital_status", "single");

		mediate(activity, ELMELIA, Map.of("pubid", "example-publisher"), request, extras);
		// A blank publisher id, so its answer prints next to the one for a usable id.
		mediate(activity, ELMELIA, Map.of("pubid", " "), request, extras);
		// Flurry's adapter reads no extras.
		mediate(activity, FLURRY, Map.of("apiKey", "EXAMPLEKEY", "adSpace", "example-space"), request, null);
		// An empty ad space, so its answer prints next to the one for a named space.
		mediate(activity, FLURRY, Map.of("apiKey", "EXAMPLEKEY", "adSpace", ""), request, null);
	}

	/** Asks a new adapter of the class for a banner, then another for an interstitial, and prints their answers. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void mediate(Activity activity, String className, Map<String, String> serverParameters,
			MediationAdRequest request, NetworkExtras extras) throws Exception {
		// The TreeMap sorts the parameters by key, so the printed line does not depend on the
		// iteration order of Map.of, which is unspecified.
		System.out.println(className + " " + new TreeMap<String, String>(serverParameters) + ":");

		MediationBannerAdapter banner = (MediationBannerAdapter) create(className);
		// The answers of this request start at this index; await prints the first one added after
		// it, not any from earlier adapters.
		int before = answers.size();
		banner.requestBannerAd(bannerListener, activity, load(banner, serverParameters), AdSize.BANNER, request, extras);
		await("  banner: ", before);
		// An adapter serves one request, so it is destroyed once it has answered, and the
		// interstitial gets a new one.
		banner.destroy();

		MediationInterstitialAdapter interstitial = (MediationInterstitialAdapter) create(className);
		before = answers.size();
		interstitial.requestInterstitialAd(interstitialListener, activity, load(interstitial, serverParameters), request, extras);
		await("  interstitial: ", before);
		interstitial.destroy();
	}

	/** As the ads SDK does: the adapter class named in the mediation settings, made with its no-argument constructor. */
	private static Object create(String className) throws Exception {
		// The adapter needs a no-argument constructor. A class missing from the classpath or one
		// without that constructor throws here and ends the run.
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** The adapter's own server parameters type, loaded from the settings configured for its network. */
	private static MediationServerParameters load(MediationAdapter<?, ?> adapter, Map<String, String> settings) throws Exception {
		// Each network has its own parameters type, made by its no-argument constructor.
		MediationServerParameters parameters = adapter.getServerParametersType().getDeclaredConstructor().newInstance();
		// This maps the settings keys onto that type. Anything it throws ends the run before the
		// ad is requested.
		parameters.load(settings);
		return parameters;
	}

	/**
	 * Runs the main looper, where the SDK stand-ins answer, until the adapter has reported after
	 * the first {@code before} answers; an invalid request is reported before the request returns.
	 */
	private void await(String label, int before) {
		// An answer added while the request call was still running already meets this condition,
		// so nothing waits for it.
		waitFor(label + "an answer", () -> answers.size() > before);
		// Only the first answer of this request is printed; any later ones stay in the list
		// unprinted.
		System.out.println(label + answers.get(before));
	}

	/**
	 * Both listeners write the same words to one list. The label given to await tells a banner
	 * answer from an interstitial one.
	 */
	private final MediationBannerListener bannerListener = new MediationBannerListener() {
		public void onReceivedAd(MediationBannerAdapter<?, ?> adapter) {
			answers.add("received an ad");
		}

		public void onFailedToReceiveAd(MediationBannerAdapter<?, ?> adapter, AdRequest.ErrorCode error) {
			answers.add("failed to receive an ad: " + error);
		}

		public void onPresentScreen(MediationBannerAdapter<?, ?> adapter) {
			answers.add("presented a screen");
		}

		public void onDismissScreen(MediationBannerAdapter<?, ?> adapter) {
			answers.add("dismissed a screen");
		}

		public void onLeaveApplication(MediationBannerAdapter<?, ?> adapter) {
			answers.add("left the application");
		}

		public void onClick(MediationBannerAdapter<?, ?> adapter) {
			answers.add("clicked");
		}
	};

	/**
	 * Unlike the banner listener, this one has no click callback.
	 */
	private final MediationInterstitialListener interstitialListener = new MediationInterstitialListener() {
		public void onReceivedAd(MediationInterstitialAdapter<?, ?> adapter) {
			answers.add("received an ad");
		}

		public void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> adapter, AdRequest.ErrorCode error) {
			answers.add("failed to receive an ad: " + error);
		}

		public void onPresentScreen(MediationInterstitialAdapter<?, ?> adapter) {
			answers.add("presented a screen");
		}

		public void onDismissScreen(MediationInterstitialAdapter<?, ?> adapter) {
			answers.add("dismissed a screen");
		}

		public void onLeaveApplication(MediationInterstitialAdapter<?, ?> adapter) {
			answers.add("left the application");
		}
	};
}
