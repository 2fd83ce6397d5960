/*
 * Drives the help screen after sign-in. It taps each help row and checks the URL handed to the
 * page that starts, then builds the drawer and checks that the leaderboards link carries the
 * signed-in login. The legal rows need the system constants loaded first. The member support row
 * needs the server's answer before any page starts.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import android.content.Intent;
import android.widget.ListView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** Help rows open the legal pages and member support; the drawer opens the leaderboards. */
public class HelpActivityTest extends GardetraTestCase {

	@Test
	public void helpRowsAndLeaderboardsOpenTheirPages() throws Exception {
		signIn();
		// as drawer item 21 starts it
		HelpActivity help = start(HelpActivity.class, new Intent(app, HelpActivity.class));
		// The legal URLs asserted below come from the system constants, so the rows are tapped
		// only once those constants are loaded.
		waitFor("system constants", () -> app.getGardetraStringConstant("legal.privacy_policy_url") != null);
		ListView list = (ListView) help.findViewById(R.id.list);

		row(list, R.id.cell_title, help.getString(R.string.privacy)).performClick();
		Intent page = nextStarted(help);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://www.app-host.example/legal/privacy", page.getStringExtra("url"));
		row(list, R.id.cell_title, help.getString(R.string.site_terms)).performClick();
		assertEquals("https://www.app-host.example/legal/terms", nextStarted(help).getStringExtra("url"));

		// member support asks the server for its page
		server.route("GET", "/help", 200, "{\"url\":\"https://www.app-host.example/support?t=2\"}");
		row(list, R.id.cell_title, help.getString(R.string.member_support)).performClick();
		// The support request carries no url query parameter; the page address comes back in the
		// response body instead.
		assertNull(waitForRequest("GET", "/help").query("url"));
		// The support page starts only after the stubbed response arrives, so the test waits for a
		// started activity before taking it.
		waitFor("support page", () -> org.robolectric.Shadows.shadowOf(help).peekNextStartedActivity() != null);
		assertEquals("https://www.app-host.example/support?t=2", nextStarted(help).getStringExtra("url"));

		// the drawer's leaderboards item, for the signed-in user
		help.createMenuItems();
		// The drawer rows are built here before the leaderboards row is looked up in the drawer
		// list.
		help.createDrawerModel();
		ListView drawer = (ListView) help.findViewById(R.id.drawer_list);
		row(drawer, R.id.cell_text, help.getString(R.string.menu_leaderboards)).performClick();
		// The login value matches the user that signIn set up, so the link depends on who is
		// signed in.
		assertEquals("https://www.app-host.example/webviews/leaderboards?login=tester", nextStarted(help).getStringExtra("url"));
	}
}
