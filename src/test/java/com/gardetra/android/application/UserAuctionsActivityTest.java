/*
 * Checks that the user-auctions list asks the API for the right filter for each list type and menu
 * choice, and that it shows and opens the returned auctions. Each test signs in and routes the
 * auctions endpoint with a page from the browse test's helper. It then starts the activity with
 * the extras its callers pass and reads back the filter query of the recorded request. A menu tap
 * changes the filter and sends a new request, which the test checks the same way.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.stub.ApiServer;

/** The user's own lists (watchlist, bids) and another user's auctions. */
public class UserAuctionsActivityTest extends GardetraTestCase {

	static String title(UserAuctionsActivity screen, int position) {
		// Builds the row straight from the adapter rather than from laid-out children, so no
		// measuring or scrolling is needed; position counts adapter rows.
		ListView list = (ListView) screen.findViewById(R.id.list);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.auction_title)).getText().toString();
	}

	@Test
	public void theWatchlistShowsOpenThenEndedAndOpensAnAuction() throws Exception {
		signIn();
		// The watch list type must send filter=watching on its first load.
		server.route("GET", "/user/auctions", 200, BrowseActivityTest.page("Watched lamp", "Watched chair"));
		// as the drawer's Watchlist item starts it
		UserAuctionsActivity screen = start(UserAuctionsActivity.class,
				new Intent(app, UserAuctionsActivity.class).putExtra("listType", UserAuctionsActivity.LIST_TYPE_WATCH));
		assertEquals("watching", waitForRequest("GET", "/user/auctions").query("filter"));
		// auctionItems is polled because loading is asynchronous, and two items means the whole
		// routed page was taken in.
		waitFor("two auctions", () -> screen.auctionItems.size() == 2);
		assertEquals("Watched chair", title(screen, 1));

		// The one-item page is routed before the menu tap, so the ended filter gets it.
		server.route("GET", "/user/auctions", 200, BrowseActivityTest.page("Ended lamp"));
		server.clear();
		screen.findViewById(R.id.menu_watched_ended).performClick();
		assertEquals("watching_ended", waitForRequest("GET", "/user/auctions").query("filter"));
		waitFor("the ended auction", () -> screen.auctionItems.size() == 1);
		assertEquals("Ended lamp", title(screen, 0));

		ListView list = (ListView) screen.findViewById(R.id.list);
		// The position is shifted past any header rows so the click lands on the first auction and
		// not on a header.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(AuctionItemActivity.class.getName(), opened.intent.getComponent().getClassName());
		// 121 is the request code the list uses to open an auction for a result.
		assertEquals(121, opened.requestCode);
		// The auction goes to the detail screen as a parcelable AuctionSearchData, whose title
		// must match the tapped row.
		assertEquals("Ended lamp", ((AuctionSearchData) opened.intent.getParcelableExtra("auction")).title);
	}

	@Test
	public void wonBidsCanBeAskedForDirectly() throws Exception {
		signIn();
		server.route("GET", "/user/auctions", 200, BrowseActivityTest.page("Won vase"));
		UserAuctionsActivity screen = start(UserAuctionsActivity.class, new Intent(app, UserAuctionsActivity.class)
				.putExtra("listType", UserAuctionsActivity.LIST_TYPE_BID).putExtra("show_won_items", true));
		// With show_won_items set, the bid list's first request uses bidding_won.
		assertEquals("bidding_won", waitForRequest("GET", "/user/auctions").query("filter"));
		server.clear();
		screen.findViewById(R.id.menu_bid_lost).performClick();
		assertEquals("bidding_lost", waitForRequest("GET", "/user/auctions").query("filter"));
	}

	@Test
	public void anotherUsersAuctionsComeFromTheirProfile() throws Exception {
		signIn();
		// A path-template route: {id} is filled from the userId extra, 7 here, as the path
		// assertion shows.
		server.route("GET", "/users/{id}/auctions", 200, BrowseActivityTest.page("Alice's lamp"));
		// as UserProfileActivity.viewAuctionList starts it
		UserAuctionsActivity screen = start(UserAuctionsActivity.class, new Intent(app, UserAuctionsActivity.class)
				.putExtra("login", "alice").putExtra("listType", UserAuctionsActivity.LIST_TYPE_USER_AUCTIONS).putExtra("userId", 7));
		ApiServer.Request sent = waitForRequest("GET", "/users/{id}/auctions");
		assertEquals("/users/7/auctions", sent.path);
		assertEquals("open", sent.query("filter"));
		waitFor("the auction", () -> screen.auctionItems.size() == 1);
		assertEquals("Alice's lamp", title(screen, 0));
		screen.findViewById(R.id.menu_auctions_ended).performClick();
		// server.last gives the latest matching request, so this waits until the tap's request
		// with filter=ended is recorded.
		waitFor("the ended filter", () -> "ended".equals(server.last("GET", "/users/{id}/auctions").query("filter")));
	}
}
