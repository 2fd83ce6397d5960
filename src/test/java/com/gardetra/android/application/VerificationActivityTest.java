/*
 * Covers the verifications screen and the phone and payment badge flows it starts. openPhone
 * routes a list with a granted email entry and an ungranted phone entry, lays out the list to find
 * the phone row, taps it, and builds the phone screen from the recorded intent. sendNumber then
 * posts a number and waits for PIN entry. The tests cover a correct PIN ending on badge details,
 * and wrong PINs falling back to number entry and then to support. They also cover a payment
 * verification that runs the reload and pay screens. A started activity is only recorded, so each
 * next screen is built from its intent, and results are passed back by hand with receiveResult.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** Verifications list, phone verification by PIN and where its failures lead, payment verification. */
public class VerificationActivityTest extends GardetraTestCase {

	/** The phone screen as the verifications list starts it for the unverified phone badge. */
	VerificationPhoneActivity openPhone() throws Exception {
		// The email entry is granted and the phone entry is not, and only the phone entry carries
		// an action.
		signIn();
		String img = server.baseUrl() + "/images/badge.png";
		server.route("GET", "/user/verifications", 200, "{\"blurb\":\"Verified members are trusted more.\","
				+ "\"reached_max_attempts\":false,\"verifications\":["
				+ "{\"badge_key\":\"verified_email\",\"granted\":true,\"title\":\"Email\",\"subtitle\":\"Verified\","
				+ "\"badge\":{\"badge_key\":\"verified_email\",\"name\":\"Email\",\"active_image_url\":\"" + img + "\",\"inactive_image_url\":\"" + img + "\"}},"
				+ "{\"badge_key\":\"verified_phone\",\"granted\":false,\"title\":\"Phone\",\"subtitle\":\"Verify your phone\","
				+ "\"action\":\"phone_verification\",\"badge\":{\"badge_key\":\"verified_phone\",\"name\":\"Phone\",\"active_image_url\":\"" + img + "\",\"inactive_image_url\":\"" + img + "\"}}]}");
		// as drawer item 22 starts it
		VerificationActivity verifications = start(VerificationActivity.class, new Intent(app, VerificationActivity.class));
		ListView list = (ListView) verifications.findViewById(R.id.list);
		View[] phoneRow = new View[1];
		// Each poll measures the list and lays it out tall, since child rows exist only after
		// layout and getChildCount would otherwise find nothing; the one-element array lets the
		// lambda pass the found row out.
		waitFor("verifications", () -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 4000);
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView t = (TextView) list.getChildAt(i).findViewById(R.id.cell_title);
				if (t != null && "Phone".contentEquals(t.getText()))
					phoneRow[0] = list.getChildAt(i);
			}
			return phoneRow[0] != null;
		});
		assertEquals("Verified members are trusted more.",
				((TextView) list.findViewById(R.id.verification_blurb)).getText().toString());
		phoneRow[0].findViewById(R.id.content_view).performClick();
		// The start is only recorded, so the phone screen is built below from this same intent.
		Intent open = nextStarted(verifications);
		assertEquals(VerificationPhoneActivity.class.getName(), open.getComponent().getClassName());
		// Waits for the app's phone country list before building the phone screen, which then
		// shows "+1" as its country code.
		waitFor("phone countries", () -> app.getGardetraPhoneCountries() != null && app.getGardetraPhoneCountries().length > 0);
		VerificationPhoneActivity phone = Robolectric.buildActivity(VerificationPhoneActivity.class, open).setup().get();
		assertEquals("Verify a Phone Number", text(phone, R.id.badge_title));
		return phone;
	}

	void sendNumber(VerificationPhoneActivity phone) {
		server.route("POST", "/user/phone_verification", 200, "{}");
		// The number is typed without the country code, which travels separately as calling_code,
		// "1" for "+1".
		assertEquals("+1", text(phone, R.id.txt_country_code));
		((EditText) phone.findViewById(R.id.et_phone_number)).setText("6505550100");
		phone.findViewById(R.id.btn_text_me).performClick();
		assertEquals("6505550100", waitForRequest("POST", "/user/phone_verification").field("phone_number"));
		// The same button becomes Submit and the number field is reused for the PIN, which is why
		// PINs are typed into et_phone_number.
		waitFor("PIN entry", () -> "Submit".equals(text(phone, R.id.btn_text_me)));
	}

	@Test
	public void phoneIsVerifiedByPinAndTheBadgeShown() throws Exception {
		VerificationPhoneActivity phone = openPhone();
		// "Call me instead" switches the delivery to a voice call
		phone.findViewById(R.id.txt_call_me).performClick();
		assertEquals("Call Me", text(phone, R.id.btn_text_me));
		sendNumber(phone);
		assertEquals("1", server.last("POST", "/user/phone_verification").field("calling_code"));
		assertEquals("voice", server.last("POST", "/user/phone_verification").field("delivery_method"));
		assertTrue(text(phone, R.id.badge_description).startsWith("We're calling you now"));

		server.route("POST", "/user/phone_verification/pin", 200, "{}");
		((EditText) phone.findViewById(R.id.et_phone_number)).setText("4321");
		phone.findViewById(R.id.btn_text_me).performClick();
		assertEquals("4321", waitForRequest("POST", "/user/phone_verification/pin").field("pin"));
		// A correct PIN finishes the phone screen and starts badge details keyed "verified_phone".
		waitFor("badge details", () -> phone.isFinishing());
		Intent badge = nextStarted(phone);
		assertEquals(BadgeDetailsActivity.class.getName(), badge.getComponent().getClassName());
		assertEquals("verified_phone", badge.getStringExtra("key"));

		server.route("GET", "/users/{id}/badge_assignments/{badge}", 200,
				"{\"badge_key\":\"verified_phone\",\"name\":\"Verified Phone\",\"description\":\"Phone checked\","
				+ "\"active_image_url\":\"" + server.baseUrl() + "/images/badge.png\",\"inactive_image_url\":\"" + server.baseUrl() + "/images/badge.png\"}");
		Robolectric.buildActivity(BadgeDetailsActivity.class, badge).setup();
		// The path template carries the signed-in user's id, "1", and the badge key.
		assertEquals("1", waitForRequest("GET", "/users/{id}/badge_assignments/{badge}").pathParams.get("id"));
		assertEquals("verified_phone", server.last("GET", "/users/{id}/badge_assignments/{badge}").pathParams.get("badge"));
	}

	@Test
	public void wrongPinAsksAgainAndExhaustedAttemptsLeadToSupport() throws Exception {
		VerificationPhoneActivity phone = openPhone();
		sendNumber(phone);
		// A 422 that carries a remaining-attempts message sends the screen back to number entry,
		// and the alert joins both texts as "Invalid code (2 attempts left).".
		server.route("POST", "/user/phone_verification/pin", 422, "{\"title\":\"Invalid\",\"message\":\"Invalid code\","
				+ "\"errors\":{\"phone_verification\":\"Invalid code\",\"phone_verification_remain_attempts_msg\":\"2 attempts left\"}}");
		((EditText) phone.findViewById(R.id.et_phone_number)).setText("0000");
		phone.findViewById(R.id.btn_text_me).performClick();
		waitFor("back to the number", () -> "Text Me".equals(text(phone, R.id.btn_text_me)));
		assertEquals("Invalid code (2 attempts left).",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		sendNumber(phone);
		// With reached_max_attempts true, the number row is hidden and the button becomes Contact
		// Support, while the screen stays open.
		server.route("POST", "/user/phone_verification/pin", 422, "{\"title\":\"Invalid\",\"message\":\"Invalid code\","
				+ "\"errors\":{\"phone_verification\":\"Invalid code\",\"reached_max_attempts\":true}}");
		phone.findViewById(R.id.btn_text_me).performClick();
		waitFor("support offered", () -> "Contact Support".equals(text(phone, R.id.btn_text_me)));
		assertEquals(View.GONE, phone.findViewById(R.id.rl_phone_number).getVisibility());
		assertFalse(phone.isFinishing());

		// Contact Support fetches a URL from GET /help and opens exactly that URL in the web view.
		server.route("GET", "/help", 200, "{\"url\":\"https://www.app-host.example/support?t=1\"}");
		phone.findViewById(R.id.btn_text_me).performClick();
		waitForRequest("GET", "/help");
		waitFor("support page", () -> shadowOf(phone).peekNextStartedActivity() != null);
		Intent web = nextStarted(phone);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.app-host.example/support?t=1", web.getStringExtra("url"));
	}

	@Test
	public void paymentVerificationEndsOnTheBadgeDetails() throws Exception {
		signIn();
		String img = server.baseUrl() + "/images/badge.png";
		// Payment is the only verification here, and all the routes below are registered up front
		// because several screens in the chain send them.
		server.route("GET", "/user/verifications", 200, "{\"verifications\":[{\"badge_key\":\"verified_payment\",\"granted\":false,"
				+ "\"title\":\"Payment\",\"subtitle\":\"Verify a card\",\"action\":\"payment_verification\",\"badge\":"
				+ "{\"badge_key\":\"verified_payment\",\"name\":\"Payment\",\"active_image_url\":\"" + img + "\",\"inactive_image_url\":\"" + img + "\"}}]}");
		server.route("GET", "/purchases/rates", 200, "{}");
		server.route("GET", "/credits/buy", 200, "{\"processor\":\"vesta\",\"exchange_rate\":{\"rate\":100.0,\"rate_time\":\"t1\","
				+ "\"rate_hash\":\"h1\"},\"packages\":[]}");
		server.route("GET", "/user/cards", 200, "{\"results\":[{\"id\":7,\"processor\":\"vesta\",\"last4\":\"1111\","
				+ "\"type\":\"Visa\",\"expiration_month\":\"12\",\"expiration_year\":\"2031\"}],\"metadata\":{\"pagination\":{}}}");
		server.route("GET", "/user/cards/billing_addresses", 200, "{\"results\":[],\"metadata\":{\"pagination\":{}}}");
		server.route("GET", "/point_purchases/new", 200, "{\"suggested_amounts\":[{\"points\":"
				+ "{\"fractional\":1000000000000000000,\"currency\":\"XNK\"},\"amount\":{\"fractional\":100,\"currency\":\"USD\"}}]}");
		server.route("GET", "/vesta/session", 200, "{\"session_id\":\"S3\",\"account_name\":\"acct\",\"charge_token_url\":\"\"}");
		// The purchase is created with id 45, and the status route answers for that id.
		server.route("POST", "/point_purchases", 200, "{\"id\":45,\"refresh_interval\":1,\"max_wait\":5}");
		server.route("GET", "/point_purchases/{id}", 200, "{}");

		// as drawer item 22 starts it
		VerificationActivity verifications = start(VerificationActivity.class, new Intent(app, VerificationActivity.class));
		ListView list = (ListView) verifications.findViewById(R.id.list);
		waitFor("verifications", () -> row(list, R.id.cell_title, "Payment") != null);
		row(list, R.id.cell_title, "Payment").findViewById(R.id.content_view).performClick();
		// The payment screen is built from the recorded intent, and the same start is also drained
		// from the for-result queue so a later read there does not return it.
		VerificationPaymentActivity payment = start(VerificationPaymentActivity.class, nextStarted(verifications));
		shadowOf(verifications).getNextStartedActivityForResult(); // the same start, in the for-result list
		waitForRequest("GET", "/credits/buy");
		View content = payment.findViewById(R.id.verification_content);
		waitFor("the verification rates", () -> content.getVisibility() == View.VISIBLE);
		TextView blurb = (TextView) payment.findViewById(R.id.badge_description);
		assertTrue(blurb.getText().toString().startsWith("Verify your payment method by reloading your wallet.") && shown(content, blurb));
		payment.findViewById(R.id.btn_verify).performClick();
		// Tapping verify opens the reload screen for a result; that start is taken from both
		// queues, and its intent is kept for relaying the result.
		waitFor("reload screen", () -> shadowOf(payment).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult toReload = shadowOf(payment).getNextStartedActivityForResult();
		nextStarted(payment); // the same start, in the plain list

		ReloadWalletActivity reload = start(ReloadWalletActivity.class, toReload.intent);
		ListView amounts = (ListView) reload.findViewById(R.id.list);
		waitFor("amounts", () -> amounts.getAdapter().getCount() >= 4);
		// At least four rows must exist before row 3 is built, and its button opens the pay screen
		// for a result.
		amounts.getAdapter().getView(3, null, amounts).findViewById(R.id.cell_button).performClick();
		waitFor("payment screen", () -> shadowOf(reload).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult toPay = shadowOf(reload).getNextStartedActivityForResult();
		nextStarted(reload);
		PayActivity pay = start(PayActivity.class, toPay.intent);
		((EditText) pay.findViewById(R.id.card_cvc)).setText("321");
		pay.findViewById(R.id.btn_pay).performClick();
		// The dialog shown on pay is confirmed before the purchase is posted.
		press(DialogInterface.BUTTON_POSITIVE);
		waitForRequest("POST", "/point_purchases");

		// the paid answer goes back through the reload screen to the verification, which shows the badge
		waitFor("paid", () -> pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		// The pay screen's result goes to the reload screen under the intent that started pay, and
		// the reload screen finishes on it.
		shadowOf(reload).receiveResult(toPay.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertTrue(reload.isFinishing());
		// The reload screen's result then reaches the payment verification, which starts badge
		// details for verified_payment.
		shadowOf(payment).receiveResult(toReload.intent, shadowOf(reload).getResultCode(), shadowOf(reload).getResultIntent());
		Intent badge = nextStarted(payment);
		assertEquals(BadgeDetailsActivity.class.getName(), badge.getComponent().getClassName());
		assertEquals("verified_payment", badge.getStringExtra("key"));
	}
}
