/*
 * Drives the label-buying screens under Robolectric against the stub ApiServer: each test first
 * routes canned JSON answers, then clicks through the real views and checks both what the screens
 * show and the requests they send. The first test follows one auction, id 56, from addresses to a
 * paid label. The second test checks that a balance answer arriving after the screen is destroyed
 * is still stored. The two private helpers run queued main-looper work before each lookup or after
 * each click, so the assertions see the state each step leaves behind.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.fragment.ParcelSelectionFragment;
import com.gardetra.android.fragment.PayFragment;
import com.gardetra.android.fragment.RateSelectionFragment;
import com.gardetra.android.fragment.ShippingLabelAddressFragment;
import com.gardetra.android.fragment.ShippingLabelConfirmationFragment;
import com.gardetra.android.fragment.ShippingLabelPaymentSelectionFragment;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.stub.ApiServer;

/** Label addresses, the parcel, the rates, the payment method, then on to PayActivity. */
public class ShippingLabelActivityTest extends GardetraTestCase {

	/**
	 * Sender address with id 5; it is both the user's only saved address and the label's
	 * from_address, so the rates request must carry from_address_id 5.
	 */
	private static final String FROM = "{\"id\":5,\"first_name\":\"Test\",\"last_name\":\"User\",\"address1\":\"1 Main St\","
			+ "\"city\":\"Springfield\",\"region\":\"IL\",\"postal_code\":\"62701\",\"country_code\":\"US\"}";
	/**
	 * Buyer address with id 9, expected back as to_address_id in the rates query.
	 */
	private static final String TO = "{\"id\":9,\"first_name\":\"Bea\",\"last_name\":\"Buyer\",\"address1\":\"9 Elm St\","
			+ "\"city\":\"Portland\",\"region\":\"OR\",\"postal_code\":\"97201\",\"country_code\":\"US\"}";
	/**
	 * Pagination block appended to every list answer, declaring a single result.
	 */
	private static final String PAGE = "\"metadata\":{\"pagination\":{\"total\":1}}";

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes the room it takes on a device
	public void addressesParcelRatesPaymentThenPay() throws Exception {
		// Signed in before any route is set up or any screen starts.
		signIn();
		server.route("GET", "/user/shipping_addresses", 200, "{\"results\":[" + FROM + "]," + PAGE + "}");
		server.route("GET", "/auctions/{id}/shipping_labels/new", 200, "{\"to_address\":" + TO + ",\"from_address\":" + FROM + "}");
		// Three rates: Priority has days, insurance and rate id r-1; Express has no postage cost,
		// so it shows as not available; Ground has no day estimate and 500 cents, which shows as
		// $5.00. A cash balance of 0 leaves the card as the only payment choice.
		String ratesAnswer = "{\"cash_balance_cents\":0,\"rates\":["
				+ "{\"service_type\":\"Priority\",\"days\":2,\"trackable\":true,\"postage_cost\":{\"fractional\":765,\"currency\":\"USD\"},"
				+ "\"insurance_cost\":{\"fractional\":150,\"currency\":\"USD\"},"
				+ "\"reference\":{\"rate_id\":\"r-1\"}},{\"service_type\":\"Express\",\"trackable\":true},"
				+ "{\"service_type\":\"Ground\",\"trackable\":true,\"postage_cost\":{\"fractional\":500,\"currency\":\"USD\"},\"reference\":{\"rate_id\":\"r-3\"}}]}";
		server.route("GET", "/auctions/{id}/shipping_labels/rates", 200, ratesAnswer);
		// One saved card with id 31; that id later shows up in the label order's payments.
		server.route("GET", "/user/cards", 200, "{\"results\":[{\"id\":31,\"processor\":\"stripe\",\"last4\":\"4242\","
				+ "\"type\":\"Visa\",\"expiration_month\":\"12\",\"expiration_year\":\"2030\"}]," + PAGE + "}");
		server.route("GET", "/user/cards/billing_addresses", 200, "{\"results\":[]," + PAGE + "}");

		// as PostAuctionItemActivity.buyShippingLabel starts it
		ShippingLabelActivity screen = start(ShippingLabelActivity.class,
				new Intent(app, ShippingLabelActivity.class).putExtra("KEY_AUCTION_ID_INTENT", 56));
		View addresses = fragment(screen, ShippingLabelAddressFragment.TAG).getView();
		TextView to = (TextView) addresses.findViewById(R.id.to_address_text);
		waitFor("the addresses", () -> to.getText().length() > 0);
		// The {id} in the route is filled from the intent's auction id, 56.
		assertEquals("/auctions/56/shipping_labels/new", server.last("GET", "/auctions/{id}/shipping_labels/new").path);
		// Address text is name, street, then "city, region postal", then country, one per line.
		assertEquals("Bea Buyer\n9 Elm St\nPortland, OR 97201\nUS", to.getText().toString());
		assertEquals("Test User\n1 Main St\nSpringfield, IL 62701\nUS",
				((TextView) addresses.findViewById(R.id.from_address_text)).getText().toString());
		click(addresses.findViewById(R.id.next_button));

		// the parcel: weight, and dimensions for a package of a pound or more
		View parcel = fragment(screen, ParcelSelectionFragment.TAG).getView();
		// Pressing next on an empty form stops at the weight prompt.
		click(parcel.findViewById(R.id.next_button));
		assertEquals("Please enter the weight of the parcel in ounces.", dialogMessage());
		((Spinner) parcel.findViewById(R.id.parcel_shape_spinner)).setSelection(2);
		((EditText) parcel.findViewById(R.id.parcel_weight_edit)).setText("20");
		// 20 ounces is over a pound (16 ounces), so the package shape now also needs its
		// dimensions.
		click(parcel.findViewById(R.id.next_button));
		assertEquals("Please enter the length, width and height of the package in inches.", dialogMessage());
		// While the dimensions are missing, no rates request has been sent.
		assertNull(server.last("GET", "/auctions/{id}/shipping_labels/rates"));
		((EditText) parcel.findViewById(R.id.parcel_length_edit)).setText("12");
		((EditText) parcel.findViewById(R.id.parcel_width_edit)).setText("8");
		((EditText) parcel.findViewById(R.id.parcel_height_edit)).setText("4");
		click(parcel.findViewById(R.id.next_button));

		ApiServer.Request rates = waitForRequest("GET", "/auctions/{id}/shipping_labels/rates");
		assertEquals("package", rates.query("shape"));
		// Entered numbers go out as decimals, so "20" is sent as 20.0.
		assertEquals("20.0", rates.query("weight"));
		assertEquals("12.0", rates.query("length"));
		assertEquals("9", rates.query("to_address_id"));
		assertEquals("5", rates.query("from_address_id"));
		View rateView = fragment(screen, RateSelectionFragment.TAG).getView();
		ViewGroup rateRows = (ViewGroup) rateView.findViewById(R.id.rates_container);
		// Waiting for all three rows shows that Express, with no cost, still gets a row.
		waitFor("the rates", () -> rateRows.getChildCount() == 3);
		TextView priority = (TextView) rateRows.getChildAt(0).findViewById(R.id.rate_name_cost);
		assertTrue(priority.getText().toString(), priority.getText().toString().startsWith("Priority (2 days): "));
		// a rate without a day estimate shows the bare service type
		assertEquals("Ground: $5.00", text(rateRows.getChildAt(2), R.id.rate_name_cost));
		// name and cost, then insurance, then tracking, each line within the row's height
		View first = rateRows.getChildAt(0);
		// The row height comes from its layout params; the row is measured and laid out at exactly
		// 480 by that height, with native text sizes.
		int height = first.getLayoutParams().height;
		first.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		first.layout(0, 0, 480, height);
		// Starting at -1 lets the first line sit at top 0.
		int above = -1;
		for (int id : new int[] {R.id.rate_name_cost, R.id.rate_insurance, R.id.rate_tracking}) {
			View line = first.findViewById(id);
			int top = 0;
			// Adding each view's top up the parent chain gives the line's offset inside the row.
			for (View v = line; v != first; v = (View) v.getParent())
				top += v.getTop();
			// Each line must sit below the previous one, have some height, and end above the row's
			// bottom padding.
			assertTrue(top > above && line.getHeight() > 0 && top + line.getHeight() <= height - first.getPaddingBottom());
			above = top;
		}
		assertTrue(text(first, R.id.rate_insurance).startsWith("Insurance: "));
		// A rate without a cost shows its text in rate_name_desc rather than rate_name_cost.
		assertEquals("Express: " + screen.getString(R.string.not_avail),
				((TextView) rateRows.getChildAt(1).findViewById(R.id.rate_name_desc)).getText().toString());

		// payment method: no cash balance, so only the card can be chosen
		click(rateView.findViewById(R.id.payment_method_desc));
		View payment = fragment(screen, ShippingLabelPaymentSelectionFragment.TAG).getView();
		RadioButton cash = (RadioButton) payment.findViewById(R.id.cash_radio_button);
		// A zero balance disables the cash option once the balance has loaded.
		waitFor("the balance", () -> !cash.isEnabled());
		assertTrue(((RadioButton) payment.findViewById(R.id.credit_debit_radio_button)).isChecked());
		// Clearing the server makes the following waitForRequest wait for the reload that the
		// choice triggers, not the earlier rates request.
		server.clear();
		// the rates reloaded after the choice bring a cash balance, and the card stays chosen
		server.route("GET", "/auctions/{id}/shipping_labels/rates", 200, ratesAnswer.replace("\"cash_balance_cents\":0", "\"cash_balance_cents\":500"));
		click(payment.findViewById(R.id.credit_debit_container));
		waitForRequest("GET", "/auctions/{id}/shipping_labels/rates");
		// Choosing a method pops the payment page.
		waitFor("the payment page closed", () -> fragment(screen, ShippingLabelPaymentSelectionFragment.TAG) == null);

		// a rate: cards and billing addresses load, then PayActivity takes the label payment
		ViewGroup reloaded = (ViewGroup) fragment(screen, RateSelectionFragment.TAG).getView().findViewById(R.id.rates_container);
		waitFor("the rates again", () -> reloaded.getChildCount() == 3);
		// The card stays the chosen method even though the reloaded balance is 500.
		assertEquals(screen.getString(R.string.credit_or_debit),
				text(fragment(screen, RateSelectionFragment.TAG).getView().findViewById(R.id.payment_method_desc), R.id.left_text));
		click(reloaded.getChildAt(0));
		waitFor("PayActivity", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), pay.intent.getComponent().getClassName());
		// PayActivity is started for a result with request code 144.
		assertEquals(144, pay.requestCode);
		// 765 is Priority's postage alone; the 150 of insurance is not part of this extra.
		assertEquals(765, pay.intent.getIntExtra("KEY_COST_CENTS_INTENT", 0));
		JSONObject parcelInfo = new JSONObject(pay.intent.getStringExtra("KEY_PARCEL_INFO_INTENT"));
		// The parcel info carries Priority's rate id, r-1.
		assertTrue(parcelInfo.toString(), parcelInfo.toString().contains("r-1"));

