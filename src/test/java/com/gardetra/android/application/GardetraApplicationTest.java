package com.gardetra.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import android.content.Intent;
import android.widget.ListView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.utils.Prefs;
import com.gardetra.stub.ApiServer;

/** At start-up the app downloads the system data, keeps it, and the open screen's drawer gets its extra navigation. */
public class GardetraApplicationTest extends GardetraTestCase {

	@Test
	public void startUpDownloadsSystemDataOnce() throws Exception {
		// Starts from the seeded GET /system body so categories, constants and carriers stay as
		// seeded. Only extra_navs is added.
		JSONObject system = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8))
				.getJSONObject("GET /system").getJSONObject("body");
		// The first uri leads to no known screen, and the second opens goals. The row is expected
		// to open GoalsActivity, so an uri that can't be opened must be passed over.
		system.put("extra_navs", new JSONArray().put(new JSONObject().put("title", "Summer Cup")
				.put("uris", new JSONArray().put("gardetra://nowhere").put("gardetra://user/goals"))));
		server.route("GET", "/system", 200, system.toString());
		// the launcher screen, open before the answer comes
		MainActivity main = start(MainActivity.class, null);

		ApiServer.Request sent = systemDownload();
		assertEquals("true", sent.query("include[constants]"));
		assertEquals("true", sent.query("include[extra_navs]"));
		assertEquals("test-key", sent.header("X-Client-Secret"));
		// Waiting on the categories count means the answer has been parsed and stored, not just
		// requested.
		waitFor("system data", () -> app.getGardetraCategories().length == 3);
		assertEquals("Electronics > Computers", app.getCategoryPathString(new int[] { 1, 12 }));
		assertEquals("https://www.app-host.example/webviews/leaderboards", app.getGardetraStringConstant("leaderboards.menu_url"));
		assertEquals("USPS", app.getTrackingCarriers()[0].name);
		assertTrue(Prefs.getLong("lastSystemAttributesDownload", 0) > 0);

		// the drawer of the open screen lists the server's extra navigation, which opens its link
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		waitFor("extra navigation row", () -> row(drawer, R.id.cell_text, "Summer Cup") != null);
		row(drawer, R.id.cell_text, "Summer Cup").performClick();
		Intent open = nextStarted(main);
		assertEquals(GoalsActivity.class.getName(), open.getComponent().getClassName());

		// fresh data is not downloaded again until the download stamp is reset
		server.clear();
		// The stamp checked at 104 marks the data as fresh, so this call must send nothing.
		app.refreshStaleSystemAttributes();
		int[] polls = { 0 };
		waitFor("half a second", () -> ++polls[0] >= 10);
		assertNull(server.last("GET", "/system"));
		app.resetLastSystemAttributesDownload();
		app.refreshStaleSystemAttributes();
		systemDownload();
	}

	/** The full download (the heartbeat's navigation refresh asks GET /system for extra_navs only). */
	private ApiServer.Request systemDownload() {
		// The wait guarantees a match, so findFirst().get() below cannot throw
		// NoSuchElementException.
		waitFor("GET /system with categories", () -> server.requests("GET", "/system").stream()
				.anyMatch(r -> "true".equals(r.query("include[categories]"))));
		return server.requests("GET", "/system").stream().filter(r -> "true".equals(r.query("include[categories]")))
				.findFirst().get();
	}
}
