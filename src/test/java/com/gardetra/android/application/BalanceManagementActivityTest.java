/*
 * Drives BalanceManagementActivity and CreditHistoryActivity against routes set on the API server
 * and checks what they draw and send. Each test sets its routes before opening a screen, because
 * open() signs in, starts the activity for one balance kind and waits for that kind's ledger
 * request. The waitFor calls then run the main looper until the answers are drawn. cashLedger puts
 * one available amount in both the header and the sale row's running balance, so a single number
 * drives several assertions. label, idleAnimations and amountField read labels, finished fades and
 * the dialog on top.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.stub.ApiServer;

/** A wallet balance's transaction history (and the credit history), and withdrawing cash. */
public class BalanceManagementActivityTest extends GardetraTestCase {

	/**
	 * Spliced into every ledger's metadata; its total of 2 matches the two rows cashLedger
	 * returns.
	 */
	private static final String PAGE = "\"pagination\":{\"total\":2,\"next_total\":0}";

	/**
	 * Amounts are in cents. The available value is used twice: as the metadata's available amount
	 * and as the first row's balance. So cashLedger(5000) shows $50.00 in the header and "Balance
	 * $50.00" on the sale row. The pending withdrawal stays at 1000, which is $10.00. The second
	 * row has no finalized_at.
	 */
	private static String cashLedger(int available) {
		return "{\"metadata\":{\"available\":{\"fractional\":" + available + ",\"currency\":\"USD\"},"
				+ "\"pending_withdrawal\":{\"fractional\":1000,\"currency\":\"USD\"},\"open_sell_orders_count\":2," + PAGE + "},"
				+ "\"results\":[{\"id\":1,\"title\":\"Sold: Brass lamp\",\"description\":\"Order 55\",\"finalized_at\":\"2026-01-02T12:00:00+0000\","
				+ "\"amount\":{\"fractional\":2500,\"currency\":\"USD\"},\"balance\":{\"fractional\":" + available + ",\"currency\":\"USD\"},\"uris\":[\"gardetra://auctions/55\"]},"
				+ "{\"id\":2,\"title\":\"Withdrawal\",\"description\":\"To PayPal\",\"amount\":{\"fractional\":-1000,\"currency\":\"USD\"},\"uris\":[]}]}";
	}

	/** Opens a balance as WalletAdapter's rows do and waits for its ledger. */
	private BalanceManagementActivity open(String kind) {
		// The user is signed in before the screen starts, since the ledger request is awaited
		// right after start.
		signIn("{\"id\":1,\"login\":\"tester\"}");
		// The extra is one of cash, credits, main, store_credit or props, and it picks the
		// /user/wallet/<kind>/transactions route that is awaited below.
		BalanceManagementActivity screen = start(BalanceManagementActivity.class, new Intent(app, BalanceManagementActivity.class)
				.putExtra("KEY_TRANSACTION_TYPE_INTENT", kind));
		// Returns once the request has reached the server; the answer may not be drawn yet, so
		// callers wait again on a view.
		waitForRequest("GET", "/user/wallet/" + kind + "/transactions");
		return screen;
	}

