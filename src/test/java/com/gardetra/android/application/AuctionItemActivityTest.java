/*
 * Drives AuctionItemActivity against routed server answers. Each test routes the responses it
 * needs and starts the screen with either an auction id or a parcelled AuctionSearchData. It then
 * waits for the item and its related list, and inspects or clicks the rows of the screen's table
 * model. rowOf finds a row by TableCellViewType, and row builds that row's view through the
 * screen's adapter, so assertions see what the adapter binds for the model at that moment.
 * Activities the screen starts are read with nextStarted and, where a flow goes on, started again
 * by hand, as with the bid history and the photo pager.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.AuctionItemActivity.TableCellViewType;
import com.gardetra.api.GardetraUserSessionManager;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.stub.ApiServer;

/** An auction by id, its rows, watch, flag, delete, bid history, photos, post-auction. */
public class AuctionItemActivityTest extends GardetraTestCase {

	/** An auction as GET /auctions/{id} gives it; extra is spliced in as more members. */
	static String auction(String seller, String extra) {
		// Every variant has id 55, two bids, a current bid of 1500 fractional units by bob, and
		// one photo. Only the seller login and the extra members change, so a test can change who
		// owns the auction or add a shipping or current_user object. An empty extra adds no comma,
		// which keeps the JSON well formed.
		return "{\"id\":55,\"title\":\"Brass lamp\",\"type\":\"auction\",\"currency_type\":\"credits\",\"bids_count\":2,\"end_time\":\"2099-01-01T00:00:00-0000\","
				+ "\"seller\":{\"id\":7,\"login\":\"" + seller + "\"},\"current_bid\":{\"amount\":{\"fractional\":1500,\"currency\":\"LCT\"},"
				+ "\"bidder\":{\"id\":9,\"login\":\"bob\"}},\"photos\":[{\"id\":\"p1\",\"image_url\":\"http://127.0.0.1:9/p1.jpg\"}]"
				+ (extra.isEmpty() ? "" : "," + extra) + "}";
	}

	/**
	 * Both the auction and its related page are routed before the start. The wait needs the item
	 * set and exactly one related auction, which is the single Copper lamp of that page, so the
	 * table is complete before any row is read.
	 */
	AuctionItemActivity open(String auctionJson) {
		server.route("GET", "/auctions/{id}", 200, auctionJson);
		server.route("GET", "/auctions/{id}/related", 200, BrowseActivityTest.page("Copper lamp"));
		// The auctionId extra of 55 matches the id in the body, so the screen's request path is
		// /auctions/55, as the first test checks.
		AuctionItemActivity screen = start(AuctionItemActivity.class, new Intent(app, AuctionItemActivity.class).putExtra("auctionId", 55));
		waitFor("the auction", () -> screen.item != null && screen.relatedAuctionItems.size() == 1);
		return screen;
	}

