package com.gardetra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.application.SearchActivity;
import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.android.utils.Prefs;

/**
 * Images are kept in the rolling cache directory, which rolls to a new one, and the service
 * deletes the old one.
 */
public class GardetraDiskCacheServiceTest extends GardetraTestCase {

	/**
	 * Seconds, like last_cache_dir_change.
	 */
	private static final long DAY_S = 24 * 60 * 60;

	@Test
	public void imagesAreKeptInTheRollingDirectoryThatRollsWhenADayOldOrFullAndIsDeleted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File base = app.getExternalCacheDir();
		// Directory 0 is the fixed directory. It is never rolled or deleted.
		File fixed = new File(base, "0");
		assertTrue(new File(fixed, "kept.jpg").getParentFile().mkdirs() && new File(fixed, "kept.jpg").createNewFile());
		File first = new File(base, "1");
		// Directory 1 is the current rolling directory, with a file to prove its deletion.
		assertTrue(first.mkdirs() && new File(first, "a.jpg").createNewFile());

		// a day on, the drawer's avatar is kept in directory 2, and the service is asked to delete
		// directory 1 only
		dayOld();
		JSONObject profile = seedProfile();
		profile.put("image_url", server.baseUrl() + "/images/me.jpg");
		signIn(profile.toString());
		server.route("GET", "/images/{name}", 200, "{}");
		ListView drawer = (ListView) start(SearchActivity.class, null).findViewById(R.id.drawer_list);
		// Measuring and laying out the drawer makes the ListView build its rows, which loads the
		// avatar. 6000 px is tall enough for every row.
		drawer.measure(0, 0);
		drawer.layout(0, 0, 480, 6000);
		File second = new File(base, "2");
		// .part files are left out, so only a finished download counts.
		waitFor("the avatar kept", () -> second.isDirectory() && second.listFiles(f -> !f.getName().endsWith(".part")).length > 0);
		assertEquals("/images/me.jpg", server.last("GET", "/images/{name}").path);
		Intent clean = shadowOf(app).getNextStartedService();
		assertEquals(GardetraDiskCacheService.class.getName(), clean.getComponent().getClassName());
		assertEquals("1", clean.getStringExtra("rolling"));
		assertEquals("0", clean.getStringExtra("fixed"));
		// Runs the service's work synchronously on the intent it was sent.
		Robolectric.buildIntentService(GardetraDiskCacheService.class, clean).handleIntent();
		assertFalse(first.exists());
		assertTrue(new File(fixed, "kept.jpg").exists());

		// within the day the directory is used as it is
		GardetraFileManager files = GardetraFileManager.getInstance();
		assertEquals(second, files.getRollingCacheDir(app));
		assertNull(shadowOf(app).getNextStartedService());

		// over 200 files rolls too
		for (int i = 0; i <= 200; i++) {
			new File(second, i + ".jpg").createNewFile();
		}
		assertEquals(new File(base, "3"), files.getRollingCacheDir(app));
		assertEquals("2", shadowOf(app).getNextStartedService().getStringExtra("rolling"));

		// ids run from 1 to 10, then start again at 1 (0 is the fixed directory)
		for (int id = 4; id <= 10; id++) {
			dayOld();
			assertEquals(new File(base, "" + id), files.getRollingCacheDir(app));
		}
		dayOld();
		// After 10 the id wraps to 1, never to 0.
		assertEquals(new File(base, "1"), files.getRollingCacheDir(app));
	}

	/**
	 * Puts the last directory change a day and a minute back, in seconds.
	 */
	private static void dayOld() {
		Prefs.putLong("last_cache_dir_change", System.currentTimeMillis() / 1000 - DAY_S - 60);
	}
}