		// PayActivity with the saved card: a declined payment leaves the label unpaid
		PayActivity payScreen = start(PayActivity.class, pay.intent);
		View payView = fragment(payScreen, PayFragment.TAG).getView();
		// A 422 answer whose message becomes the decline dialog.
		server.route("POST", "/auctions/{id}/shipping_labels", 422, "{\"title\":\"Payment failed\","
				+ "\"message\":\"Your card was declined.\",\"errors\":{\"card\":[\"Your card was declined.\"]}}");
		click(payView.findViewById(R.id.btn_pay));
		// Paying asks for confirmation first; the positive button sends the order.
		press(DialogInterface.BUTTON_POSITIVE);
		ApiServer.Request order = waitForRequest("POST", "/auctions/{id}/shipping_labels");
		assertEquals("/auctions/56/shipping_labels", order.path);
		JSONObject body = new JSONObject(order.body);
		assertEquals("package", body.getString("shape"));
		String payments = body.getJSONObject("_payments").toString();
		// 915 is Priority's 765 postage plus its 150 insurance, and 31 is the saved card's id.
		assertTrue(payments, payments.contains("31") && payments.contains("915"));
		waitFor("the decline", () -> "Your card was declined.".equals(dialogMessage()));
		// After the decline no confirmation page is shown.
		assertNull(fragment(payScreen, ShippingLabelConfirmationFragment.TAG));

