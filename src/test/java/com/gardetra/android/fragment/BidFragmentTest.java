/*
 * Exercises bidding on an auction screen, with each test routing POST /auctions/{id}/bids to a
 * different answer. The bid helper loads a stubbed auction whose minimum bid is 10, finds the bid
 * row, opens BidFragment, checks the amount gate and confirms. A 201 reloads the auction, toasts
 * and closes the fragment, and with the usage stats pushed past their thresholds it shows the
 * review prompt. A 422 shows the server's message and reports the blocked attempt with the error
 * key as its limitation, while a 404 shows the app's own strings.
 */
package com.gardetra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.AuctionItemActivity;
import com.gardetra.android.application.AuctionItemActivity.TableCellViewType;
import com.gardetra.android.application.BrowseActivityTest;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.stub.ApiServer;

/**
 * A bid through BidFragment on the auction screen (the review prompt it brings an engaged
 * user), and the bid failures it handles.
 */
public class BidFragmentTest extends GardetraTestCase {

	/**
	 * The end time lies far ahead, so the auction is open, and the min_bid of 10 is what makes the
	 * amount 9 too low in the helper.
	 */
	static final String AUCTION = "{\"id\":55,\"title\":\"Brass lamp\",\"type\":\"auction\",\"currency_type\":\"credits\","
			+ "\"end_time\":\"2099-01-01T00:00:00-0000\",\"seller\":{\"id\":7,\"login\":\"alice\"},"
			+ "\"current_user\":{\"min_bid\":{\"fractional\":10,\"currency\":\"LCT\"}}}";

	/** Opens the auction signed in, taps Bid, enters the amount and confirms it. */
	AuctionItemActivity bid(String amount) throws Exception {
		signIn();
		server.route("GET", "/auctions/{id}", 200, AUCTION);
		server.route("GET", "/auctions/{id}/related", 200, BrowseActivityTest.page());
		server.route("POST", "/auctions/{id}/blocked_bid_attempt", 201, "{}");
		AuctionItemActivity screen = start(AuctionItemActivity.class, new Intent(app, AuctionItemActivity.class).putExtra("auctionId", 55));
		waitFor("the auction", () -> screen.item != null);
		int row = 0;
		// Scans the table model for the bid row instead of assuming its position; the loop has no
		// bound, so the row must exist.
		while (screen.tableviewModel.get(row).type != TableCellViewType.VIEW_TYPE_AUCTION_INFO_BID_OR_GIN_BUYER) {
			row++;
		}
		screen.adapter.getView(row, null, (android.view.ViewGroup) screen.findViewById(R.id.list)).findViewById(R.id.button_bid).performClick();
		// Running the main looper lets the fragment opened by the tap be attached before its views
		// are looked up.
		ShadowLooper.idleMainLooper();

		Button bidButton = (Button) screen.findViewById(R.id.bid_button);
		((EditText) screen.findViewById(R.id.bid_amount_edit)).setText("9");
		assertFalse(bidButton.isEnabled()); // under the minimum bid of 10
		((EditText) screen.findViewById(R.id.bid_amount_edit)).setText(amount);
		assertTrue(bidButton.isEnabled());
		bidButton.performClick();
		Button confirm = (Button) screen.findViewById(R.id.confirm_button);
		// The confirm button repeats the amount, for example "Confirm 25", so its text shows the
		// entered value reached the confirmation step.
		assertTrue(confirm.getText().toString().startsWith("Confirm " + amount));
		confirm.performClick();
		return screen;
	}

	AlertDialog waitForDialog() {
		waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aBidIsSentTheAuctionReloadedAndAnEngagedBidderAskedForAReview() throws Exception {
		server.route("POST", "/auctions/{id}/bids", 201, "{\"amount\":{\"fractional\":{{body.amount}},\"currency\":\"LCT\"},\"highest\":true}");
		// engaged: over 30 screens and 15 items seen this version, and a bid before this one
		GardetraStatsManager stats = GardetraStatsManager.getInstance();
		// The counts 31 and 16 are one past the 30 and 15 thresholds, and the single earlier
		// success means this bid is not the first.
		for (int i = 0; i < 31; i++) {
			stats.addStatScreensViewed();
		}
		for (int i = 0; i < 16; i++) {
			stats.addStatItemsViewed();
		}
		stats.addStatBidSuccess();
		AuctionItemActivity screen = bid("25");
		ApiServer.Request sent = waitForRequest("POST", "/auctions/{id}/bids");
		assertEquals("/auctions/55/bids", sent.path);
		assertEquals("25", String.valueOf(sent.field("amount")));
		// There are two GETs of the auction: the first load and the reload after the bid succeeds.
		waitFor("the auction reloaded", () -> server.requests("GET", "/auctions/{id}").size() == 2);
		assertEquals("Your bid was placed", ShadowToast.getTextOfLatestToast());
		assertNull(screen.getFragmentManager().findFragmentByTag(BidFragment.TAG));
		// Searches all shown dialogs rather than only the latest one, looking for an open alert
		// titled "Like Gardetra App?".
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
				&& "Like Gardetra App?".contentEquals(shadowOf((AlertDialog) d).getTitle())));
	}

	@Test
	public void aBidThatNeedsACardAsksForOne() throws Exception {
		server.route("POST", "/auctions/{id}/bids", 422, "{\"title\":\"Card required\",\"message\":\"Add a card to bid\","
				+ "\"errors\":{\"card_required\":[\"Add a card to bid\"]}}");
		bid("25");
		AlertDialog dialog = waitForDialog();
		assertEquals("Add a card to bid", shadowOf(dialog).getMessage().toString());
		// The limitation field carries the key from the answer's errors object, here
		// card_required.
		assertEquals("card_required", waitForRequest("POST", "/auctions/{id}/blocked_bid_attempt").field("limitation"));
		// The neutral button leads on to the user's cards, which shows up as the GET /user/cards
		// request.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(waitForRequest("GET", "/user/cards"));
	}

	@Test
	public void aBidOverTheLimitShowsTheLimit() throws Exception {
		// The answer carries two error keys: bid_exceeds_limit becomes the reported limitation,
		// and the first maximum_bid text becomes the limit shown under the amount.
		server.route("POST", "/auctions/{id}/bids", 422, "{\"title\":\"Bid limit\",\"message\":\"Your bid is over your limit\","
				+ "\"errors\":{\"bid_exceeds_limit\":[\"Over the limit\"],\"maximum_bid\":[\"You can bid up to 20 credits\"]}}");
		AuctionItemActivity screen = bid("25");
		AlertDialog dialog = waitForDialog();
		assertEquals("Your bid is over your limit", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		TextView limit = (TextView) screen.findViewById(R.id.bid_limit_text);
		assertEquals(View.VISIBLE, limit.getVisibility());
		assertEquals("You can bid up to 20 credits", limit.getText().toString());
		assertEquals("bid_exceeds_limit", waitForRequest("POST", "/auctions/{id}/blocked_bid_attempt").field("limitation"));
	}

	@Test
	public void aBidOnAGoneAuctionIsReported() throws Exception {
		// The dialog does not show the server's own title and message; the asserts expect the
		// app's unable_to_process and auction_not_found strings.
		server.route("POST", "/auctions/{id}/bids", 404, "{\"title\":\"Not Found\",\"message\":\"No such auction\"}");
		AuctionItemActivity screen = bid("25");
		AlertDialog dialog = waitForDialog();
		assertEquals(screen.getString(R.string.unable_to_process), shadowOf(dialog).getMessage().toString());
		assertEquals(screen.getString(R.string.auction_not_found), shadowOf(dialog).getTitle().toString());
	}
}
