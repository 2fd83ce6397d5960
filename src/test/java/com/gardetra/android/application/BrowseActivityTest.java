/*
 * Drives BrowseActivity's feeds against routed server pages. page builds a results body from
 * titles, and each test starts the screen with a browse type, waits for its request and its
 * auctionItems, then checks grid cells, started intents and the results handed back. Explore waits
 * for the system attributes, so waitForGrid moves the main looper's clock on while it polls.
 * Results from the auction and category screens are fed in with receiveResult, which changes what
 * the grid shows or which search is sent.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.utils.Prefs;
import com.gardetra.api.model.AuctionSearchData;

/** The browse feeds, the reward store and categories, and a tap on an auction. */
public class BrowseActivityTest extends GardetraTestCase {

	/**
	 * Titles get ids from 100 upward in order, so page("Red bike", "Blue lamp") gives Red bike id
	 * 100 and Blue lamp id 101. The pagination total equals the number of titles, and no titles
	 * gives an empty results list with a total of 0.
	 */
	public static String page(String... titles) {
		StringBuilder sb = new StringBuilder("{\"results\":[");
		for (int i = 0; i < titles.length; i++) {
			sb.append(i > 0 ? "," : "").append("{\"id\":").append(100 + i).append(",\"title\":\"").append(titles[i])
					.append("\",\"type\":\"auction\",\"currency_type\":\"credits\",\"start_time\":\"2026-01-01T00:00:00-0000\",\"end_time\":\"2099-01-01T00:00:00-0000\",")
					.append("\"current_bid\":{\"amount\":{\"fractional\":1500,\"currency\":\"LCT\"}}}");
		}
		return sb.append("],\"metadata\":{\"pagination\":{\"total\":").append(titles.length).append("}}}").toString();
	}

	/** Runs the main looper with its clock moving (Explore polls for the system attributes). */
	void waitForGrid(BrowseActivity browse, int count) {
		waitFor(count + " auctions", () -> {
			// Each check idles the looper 250 ms ahead so that work scheduled on the clock runs.
			// The count must match exactly, not merely be reached.
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			return browse.auctionItems.size() == count;
		});
	}

