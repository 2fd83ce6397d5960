/*
 * Opens the wallet straight on its offers, as the offer_push extra does, and checks what the
 * fragment builds from a stubbed GET /offers. Rows go into the other_offers_views container, which
 * the test reads by position. Taps on web offers and on the featured image start WebViewActivity
 * with the offer's url, while an SDK offer that can't run shows an alert instead. A 503 answer
 * shows the server's title and message.
 */
package com.gardetra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.WalletActivity;
import com.gardetra.android.application.WebViewActivity;

/** The offers list from GET /offers; web offers open in the web view, the SDK offers never offer here. */
public class OffersFragmentTest extends GardetraTestCase {

	private WalletActivity openOffers() throws Exception {
		signIn();
		// as the drawer's "earn free credits" item opens it
		Intent intent = new Intent(app, WalletActivity.class).putExtra("offer_push", true);
		WalletActivity wallet = start(WalletActivity.class, intent);
		// Waiting for the request means the fragment has started its load before the test looks
		// for rows or dialogs.
		waitForRequest("GET", "/offers");
		return wallet;
	}

	@Test
	public void listsOffersAndOpensWebOffers() throws Exception {
		server.route("GET", "/offers", 200, "{\"promote_plus\":false,"
				+ "\"recent_earnings\":{\"fractional\":0,\"currency\":\"XNK\"},"
				+ "\"featured_offers\":[{\"slug\":\"survey\",\"name\":\"Big survey\",\"url\":\"https://offers.example/f\","
				+ "\"featured_image_url\":\"\"}],"
				+ "\"offers\":[{\"slug\":\"quiz\",\"name\":\"Quiz\",\"description\":\"Answer 3 questions\","
				+ "\"url\":\"https://offers.example/q\",\"image_url\":\"\"},"
				+ "{\"slug\":\"applovin\",\"name\":\"Watch a video\",\"url\":\"\"},"
				+ "{\"slug\":\"tapresearch\",\"name\":\"Surveys\",\"url\":\"\"}]}");
		WalletActivity wallet = openOffers();
		ViewGroup others = (ViewGroup) wallet.findViewById(R.id.other_offers_views);
		// Rows are added after the asynchronous answer, so the count is polled first.
		waitFor("offer rows", () -> others.getChildCount() > 0);

		// no video is loaded, so the AppLovin offer is left out
		assertEquals(2, others.getChildCount());
		assertEquals("Quiz", ((TextView) others.getChildAt(0).findViewById(R.id.other_offers_row_title)).getText().toString());
		assertEquals("Answer 3 questions",
				((TextView) others.getChildAt(0).findViewById(R.id.other_offers_row_desc)).getText().toString());
		assertEquals("Surveys", ((TextView) others.getChildAt(1).findViewById(R.id.other_offers_row_title)).getText().toString());

		// Tapping the first row, the Quiz offer, opens its url in the web view.
		others.getChildAt(0).performClick();
		Intent web = nextStarted(wallet);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://offers.example/q", web.getStringExtra(WebViewActivity.KEY_URL_INTENT));
		// The left featured image belongs to the single featured offer, so that offer's url is
		// passed.
		wallet.findViewById(R.id.featured_offer_image_left).performClick();
		assertEquals("https://offers.example/f", nextStarted(wallet).getStringExtra(WebViewActivity.KEY_URL_INTENT));

		// the survey wall is never ready here: the user is told so
		others.getChildAt(1).performClick();
		assertNull(nextStarted(wallet));
		assertEquals("Offer not available at the moment. Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void serverErrorIsShownAndOffersClose() throws Exception {
		server.route("GET", "/offers", 503, "{\"title\":\"Offers down\",\"message\":\"Try again soon\"}");
		WalletActivity wallet = openOffers();
		// The error dialog comes from the asynchronous answer, so it is waited for.
		waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Offers down", shadowOf(dialog).getTitle().toString());
		assertEquals("Try again soon", shadowOf(dialog).getMessage().toString());
	}
}