		// paid: the confirmation, then back to the listing with RESULT_OK, which closes the label screen
		server.route("POST", "/auctions/{id}/shipping_labels", 201, "{\"tracking_number\":\"9400111\","
				+ "\"pdf_url\":\"https://labels.app-host.example/l/1.pdf\"}");
		click(payView.findViewById(R.id.btn_pay));
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor("the confirmation", () -> fragment(payScreen, ShippingLabelConfirmationFragment.TAG) != null);
		click(fragment(payScreen, ShippingLabelConfirmationFragment.TAG).getView().findViewById(R.id.back_to_listing_view));
		assertTrue(payScreen.isFinishing());
		// A canceled result leaves the label screen open.
		shadowOf(screen).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
		assertFalse(screen.isFinishing());
		// PayActivity's own result code is handed back to the label screen, which then closes with
		// RESULT_OK.
		shadowOf(screen).receiveResult(pay.intent, shadowOf(payScreen).getResultCode(), null);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void aBalanceAnsweredAfterTheScreenIsDestroyedIsDropped() throws Exception {
		signIn();
		server.route("GET", "/user/shipping_addresses", 200, "{\"results\":[" + FROM + "]," + PAGE + "}");
		server.route("GET", "/auctions/{id}/shipping_labels/new", 200, "{\"to_address\":" + TO + ",\"from_address\":" + FROM + "}");
		// setup() runs create, start and resume, and keeping the controller lets the test pause
		// and resume the screen later.
		ActivityController<ShippingLabelActivity> shown = Robolectric.buildActivity(ShippingLabelActivity.class,
				new Intent(app, ShippingLabelActivity.class).putExtra("KEY_AUCTION_ID_INTENT", 56)).setup();
		ShippingLabelActivity screen = shown.get();
		// as the rate page's payment row opens it; it slides in and asks for the cash balance
		screen.showPaymentTypeSelectionFragment(PayFragment.PaymentMethod.PAYMENT_METHOD_CREDIT_CARD);
		assertTrue(fragment(screen, ShippingLabelPaymentSelectionFragment.TAG) != null);
		// Idling for a second lets the slide-in finish and the first balance request go out.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitForRequest("GET", "/user");
		server.clear();
		JSONObject profile = seedProfile();
		profile.getJSONObject("cash_available").put("fractional", 4321);
		// The second /user answer carries a balance of 4321, so its arrival can be told apart from
		// the first.
		server.route("GET", "/user", 200, profile.toString());
		// the user comes back to the screen, which asks again, and leaves it at once
		shown.pause().resume();
		// Polls for up to 100 × 20 ms, 2 seconds, until the second request is recorded, so the
		// destroy comes after the request has been sent.
		for (int i = 0; i < 100 && server.last("GET", "/user") == null; i++)
			Thread.sleep(20);
		destroyInBackground(screen);
		// the answer finds no views to fill, and the app goes on
		waitFor("the balance kept", () -> GardetraUserManager.getInstance().getCurrentUserProfile().getCashAvailable() == 4321);
	}

	/**
	 * Pending main-looper work, including fragment transactions, runs before the lookup; the
	 * result is null when no fragment has that tag.
	 */
	private static Fragment fragment(Activity screen, String tag) {
		ShadowLooper.idleMainLooper();
		return screen.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * performClick returns true only when a click listener ran; idling afterwards runs whatever
	 * the click posted to the main looper.
	 */
	private static void click(View view) {
		assertTrue(view.performClick());
		ShadowLooper.idleMainLooper();
	}

}
