/*
 * Pays for a 1,200-credit package in PayActivity, started with the extras PurchaseCreditsActivity
 * sends and a Vesta CreditBuyInfo. With a saved card, payWithSavedCard walks through the CVC
 * prompt and the confirmation, then checks the POST /credits/buy body and the first progress poll.
 * Two tests answer that poll with error or success and check the confirmation screen each one
 * leads to. A new card instead needs a token from the session's charge_token_url; pointing that at
 * a closed local port must end in the failure dialog with no buy order.
 */
package com.gardetra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.CreditsConfirmationActivity;
import com.gardetra.android.application.PayActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.vesta.CreditBuyInfo;

/**
 * Vesta: paying for 1,200 credits with a saved card in PayActivity, as PurchaseCreditsActivity
 * starts it; the buy order is polled until the server says paid or declined. A new card whose
 * tokenizer can't be reached ends in the failure.
 */
public class PayFragmentTest extends GardetraTestCase {

	/** PayActivity for 1,200 credits as PurchaseCreditsActivity starts it, with the cards the server gave. */
	private PayActivity payForCredits(String cardsJson) throws Exception {
		signIn();
		// The rate_hash h1 set here must come back in the buy request body.
		CreditBuyInfo info = new CreditBuyInfo(new JSONObject("{\"processor\":\"vesta\",\"exchange_rate\":"
				+ "{\"rate\":100.0,\"rate_time\":\"t1\",\"rate_hash\":\"h1\"},\"packages\":[{\"credits\":1200,\"cost_cents\":999}]}"));
		// The cost of 999 cents is the amount the summary shows as 9.99.
		Intent intent = new Intent(app, PayActivity.class)
				.putExtra(PayActivity.KEY_CREDIT_AMOUNT_INTENT, 1200)
				.putExtra(PayActivity.KEY_COST_CENTS_INTENT, 999)
				.putExtra(PayActivity.KEY_CREDIT_BUY_INTENT, GardetraUtils.getJsonFromObject(info))
				.putExtra(PayActivity.KEY_CARDS_INFO_INTENT, cardsJson)
				.putExtra(PayActivity.KEY_ADDRESSES_INFO_INTENT, "{\"results\":[]}")
				.putExtra(PayActivity.KEY_IS_BUYING_CREDITS_ON_BIDDING, false);
		return start(PayActivity.class, intent);
	}

