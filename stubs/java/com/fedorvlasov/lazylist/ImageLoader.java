/*
 * Small replacement for LazyList's ImageLoader (com.fedorvlasov.lazylist), outside code that no package
 * registry serves. Written from the app's callers: it downloads images off the main thread, keeps the
 * downloaded files in the app's rolling cache directory (GardetraFileManager) and the decoded bitmaps
 * in a memory cache, decodes them subsampled to about the size asked for, and sets them on the
 * ImageView on the main thread unless the view has been given another image meanwhile (list rows are
 * recycled).
 */
package com.fedorvlasov.lazylist;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gardetra.android.manager.GardetraFileManager;

public class ImageLoader {

	private static final String TAG = "ImageLoader";

	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 30000;
	private static final int DOWNLOAD_THREADS = 4;

	/** Decoded bitmaps, keyed by URL and decode size, using at most an eighth of the heap. */
	private final LruCache<String, Bitmap> mMemoryCache;

	/** Downloaded files, so a URL decoded at another size or prefetched is not fetched again. */
	private final File mCacheDir;

	/**
	 * The load each ImageView is waiting for. A finished load is set only while its view still waits
	 * for it; weak keys let dropped views go.
	 */
	private final Map<ImageView, String> mPendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final ExecutorService mExecutor;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/** Decode size for callers that give none: the screen. */
	private final int mDefaultWidth;
	private final int mDefaultHeight;

	public ImageLoader(Context context) {
		int cacheBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mMemoryCache = new LruCache<String, Bitmap>(cacheBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		// The app's rolling directory: GardetraDiskCacheService deletes it once a later one is in use.
		mCacheDir = GardetraFileManager.getInstance().getRollingCacheDir(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mDefaultWidth = metrics.widthPixels;
		mDefaultHeight = metrics.heightPixels;
		// Daemon threads, so a pending download never keeps the process alive.
		mExecutor = Executors.newFixedThreadPool(DOWNLOAD_THREADS, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, TAG);
				thread.setDaemon(true);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});
	}

