package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/** The DFP banner of the auction lists, for a Google Play install with a "dfp" placement. */
public class AuctionListActivityTest extends GardetraTestCase {

	@Test
	public void bannerIsRequestedOnlyForAPlayInstallAndHiddenWithoutFill() {
		server.route("GET", "/ads", 200, "{\"browse\":{\"provider\":\"dfp\",\"unit_id\":\"/1/browse\",\"provider_attributes\":{}}}");
		server.route("GET", "/auctions/explore", 200, "{\"results\":[{\"id\":100,\"title\":\"Red bike\",\"type\":\"auction\",\"currency_type\":\"credits\",\"end_time\":\"2099-01-01T00:00:00-0000\"}],"
				+ "\"metadata\":{\"pagination\":{\"total\":1}}}",
				Collections.singletonMap("Link", "<https://www.app-host.example/explore>; rel=\"related\""));
		// The placement arrives with the system attributes loaded at start. The banner is decided
		// from it.
		waitFor("ads placement", () -> app.getAdsPlacement() != null);

		// installed from elsewhere: no banner
		ViewGroup ads = browse().findViewById(R.id.adViewContainer);
		assertEquals(0, ads.getChildCount());
		assertEquals(View.GONE, ads.getVisibility());

		// installed from Google Play: a banner is asked for, and with no ad to show stays hidden
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
		ads = browse().findViewById(R.id.adViewContainer);
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof PublisherAdView);
		// Idling delivers the failed load, which leaves the container hidden.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, ads.getVisibility());

		// another provider's placement: no banner
		server.route("GET", "/ads", 200, "{\"browse\":{\"provider\":\"house\",\"unit_id\":\"/1/browse\"}}");
		// Without the reset, the refresh would skip a download this recent and keep the "dfp"
		// placement.
		app.resetLastSystemAttributesDownload();
		app.refreshStaleSystemAttributes();
		waitFor("new placement", () -> "house".equals(app.getAdsPlacement().browse.provider));
		assertEquals(0, ((ViewGroup) browse().findViewById(R.id.adViewContainer)).getChildCount());
	}

	/** Explore with its feed shown (it waits for the system attributes). */
	private BrowseActivity browse() {
		BrowseActivity browse = start(BrowseActivity.class, new Intent(app, BrowseActivity.class));
		waitFor("feed", () -> {
			// The looper idles in steps of 250 ms, so posts delayed while the feed waits for the
			// system attributes still run.
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			return browse.auctionItems.size() == 1;
		});
		return browse;
	}
}
