/*
 * These tests drive the developer settings screen. The first signs in with a profile marked as a
 * developer and waits for the app to learn the flag. It then rebuilds MainActivity's drawer, opens
 * the item, and points the app at a second stub server started on a free port. The second test
 * switches to production and shows that, once debug is off, the production button is hidden and
 * does nothing. The two tests share the app's environment state, read through isDebug, isDeveloper
 * and getDebugBaseURL.
 */
package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.api.GardetraUserSessionManager;
import com.gardetra.stub.ApiServer;

/** Developer settings, reached from the drawer by a developer, switch the API environment. */
public class DeveloperSettingsActivityTest extends GardetraTestCase {

	@Test
	public void developerSwitchesToAnotherServer() throws Exception {
		// The same profile is both served by GET /user and used to sign in, so the polled answer
		// keeps the developer flag.
		JSONObject profile = seedProfile().put("developer", true);
		server.route("GET", "/user", 200, profile.toString());
		signIn(profile.toString());
		MainActivity main = start(MainActivity.class, null);
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		String devSettings = main.getString(R.string.menu_dev_settings);

		// the drawer offers the item once the profile poll says the user is a developer
		waitFor("developer flag", () -> app.isDeveloper());
		// The drawer is built again by hand after the flag arrives, since it was first built
		// before the poll answered.
		main.createMenuItems();
		main.createDrawerModel();
		row(drawer, R.id.cell_text, devSettings).performClick();
		Intent open = nextStarted(main);
		assertEquals(DeveloperSettingsActivity.class.getName(), open.getComponent().getClassName());

		DeveloperSettingsActivity dev = start(DeveloperSettingsActivity.class, open);
		EditText key = (EditText) dev.findViewById(R.id.et_key);
		EditText domain = (EditText) dev.findViewById(R.id.et_domain);
		assertEquals("test-key", key.getText().toString());
		assertEquals(server.baseUrl(), domain.getText().toString());

		// a local server given as host:port, with its own key
		ApiServer local = ApiServer.start(0, Paths.get(SEED));
		try {
			key.setText("local-key");
			// The domain is typed without a scheme, yet the app stores local.baseUrl(), so the
			// screen turns host:port into a full base URL.
			domain.setText("127.0.0.1:" + local.port());
			dev.findViewById(R.id.btn_local).performClick();
			waitFor("system attributes from the local server", () -> local.last("GET", "/system") != null);
			assertEquals("local-key", local.last("GET", "/system").header("X-Client-Secret"));
			assertEquals(local.baseUrl(), app.getDebugBaseURL());
			// Switching environment ends the sign-in.
			assertFalse(GardetraUserSessionManager.getInstance().isLoginGardetra());
			assertEquals("Switched to local environment", ShadowToast.getTextOfLatestToast());
			assertTrue(dev.isFinishing());
		} finally {
			local.stop();
		}
	}

	@Test
	public void productionOnlyFromDebug() throws Exception {
		signIn();
		// The developer flag is set directly here rather than through a profile poll.
		app.setDeveloper(true);
		DeveloperSettingsActivity dev = start(DeveloperSettingsActivity.class, null);
		View production = dev.findViewById(R.id.btn_production);
		assertEquals(View.VISIBLE, production.getVisibility());

		production.performClick();
		assertFalse(app.isDebug());
		assertFalse(app.isDeveloper());
		assertEquals("Switched to production environment", ShadowToast.getTextOfLatestToast());
		assertEquals(BrowseActivity.class.getName(), nextStarted(dev).getComponent().getClassName());

		// out of debug the screen offers only the switch to a local server
		dev = start(DeveloperSettingsActivity.class, null);
		assertEquals(View.GONE, dev.findViewById(R.id.btn_production).getVisibility());
		// performClick runs the listener even on a GONE view, so the null next intent shows the
		// handler itself refuses outside debug.
		dev.findViewById(R.id.btn_production).performClick();
		assertNull(nextStarted(dev));
	}
}