	String cellTitle(GridView grid, int position) {
		// Passes null as the recycled view, so the adapter binds a fresh cell for that position,
		// and the title text is read from it.
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(R.id.auction_title)).getText().toString();
	}

	@Test
	public void exploreShowsTheFeedAndATapOpensTheAuction() {
		server.route("GET", "/auctions/explore", 200, page("Red bike", "Blue lamp"));
		// Prefs keeps the JVM's first Application: after an earlier method it holds the download
		// stamp and skips the download, which Explore waits for in this test's own preferences
		long stamp = Prefs.getLong("lastSystemAttributesDownload", 0);
		if (stamp != 0) {
			// The stamp is copied only when one is stored, so a first run still downloads the
			// attributes. commit writes the stamp before the screen starts.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastSystemAttributesDownload", stamp).commit();
		}
		BrowseActivity browse = start(BrowseActivity.class, new Intent(app, BrowseActivity.class));
		waitForGrid(browse, 2);

		assertEquals("true", server.last("GET", "/auctions/explore").query("include[photos]"));
		GridView grid = (GridView) browse.findViewById(R.id.grid);
		assertEquals("Red bike", cellTitle(grid, 0));
		assertEquals("Blue lamp", cellTitle(grid, 1));

		// Position 1 is Blue lamp, id 101. Its click starts AuctionItemActivity for result code
		// 121 with the whole auction parcelled in.
		grid.performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult opened = shadowOf(browse).getNextStartedActivityForResult();
		assertEquals(AuctionItemActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(121, opened.requestCode);
		AuctionSearchData auction = opened.intent.getParcelableExtra("auction");
		assertEquals(101, auction.auctionId);
		assertEquals("Blue lamp", auction.title);

		// the auction screen hands back the updated auction, which replaces the cell
		auction.title = "Blue lamp (watched)";
		shadowOf(browse).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("auction", auction));
		// Cell 1 now shows the returned title, so the handed-back auction takes the place of the
		// item at the same position.
		assertEquals("Blue lamp (watched)", cellTitle(grid, 1));
	}

	@Test
	public void menuTabsLoadTheirFeeds() {
		server.route("GET", "/auctions/explore", 200, page("Explore item"));
		server.route("GET", "/auctions/featured", 200, page("Featured item"));
		server.route("GET", "/auctions/popular", 200, page("Popular 1", "Popular 2"));
		server.route("GET", "/search", 200, page("Soon 1", "Soon 2", "Soon 3"));
		// FEATURED in the browseType extra makes the featured feed the first one loaded.
		Intent featured = new Intent(app, BrowseActivity.class).putExtra("browseType", BrowseActivity.BrowseType.FEATURED);
		BrowseActivity browse = start(BrowseActivity.class, featured);
		waitForRequest("GET", "/auctions/featured");
		waitFor("featured", () -> "Featured item".equals(browse.auctionItems.isEmpty() ? null : browse.auctionItems.get(0).title));

		browse.findViewById(R.id.menu_explore).performClick();
		waitForRequest("GET", "/auctions/explore");
		waitFor("explore", () -> "Explore item".equals(browse.auctionItems.isEmpty() ? null : browse.auctionItems.get(0).title));
		browse.findViewById(R.id.menu_popular).performClick();
		waitForGrid(browse, 2);
		browse.findViewById(R.id.menu_ending_soon).performClick();
		waitForGrid(browse, 3);
		// Ending soon is loaded from /search sorted by end_time.asc rather than from an /auctions
		// path.
		assertEquals("end_time.asc", server.last("GET", "/search").query("sort"));

		// categories are picked on their own screen; its answer loads that category
		browse.findViewById(R.id.menu_categories).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(browse).getNextStartedActivityForResult();
		assertEquals(SelectCategoryActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(201, pick.requestCode);
		server.clear();
		// Of the selected ids 3 and 17, the search is sent with the last one, 17, as category_id.
		shadowOf(browse).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("selectedIds", new int[] { 3, 17 }));
		assertEquals("17", waitForRequest("GET", "/search").query("category_id"));
	}

	@Test
	public void rewardsStoreAsksForACategoryAndLoadsIt() {
		server.route("GET", "/rewards_store", 200,
				"{\"categories\":[{\"name\":\"Gift cards\",\"category_key\":\"gift_cards\",\"items_available\":true,\"items\":[]}]}");
		// The store first lists its categories in a dialog. The picked category's key, gift_cards,
		// becomes the {type} segment of the second request.
		server.route("GET", "/rewards_store/{type}", 200, page("Gift card $10", "Gift card $25"));
		Intent rewards = new Intent(app, BrowseActivity.class).putExtra("browseType", BrowseActivity.BrowseType.REWARDS);
		BrowseActivity browse = start(BrowseActivity.class, rewards);

		waitFor("the category dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Gift cards", ((TextView) dialog.getListView().getAdapter().getView(0, null, dialog.getListView())
				.findViewById(R.id.cell_text)).getText().toString());
		shadowOf(dialog).clickOnItem(0);
		waitForGrid(browse, 2);
		assertNotNull(server.last("GET", "/rewards_store/{type}"));
		assertEquals("/rewards_store/gift_cards", server.last("GET", "/rewards_store/{type}").path);
	}

	@Test
	public void anEmptyFeedShowsNoResults() {
		// A results array with no metadata leaves auctionItems empty and makes the no_result view
		// visible.
		server.route("GET", "/auctions/popular", 200, "{\"results\":[]}");
		Intent popular = new Intent(app, BrowseActivity.class).putExtra("browseType", BrowseActivity.BrowseType.POPULAR);
		BrowseActivity browse = start(BrowseActivity.class, popular);
		waitForRequest("GET", "/auctions/popular");
		waitFor("no result", () -> browse.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
		assertTrue(browse.auctionItems.isEmpty());
	}
}
