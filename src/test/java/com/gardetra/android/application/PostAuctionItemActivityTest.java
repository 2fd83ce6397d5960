/*
 * Drives the after-sale screen of a closed auction through the stub server. Each test routes
 * canned post_auction state JSON, opens the screen with an auction built by auction(), and waits
 * for the rows that state yields. It then clicks row buttons and checks the request each click
 * sends and the rows the answered state renders. find() locates a row in the screen's table model
 * by its button or text. click() builds that row's view from the list adapter, clicks one of its
 * views and idles the main looper so posted work runs. Dialogs are answered through press(), and
 * started screens are answered by feeding results back to the activity.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.stub.ApiServer;

/** A won auction (buyer) and a sold one (seller): the rows' buttons send their calls and the screen re-renders. */
public class PostAuctionItemActivityTest extends GardetraTestCase {

	/**
	 * Profile JSON for the other party, with an id and a login formatted in; GET /users/{id}
	 * serves it with the seller's id in the buyer tests and the buyer's id in the seller test.
	 */
	private static final String PEER = "{\"id\":%d,\"login\":\"%s\",\"badges\":[],\"verifications\":[],\"stats\":{}}";

	@Test
	public void buyerMarksReceivedLeavesFeedbackAndRequestsRefund() throws Exception {
		signIn();
		server.route("GET", "/users/{id}", 200, String.format(PEER, 2, "seller"));
		// The first state the screen loads: awaiting delivery, with the item sent and tracking
		// known, which yields the Mark Received row.
		server.route("GET", "/auctions/{id}/post_auction", 200, "{\"state\":\"buyer_awaiting_delivery\",\"state_data\":{"
				+ "\"delivery_method\":\"shipping\",\"seller_sent\":true,\"tracking_info\":{\"carrier\":\"USPS\",\"number\":\"9400111\"}}}");
		// The state mark_received answers with, carrying the feedback flags and can_refund.
		String received = "{\"state\":\"buyer_received\",\"state_data\":{\"delivery_method\":\"shipping\",\"buyer_received\":true,"
				+ "\"can_refund\":true,\"feedbacks\":{\"needs_feedback\":true,\"can_leave_negative_feedback\":true}}}";
		server.route("PUT", "/auctions/{id}/mark_received", 200, received);
		server.route("POST", "/auctions/{id}/feedbacks", 200, "{}");
		// The refund answer: a buyer feedback already left, and a dispute whose reason and status
		// message the final assertions look for.
		server.route("PUT", "/auctions/{id}/request_refund", 200, "{\"state\":\"buyer_refund_requested\",\"state_data\":{"
				+ "\"delivery_method\":\"shipping\",\"buyer_received\":true,\"feedbacks\":{\"buyer\":{\"rating\":1,\"comment\":\"Great seller\"}},"
				+ "\"dispute\":{\"status_message\":\"Waiting for the seller\",\"buyer_info\":{\"reason\":\"Arrived broken\"}}}}");
		// Bidder id 1 tester and seller id 2, so the screen opens in the buyer's role for auction
		// 55.
		PostAuctionItemActivity screen = open(auction(55, 2, "seller", 1, "tester"));
		ListView list = (ListView) screen.findViewById(R.id.list);
		waitFor("the won auction", () -> find(screen, "Mark Received") > 0);
		// The recorded path has the {id} placeholder filled with the auction's id, 55.
		assertEquals("/auctions/55/post_auction", server.last("GET", "/auctions/{id}/post_auction").path);

		click(list, find(screen, "Mark Received"), R.id.button_one);
		// Mark Received asks for confirmation first; the PUT goes out only after the positive
		// button.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("received", () -> find(screen, "Leave Feedback") > 0);
		assertEquals("/auctions/55/mark_received", server.last("PUT", "/auctions/{id}/mark_received").path);

		// feedback needs a rating and a comment
		click(list, find(screen, "Leave Feedback"), R.id.button_one);
		// The feedback dialog is the latest alert, so its fields are reached through it; only the
		// comment is filled on this first try.
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) feedback.findViewById(R.id.et_feedback)).setText("Great seller");
		press(DialogInterface.BUTTON_POSITIVE);
		// With no rating chosen, the positive button shows a validation alert instead of sending,
		// so no feedback POST is recorded.
		assertEquals("Please select a feedback rating.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(server.last("POST", "/auctions/{id}/feedbacks"));
		// The dialog is opened again, because the failed try left the validation alert as the
		// latest one.
		click(list, find(screen, "Leave Feedback"), R.id.button_one);
		feedback = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) feedback.findViewById(R.id.button_positive)).setChecked(true);
		((EditText) feedback.findViewById(R.id.et_feedback)).setText("Great seller");
		press(DialogInterface.BUTTON_POSITIVE);
		ApiServer.Request sent = waitForRequest("POST", "/auctions/{id}/feedbacks");
		assertEquals("/auctions/55/feedbacks", sent.path);
		// The positive radio button is sent as rating 1.
		assertEquals("1", sent.field("rating"));
		assertEquals("Great seller", sent.field("comment"));
		// The feedback POST answers an empty object, so this waits until the row is gone and the
		// screen's model holds the buyer feedback.
		waitFor("feedback shown", () -> find(screen, "Leave Feedback") < 0 && screen.postAuction.buyerFeedback != null);

		int refund = find(screen, "Problem with this item?\nRequest a refund here.");
		click(list, refund, R.id.button_one);
		// The refund row starts the reason screen for a result; taking it off the shadow's queue
		// gives the intent the result is delivered against.
		ShadowActivity.IntentForResult reason = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(RequestRefundActivity.class.getName(), reason.intent.getComponent().getClassName());
		// The reasonId and comment extras reach the request as reason_id and dispute_message.
		shadowOf(screen).receiveResult(reason.intent, Activity.RESULT_OK,
				new Intent().putExtra("reasonId", "2").putExtra("comment", "Arrived broken"));
		sent = waitForRequest("PUT", "/auctions/{id}/request_refund");
		assertEquals("2", sent.field("reason_id"));
		assertEquals("Arrived broken", sent.field("dispute_message"));

		// the list redraws the request in a row that showed no second line
		waitFor("the refund request", () -> find(screen, "Refund requested\nReason: Arrived broken") > 0);
		// A view bound to the feedback row without a convertView is passed as the convertView for
		// the request row, so the adapter must rebind that recycled view and show its subtext.
		View reused = list.getAdapter().getView(find(screen, screen.getString(R.string.post_auction_you_left_feedback)), null, list);
		View request = list.getAdapter().getView(find(screen, "Refund requested\nReason: Arrived broken"), reused, list);
		assertTrue(shown(request, request.findViewById(R.id.info_subtext)));
		// The subtext holds the dispute's status message, while the reason appears in the row
		// text.
		assertEquals("Waiting for the seller", text(request, R.id.info_subtext));
	}

	@Test
	public void buyerWaitingForTheItemSeesTheShippingInfoSent() throws Exception {
		signIn();
		server.route("GET", "/users/{id}", 200, String.format(PEER, 2, "seller"));
		// seller_sent is false and there is no tracking; the Shipping info sent row is still
		// expected beside Mark Received.
		server.route("GET", "/auctions/{id}/post_auction", 200, "{\"state\":\"buyer_awaiting_delivery\",\"state_data\":{"
				+ "\"delivery_method\":\"shipping\",\"seller_sent\":false}}");
		PostAuctionItemActivity screen = open(auction(55, 2, "seller", 1, "tester"));
		waitFor("the won auction", () -> find(screen, "Mark Received") > 0);
		assertTrue(find(screen, "Shipping info sent") > 0);
	}

	@Test
	public void sellerBuysLabelOrMarksSentWithTracking() throws Exception {
		signIn();
		server.route("GET", "/users/{id}", 200, String.format(PEER, 3, "buyer"));
		// The seller's starting state, with a shipping label available, which yields the Buy
		// Shipping Label row.
		server.route("GET", "/auctions/{id}/post_auction", 200, "{\"state\":\"seller_info_provided\",\"state_data\":{"
				+ "\"delivery_method\":\"shipping\",\"shipping_label_state\":\"available\"}}");
		server.route("PUT", "/auctions/{id}/mark_sent", 200, "{\"state\":\"seller_sent\",\"state_data\":{\"delivery_method\":\"shipping\","
				+ "\"tracking_info\":{\"carrier\":\"UPS\",\"number\":\"1Z999\"}}}");
		// Here tester (id 1) is the seller and id 3 the bidder, so the screen opens in the
		// seller's role for auction 56.
		PostAuctionItemActivity screen = open(auction(56, 1, "tester", 3, "buyer"));
		ListView list = (ListView) screen.findViewById(R.id.list);
		waitFor("the sold auction", () -> find(screen, "Buy Shipping Label") > 0);

		click(list, find(screen, "Buy Shipping Label"), R.id.button_one);
		ShadowActivity.IntentForResult label = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ShippingLabelActivity.class.getName(), label.intent.getComponent().getClassName());
		// The label screen gets the auction id under KEY_AUCTION_ID_INTENT; the request code below
		// is pinned at 144.
		assertEquals(56, label.intent.getIntExtra("KEY_AUCTION_ID_INTENT", 0));
		assertEquals(144, label.requestCode);

		// "mark sent" without a label: the seller adds tracking first, then confirms
		click(list, find(screen, "Shipping it yourself? Mark it sent and add tracking."), R.id.text_view);
		// This first confirmation opens the tracking editor; nothing is sent until the second
		// dialog is confirmed.
		press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult tracking = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(EditTrackingInfoActivity.class.getName(), tracking.intent.getComponent().getClassName());
		// The tracking result carries both the carrier's display name and its value; the field
		// assertions show the request uses the value extra.
		shadowOf(screen).receiveResult(tracking.intent, Activity.RESULT_OK, new Intent().putExtra("trackingConfirmation", "1Z999")
				.putExtra("trackingCarrierName", "UPS").putExtra("trackingCarrierValue", "ups"));
		// The second confirmation quotes the number the tracking editor returned.
		assertEquals("Let the winner know the item was sent with confirmation number 1Z999?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		ApiServer.Request sent = waitForRequest("PUT", "/auctions/{id}/mark_sent");
		assertEquals("/auctions/56/mark_sent", sent.path);
		// Tracking is sent as bracketed form fields nested under tracking.
		assertEquals("ups", sent.field("tracking[carrier]"));
		assertEquals("1Z999", sent.field("tracking[confirmation_number]"));
		// Waits until the mark_sent answer has landed, with a tracking number in the model and the
		// label row gone, before the waiting message is checked.
		waitFor("sent", () -> screen.postAuction.trackingNumber != null && find(screen, "Buy Shipping Label") < 0);
		assertTrue(find(screen, "Item sent. Waiting for the winner to mark it received.") > 0);
	}

	/** A closed auction as getAuction parses it, as MessageItemActivity.viewAuction passes it. */
	private static AuctionSearchData auction(int id, int sellerId, String seller, int bidderId, String bidder) throws Exception {
		// Formats the ids and logins into JSON with a fixed title, closed true and a current bid,
		// then parses it with AuctionSearchData's JSON constructor.
		return new AuctionSearchData(new JSONObject(String.format("{\"id\":%d,\"title\":\"Desk lamp\",\"closed\":true,\"currency_type\":\"credits\","
				+ "\"seller\":{\"id\":%d,\"login\":\"%s\"},\"current_bid\":{\"amount\":{\"fractional\":1500,\"currency\":\"LCT\"},"
				+ "\"bidder\":{\"id\":%d,\"login\":\"%s\"}}}", id, sellerId, seller, bidderId, bidder)));
	}

	private PostAuctionItemActivity open(AuctionSearchData auction) {
		// The auction travels as the auction extra of the start intent.
		return start(PostAuctionItemActivity.class, new Intent(app, PostAuctionItemActivity.class).putExtra("auction", auction));
	}

	/** The row whose button or text reads so, or -1. */
	private static int find(PostAuctionItemActivity screen, String button) {
		// Scans the table model from the top. A null model, as before the first load, gives -1 at
		// once, and rows without a model map are skipped. The first match wins, so a label that
		// repeats resolves to the earliest row.
		for (int i = 0; screen.tableviewModel != null && i < screen.tableviewModel.size(); i++) {
			if (screen.tableviewModel.get(i).model != null && (button.equals(screen.tableviewModel.get(i).model.get("button"))
					|| button.equals(screen.tableviewModel.get(i).model.get("text")))) {
				return i;
			}
		}
		return -1;
	}

	private static void click(ListView list, int position, int viewId) {
		// A -1 from find fails the test here, before getView is reached with a bad position.
		if (position < 0) {
			fail("no such row");
		}
		// A fresh row view is built from the adapter; performClick returns true only when a click
		// listener was set, so a view without a handler fails the test.
		assertTrue(list.getAdapter().getView(position, null, list).findViewById(viewId).performClick());
		// Runs the work the click posted to the main looper, such as dialogs or state changes,
		// before the test goes on.
		ShadowLooper.idleMainLooper();
	}

}