	@Test
	public void cashHistoryAndWithdrawal() {
		// Routes are set before open(), because the ledger request goes out while the screen
		// starts.
		server.route("GET", "/user/wallet/cash/transactions", 200, cashLedger(5000));
		// A minimum of 1000 cents and 5000 cents available bound the dialog: amounts under $10.00
		// or over $50.00 are refused.
		server.route("GET", "/user/wallet/withdrawals/new", 200,
				"{\"minimum_withdrawal_cents\":1000,\"cash_available_cents\":5000,\"email\":\"tester@app-host.example\"}");
		server.route("POST", "/user/wallet/withdrawals", 201, "{}");
		BalanceManagementActivity screen = open("cash");
		TextView available = (TextView) screen.findViewById(R.id.cash_avail_amount);
		// The available text stays empty until the ledger answer is drawn, so a non-empty text
		// marks the load as done.
		waitFor("the cash ledger", () -> available.getText().length() > 0);
		// The ledger is requested 20 rows at a time, read from the query string of the last
		// request.
		assertEquals("20", server.last("GET", "/user/wallet/cash/transactions").query("limit"));
		// 5000 cents formats as $50.00, and the pending 1000 cents as $10.00.
		assertEquals("$50.00", available.getText().toString());
		assertEquals("$10.00", text(screen, R.id.pending_withdraw_amount));
		// label() reads the view just before each amount, so this checks which caption each amount
		// sits under.
		assertEquals("Available", label(available));
		assertEquals("Pending", label(screen.findViewById(R.id.pending_withdraw_amount)));
		// open_sell_orders_count of 2 ends up in the sell orders link text.
		assertEquals("My Sell Orders (2)", text(screen, R.id.sell_order_text));
		// the credit header goes with its hidden list
		idleAnimations();
		// isShown is only reliable once the fades have run. After that, the cash screen hides the
		// credit header and shows the withdrawal button.
		assertFalse(screen.findViewById(R.id.total_credits).isShown());
		assertTrue(screen.findViewById(R.id.withdrawal_button).isShown());

		// rows after the two header rows: a finished sale and a pending withdrawal
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.dollar_recycler_view);
		// The RecyclerView binds no rows until it is measured and laid out; 2000 px is tall enough
		// for all four.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		// Two header rows plus the two ledger results give four items, which puts the sale at
		// position 2 and the withdrawal at 3.
		assertEquals(4, list.getAdapter().getItemCount());
		View sale = list.findViewHolderForAdapterPosition(2).itemView;
		assertEquals("Sold: Brass lamp", text(sale, R.id.title));
		assertEquals("$25.00", text(sale, R.id.amount));
		// The row's balance is the available amount passed to cashLedger, 5000 cents.
		assertEquals("Balance $50.00", text(sale, R.id.balance));
		// a finished row leads to what it was for
		assertEquals(View.VISIBLE, sale.findViewById(R.id.chevron).getVisibility());
		// Clicking the row's content starts AuctionItemActivity, which matches the row's auctions
		// uri.
		sale.findViewById(R.id.content_view).performClick();
		assertEquals(AuctionItemActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		View pending = list.findViewHolderForAdapterPosition(3).itemView;
		// A row without finalized_at reads Pending where the date goes, and its balance is
		// INVISIBLE rather than GONE.
		assertEquals("Pending", text(pending, R.id.date));
		assertEquals(View.INVISIBLE, pending.findViewById(R.id.balance).getVisibility());

		// withdraw: more than available is refused and the dialog comes back
		assertTrue(screen.findViewById(R.id.withdrawal_button).isEnabled());
		// The click first fetches the withdrawal limits; the amount dialog only appears once they
		// arrive.
		screen.findViewById(R.id.withdrawal_button).performClick();
		waitForRequest("GET", "/user/wallet/withdrawals/new");
		waitFor("the withdrawal dialog", () -> amountField() != null);
		// $60.00 is above the $50.00 available. The refusal dialog replaces the amount dialog, and
		// its neutral button brings the amount dialog back.
		amountField().setText("60.00");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The amount exceeds your available balance.", dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		// $5.00 is below the $10.00 minimum from the limits route.
		amountField().setText("5.00");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The withdrawal must be at least $10.00.", dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		// Neither refused amount reached the server.
		assertNull(server.last("POST", "/user/wallet/withdrawals"));

		// $25.00 lies within both limits, so the next dialog asks for confirmation and names the
		// account from the limits answer.
		amountField().setText("25.00");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Withdraw $25.00 to the account of tester@app-host.example?", dialogMessage());
		// Clearing the recorded requests lets the waits below see only requests sent after
		// confirming.
		server.clear();
		press(DialogInterface.BUTTON_POSITIVE);
		ApiServer.Request sent = waitForRequest("POST", "/user/wallet/withdrawals");
		// The amount is sent in cents: 25.00 becomes 2500, read back as a long from the request
		// body.
		assertEquals(2500L, sent.field("amount_cents"));
		// the ledger is loaded again for the new balance
		waitForRequest("GET", "/user/wallet/cash/transactions");

		// a withdrawal the server refuses says why
		server.route("POST", "/user/wallet/withdrawals", 422,
				"{\"title\":\"Withdrawal refused\",\"message\":\"Account on hold\",\"errors\":{\"base\":[\"Account on hold\"]}}");
		// Same flow again. The first positive press submits the amount, the second confirms it,
		// and the 422 body's message is what the refusal shows.
		screen.findViewById(R.id.withdrawal_button).performClick();
		waitFor("the withdrawal dialog", () -> amountField() != null);
		amountField().setText("25.00");
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		// A ProgressDialog is the latest dialog while the request runs, so the message is only
		// checked once a plain dialog is on top.
		waitFor("the refusal", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& "Account on hold".equals(dialogMessage()));
	}