	/** Shows the image at screen size at most, with no placeholder. */
	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, 0, null, 0, 0);
	}

	/** Shows the image at screen size at most; the placeholder is shown until it is loaded. */
	public void DisplayImage(String url, ImageView imageView, int placeholderResId) {
		DisplayImage(url, imageView, placeholderResId, null, 0, 0);
	}

	/**
	 * Shows the image at url in imageView, decoded to about reqWidth x reqHeight (0 means the screen
	 * size). Until it is loaded the view shows the placeholder (0: nothing) and the spinner, if any, is
	 * visible; the spinner is hidden when the load ends, also when it fails. A null or empty url shows
	 * the placeholder only. Must be called on the main thread.
	 */
	public void DisplayImage(String url, ImageView imageView, int placeholderResId, ProgressBar spinner,
			int reqWidth, int reqHeight) {
		if (url == null || url.length() == 0) {
			mPendingViews.remove(imageView);
			showPlaceholder(imageView, placeholderResId);
			hideSpinner(spinner);
			return;
		}
		int width = reqWidth > 0 ? reqWidth : mDefaultWidth;
		int height = reqHeight > 0 ? reqHeight : mDefaultHeight;
		String key = url + "@" + width + "x" + height;

		Bitmap cached = mMemoryCache.get(key);
		if (cached != null) {
			mPendingViews.remove(imageView);
			imageView.setImageBitmap(cached);
			hideSpinner(spinner);
			return;
		}
		if (spinner != null) {
			spinner.setVisibility(View.VISIBLE);
		}
		// A list re-binding the same row while its image loads must not start the load again.
		if (key.equals(mPendingViews.get(imageView))) {
			return;
		}
		mPendingViews.put(imageView, key);
		showPlaceholder(imageView, placeholderResId);
		mExecutor.execute(new LoadTask(url, key, width, height, imageView, spinner));
	}

	/** Downloads the image at url into the file cache ahead of its display; no view is touched. */
	public void cacheImage(final String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					fetchFile(url);
				} catch (IOException e) {
					Log.w(TAG, "prefetch failed: " + url, e);
				}
			}
		});
	}

	/** Drops every decoded bitmap; callers use it to recover memory. Files on disk stay. */
	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	private static void showPlaceholder(ImageView imageView, int placeholderResId) {
		if (placeholderResId != 0) {
			imageView.setImageResource(placeholderResId);
		} else {
			// A recycled row must not go on showing its previous image.
			imageView.setImageDrawable(null);
		}
	}

	private static void hideSpinner(ProgressBar spinner) {
		if (spinner != null) {
			spinner.setVisibility(View.GONE);
		}
	}

	/** Loads one image in the background and hands it to the main thread. */
	private class LoadTask implements Runnable {

		private final String mUrl;
		private final String mKey;
		private final int mWidth;
		private final int mHeight;
		private final ImageView mImageView;
		private final ProgressBar mSpinner;

		LoadTask(String url, String key, int width, int height, ImageView imageView, ProgressBar spinner) {
			mUrl = url;
			mKey = key;
			mWidth = width;
			mHeight = height;
			mImageView = imageView;
			mSpinner = spinner;
		}

		@Override
		public void run() {
			// Recycled for another image before this load started: a later request for this image
			// starts a load of its own.
			if (!isWanted()) {
				return;
			}
			final Bitmap bitmap = loadBitmap(mUrl, mWidth, mHeight);
			if (bitmap != null) {
				mMemoryCache.put(mKey, bitmap);
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The view may have been recycled for another image while this one loaded.
					if (!isWanted()) {
						return;
					}
					mPendingViews.remove(mImageView);
					if (bitmap != null) {
						mImageView.setImageBitmap(bitmap);
					}
					hideSpinner(mSpinner);
				}
			});
		}

		private boolean isWanted() {
			return mKey.equals(mPendingViews.get(mImageView));
		}
	}

	/** The decoded image, or null when it could not be downloaded or decoded. */
	private Bitmap loadBitmap(String url, int width, int height) {
		try {
			File file = fetchFile(url);
			Bitmap bitmap = decodeFile(file, width, height);
			if (bitmap == null) {
				// Not an image: fetch it afresh next time.
				file.delete();
				Log.w(TAG, "not an image: " + url);
			}
			return bitmap;
		} catch (IOException e) {
			Log.w(TAG, "download failed: " + url, e);
			return null;
		} catch (RuntimeException e) {
			// E.g. a URL that is not http(s); the load still has to end so the spinner goes.
			Log.w(TAG, "cannot load " + url, e);
			return null;
		} catch (OutOfMemoryError e) {
			clearMemoryCache();
			Log.w(TAG, "out of memory decoding " + url);
			return null;
		}
	}

	/** The cached file for url, downloaded first when it is not there yet. */
	private File fetchFile(String url) throws IOException {
		File file = new File(mCacheDir, fileName(url));
		if (file.exists()) {
			return file;
		}
		if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs() && !mCacheDir.isDirectory()) {
			throw new IOException("cannot create " + mCacheDir);
		}
		// Written under a temporary name first, so a broken download never looks like a cached file.
		File partial = File.createTempFile("download", ".part", mCacheDir);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			try {
				OutputStream os = new FileOutputStream(partial);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			if (!partial.renameTo(file)) {
				throw new IOException("cannot store " + file);
			}
			return file;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			partial.delete();
		}
	}

	/**
	 * Decodes the file subsampled by the largest power of two that keeps it at least width x height,
	 * so no more memory is spent than the view can show.
	 */
	private static Bitmap decodeFile(File file, int width, int height) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decodeStream(file, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		// LazyList decodes toward a fixed size of 70 pixels; here the target comes from the
		// request or the screen.
		int sampleSize = 1;
		while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return decodeStream(file, options);
	}

	private static Bitmap decodeStream(File file, BitmapFactory.Options options) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
	}

	/** A file name for the URL: its hash, as URLs hold characters and lengths a file name can't. */
	private static String fileName(String url) {
		try {
			// Files are named by SHA-1 here; LazyList's FileCache names them by url.hashCode(),
			// which is used here only as a fallback.
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(url.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				name.append(String.format("%02x", b & 0xff));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(url.hashCode());
		}
	}
}
