/*
 * Signs in with a props profile and opens the props screen. It lays out the list so its rows exist
 * as children, then checks the balance text, the benefits page query, and the history screen that
 * a click on the balance starts.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** The props screen shows the user's balance and level benefits and leads to the props history. */
public class PropsActivityTest extends GardetraTestCase {

	@Test
	public void showsBalanceAndBenefitsAndOpensPropsHistory() {
		String profile = "{\"id\":1,\"login\":\"tester\",\"props\":{\"level\":3,"
				+ "\"balance\":{\"fractional\":2500000000000000000,\"currency\":\"PROPS\"},"
				+ "\"next_level_requirement\":{\"fractional\":500000000000000000000,\"currency\":\"PROPS\"}}}";
		// The same profile is routed for GET /user and handed to signIn.
		server.route("GET", "/user", 200, profile);
		signIn(profile);
		// as the action bar's props icon starts it
		PropsActivity props = start(PropsActivity.class, new Intent(app, PropsActivity.class));
		ListView list = (ListView) props.findViewById(R.id.list);
		// Measuring and laying out the list at 480 by 2000 creates its row views, so findViewById
		// on the list can reach them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		ShadowLooper.idleMainLooper();

		TextView amount = (TextView) list.findViewById(R.id.props_amount);
		// The fractional 2500000000000000000 is asserted to read 2.5 props, and the requirement
		// 500000000000000000000 to appear as 500 in the URL.
		assertEquals("2.5 props", amount.getText().toString());
		WebView web = (WebView) list.findViewById(R.id.props_webview);
		assertEquals("https://www.app-host.example/webviews/props_benefits?level=3&next_level_requirement=500",
				shadowOf(web).getLastLoadedUrl());

		amount.performClick();
		Intent history = nextStarted(props);
		assertEquals(BalanceManagementActivity.class.getName(), history.getComponent().getClassName());
		// The history screen is told which transaction type to show through
		// KEY_TRANSACTION_TYPE_INTENT.
		assertEquals("props", history.getStringExtra("KEY_TRANSACTION_TYPE_INTENT"));
	}
}
