/*
 * Drives WalletActivity against a stubbed API. Each test edits a seeded profile, clears the cached
 * one, signs in and serves the same profile on GET /user before starting the screen. The first
 * test reads the five-row list: a balance header, then cells for reload, offers, invite and gift
 * code. It checks formatted amounts, labels and where each tap leads. The second test drops the
 * main and cash balances, then checks that those rows hide and that Buy leads to buying credits
 * instead.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.fragment.GiftCardFragment;
import com.gardetra.android.manager.GardetraUserManager;

import static org.robolectric.Shadows.shadowOf;

/** The wallet hub, its balance rows and where its buttons lead. */
public class WalletActivityTest extends GardetraTestCase {

	@Test
	public void balancesAndRoutes() throws Exception {
		JSONObject profile = seedProfile();
		// The main balance is stored with 18 more digits than it shows, so 1234 followed by 18
		// zeros is expected below as "1,234".
		profile.getJSONObject("main_available").put("fractional", new java.math.BigInteger("1234" + "000000000000000000"));
		// Credits show as a plain count with grouping, so 12345 becomes "12,345". Cash is in
		// cents, so 1234 becomes "$12.34".
		profile.getJSONObject("credits_available").put("fractional", 12345);
		profile.getJSONObject("cash_available").put("fractional", 1234);
		GardetraUserManager.getInstance().resetUserProfile(); // the profile an earlier method's poll kept
		signIn(profile.toString());
		// The profile is served as well as signed in, so a fetch of /user by the screen returns
		// the same balances.
		server.route("GET", "/user", 200, profile.toString());

		WalletActivity wallet = start(WalletActivity.class, null);
		ListView list = (ListView) wallet.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Row 0 is the balance header and rows 1 to 4 are the reload, offers, invite and gift code
		// cells; the clicks below rely on these indexes.
		assertEquals(5, adapter.getCount());
		View top = adapter.getView(0, null, list);
		assertEquals("12,345", text(top, R.id.wallet_credits_text));
		assertEquals("$12.34", text(top, R.id.wallet_balance_text));
		assertEquals("1,234", text(top, R.id.wallet_main_text));
		// each amount beside its label
		assertEquals("Main Balance", label(top, R.id.wallet_main));
		assertEquals("Store Credit", label(top, R.id.wallet_store_credit));
		assertEquals("Credits Available", label(top, R.id.wallet_credits));
		assertEquals("Selling balance", label(top, R.id.wallet_balance));

		// each balance row opens its own transactions
		top.findViewById(R.id.wallet_credits).performClick();
		Intent next = nextStarted(wallet);
		assertEquals(BalanceManagementActivity.class.getName(), next.getComponent().getClassName());
		// The credits row passes "credits" as the transaction type and the selling balance row
		// passes "cash".
		assertEquals("credits", next.getStringExtra(BalanceManagementActivity.KEY_TRANSACTION_TYPE_INTENT));
		top.findViewById(R.id.wallet_balance).performClick();
		assertEquals("cash", nextStarted(wallet).getStringExtra(BalanceManagementActivity.KEY_TRANSACTION_TYPE_INTENT));

		// with a main balance, buying reloads the wallet
		top.findViewById(R.id.wallet_actions_buy).performClick();
		assertEquals(ReloadWalletActivity.class.getName(), nextStarted(wallet).getComponent().getClassName());

		// the cells: reload, offers, invite, gift code
		assertEquals(wallet.getString(R.string.reload_store_credit), text(adapter.getView(1, null, list), R.id.cell_title));
		adapter.getView(1, null, list).findViewById(R.id.content_view).performClick();
		// The reload cell starts its screen for a result, so it is checked by request code rather
		// than by class.
		assertEquals(401, shadowOf(wallet).getNextStartedActivityForResult().requestCode);
		adapter.getView(3, null, list).findViewById(R.id.content_view).performClick();
		assertEquals(InviteFriendsActivity.class.getName(), nextStarted(wallet).getComponent().getClassName());
		adapter.getView(4, null, list).findViewById(R.id.content_view).performClick();
		// Running the main looper lets the gift code fragment be added before it is looked up by
		// tag.
		ShadowLooper.idleMainLooper();
		assertNotNull(wallet.getFragmentManager().findFragmentByTag(GiftCardFragment.TAG));
		// The offers cell is checked by the GET /offers request it causes rather than by a started
		// screen.
		adapter.getView(2, null, list).findViewById(R.id.content_view).performClick();
		waitForRequest("GET", "/offers");
	}

	/** The text of the balance row's first child, its label. */
	private static String label(View top, int rowId) {
		// Assumes the row is a ViewGroup whose first child is a TextView; any other layout throws
		// ClassCastException here.
		return ((TextView) ((ViewGroup) top.findViewById(rowId)).getChildAt(0)).getText().toString();
	}

	@Test
	public void withoutMainBalanceBuyingBuysCredits() throws Exception {
		JSONObject profile = seedProfile();
		profile.remove("main_available");
		profile.remove("cash_available");
		GardetraUserManager.getInstance().resetUserProfile(); // the profile an earlier method's poll kept
		signIn(profile.toString());
		server.route("GET", "/user", 200, profile.toString());

		WalletActivity wallet = start(WalletActivity.class, null);
		ListView list = (ListView) wallet.findViewById(R.id.list);
		View top = list.getAdapter().getView(0, null, list);
		// With no main or cash amount in the profile, both of those rows are hidden.
		assertEquals(View.GONE, top.findViewById(R.id.wallet_main).getVisibility());
		assertEquals(View.GONE, top.findViewById(R.id.wallet_balance).getVisibility());
		top.findViewById(R.id.wallet_actions_buy).performClick();
		assertEquals(PurchaseCreditsActivity.class.getName(), nextStarted(wallet).getComponent().getClassName());
	}

}
