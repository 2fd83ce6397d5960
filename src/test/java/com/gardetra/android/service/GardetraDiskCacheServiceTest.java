package com.gardetra.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Intent;
import android.os.Environment;

import com.gardetra.android.GardetraTestCase;
import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.android.utils.Prefs;

/** B9: the image cache rolls to a new directory, and the service deletes the old one. */
public class GardetraDiskCacheServiceTest extends GardetraTestCase {

	private static final long DAY_S = 24 * 60 * 60;

	@Test
	public void aDayOldOrFullRollingDirectoryRollsAndIsDeleted() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File base = app.getExternalCacheDir();
		File fixed = new File(base, "0");
		assertTrue(new File(fixed, "kept.jpg").getParentFile().mkdirs() && new File(fixed, "kept.jpg").createNewFile());
		GardetraFileManager files = GardetraFileManager.getInstance();

		// a fresh directory is used as it is
		File first = files.getRollingCacheDir(app);
		assertEquals(new File(base, "1"), first);
		assertTrue(new File(first, "a.jpg").createNewFile());
		assertNull(shadowOf(app).getNextStartedService());

		// a day on: directory 2, and the service is asked to delete directory 1 only
		dayOld();
		assertEquals(new File(base, "2"), files.getRollingCacheDir(app));
		Intent clean = shadowOf(app).getNextStartedService();
		assertEquals(GardetraDiskCacheService.class.getName(), clean.getComponent().getClassName());
		assertEquals("1", clean.getStringExtra("rolling"));
		assertEquals("0", clean.getStringExtra("fixed"));
		Robolectric.buildIntentService(GardetraDiskCacheService.class, clean).handleIntent();
		assertFalse(first.exists());
		assertTrue(new File(fixed, "kept.jpg").exists());

		// over 200 files rolls too
		File full = new File(base, "2");
		for (int i = 0; i <= 200; i++) {
			new File(full, i + ".jpg").createNewFile();
		}
		assertEquals(new File(base, "3"), files.getRollingCacheDir(app));
		assertEquals("2", shadowOf(app).getNextStartedService().getStringExtra("rolling"));

		// ids run from 1 to 10, then start again at 1 (0 is the fixed directory)
		for (int id = 4; id <= 10; id++) {
			dayOld();
			assertEquals(new File(base, "" + id), files.getRollingCacheDir(app));
		}
		dayOld();
		assertEquals(new File(base, "1"), files.getRollingCacheDir(app));
	}

	private static void dayOld() {
		Prefs.putLong("last_cache_dir_change", System.currentTimeMillis() / 1000 - DAY_S - 60);
	}
}
