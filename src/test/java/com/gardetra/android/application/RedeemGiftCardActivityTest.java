/*
 * Tests RedeemGiftCardActivity. open() serves a points balance and two gift cards, starts the
 * screen and waits for the card list. option() finds a card's Redeem button by laying out the list
 * and matching row titles. Choosing a card adds GiftCardFragment, whose buy button posts the
 * redemption, and the tests check the success, refusal and destroyed-screen outcomes.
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
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** Redeeming points for a gift card, confirmed on the details fragment. */
public class RedeemGiftCardActivityTest extends GardetraTestCase {

	/**
	 * Appended after a leading number to add 18 zeros and the XNK currency and close the amount
	 * object. So 6000 + XNK is 6000 whole points.
	 */
	static final String XNK = "000000000000000000,\"currency\":\"XNK\"}";

	RedeemGiftCardActivity open() throws Exception {
		signIn();
		// The balance is 6000 points. The $50 card costs 5500 and the $100 card 10500, each
		// including a 500 fee.
		server.route("GET", "/user/redemptions/new", 200, "{\"balance\":{\"fractional\":6000" + XNK + ",\"cards\":["
				+ "{\"card_value\":{\"fractional\":5000,\"currency\":\"USD\"},\"amount\":{\"fractional\":5500" + XNK
				+ ",\"fee\":{\"fractional\":500" + XNK + "},"
				+ "{\"card_value\":{\"fractional\":10000,\"currency\":\"USD\"},\"amount\":{\"fractional\":10500" + XNK
				+ ",\"fee\":{\"fractional\":500" + XNK + "}]}");
		// as drawer item 27 starts it
		RedeemGiftCardActivity redeem = start(RedeemGiftCardActivity.class, new Intent(app, RedeemGiftCardActivity.class));
		// Waits until the card rows have been drawn.
		waitFor("gift cards", () -> option(redeem, "$100.00") != null);
		return redeem;
	}

	/** The "Redeem" button of the card row whose title starts with the value. */
	static Button option(RedeemGiftCardActivity redeem, String value) {
		ListView list = (ListView) redeem.findViewById(R.id.list);
		// ListView children only exist after a layout pass; 4000 px is tall enough for every row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.cell_title);
			// startsWith lets the row title carry more text after the value.
			if (t != null && t.getText().toString().startsWith(value))
				return (Button) list.getChildAt(i).findViewById(R.id.cell_button);
		}
		return null;
	}

	@Test
	public void redeemsACardTheBalanceCovers() throws Exception {
		RedeemGiftCardActivity redeem = open();
		// 5500 points fit in the 6000 held, so the $50 card can be redeemed.
		assertTrue(option(redeem, "$50.00").isEnabled());
		// 10,500 points cost more than the 6,000 held
		assertFalse(option(redeem, "$100.00").isEnabled());
		// a row recycled from one card to the other takes the state of the card it now shows
		ListView list = (ListView) redeem.findViewById(R.id.list);
		// The adapter positions of the two card rows.
		int at50 = list.getPositionForView(option(redeem, "$50.00")), at100 = list.getPositionForView(option(redeem, "$100.00"));
		// The $50 row is passed as convertView for the $100 position. The assertion checks that
		// rebinding resets the enabled state.
		View recycled = list.getAdapter().getView(at100, list.getAdapter().getView(at50, null, list), list);
		assertFalse(recycled.findViewById(R.id.cell_button).isEnabled());
		// Clicking the row of a card the balance cannot cover adds no details fragment.
		recycled.performClick();
		redeem.getFragmentManager().executePendingTransactions();
		assertNull(redeem.getFragmentManager().findFragmentByTag(com.gardetra.android.fragment.GiftCardFragment.TAG));
		// Rebinding the same view back to the $50 card enables its button again.
		assertTrue(list.getAdapter().getView(at50, recycled, list).findViewById(R.id.cell_button).isEnabled());

		option(redeem, "$50.00").performClick();
		// executePendingTransactions commits the fragment add so findFragmentByTag can see it.
		redeem.getFragmentManager().executePendingTransactions();
		View details = redeem.getFragmentManager().findFragmentByTag(com.gardetra.android.fragment.GiftCardFragment.TAG).getView();
		assertEquals("$50.00", text(details, R.id.redemption_gift_card_amount));
		assertEquals("6,000", text(details, R.id.amount_due));
		// The details show the card value, the amount due and the email from the seed profile.
		assertEquals("tester@app-host.example", text(details, R.id.email));

		server.route("POST", "/user/redemptions", 201, "{}");
		details.findViewById(R.id.buy_button).performClick();
		// card_value is sent in cents: 5000 for the $50 card.
		assertEquals("5000", waitForRequest("POST", "/user/redemptions").field("card_value").toString());
		waitFor("success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Redemption Complete".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button of the success dialog finishes the screen.
		done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(redeem.isFinishing());
	}

	@Test
	public void refusedRedemptionIsShownAndTheScreenStays() throws Exception {
		RedeemGiftCardActivity redeem = open();
		option(redeem, "$50.00").performClick();
		redeem.getFragmentManager().executePendingTransactions();
		// On a 422, the body's title is what the error dialog shows.
		server.route("POST", "/user/redemptions", 422,
				"{\"title\":\"Cannot redeem\",\"message\":\"Limit reached\",\"errors\":{\"base\":[\"Limit reached\"]}}");
		redeem.getFragmentManager().findFragmentByTag(com.gardetra.android.fragment.GiftCardFragment.TAG)
				.getView().findViewById(R.id.buy_button).performClick();
		waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Cannot redeem".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertNotNull(server.last("POST", "/user/redemptions"));
		// A refused redemption leaves the screen open.
		assertFalse(redeem.isFinishing());
	}

	@Test
	public void aRedemptionAnsweredAfterTheScreenIsDestroyedIsDropped() throws Exception {
		RedeemGiftCardActivity redeem = open();
		option(redeem, "$50.00").performClick();
		redeem.getFragmentManager().executePendingTransactions();
		server.route("POST", "/user/redemptions", 201, "{}");
		redeem.getFragmentManager().findFragmentByTag(com.gardetra.android.fragment.GiftCardFragment.TAG)
				.getView().findViewById(R.id.buy_button).performClick();
		// The screen is paused, stopped and destroyed before the looper delivers the answer.
		destroyInBackground(redeem);
		// the answer finds no screen to show its dialog on, and the app goes on
		waitForRequest("POST", "/user/redemptions");
		// Runs the looper for about a second after the request so the late answer is delivered;
		// the test passes as long as nothing throws.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