	private PayActivity payWithSavedCard(String progressAnswer) throws Exception {
		server.route("GET", "/vesta/session", 200, "{\"session_id\":\"S1\",\"account_name\":\"acct\",\"charge_token_url\":\"\"}");
		// The buy answer gives order id 31, which the progress polls put in their path, along with
		// a refresh interval of 1 and a maximum wait of 30.
		server.route("POST", "/credits/buy", 200, "{\"id\":31,\"refresh_interval\":1,\"max_wait\":30}");
		// Every poll of the order gets this same fixed answer.
		server.route("GET", "/credits/buy/{id}/progress", 200, progressAnswer);
		PayActivity pay = payForCredits("{\"results\":[{\"id\":7,\"processor\":\"vesta\","
				+ "\"last4\":\"1111\",\"type\":\"Visa\",\"expiration_month\":\"12\",\"expiration_year\":\"2031\"}]}");
		assertTrue(((TextView) pay.findViewById(R.id.amount_due)).getText().toString().contains("9.99"));
		// The saved card from the cards extra is selected and summarised by its last four digits.
		assertTrue(((TextView) pay.findViewById(R.id.summary_card_info)).getText().toString().endsWith("1111"));

		// a Vesta card needs its security code, asked in a field the user sees
		pay.findViewById(R.id.btn_pay).performClick();
		// The first tap has no CVC yet, so an alert asks for one and the CVC field becomes
		// visible.
		assertEquals("Please enter a valid CVC number.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(pay.findViewById(R.id.card_cvc).isShown());
		((EditText) pay.findViewById(R.id.card_cvc)).setText("123");
		pay.findViewById(R.id.btn_pay).performClick();
		// The second tap, with the CVC filled in, asks for confirmation; its positive button sends
		// the order.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Object body = waitForRequest("POST", "/credits/buy").json;
		// The body must carry the package's credits, the rate hash, and processor_params holding
		// the Vesta session id, the typed CVC and the saved card's id 7.
		assertEquals(1200, ((Number) ((Map<?, ?>) body).get("credits")).intValue());
		assertEquals("h1", ((Map<?, ?>) body).get("rate_hash"));
		Map<?, ?> card = (Map<?, ?>) ((Map<?, ?>) body).get("processor_params");
		assertEquals("S1", card.get("session_id"));
		assertEquals("123", card.get("card_cvn"));
		assertEquals(7, ((Number) card.get("card_id")).intValue());
		waitForRequest("GET", "/credits/buy/{id}/progress");
		// The poll path uses id 31 from the buy answer.
		assertEquals("/credits/buy/31/progress", server.last("GET", "/credits/buy/{id}/progress").path);
		return pay;
	}

	@Test
	public void declinedOrderEndsInTheFailureConfirmation() throws Exception {
		PayActivity pay = payWithSavedCard("{\"id\":31,\"state\":\"error\",\"message\":\"Your card was declined\"}");
		// An error state shows the server's message in an alert, whose neutral button leads to the
		// failure confirmation while the pay screen finishes.
		waitFor("declined", () -> "Your card was declined".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("confirmation", () -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent next = nextStarted(pay);
		assertEquals(CreditsConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra(CreditsConfirmationActivity.KEY_IS_SUCCESS_INTENT, true));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void paidOrderEndsInTheSuccessConfirmation() throws Exception {
		// A success state starts the confirmation straight away, passing the server's message
		// through.
		PayActivity pay = payWithSavedCard("{\"id\":31,\"state\":\"success\",\"message\":\"1,200 credits added\"}");
		waitFor("confirmation", () -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent next = nextStarted(pay);
		assertEquals(CreditsConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(CreditsConfirmationActivity.KEY_IS_SUCCESS_INTENT, false));
		assertEquals("1,200 credits added", next.getStringExtra(CreditsConfirmationActivity.KEY_MESSAGE_INTENT));
	}

	@Test
	public void newCardWhoseTokenizerCantBeReachedShowsTheFailure() throws Exception {
		// Binding port 0 takes a free port, and closing the socket normally leaves nothing
		// listening there for the tokenizer URL.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		server.route("GET", "/vesta/session", 200, "{\"session_id\":\"S1\",\"account_name\":\"acct\","
				+ "\"charge_token_url\":\"http://127.0.0.1:" + closedPort + "/token\"}");
		// There are no saved cards, so the card is typed in along with the billing name and
		// address.
		PayActivity pay = payForCredits("{\"results\":[]}");
		((EditText) pay.findViewById(R.id.card_number)).setText("4111111111111111");
		((Spinner) pay.findViewById(R.id.sp_exp_month)).setSelection(12);
		((Spinner) pay.findViewById(R.id.sp_exp_year)).setSelection(2);
		((EditText) pay.findViewById(R.id.card_cvc)).setText("123");
		((EditText) pay.findViewById(R.id.first_name_edit)).setText("Ada");
		((EditText) pay.findViewById(R.id.last_name_edit)).setText("Buyer");
		((EditText) pay.findViewById(R.id.address_edit)).setText("1 Main St");
		((EditText) pay.findViewById(R.id.city_edit)).setText("Springfield");
		((EditText) pay.findViewById(R.id.zip_code_edit)).setText("35004");
		pay.findViewById(R.id.btn_pay).performClick();
		press(DialogInterface.BUTTON_POSITIVE);

		// The session is fetched before tokenizing, so its request arrives even though the payment
		// fails afterwards.
		waitForRequest("GET", "/vesta/session");
		waitFor("the failure", () -> app.getString(R.string.unable_to_process).equals(dialogMessage()));
		// Without a token, no buy order is posted.
		assertNull(server.last("POST", "/credits/buy"));
	}
}
