/*
 * Opens the gift code fragment from the wallet's fifth list row and redeems codes against a
 * stubbed POST /gift_codes/redeem. An empty code is stopped with a toast before any request is
 * made. An accepted code is sent upper-cased and leads to a success confirmation naming the
 * credits. A 422 shows the server's title and message and starts no screen.
 */
package com.gardetra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.CreditsConfirmationActivity;
import com.gardetra.android.application.WalletActivity;

/** Redeeming a gift code from the wallet. */
public class GiftCardFragmentTest extends GardetraTestCase {

	private WalletActivity openGiftCard() throws Exception {
		signIn();
		WalletActivity wallet = start(WalletActivity.class, null);
		ListView list = (ListView) wallet.findViewById(R.id.list);
		list.getAdapter().getView(4, null, list).findViewById(R.id.content_view).performClick(); // "Redeem gift card"
		// Running the main looper after the tap commits the fragment, so its input and redeem
		// button can be found.
		ShadowLooper.idleMainLooper();
		return wallet;
	}

	private void redeem(WalletActivity wallet, String code) {
		((EditText) wallet.findViewById(R.id.gift_card_input_code)).setText(code);
		wallet.findViewById(R.id.redeem_button).performClick();
	}

	@Test
	public void goodCodeOpensTheConfirmation() throws Exception {
		server.route("POST", "/gift_codes/redeem", 200, "{\"credits\":1500}");
		WalletActivity wallet = openGiftCard();

		// an empty code is not sent
		redeem(wallet, "");
		assertEquals(wallet.getString(R.string.enter_valid_code), ShadowToast.getTextOfLatestToast());
		// No recorded request shows the empty code was rejected on the device.
		assertNull(server.last("POST", "/gift_codes/redeem"));

		redeem(wallet, "gift-42");
		// Lowercase input reaches the server upper-cased: "gift-42" is sent as "GIFT-42".
		assertEquals("GIFT-42", waitForRequest("POST", "/gift_codes/redeem").field("code"));
		// The confirmation starts only after the answer arrives, so this polls for it.
		waitFor("confirmation", () -> shadowOf(wallet).peekNextStartedActivity() != null);
		Intent next = nextStarted(wallet);
		assertEquals(CreditsConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(CreditsConfirmationActivity.KEY_IS_SUCCESS_INTENT, false));
		assertTrue(next.getBooleanExtra(CreditsConfirmationActivity.KEY_IS_FROM_GIFT_CODE_REDEMPTION_INTENT, false));
		// The 1500 credits in the answer appear grouped as "1,500" in the message.
		assertTrue(next.getStringExtra(CreditsConfirmationActivity.KEY_MESSAGE_INTENT).contains("1,500"));
	}

	@Test
	public void badCodeShowsTheServersError() throws Exception {
		server.route("POST", "/gift_codes/redeem", 422, "{\"title\":\"Invalid code\",\"message\":\"This code was already used\","
				+ "\"errors\":{\"code\":[\"This code was already used\"]}}");
		WalletActivity wallet = openGiftCard();
		redeem(wallet, "USED1");
		waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid code", shadowOf(dialog).getTitle().toString());
		assertEquals("This code was already used", shadowOf(dialog).getMessage().toString());
		// A failed redemption leaves the wallet without starting the confirmation.
		assertNull(nextStarted(wallet));
	}
}