	@Test
	public void withdrawalNeedsTheMinimumBalance() {
		// cashLedger(500) gives $5.00, under the $10.00 minimum.
		server.route("GET", "/user/wallet/cash/transactions", 200, cashLedger(500));
		server.route("GET", "/user/wallet/withdrawals/new", 200, "{\"minimum_withdrawal_cents\":1000,\"cash_available_cents\":500}");
		BalanceManagementActivity screen = open("cash");
		waitFor("the cash ledger", () -> text(screen, R.id.cash_avail_amount).length() > 0);
		screen.findViewById(R.id.withdrawal_button).performClick();
		waitForRequest("GET", "/user/wallet/withdrawals/new");
		// Waits past the progress dialog to the answer dialog. With the balance below the minimum,
		// no amount field is offered.
		waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Your balance is below the minimum withdrawal of $10.00.", dialogMessage());
		assertNull(amountField());

		// with nothing to withdraw the button is off
		server.route("GET", "/user/wallet/cash/transactions", 200, cashLedger(0));
		// Swapping the route and clearing the recorded requests makes open() wait for the new
		// screen's own ledger request, not the earlier one.
		server.clear();
		BalanceManagementActivity empty = open("cash");
		// A zero balance turns the withdrawal button off once the ledger is drawn.
		waitFor("an empty balance", () -> !empty.findViewById(R.id.withdrawal_button).isEnabled());
	}

	@Test
	public void eachBalanceLoadsItsOwnLedger() {
		// Template where %1$s is the amount placed in balance and available and %2$s is the
		// currency; pending and connected stay 0.
		String meta = "{\"metadata\":{\"balance\":{\"fractional\":%1$s,\"currency\":\"%2$s\"},\"available\":{\"fractional\":%1$s,\"currency\":\"%2$s\"},"
				+ "\"pending\":{\"fractional\":0,\"currency\":\"%2$s\"},\"connected\":{\"fractional\":0,\"currency\":\"%2$s\"}," + PAGE + "},\"results\":[]}";
		// 12345 credit units are shown with a grouping separator as 12,345.
		server.route("GET", "/user/wallet/credits/transactions", 200, String.format(meta, "12345", "LCT"));
		// amounts in 18-decimal units beyond long's range, as JSON numbers
		server.route("GET", "/user/wallet/main/transactions", 200, String.format(meta, "120000000000000000000", "XNK"));
		// 415 followed by 18 zeros is 415 whole units. For store credit it is labelled PTS, not
		// the XNK currency it is sent in.
		server.route("GET", "/user/wallet/store_credit/transactions", 200, String.format(meta, "415000000000000000000", "XNK"));
		// 12500000000000000000 in 18-decimal units is 12.5, shown with four decimals as 12.5000
		// props.
		server.route("GET", "/user/wallet/props/transactions", 200, String.format(meta, "12500000000000000000", "PROPS"));
		BalanceManagementActivity credits = open("credits");
		waitFor("credits", () -> text(credits, R.id.total_credits_amount).length() > 0);
		assertEquals("12,345", text(credits, R.id.credits_avail_amount));
		// For credits, the credit container is visible and the withdrawal button is not, the
		// reverse of the cash screen.
		assertEquals(View.VISIBLE, credits.findViewById(R.id.credit_container).getVisibility());
		idleAnimations();
		assertTrue(credits.findViewById(R.id.total_credits_amount).isShown());
		assertFalse(credits.findViewById(R.id.withdrawal_button).isShown());

		BalanceManagementActivity props = open("props");
		waitFor("props", () -> text(props, R.id.total_credits_amount).length() > 0);
		// The props screen uses its own captions for the total and pending headers.
		assertEquals("Earned Props", text(props, R.id.total_credits));
		assertEquals("Connected Wallet", text(props, R.id.pending_credits));
		assertEquals("12.5000 props", text(props, R.id.total_credits_amount));

		BalanceManagementActivity main = open("main");
		waitFor("main", () -> text(main, R.id.total_credits_amount).length() > 0);
		// 120 followed by 18 zeros divides down to 120, shown with no decimals.
		assertEquals("120 XNK", text(main, R.id.total_credits_amount));
		BalanceManagementActivity storeCredit = open("store_credit");
		waitFor("store credit", () -> text(storeCredit, R.id.total_credits_amount).length() > 0);
		assertEquals("415 PTS", text(storeCredit, R.id.total_credits_amount));
	}

