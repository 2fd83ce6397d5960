/*
 * Both tests share reloadAndPay, which picks the only suggested amount, opens the payment screen
 * the reload screen starts, and pays with the saved card. It checks the purchase POST and waits
 * for the first status poll, after which the tests differ only in how the status route answers.
 * Polls are counted from the recorded requests. pollUntil advances the main looper one second per
 * check so the screen's timed polls run.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/**
 * Reloading the wallet with points: a suggested amount, then PayActivity posts the point
 * purchase with a saved card and polls its status (206 still processing, 200 paid).
 */
public class ReloadWalletActivityTest extends GardetraTestCase {

	private PayActivity reloadAndPay() throws Exception {
		signIn();
		// One suggested amount: 25000000000000000000 fractional points for 2500 cents.
		server.route("GET", "/point_purchases/new", 200, "{\"suggested_amounts\":[{\"points\":"
				+ "{\"fractional\":25000000000000000000,\"currency\":\"XNK\"},\"amount\":{\"fractional\":2500,\"currency\":\"USD\"}}]}");
		server.route("GET", "/user/cards", 200, "{\"results\":[{\"id\":7,\"processor\":\"vesta\",\"last4\":\"1111\","
				+ "\"type\":\"Visa\",\"expiration_month\":\"12\",\"expiration_year\":\"2031\"}],\"metadata\":{\"pagination\":{}}}");
		server.route("GET", "/user/cards/billing_addresses", 200, "{\"results\":[],\"metadata\":{\"pagination\":{}}}");
		// The session id S2 returns in the purchase's payment body.
		server.route("GET", "/vesta/session", 200, "{\"session_id\":\"S2\",\"account_name\":\"acct\",\"charge_token_url\":\"\"}");
		// The purchase gets id 44, which the status path uses, with refresh_interval 1 and
		// max_wait 5.
		server.route("POST", "/point_purchases", 200, "{\"id\":44,\"refresh_interval\":1,\"max_wait\":5}");
		// The status answers 206 at first, so the screen keeps polling until a test reroutes it.
		server.route("GET", "/point_purchases/{id}", 206, "{}");

		ReloadWalletActivity reload = start(ReloadWalletActivity.class, null);
		ListView list = (ListView) reload.findViewById(R.id.list);
		// header, description, props bonus, one amount
		waitFor("amounts", () -> list.getAdapter().getCount() >= 4);
		// Position 3 is the amount row after the three rows named above; its title starts with 25
		// and a space.
		View row = list.getAdapter().getView(3, null, list);
		assertTrue(((TextView) row.findViewById(R.id.cell_title)).getText().toString().startsWith("25 "));
		row.findViewById(R.id.cell_button).performClick();
		waitFor("payment screen", () -> shadowOf(reload).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(reload).getNextStartedActivityForResult();
		nextStarted(reload); // the same start, in the plain list
		// Request code 402 is pinned here, as in the credits flow's payment screen.
		assertEquals(402, started.requestCode);
		assertEquals(2500, started.intent.getIntExtra(PayActivity.KEY_COST_CENTS_INTENT, 0));

		PayActivity pay = start(PayActivity.class, started.intent);
		// the points as the reload screen writes them, not in their 18-decimal units
		assertEquals("25 points: $25.00", text(pay, R.id.amount_due));
		((EditText) pay.findViewById(R.id.card_cvc)).setText("321");
		pay.findViewById(R.id.btn_pay).performClick();
		// The pay button opens a confirmation, and its positive button sends the purchase.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The POST body is read as JSON; _payments must hold exactly one entry, the stored-card
		// payment.
		Map<?, ?> payments = (Map<?, ?>) ((Map<?, ?>) waitForRequest("POST", "/point_purchases").json).get("_payments");
		assertEquals(1, payments.size());
		Map<?, ?> card = (Map<?, ?>) payments.get("vesta_stored_card");
		assertEquals("S2", card.get("session_id"));
		assertEquals(2500, ((Number) card.get("amount")).intValue());
		// Returns only after at least one status request, so each test starts from a running poll.
		waitFor("status poll", () -> statusPolls() >= 1);
		return pay;
	}

	private long statusPolls() {
		// Counts every recorded request to the status path of purchase 44, the id from the POST
		// answer.
		return server.requests().stream().filter(r -> r.path.equals("/point_purchases/44")).count();
	}

	/** Lets the clock run a poll interval at a time until the condition holds. */
	private void pollUntil(String what, java.util.function.BooleanSupplier done) {
		waitFor(what, () -> {
			// One second per check matches refresh_interval 1, so each pass can let one poll fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return done.getAsBoolean();
		});
	}

	@Test
	public void paidOnceTheStatusSays200() throws Exception {
		PayActivity pay = reloadAndPay();
		// Two 206 answers first, then the route is switched to 200.
		pollUntil("second poll", () -> statusPolls() >= 2);
		server.route("GET", "/point_purchases/{id}", 200, "{}");
		pollUntil("confirmation", () -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent next = nextStarted(pay);
		assertEquals(CreditsConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(CreditsConfirmationActivity.KEY_IS_SUCCESS_INTENT, false));
	}

	@Test
	public void unpaidPastTheMaxWaitFails() throws Exception {
		PayActivity pay = reloadAndPay();
		pollUntil("timeout", () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith("We were not able to complete your purchase request."));
		long polls = statusPolls();
		// With a 1 s interval and a 5 s max wait, about five polls are expected; the 4 to 7 range
		// leaves room for timing at the edges.
		assertTrue("polled every second for the 5 s max wait: " + polls, polls >= 4 && polls <= 7);
		// The neutral button on the failure alert leads to the confirmation screen, which gets a
		// false success flag.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		pollUntil("confirmation", () -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent next = nextStarted(pay);
		assertEquals(CreditsConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra(CreditsConfirmationActivity.KEY_IS_SUCCESS_INTENT, true));
	}
}