	/**
	 * Scans the table model in order and returns the first index whose type matches. It returns -1
	 * when the screen built no such row, which tests use to assert that a row is absent.
	 */
	static int rowOf(AuctionItemActivity screen, TableCellViewType type) {
		for (int i = 0; i < screen.tableviewModel.size(); i++) {
			if (screen.tableviewModel.get(i).type == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fails with the row type in the message when the row is missing. Otherwise it passes null as
	 * the recycled view, so the adapter binds a view for that row as the model now stands, and
	 * clicks on it reach the screen's listeners.
	 */
	static View row(AuctionItemActivity screen, TableCellViewType type) {
		int i = rowOf(screen, type);
		assertTrue("no row " + type, i >= 0);
		return screen.adapter.getView(i, null, screen.list);
	}

	/**
	 * Presses the positive button of the newest alert dialog, so a dialog with that button must be
	 * showing. It then idles the main looper so the work queued by the click runs before the
	 * caller checks for a request.
	 */
	static void clickYes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void loadsByIdAndLeadsToBidHistoryAndPhotos() {
		// signed out (an earlier method of this JVM may have stored a sign-in)
		GardetraUserSessionManager.getInstance().setTokenType("");
		AuctionItemActivity screen = open(auction("alice", ""));
		ApiServer.Request sent = server.last("GET", "/auctions/{id}");
		assertEquals("/auctions/55", sent.path);
		// The auction is asked for together with the current user's state, and the query value is
		// compared as the string true.
		assertEquals("true", sent.query("include[current_user]"));
		assertEquals("Brass lamp", ((TextView) row(screen, TableCellViewType.VIEW_TYPE_AUCTION_INFO_TOP)
				.findViewById(R.id.auction_title)).getText().toString());
		// signed out: a login prompt instead of the bid buttons; related auctions shown
		assertTrue(rowOf(screen, TableCellViewType.VIEW_TYPE_AUCTION_INFO_BID_NO_AUTH) >= 0);
		assertTrue(rowOf(screen, TableCellViewType.VIEW_TYPE_RELATED) >= 0);
		// the loaded auction is this screen's result for the list that opened it (request 121)
		AuctionSearchData result = shadowOf(screen).getResultIntent().getParcelableExtra("auction");
		assertEquals(55, result.auctionId);

		// Robolectric records a started activity instead of running it. So the header click is
		// checked through the recorded intent, the bids route is set, and BidHistoryActivity is
		// then started by hand with that intent.
		row(screen, TableCellViewType.VIEW_TYPE_BID_HISTORY).findViewById(R.id.bid_header_content).performClick();
		Intent history = nextStarted(screen);
		assertEquals(BidHistoryActivity.class.getName(), history.getComponent().getClassName());
		server.route("GET", "/auctions/{id}/bids", 200, "{\"results\":[{\"amount\":{\"fractional\":1500,\"currency\":\"LCT\"},"
				+ "\"bidder\":{\"id\":9,\"login\":\"bob\"},\"highest\":true,\"created_at\":\"2026-01-01T10:00:00-0000\"}]}");
		BidHistoryActivity bids = start(BidHistoryActivity.class, history);
		assertEquals("/auctions/55/bids", waitForRequest("GET", "/auctions/{id}/bids").path);
		// The model holds two entries for the one bid in the response, so the wait checks for a
		// size of two.
		waitFor("the bid row", () -> bids.tableviewModel != null && bids.tableviewModel.size() == 2);
		// a bid row opens its bidder's profile
		row(bids.list, R.id.bid_login, "bob").findViewById(R.id.content_view).performClick();
		assertEquals("bob", nextStarted(bids).getStringExtra("login"));

		View photo = row(screen, TableCellViewType.VIEW_TYPE_AUCTION_INFO_TOP).findViewById(R.id.auction_image);
		long now = SystemClock.uptimeMillis();
		// The tap is sent as a raw down and up pair at (10, 10), 50 ms apart. It therefore goes
		// through the image's touch handling rather than a click call.
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent photos = nextStarted(screen);
		assertEquals(ImagePagerActivity.class.getName(), photos.getComponent().getClassName());
		// The pager opens at index 0, the only photo, and its title reads 1 of 1 for the single
		// photo in the body.
		assertEquals(0, photos.getIntExtra("start", -1));
		ImagePagerActivity pager = start(ImagePagerActivity.class, photos);
		assertEquals("1 of 1", ((TextView) pager.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void theShippingRowShowsWithoutAFulfillerLogo() {
		// With digital shipping the content_view block is gone, while the shipping info text shows
		// the auction_digital string.
		AuctionItemActivity screen = open(auction("alice", "\"shipping\":{\"digital\":true}"));
		View shipping = row(screen, TableCellViewType.VIEW_TYPE_AUCTION_INFO_SHIPPING);
		assertEquals(View.GONE, shipping.findViewById(R.id.content_view).getVisibility());
		TextView info = (TextView) shipping.findViewById(R.id.shipping_info);
		assertEquals(screen.getString(R.string.auction_digital), info.getText().toString());
		assertTrue(shown(shipping, info));
	}

	@Test
	public void aViewerWatchesUnwatchesAndFlags() throws Exception {
		// The sign-in comes before routing and opening, so the auction loads with a session and
		// the current_user members below take effect.
		signIn();
		server.route("PUT", "/auctions/{id}/watch", 200, "{}");
		server.route("DELETE", "/auctions/{id}/watch", 200, "{}");
		server.route("POST", "/auctions/{id}/flags", 201, "{}");
		// Because watching starts false and flaggable true, the first tap on the watching text
		// must send PUT and the second must send DELETE.
		AuctionItemActivity screen = open(auction("alice", "\"current_user\":{\"watching\":false,\"flaggable\":true}"));
		row(screen, TableCellViewType.VIEW_TYPE_AUCTION_INFO_TOP_DETAILS).findViewById(R.id.text_watching).performClick();
		assertEquals("/auctions/55/watch", waitForRequest("PUT", "/auctions/{id}/watch").path);
		assertTrue(screen.item.isWatching);
		// The result intent carries the updated auction after the watch, so the list that opened
		// the screen can show the new state.
		assertTrue(((AuctionSearchData) shadowOf(screen).getResultIntent().getParcelableExtra("auction")).isWatching);
		row(screen, TableCellViewType.VIEW_TYPE_AUCTION_INFO_TOP_DETAILS).findViewById(R.id.text_watching).performClick();
		waitForRequest("DELETE", "/auctions/{id}/watch");
		assertFalse(screen.item.isWatching);

		// the reason is picked from the server's list, given with the system data at start
		waitFor("flag reasons", () -> app.getAuctionFlagReasons().length == 2);
		// The reasons come from app rather than from the auction, so the test waits for both of
		// them first. The item at index 1 reads Wrong category and is sent as the key
		// wrong_category.
		row(screen, TableCellViewType.VIEW_TYPE_AUCTION_SUBDUED_BUTTON).findViewById(R.id.button_one).performClick();
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wrong category", shadowOf(reasons).getItems()[1].toString());
		shadowOf(reasons).clickOnItem(1);
		assertEquals("wrong_category", waitForRequest("POST", "/auctions/{id}/flags").field("reason"));
		// isFlagged is set only once the flag request has answered. The wait therefore comes
		// before the row is rebuilt to read its Flagged label.
		waitFor("flagged", () -> screen.item.isFlagged);
		assertEquals("Flagged", ((TextView) row(screen, TableCellViewType.VIEW_TYPE_AUCTION_SUBDUED_BUTTON)
				.findViewById(R.id.button_one)).getText().toString());
	}

	@Test
	public void theSellerDeletesTheListing() throws Exception {
		signIn();
		server.route("DELETE", "/auctions/{id}", 200, "{}");
		// Seller tester is treated as the viewer here: the seller's bid row appears, the subdued
		// button row is absent, and deletable true adds the delete row.
		AuctionItemActivity screen = open(auction("tester", "\"current_user\":{\"deletable\":true}"));
		assertTrue(rowOf(screen, TableCellViewType.VIEW_TYPE_AUCTION_INFO_BID_OR_GIN_SELLER) >= 0);
		assertEquals(-1, rowOf(screen, TableCellViewType.VIEW_TYPE_AUCTION_SUBDUED_BUTTON));
		row(screen, TableCellViewType.VIEW_TYPE_AUCTION_DELETE).findViewById(R.id.cell_button).performClick();
		// The delete button only asks for confirmation. The DELETE is sent after clickYes, and
		// then the screen finishes.
		clickYes();
		assertEquals("/auctions/55", waitForRequest("DELETE", "/auctions/{id}").path);
		waitFor("the screen to close", screen::isFinishing);
	}

	@Test
	public void anEndedAuctionOfTheUsersOpensPostAuction() throws Exception {
		signIn();
		// No route is set for this auction. A closed auction that the viewer bid on is expected to
		// start PostAuctionItemActivity with the same auction id and finish at once.
		AuctionSearchData ended = new AuctionSearchData();
		ended.auctionId = 56;
		ended.isClosed = true;
		ended.sellerLogin = "alice";
		ended.bidderLogin = "tester";
		AuctionItemActivity screen = start(AuctionItemActivity.class, new Intent(app, AuctionItemActivity.class).putExtra("auction", ended));
		Intent post = nextStarted(screen);
		assertEquals(PostAuctionItemActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(56, ((AuctionSearchData) post.getParcelableExtra("auction")).auctionId);
		assertTrue(screen.isFinishing());

		// "view listing" from there shows the listing itself
		AuctionItemActivity listing = start(AuctionItemActivity.class, new Intent(app, AuctionItemActivity.class)
				.putExtra("auction", ended).putExtra("forcedDisplayListing", true));
		// forcedDisplayListing keeps the same ended auction on this screen: nothing is started and
		// the screen does not finish.
		assertNull(nextStarted(listing));
		assertFalse(listing.isFinishing());
	}

	@Test
	public void anAuctionThatCannotBeLoadedIsReportedAndClosed() {
		// The 404 body's message becomes the dialog message. Pressing the neutral button and
		// idling the looper closes the screen.
		server.route("GET", "/auctions/{id}", 404, "{\"title\":\"Not Found\",\"message\":\"Auction not found\"}");
		AuctionItemActivity screen = start(AuctionItemActivity.class, new Intent(app, AuctionItemActivity.class).putExtra("auctionId", 57));
		waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Auction not found", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
		assertNotNull(server.last("GET", "/auctions/{id}"));
	}
}