	@Test
	public void creditHistoryRowOpensItsAuction() {
		signIn("{\"id\":1,\"login\":\"tester\"}");
		// The credit history reads /user/transactions, where amounts and balances are plain
		// integers rather than currency objects.
		server.route("GET", "/user/transactions", 200, "{\"metadata\":{\"credits\":{\"available\":500},\"pagination\":{\"total\":1}},"
				+ "\"results\":[{\"title\":\"Won: Brass lamp\",\"amount\":-300,\"balance\":500,\"finalized_at\":\"2026-01-02T12:00:00+0000\","
				+ "\"uris\":[\"gardetra://auctions/55\"]}]}");
		// as GiftCardFragment opens it for a user without a cash balance
		CreditHistoryActivity screen = start(CreditHistoryActivity.class, new Intent(app, CreditHistoryActivity.class));
		ListView list = (ListView) screen.findViewById(R.id.list);
		// row() lays the list out on every poll, so the row shows up as soon as the answer has
		// been delivered.
		waitFor("the transaction", () -> row(list, R.id.type, "Won: Brass lamp") != null);
		// the header says what each amount is
		View totals = list.getAdapter().getView(2, null, list);
		// Adapter position 2 is the totals header. It is built directly with getView and needs no
		// layout; label() reads the caption in front of each amount.
		assertEquals("Total Credits", label(totals.findViewById(R.id.totalCreditsAmt)));
		assertEquals("Pending", label(totals.findViewById(R.id.pendingCreditsAmt)));
		// Tapping the transaction starts AuctionItemActivity for the auction its uri names.
		row(list, R.id.type, "Won: Brass lamp").findViewById(R.id.content_view).performClick();
		Intent open = nextStarted(screen);
		assertEquals(AuctionItemActivity.class.getName(), open.getComponent().getClassName());
	}

	/** The text of the label standing before the amount. */
	private static String label(View amount) {
		// Relies on each amount view directly following its label in the same ViewGroup.
		ViewGroup parent = (ViewGroup) amount.getParent();
		return ((TextView) parent.getChildAt(parent.indexOfChild(amount) - 1)).getText().toString();
	}

	/** Runs the fades BalanceManagementActivity starts for its two lists. */
	private static void idleAnimations() {
		// Advances the main looper's clock by a second so the fades end and visibility checks see
		// their final state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The amount field of the withdrawal dialog when that is the dialog on top, else null. */
	private static EditText amountField() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog can still be the latest one, so isShowing separates an open
		// withdrawal dialog from a closed one. Dialogs without the field give null too.
		return dialog == null || !dialog.isShowing() ? null : (EditText) dialog.findViewById(R.id.withdraw_amount);
	}

}
