package com.gardetra.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.android.utils.GardetraUtils;

import java.io.File;

/**
 * Deletes image cache directories off the main thread, as GardetraFileManager asks. Extras are
 * strings: "rolling" is the id of a rolling directory (external cache dir / id) that is no longer
 * in use; "app" = "1" empties the app's internal cache dir; "fixed" = "1" empties the fixed
 * directory (external cache dir / GardetraFileManager.CACHE_DIRECTORY_FIXED), "0" keeps it.
 */
public class GardetraDiskCacheService extends IntentService {
	private static final String TAG = "GardetraDiskCacheService";

	/**
	 * IntentService handles intents one at a time on a worker thread, so deletions never run on
	 * the main thread and never overlap.
	 */
	public GardetraDiskCacheService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may pass a null intent when it restarts the service.
		if (intent == null) {
			return;
		}

		// The three extras are independent. One intent may ask for any combination, and they are
		// carried out in this order.
		String rolling = intent.getStringExtra("rolling");
		if (rolling != null && rolling.length() > 0) {
			deleteRollingCacheDir(rolling);
		}

		if ("1".equals(intent.getStringExtra("app"))) {
			emptyDirectory(getCacheDir());
			GardetraUtils.logv(TAG, "app cache emptied");
		}

		if ("1".equals(intent.getStringExtra("fixed"))) {
			File baseCacheDir = GardetraFileManager.getExternalCacheDir(this);
			// External storage may be unavailable; the fixed directory is then left as it is.
			if (baseCacheDir != null) {
				emptyDirectory(new File(baseCacheDir, GardetraFileManager.CACHE_DIRECTORY_FIXED));
				GardetraUtils.logv(TAG, "fixed cache emptied");
			}
		}
	}

	/**
	 * Only ids in the rolling range are accepted, so the fixed directory ("0") or anything else
	 * under the cache dir is never removed this way.
	 */
	private void deleteRollingCacheDir(String rolling) {
		int id;
		try {
			// A rolling value that is not a number is ignored.
			id = Integer.parseInt(rolling);
		} catch (NumberFormatException e) {
			return;
		}
		if (id < GardetraFileManager.MIN_CACHEDIR_ROLLING_ID || id > GardetraFileManager.MAX_CACHEDIR_ROLLING_ID) {
			return;
		}

		File baseCacheDir = GardetraFileManager.getExternalCacheDir(this);
		if (baseCacheDir == null) {
			return;
		}
		// Named as GardetraFileManager names its rolling directories.
		File dir = new File(baseCacheDir, "" + id);
		// A missing directory, or a file with that name, is left alone.
		if (dir.isDirectory()) {
			boolean deleted = GardetraFileManager.deleteDirectory(dir);
			GardetraUtils.logv(TAG, "rolling cache " + id + (deleted ? " deleted" : " not fully deleted"));
		}
	}

	/**
	 * Deletes what the directory holds but keeps the directory itself, which its users expect to
	 * exist.
	 */
	private void emptyDirectory(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		// listFiles gives null on an I/O error or when the directory can't be read; nothing is
		// deleted then.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				GardetraFileManager.deleteDirectory(f);
			} else {
				// A file that fails to delete is skipped and stays until the directory is emptied
				// again.
				f.delete();
			}
		}
	}
}
