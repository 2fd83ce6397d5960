/*
 * Drives the subscription screen end to end against the local API server. The test routes a plans
 * listing with two plans and one FAQ, opens the activity, and checks the rendered Gold plan and
 * the FAQ. It then taps Gold to load checkout, and taps checkout to reach the payment screen. The
 * helpers build the JSON for the plans route, find fragment views by tag, and find plan boxes by
 * the start of their cost text. Each route is registered before the step that sends its request,
 * because the test then waits on that request.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.fragment.AllPlansFragment;
import com.gardetra.android.fragment.PlanCheckoutFragment;

/** Gardetra Plus plans and FAQ, checkout handed to PayActivity, plan change and cancellation. */
public class SubscriptionActivityTest extends GardetraTestCase {

	/**
	 * Builds one plan object as JSON with cents in cost.fractional, so plan(2, "Gold", 2000)
	 * describes a 20 USD plan; the image URL is built from the server's own base URL.
	 */
	String plan(int id, String name, int cents) {
		return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"cost\":{\"fractional\":" + cents + ",\"currency\":\"USD\"},"
				+ "\"image_url\":\"" + server.baseUrl() + "/images/plan.png\",\"monthly_deposit_bonus\":0.1,"
				+ "\"reload_bonus\":0.05,\"offer_bonus\":0.05}";
	}

	void routePlans() {
		// The labels mark plan 2 as best value and plan 1 as popular, and the single FAQ entry is
		// what the test later reads back from the faq_one view.
		server.route("GET", "/plus/plans", 200, "{\"plans\":[" + plan(1, "Silver", 1000) + "," + plan(2, "Gold", 2000) + "],"
				+ "\"labels\":{\"best_value_plan_id\":2,\"popular_plan_id\":1},"
				+ "\"faqs\":[{\"question\":\"Can I cancel?\",\"answer\":\"At any time.\"}]}");
	}

	SubscriptionActivity open() {
		// as the settings Plus row starts it
		Intent intent = new Intent(app, SubscriptionActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return start(SubscriptionActivity.class, intent);
	}

	static View fragmentView(SubscriptionActivity plus, String tag) {
		// Pending fragment transactions are flushed first, because a fragment whose commit has not
		// run yet cannot be found by tag.
		plus.getFragmentManager().executePendingTransactions();
		Fragment f = plus.getFragmentManager().findFragmentByTag(tag);
		// Returns null both when the fragment is absent and when it has no view yet, and the
		// waitFor conditions rely on both cases.
		return f == null ? null : f.getView();
	}

	/** The plan box (a child of the plans container) whose cost line starts with the name. */
	static View planBox(View plans, String name) {
		// Matches on the prefix of each box's cost line, so "GOLD" finds the box reading "GOLD -
		// $20/month"; the first match wins, and null comes back when no child matches or a child
		// lacks plan_cost.
		ViewGroup boxes = (ViewGroup) plans.findViewById(R.id.all_plans_full_detail_container);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			TextView cost = (TextView) boxes.getChildAt(i).findViewById(R.id.plan_cost);
			if (cost != null && cost.getText().toString().startsWith(name))
				return boxes.getChildAt(i);
		}
		return null;
	}

	@Test
	public void withoutMembershipPlansAndFaqLeadToCheckout() throws Exception {
		signIn();
		routePlans();
		SubscriptionActivity plus = open();
		// The plans fragment only appears once the plans response is handled, so its view is
		// awaited before any assertion.
		waitFor("plans", () -> fragmentView(plus, AllPlansFragment.TAG) != null);
		View plans = fragmentView(plus, AllPlansFragment.TAG);
		// Gold's 2000 USD cents must show as "$20/month" after the upper-cased plan name.
		assertEquals("GOLD - $20/month", ((TextView) planBox(plans, "GOLD").findViewById(R.id.plan_cost)).getText().toString());
		View faq = plans.findViewById(R.id.faq_one);
		assertEquals("Can I cancel?", ((TextView) faq.findViewById(R.id.question)).getText().toString());
		assertEquals("At any time.", ((TextView) faq.findViewById(R.id.answer)).getText().toString());

		// Routed before the tap, since tapping a plan requests its checkout quote; the quote is
		// base 2000 plus bonus 200 cents.
		server.route("GET", "/plus/subscriptions/new", 200, "{\"base\":{\"fractional\":2000,\"currency\":\"USD\"},"
				+ "\"bonus\":{\"fractional\":200,\"currency\":\"USD\"},\"today\":\"2026-12-14\",\"day_of_month\":14,"
				+ "\"first_renewal_date\":\"2027-01-14\",\"exchange_rate\":{\"rate\":1.0,\"rate_time\":\"2026-12-14\",\"rate_hash\":\"h\"}}");
		planBox(plans, "GOLD").performClick();
		// The plan_id query must be 2, Gold's id in the plans listing.
		assertEquals("2", waitForRequest("GET", "/plus/subscriptions/new").query("plan_id"));
		waitFor("checkout", () -> fragmentView(plus, PlanCheckoutFragment.TAG) != null);
		View checkout = fragmentView(plus, PlanCheckoutFragment.TAG);

		// Cards and billing addresses are both routed as empty pages so checkout can go on to the
		// payment screen.
		server.route("GET", "/user/cards", 200, "{\"results\":[],\"metadata\":{\"pagination\":{}}}");
		server.route("GET", "/user/cards/billing_addresses", 200, "{\"results\":[],\"metadata\":{\"pagination\":{}}}");
		checkout.findViewById(R.id.checkout_button).performClick();
		waitForRequest("GET", "/user/cards/billing_addresses");
		// The payment screen starts after the billing addresses load, so the test peeks without
		// consuming and then takes the start from the for-result queue.
		waitFor("pay screen", () -> shadowOf(plus).peekNextStartedActivity() != null);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(plus).getNextStartedActivityForResult();
		// 403 is the request code checkout uses when starting payment for a plan, so the returned
		// result can be matched to it.
		assertEquals(403, started.requestCode);
		Intent pay = started.intent;
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertTrue(pay.getBooleanExtra("KEY_IS_FOR_PLUS_PLAN_INTENT", false));
		// The plan detail extra carries the chosen plan as text, so the quoted name "Gold" must
		// appear in it.
		assertTrue(pay.getStringExtra("KEY_PLAN_DETAIL_INTENT").contains("\"Gold\""));
	}
}
