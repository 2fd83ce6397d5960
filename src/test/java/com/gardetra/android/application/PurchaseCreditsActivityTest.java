/*
 * Routes a credit-rates answer that names a payment processor, a saved card and an empty
 * billing-address list. It buys the second package and checks which payment screen the purchase
 * screen starts, and with what extras. buyTheSecondPackage does the shared steps and returns the
 * started intent, and each test passes it a different processor string. The second test goes on
 * through the card form, feeds a token answer to its handler and checks the order request.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** The credit packages, and a package leading to the payment screen of the server's processor. */
public class PurchaseCreditsActivityTest extends GardetraTestCase {

	/**
	 * The %s takes the processor. The packages are 500 credits for 499 cents and 1200 for 999,
	 * with rate 100.0 and hash h1, which the second test expects in the extras.
	 */
	static final String RATES = "{\"processor\":\"%s\",\"min_custom_credits\":100,\"max_custom_credits\":10000,"
			+ "\"promote_plus\":false,\"exchange_rate\":{\"rate\":100.0,\"rate_time\":\"t1\",\"rate_hash\":\"h1\"},"
			+ "\"packages\":[{\"credits\":500,\"cost_cents\":499,\"label\":\"Starter\"},"
			+ "{\"credits\":1200,\"cost_cents\":999,\"label\":\"Big\"}]}";

	private ShadowActivity.IntentForResult buyTheSecondPackage(String processor) throws Exception {
		signIn();
		server.route("GET", "/credits/buy", 200, String.format(RATES, processor));
		server.route("GET", "/user/cards", 200, "{\"results\":[{\"id\":7,\"processor\":\"vesta\",\"last4\":\"1111\","
				+ "\"type\":\"Visa\",\"expiration_month\":\"12\",\"expiration_year\":\"2031\"}],"
				+ "\"metadata\":{\"pagination\":{\"total\":1}}}");
		server.route("GET", "/user/cards/billing_addresses", 200, "{\"results\":[],\"metadata\":{\"pagination\":{\"total\":0}}}");

		PurchaseCreditsActivity activity = start(PurchaseCreditsActivity.class, null);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// header, description, two packages, custom amount
		waitFor("packages", () -> list.getAdapter().getCount() >= 5);
		// Position 3 is the second package, after the header, the description and the first
		// package, as its 1,200 title confirms.
		View row = list.getAdapter().getView(3, null, list);
		assertTrue(((TextView) row.findViewById(R.id.cell_title)).getText().toString().startsWith("1,200"));
		row.findViewById(R.id.cell_button).performClick();
		// The billing-address request is awaited first, so the screen has fetched it before the
		// payment screen is expected.
		waitForRequest("GET", "/user/cards/billing_addresses");
		waitFor("payment screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// Taking the started intent off the queue leaves each test that single start to inspect.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void vestaPaysInPayActivity() throws Exception {
		ShadowActivity.IntentForResult started = buyTheSecondPackage("vesta");
		// The test pins request code 402 for this processor's payment screen.
		assertEquals(402, started.requestCode);
		assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1200, started.intent.getIntExtra(PayActivity.KEY_CREDIT_AMOUNT_INTENT, 0));
		assertEquals(999, started.intent.getIntExtra(PayActivity.KEY_COST_CENTS_INTENT, 0));
		// The saved cards reach the payment screen as the raw JSON string, parsed back here.
		JSONObject cards = new JSONObject(started.intent.getStringExtra(PayActivity.KEY_CARDS_INFO_INTENT));
		assertEquals("1111", cards.getJSONArray("results").getJSONObject(0).getString("last4"));
	}

	@Test
	public void stripePaysInPayForCreditsActivity() throws Exception {
		ShadowActivity.IntentForResult started = buyTheSecondPackage("stripe");
		assertEquals(PayForCreditsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1200, started.intent.getIntExtra("credits", 0));
		assertEquals(999, started.intent.getIntExtra("cents", 0));
		assertEquals("h1", started.intent.getStringExtra("rateHash"));
		// The exchange rate travels as a float extra.
		assertEquals(100.0f, started.intent.getFloatExtra("rate", 0), 0.001);

		PayForCreditsActivity form = start(PayForCreditsActivity.class, started.intent);
		((EditText) form.findViewById(R.id.card_fullname)).setText("Ada Buyer");
		((EditText) form.findViewById(R.id.card_number)).setText("4242424242424242");
		((Spinner) form.findViewById(R.id.sp_exp_month)).setSelection(12);
		((Spinner) form.findViewById(R.id.sp_exp_year)).setSelection(2);
		((EditText) form.findViewById(R.id.card_cvc)).setText("123");
		((EditText) form.findViewById(R.id.card_zip)).setText("94107");
		form.findViewById(R.id.btn_pay).performClick();
		// Paying first asks for confirmation, quoting the credits, the cost in dollars, and the
		// brand and last four digits of the typed card.
		assertEquals("Buy 1,200 Credits for $9.99 with Visa ending in 4242?", dialogMessage());

		// Stripe's token service can't be reached here: its answer is handed to the form, which
		// then orders the credits at the package's rate.
		form.stripeTokenHandler.onSuccess(200, null, new JSONObject("{\"id\":\"tok_1\"}"));
		// The order carries the rate 100.0 as 100, and the token id from the handler's answer.
		assertEquals("100", waitForRequest("POST", "/credits/buy").field("rate"));
		assertEquals("tok_1", server.last("POST", "/credits/buy").field("processor_params[token]"));
	}
}
