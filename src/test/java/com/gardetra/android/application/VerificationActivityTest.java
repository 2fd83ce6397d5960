package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** J27: verifications list, phone verification by PIN, and where its failures lead. */
public class VerificationActivityTest extends GardetraTestCase {

	/** The phone screen as the verifications list starts it for the unverified phone badge. */
	VerificationPhoneActivity openPhone() throws Exception {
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
		Intent open = nextStarted(verifications);
		assertEquals(VerificationPhoneActivity.class.getName(), open.getComponent().getClassName());
		waitFor("phone countries", () -> app.getGardetraPhoneCountries() != null && app.getGardetraPhoneCountries().length > 0);
		VerificationPhoneActivity phone = Robolectric.buildActivity(VerificationPhoneActivity.class, open).setup().get();
		assertEquals("Verify a Phone Number", text(phone, R.id.badge_title));
		return phone;
	}

	void sendNumber(VerificationPhoneActivity phone) {
		server.route("POST", "/user/phone_verification", 200, "{}");
		assertEquals("+1", text(phone, R.id.txt_country_code));
		((EditText) phone.findViewById(R.id.et_phone_number)).setText("6505550100");
		phone.findViewById(R.id.btn_text_me).performClick();
		assertEquals("6505550100", waitForRequest("POST", "/user/phone_verification").field("phone_number"));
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
		waitFor("badge details", () -> phone.isFinishing());
		Intent badge = nextStarted(phone);
		assertEquals(BadgeDetailsActivity.class.getName(), badge.getComponent().getClassName());
		assertEquals("verified_phone", badge.getStringExtra("key"));

		server.route("GET", "/users/{id}/badge_assignments/{badge}", 200,
				"{\"badge_key\":\"verified_phone\",\"name\":\"Verified Phone\",\"description\":\"Phone checked\","
				+ "\"active_image_url\":\"" + server.baseUrl() + "/images/badge.png\",\"inactive_image_url\":\"" + server.baseUrl() + "/images/badge.png\"}");
		Robolectric.buildActivity(BadgeDetailsActivity.class, badge).setup();
		assertEquals("1", waitForRequest("GET", "/users/{id}/badge_assignments/{badge}").pathParams.get("id"));
		assertEquals("verified_phone", server.last("GET", "/users/{id}/badge_assignments/{badge}").pathParams.get("badge"));
	}

	@Test
	public void paymentVerificationSaysWhatVerifyDoes() throws Exception {
		signIn();
		String img = server.baseUrl() + "/images/badge.png";
		server.route("GET", "/user/verifications", 200, "{\"verifications\":[{\"badge_key\":\"verified_payment\",\"granted\":false,"
				+ "\"title\":\"Payment\",\"action\":\"payment_verification\",\"badge\":{\"badge_key\":\"verified_payment\",\"name\":\"Payment\","
				+ "\"active_image_url\":\"" + img + "\",\"inactive_image_url\":\"" + img + "\"}}]}");
		VerificationActivity verifications = start(VerificationActivity.class, new Intent(app, VerificationActivity.class));
		ListView list = (ListView) verifications.findViewById(R.id.list);
		waitFor("the payment row", () -> row(list, R.id.cell_title, "Payment") != null);
		row(list, R.id.cell_title, "Payment").findViewById(R.id.content_view).performClick();
		server.route("GET", "/purchases/rates", 200, "{}");
		VerificationPaymentActivity payment = start(VerificationPaymentActivity.class, nextStarted(verifications));
		View content = payment.findViewById(R.id.verification_content);
		waitFor("the verification rates", () -> content.getVisibility() == View.VISIBLE);
		TextView blurb = (TextView) payment.findViewById(R.id.badge_description);
		assertTrue(blurb.getText().toString().startsWith("Verify your payment method by reloading your wallet.") && shown(content, blurb));
	}

	@Test
	public void wrongPinAsksAgainAndExhaustedAttemptsLeadToSupport() throws Exception {
		VerificationPhoneActivity phone = openPhone();
		sendNumber(phone);
		server.route("POST", "/user/phone_verification/pin", 422, "{\"title\":\"Invalid\",\"message\":\"Invalid code\","
				+ "\"errors\":{\"phone_verification\":\"Invalid code\",\"phone_verification_remain_attempts_msg\":\"2 attempts left\"}}");
		((EditText) phone.findViewById(R.id.et_phone_number)).setText("0000");
		phone.findViewById(R.id.btn_text_me).performClick();
		waitFor("back to the number", () -> "Text Me".equals(text(phone, R.id.btn_text_me)));
		assertEquals("Invalid code (2 attempts left).",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		sendNumber(phone);
		server.route("POST", "/user/phone_verification/pin", 422, "{\"title\":\"Invalid\",\"message\":\"Invalid code\","
				+ "\"errors\":{\"phone_verification\":\"Invalid code\",\"reached_max_attempts\":true}}");
		phone.findViewById(R.id.btn_text_me).performClick();
		waitFor("support offered", () -> "Contact Support".equals(text(phone, R.id.btn_text_me)));
		assertEquals(View.GONE, phone.findViewById(R.id.rl_phone_number).getVisibility());
		assertFalse(phone.isFinishing());

		server.route("GET", "/help", 200, "{\"url\":\"https://www.app-host.example/support?t=1\"}");
		phone.findViewById(R.id.btn_text_me).performClick();
		waitForRequest("GET", "/help");
		waitFor("support page", () -> shadowOf(phone).peekNextStartedActivity() != null);
		Intent web = nextStarted(phone);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.app-host.example/support?t=1", web.getStringExtra("url"));
	}
}
